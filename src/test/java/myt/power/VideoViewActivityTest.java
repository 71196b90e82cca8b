/*
 * Robolectric tests of the video screen. start writes files into MYTPowerVideo, builds
 * VideoViewActivity, and keeps the adapter's MediaData list, whose order the tests read rather
 * than assume. The tests check that tapping a row's image opens the panel R.id.lin and plays that
 * row's file, and that completion moves on and wraps. They also check that full screen toggles by
 * button, by double tap and by back, and that deletion happens only after a confirming dialog.
 */
package myt.power;

import static myt.power.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {
    private VideoViewActivity activity;
    private ListView listView;
    /**
     * The delete test reads this list's size after a deletion, so it expects the adapter to remove
     * rows from this same list.
     */
    private List<MediaData> rows;

    private void start(String... names) throws Exception {
        File folder = TestSupport.folder("MYTPowerVideo");
        for (String name : names) {
            TestSupport.write(folder, name, 100);
        }
        activity = Robolectric.buildActivity(VideoViewActivity.class).setup().get();
        listView = (ListView) activity.findViewById(R.id.listview);
        rows = ((VideoViewAdapter) listView.getAdapter()).getMediaDataList();
    }

    private ShadowVideoView player() {
        return shadowOf((VideoView) activity.findViewById(R.id.video_view));
    }

    /**
     * The file that the panel plays.
     */
    private String playing() {
        // The last path segment of the URI given to the VideoView, for example "b.mp4".
        return new File(player().getVideoURIString()).getName();
    }

    private int panelWidth() {
        // Reads the panel's layout width: a fixed small width when opened, MATCH_PARENT in full
        // screen.
        return activity.findViewById(R.id.lin).getLayoutParams().width;
    }

    @Test
    public void aTapPlaysInThePanelAndAFinishedVideoGoesOnToTheNext() throws Exception {
        start("a.mp4", "b.mp4", "c.mp4");
        List<String> titles = new ArrayList<>();
        for (MediaData mediaData : rows) {
            titles.add(mediaData.getTitle());
        }
        // Sorted because the folder's listing order is not fixed. The titles are expected without
        // their extension.
        titles.sort(null);
        assertEquals(List.of("a", "b", "c"), titles);

        // Row 1 is the second row in adapter order, which need not be "b", so the expected file is
        // taken from rows.
        row(listView, 1).findViewById(R.id.imgUrl).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lin).getVisibility());
        assertEquals(rows.get(1).getTitle() + ".mp4", playing());
        // Simulates the video's end through the listener ShadowVideoView captured. Passing null
        // works only while that listener ignores its argument.
        player().getOnCompletionListener().onCompletion(null);
        assertEquals(rows.get(2).getTitle() + ".mp4", playing());
        player().getOnCompletionListener().onCompletion(null);
        // After the last row, playback is expected to wrap to row 0.
        assertEquals(rows.get(0).getTitle() + ".mp4", playing());

        activity.findViewById(R.id.imgClose).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.lin).getVisibility());
        // Closing hides the panel and is expected to stop playback as well.
        assertFalse(((VideoView) activity.findViewById(R.id.video_view)).isPlaying());
    }

    @Test
    public void theScreenButtonADoubleTapAndBackToggleFullScreen() throws Exception {
        start("a.mp4");
        row(listView, 0).findViewById(R.id.imgUrl).performClick();
        // The normal width is recorded here so that every later return from full screen can be
        // compared with it.
        int small = panelWidth();
        activity.findViewById(R.id.imgScreen).performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panelWidth());
        assertFalse(activity.getSupportActionBar().isShowing());
        // In full screen, back is expected to leave full screen instead of finishing the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(small, panelWidth());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(activity.isFinishing());

        View panel = activity.findViewById(R.id.lin);
        long now = SystemClock.uptimeMillis();
        // Both events use the same timestamp, so the second ACTION_DOWN falls well inside the
        // double-tap timeout.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // A single tap does not change the width.
        assertEquals(small, panelWidth());
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The double tap is recognised on the second ACTION_DOWN, so full screen applies before
        // any ACTION_UP.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panelWidth());
        activity.onBackPressed();
        assertEquals(small, panelWidth());
        // With the panel already normal, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteAsksAndOnlyYesDeletesTheFileAndItsRow() throws Exception {
        start("a.mp4", "b.mp4");
        File file = new File(rows.get(0).getMediaPath().substring("file://".length()));
        row(listView, 0).findViewById(R.id.btDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.areyousure), shadowOf(dialog).getMessage());
        // The negative answer must leave both the file and its row in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.exists());
        assertEquals(2, rows.size());

        row(listView, 0).findViewById(R.id.btDelete).performClick();
        // The positive answer deletes; the next idle lets the list update run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(1, rows.size());
        // Both the kept rows list and the adapter count must drop to 1.
        assertEquals(1, listView.getAdapter().getCount());
    }
}
