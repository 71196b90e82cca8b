/*
 * extract stores the two flags and starts the task on the shared thread pool; an AsyncTask runs
 * only once, so each extraction needs a new instance. doInBackground fetches the page with read,
 * finds the marker, parses the one JSON value after it, and addFormats fills a SparseArray keyed
 * by itag from "formats" and, when asked, "adaptiveFormats". An entry is kept only if its itag is
 * in the Format table. MainActivity's search also uses read.
 */
package myt.power;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Finds the streams of a video. It reads the watch page in the background, takes the player
 * response that the page holds and calls onExtractionComplete on the main thread with the
 * streams keyed by itag, or with null when the page can't be read or holds no player response.
 * No caller reads the video's details, so videoMeta is always null.
 */
public abstract class YouTubeExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {
    /**
     * The marker, spaces and "=" included, must match the page text exactly; the JSON begins right
     * after it.
     */
    private static final String PLAYER_RESPONSE = "ytInitialPlayerResponse = ";
    private boolean parseDashManifest;
    private boolean includeWebM;

    /**
     * The context is not kept.
     */
    public YouTubeExtractor(Context context) {
    }

    /**
     * parseDashManifest adds the adaptive formats (video only or audio only) to the plain ones;
     * includeWebM lets webm formats count.
     */
    public void extract(String link, boolean parseDashManifest, boolean includeWebM) {
        this.parseDashManifest = parseDashManifest;
        this.includeWebM = includeWebM;
        // The pool executor lets several extractions run at once instead of queueing behind other
        // tasks on the serial default executor.
        executeOnExecutor(THREAD_POOL_EXECUTOR, link);
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    @Override
    protected SparseArray<YtFile> doInBackground(String... params) {
        try {
            String page = read(params[0]);
            int start = page.indexOf(PLAYER_RESPONSE);
            if (start < 0) {
                return null;
            }
            // The tokener reads just the one JSON value that follows, not the script after it.
            JSONObject player = (JSONObject) new JSONTokener(page.substring(start + PLAYER_RESPONSE.length())).nextValue();
            SparseArray<YtFile> ytFiles = new SparseArray<YtFile>();
            // Without streamingData the result is an empty array rather than null; MainActivity
            // shows the same not-found toast in both cases.
            JSONObject streamingData = player.optJSONObject("streamingData");
            if (streamingData != null) {
                addFormats(streamingData.optJSONArray("formats"), ytFiles);
                if (parseDashManifest) {
                    addFormats(streamingData.optJSONArray("adaptiveFormats"), ytFiles);
                }
            }
            return ytFiles;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the entries whose itag is in the format table and that carry a plain url; an entry
     * with a signature cipher instead is passed over.
     */
    private void addFormats(JSONArray formats, SparseArray<YtFile> ytFiles) {
        if (formats == null) {
            return;
        }
        for (int i = 0; i < formats.length(); i++) {
            JSONObject entry = formats.optJSONObject(i);
            if (entry == null || !entry.has("url")) {
                continue;
            }
            // A missing itag reads as 0, which the table lacks, so such an entry is dropped.
            int itag = entry.optInt("itag");
            Format format = Format.get(itag);
            if (format == null || ("webm".equals(format.getExt()) && !includeWebM)) {
                continue;
            }
            // put replaces any earlier entry, so an itag found in both lists keeps the url from
            // adaptiveFormats.
            ytFiles.put(itag, new YtFile(format, entry.optString("url")));
        }
    }

    static String read(String link) throws Exception {
        InputStream input = new URL(link).openStream();
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            int count;
            // Each chunk is written with the count actually read; -1 appears only at the end of
            // the stream.
            while ((count = input.read(data)) != -1) {
                page.write(data, 0, count);
            }
            // The bytes are decoded only once all of them have arrived, so a multi-byte character
            // split across two 8192-byte chunks still decodes correctly.
            return page.toString("UTF-8");
        } finally {
            // Closes the stream even when reading throws; the exception still reaches the caller.
            input.close();
        }
    }

    @Override
    protected void onPostExecute(SparseArray<YtFile> ytFiles) {
        // Runs on the main thread; videoMeta is passed as null.
        onExtractionComplete(ytFiles, null);
    }
}
