/*
 * Robolectric tests that count the interstitial requests seen by TestSupport.interstitials as
 * screens open and videos are tapped and played. The counters live in shared preferences, so they
 * carry over between activity instances within one test, and each test checks the openings or taps
 * at which a request happens.
 */
package myt.power;

import static myt.power.TestSupport.interstitials;
import static myt.power.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialCountersTest {
    /**
     * Opens the screen n times and says after which openings the ad stand-in was asked.
     */
    private String asked(Class<? extends android.app.Activity> screen, int n) {
        StringBuilder asked = new StringBuilder();
        for (int open = 1; open <= n; open++) {
            int before = interstitials();
            // setup drives the new activity to resumed, which is where an opening is counted.
            Robolectric.buildActivity(screen).setup();
            if (interstitials() > before) {
                asked.append(open).append(' ');
            }
        }
        // trim drops the trailing space; when no opening asked, the result is "".
        return asked.toString().trim();
    }

    @Test
    public void screenOpeningsAskOnTheirSchedules() {
        // mp3dd/dopened: the first opening and every third after it.
        assertEquals("1 4 7", asked(MusicsPowerActivity.class, 7));
        // vd/dopened: stored counts 1, 4, 7: the 2nd, 5th and 8th openings.
        assertEquals("2 5 8", asked(VideosPowerActivity.class, 8));
    }

    @Test
    public void videoTapsAndPlaysAskOnTheSecondAndEveryThirdAfter() throws Exception {
        // A single 10-byte file, so the list has exactly one row, at position 0.
        TestSupport.write(TestSupport.folder("MYTPowerVideo"), "a.mp4", 10);
        VideoViewActivity activity = Robolectric.buildActivity(VideoViewActivity.class).setup().get();
        ListView listView = (ListView) activity.findViewById(R.id.listview);
        row(listView, 0).findViewById(R.id.imgUrl).performClick();
        assertEquals(0, interstitials());
        // The second tap: videoV2Item/play and videoV2Download/mp3Play both stand at 1.
        row(listView, 0).findViewById(R.id.imgUrl).performClick();
        assertEquals(2, interstitials());
        // Each next video counts as a play only: mp3Play 2 and 3 pass, 4 asks.
        VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
        for (int play = 0; play < 3; play++) {
            // Calls the completion listener directly, as if the current video had played to its
            // end.
            shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        }
        assertEquals(3, interstitials());
        // 2 taps plus 3 completions give mp3Play 5, while play counts only the 2 taps.
        assertEquals(5, activity.getSharedPreferences("videoV2Download", Context.MODE_PRIVATE).getInt("mp3Play", 0));
        assertEquals(2, activity.getSharedPreferences("videoV2Item", Context.MODE_PRIVATE).getInt("play", 0));
    }

    @Test
    public void aCounterRestartsAtZeroBeforeItOverflows() {
        RuntimeEnvironment.getApplication().getSharedPreferences("vd", Context.MODE_PRIVATE).edit()
                .putInt("dopened", Integer.MAX_VALUE - 101).commit();
        assertEquals("", asked(VideosPowerActivity.class, 2));
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("vd", Context.MODE_PRIVATE).getInt("dopened", -1));
    }
}
