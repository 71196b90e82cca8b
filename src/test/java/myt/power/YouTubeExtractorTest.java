/*
 * Tests YouTubeExtractor against a watch page saved to a temp file and passed as a file: URI. The
 * extractor reports asynchronously through onExtractionComplete, so extract() idles the looper
 * until that callback sets done. It then returns the itags as a space-separated string in the
 * SparseArray's ascending key order, or null when the callback gave null.
 */
package myt.power;

import static myt.power.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class YouTubeExtractorTest {
    /**
     * Format 22 has only a signatureCipher and format 5 has a plain url, yet the assertions expect
     * both left out. The player response is followed by a second variable, so it does not end the
     * script.
     */
    private static final String PAGE = "<script>var ytInitialPlayerResponse = {\"streamingData\": {"
            + "\"formats\": [{\"itag\": 18, \"url\": \"http://s/18\"}, {\"itag\": 22, \"signatureCipher\": \"s=x&url=y\"},"
            + " {\"itag\": 5, \"url\": \"http://s/5\"}],"
            + " \"adaptiveFormats\": [{\"itag\": 140, \"url\": \"http://s/140\"}, {\"itag\": 251, \"url\": \"http://s/251\"}]}};"
            + "var meta = {\"a\": 1};</script>";

    private SparseArray<YtFile> result;
    /**
     * Both fields are set by the callback; done is reset before each extraction so waitFor waits
     * for that call's own answer.
     */
    private boolean done;

    private String extract(String page, boolean parseDashManifest, boolean includeWebM) throws Exception {
        File file = File.createTempFile("watch", ".html");
        file.deleteOnExit();
        Files.write(file.toPath(), page.getBytes("UTF-8"));
        done = false;
        new YouTubeExtractor(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta) {
                result = ytFiles;
                done = true;
            }
        }.extract(file.toURI().toString(), parseDashManifest, includeWebM);
        waitFor(() -> done);
        if (result == null) {
            return null;
        }
        StringBuilder itags = new StringBuilder();
        // SparseArray keeps its keys ascending, so the string is sorted, for example "18 140 251".
        for (int i = 0; i < result.size(); i++) {
            itags.append(result.keyAt(i)).append(' ');
        }
        return itags.toString().trim();
    }

    @Test
    public void keepsTheTableFormatsWithAPlainUrl() throws Exception {
        // Without the DASH flag only the table format 18 is kept; the flag adds adaptive 140, and
        // includeWebM also adds 251.
        assertEquals("18", extract(PAGE, false, false));
        assertEquals("18 140", extract(PAGE, true, false));
        assertEquals("18 140 251", extract(PAGE, true, true));
        // result still holds the last call's answer, the one with all three itags.
        assertEquals("http://s/140", result.get(140).getUrl());
        assertEquals("m4a", result.get(140).getFormat().getExt());
    }

    @Test
    public void aPageWithoutAPlayerResponseGivesNull() throws Exception {
        // No ytInitialPlayerResponse at all gives null.
        assertNull(extract("<html><script>var other = {};</script></html>", true, true));
        // A player response without streamingData gives an empty result, "" rather than null.
        assertEquals("", extract("<script>ytInitialPlayerResponse = {\"playabilityStatus\": {}};</script>", true, true));
    }

    @Test
    public void filesOfTheSameHeightSortAsEqual() {
        YtFileComparator comparator = new YtFileComparator();
        YtFile sd = new YtFile(Format.get(18), "http://s/a");
        assertEquals(0, comparator.compare(sd, new YtFile(Format.get(18), "http://s/b")));
        // signum is taken because compare may return any negative value when format 18 sorts
        // before format 22.
        assertEquals(-1, Integer.signum(comparator.compare(sd, new YtFile(Format.get(22), "http://s/c"))));
    }
}
