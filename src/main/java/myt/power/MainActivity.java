/*
 * The search button builds a query address from the typed words and runs SearchTask off the main
 * thread; a result replaces the contents of powerDataList, which the adapter shares. Rows of
 * VideoMYTAdapter call playMedia and the add/remove pair that maintain downloadList. While that
 * list holds downloads, iconUpdater runs every 500 ms on a main-thread Handler. playMedia either
 * opens a saved file or extracts stream urls with YouTubeExtractor, and in both cases hands the
 * url to another app with a view intent. Menu items use their index in SCREENS as their id, so
 * SCREENS and SCREEN_TITLES must keep the same length and order.
 */
package myt.power;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The app's start: searches the video site and lists the videos, whose rows download a video or
 * its music and play them. The options menu opens the three screens over the download folders.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The screens of the options menu, in menu order, with their titles.
     */
    private static final Class<?>[] SCREENS = {MusicsPowerActivity.class, VideosPowerActivity.class, VideoViewActivity.class};
    /**
     * Must match SCREENS entry for entry; onCreateOptionsMenu reads both arrays with the same
     * index.
     */
    private static final int[] SCREEN_TITLES = {R.string.musics, R.string.videos, R.string.videoview};
    /**
     * The adapter holds this same list object, and SearchTask swaps its contents rather than the
     * reference, so the field must never be reassigned.
     */
    private ArrayList<PowerData> powerDataList = new ArrayList<PowerData>();
    private VideoMYTAdapter videoMYTAdapter;
    private EditText txtSearch;
    /**
     * The downloads under way. The download task only writes percentages into PowerData, so
     * iconUpdater redraws their buttons while this list is not empty.
     */
    private ArrayList<PowerDataExtended> downloadList = new ArrayList<PowerDataExtended>();
    /**
     * Posts to the main looper, so iconUpdater runs on the main thread; downloadList is not
     * synchronized, so it must only be changed there too.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable iconUpdater = new Runnable() {
        @Override
        public void run() {
            // Walks the list with an iterator so that finished downloads can be removed during the
            // walk without a ConcurrentModificationException.
            Iterator<PowerDataExtended> iterator = downloadList.iterator();
            while (iterator.hasNext()) {
                PowerDataExtended download = iterator.next();
                PowerData powerData = download.getPowerData();
                VideoMYTAdapter.updateIcon(powerData, MainActivity.this);
                // Any type other than "Music" reads the video percentage.
                int size = "Music".equals(download.getType()) ? powerData.getDownloadedMusicSize() : powerData.getDownloadedVideoSize();
                // Only exactly 100 takes a download off the list; any other value, such as the -2
                // the tests wait for after a failure, stays until removePowerDataListForAdapter
                // drops it.
                if (size == 100) {
                    iterator.remove();
                }
            }
            // Reposts only while work remains, so the loop stops by itself; the next add starts it
            // again.
            if (!downloadList.isEmpty()) {
                handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PowerAdmobMYT.createLoadBanner(this, getWindow().getDecorView().getRootView());
        txtSearch = (EditText) findViewById(R.id.txtSearch);
        ListView listView = (ListView) findViewById(R.id.listView);
        videoMYTAdapter = new VideoMYTAdapter(this, powerDataList);
        listView.setAdapter(videoMYTAdapter);
        findViewById(R.id.btSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The words are trimmed and URL-encoded, so " blue sky " becomes "blue+sky";
                    // the key is encoded too. Parameters are appended with "&", so the search
                    // string must already contain a query part.
                    String address = getString(R.string.search)
                            + "&key=" + URLEncoder.encode(getString(R.string.ytkey), "UTF-8")
                            + "&q=" + URLEncoder.encode(txtSearch.getText().toString().trim(), "UTF-8");
                    VideoViewActivity.startTask(new SearchTask(), address);
                } catch (Exception e) {
                    // An encoding failure is only printed, and no search starts.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * GETs the search address and turns each of the answer's items into a PowerData; null when the
     * request or the answer fails.
     */
    private class SearchTask extends AsyncTask<String, Void, ArrayList<PowerData>> {
        @Override
        protected ArrayList<PowerData> doInBackground(String... params) {
            try {
                // Each item needs id.videoId, snippet.title and snippet.thumbnails.high.url; one
                // missing key fails the whole search through the catch below.
                JSONArray items = new JSONObject(YouTubeExtractor.read(params[0])).getJSONArray("items");
                ArrayList<PowerData> found = new ArrayList<PowerData>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject snippet = item.getJSONObject("snippet");
                    PowerData powerData = new PowerData();
                    powerData.setVideoId(item.getJSONObject("id").getString("videoId"));
                    powerData.setTitle(snippet.getString("title"));
                    powerData.setPosterUrl(snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url"));
                    found.add(powerData);
                }
                return found;
            } catch (Exception e) {
                e.printStackTrace();
                // null tells onPostExecute that the search failed, which is different from an
                // empty list, which clears the rows.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<PowerData> found) {
            // On failure the earlier rows stay as they were; only the toast shows.
            if (found == null) {
                Toast.makeText(MainActivity.this, getString(R.string.searchfailed), Toast.LENGTH_LONG).show();
                return;
            }
            // Cleared and refilled in place, because the adapter reads this same list.
            powerDataList.clear();
            powerDataList.addAll(found);
            videoMYTAdapter.notifyDataSetChanged();
        }
    }

    public void addPowerDataListForAdapter(PowerDataExtended powerDataExtended) {
        downloadList.add(powerDataExtended);
        // Removing before posting keeps a single pending run even when several downloads start
        // within 500 ms; each add also pushes the next run back by 500 ms.
        handler.removeCallbacks(iconUpdater);
        handler.postDelayed(iconUpdater, 500);
    }

    public void removePowerDataListForAdapter(PowerDataExtended powerDataExtended) {
        // Once the list is empty, the next run of iconUpdater stops reposting itself.
        downloadList.remove(powerDataExtended);
    }

    /**
     * With videoId null, opens the saved file of powerData; with an id, finds the video's streams
     * and opens the music stream (itag 140) or the highest mp4 with sound. An outside player shows
     * it.
     */
    public void playMedia(String videoId, String title, final boolean isMusic, PowerData powerData) {
        if (videoId == null) {
            openPlayer("file://" + (isMusic ? powerData.getMusicUrl() : powerData.getVideoUrl()), isMusic);
            return;
        }
        // Extraction runs on a pool thread and the callback returns on the main thread, so it can
        // show toasts and start activities. Adaptive formats are included, so itag 140 can be
        // found.
        new YouTubeExtractor(this) {
            @Override
            public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta) {
                // Null ytFiles means the page failed. Music asks only for itag 140, and no other
                // audio is tried when that one is absent.
                YtFile stream = ytFiles == null ? null : isMusic ? ytFiles.get(140) : highestVideo(ytFiles);
                if (stream == null) {
                    Toast.makeText(MainActivity.this, getString(R.string.notfinded), Toast.LENGTH_LONG).show();
                } else {
                    openPlayer(stream.getUrl(), isMusic);
                }
            }
        }.extract(getString(R.string.yt1) + videoId, true, true);
    }

    /**
     * The highest mp4 with sound, filtered as the adapter's video button does; null without one.
     */
    private static YtFile highestVideo(SparseArray<YtFile> ytFiles) {
        ArrayList<YtFile> videos = new ArrayList<YtFile>();
        for (int i = 0; i < ytFiles.size(); i++) {
            YtFile ytFile = ytFiles.valueAt(i);
            // Of the format table, this keeps itags 18 and 22 and drops 137, whose bitrate is -1.
            if ("mp4".equals(ytFile.getFormat().getExt()) && ytFile.getFormat().getAudioBitrate() != -1) {
                videos.add(ytFile);
            }
        }
        if (videos.isEmpty()) {
            return null;
        }
        Collections.sort(videos, new YtFileComparator());
        // Returns the last element after the sort; which stream that is depends on
        // YtFileComparator's order.
        return videos.get(videos.size() - 1);
    }

    private void openPlayer(String url, boolean isMusic) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The mime type follows only isMusic, not the stream's own format, so an m4a stream is
        // sent as audio/mp3.
        intent.setDataAndType(Uri.parse(url), isMusic ? "audio/mp3" : "video/mp4");
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < SCREENS.length; i++) {
            // Uses i as both the item id and the order, and onOptionsItemSelected maps the id back
            // to the same index.
            menu.add(Menu.NONE, i, i, SCREEN_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Ids outside the range, such as system items, go to the superclass.
        if (id >= 0 && id < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[id]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stops the polling so it does not run after the activity is destroyed.
        handler.removeCallbacks(iconUpdater);
        super.onDestroy();
    }
}
