/*
 * Robolectric tests of the music screen. Each test writes small files into the app's music folder
 * and registers each file with ShadowMediaPlayer as 1000 ms long. It then builds
 * MusicsPowerActivity and reads the track order back from the list's adapter, so the assertions
 * never rely on the order the files were written. Playback is driven by idling the main looper for
 * fixed spans of simulated time. The checks read the header and content labels and the play/pause
 * icons, which they identify by the drawable's resource id.
 */
package myt.power;

import static myt.power.TestSupport.resId;
import static myt.power.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicsPowerActivityTest {
    private MusicsPowerActivity activity;
    /**
     * The adapter's track paths in display order. content() and the header checks index into this
     * list instead of assuming file order.
     */
    private List<String> tracks;

    /**
     * Puts the files into MYTPowerMusic, with the media info that a device's decoder would give.
     */
    private void start(String... names) throws Exception {
        File folder = TestSupport.folder("MYTPowerMusic");
        for (String name : names) {
            // The 100 bytes are never decoded. ShadowMediaPlayer answers from the media info
            // registered on the next line.
            File file = TestSupport.write(folder, name, 100);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // setup() runs the activity through create, start, resume and visible, so the list and
        // labels are filled before the first assertion.
        activity = Robolectric.buildActivity(MusicsPowerActivity.class).setup().get();
        // DragSortListView wraps the adapter it is given; getInputAdapter hands back that inner
        // adapter so it can be cast.
        tracks = ((DownloadMYTAdapter) list().getInputAdapter()).getMusicList();
    }

    private DragSortListView list() {
        return (DragSortListView) activity.findViewById(R.id.listView);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int playIcon() {
        // Tells play from pause by the mipmap resource the button's drawable was created from.
        return resId(((ImageButton) activity.findViewById(R.id.btPlayRandom)).getDrawable());
    }

    /**
     * The track's name as the screen shows it: "A__KOD34KOD__B.mp3" as header A, content B.
     */
    private String content(int track) {
        String name = new File(tracks.get(track)).getName().replace(".mp3", "");
        // For example, "Artist__KOD34KOD__Song.mp3" becomes "Artist__KOD34KOD__Song" and then
        // "Song", while "Plain.mp3" stays "Plain".
        return name.contains("__KOD34KOD__") ? name.split("__KOD34KOD__")[1] : name;
    }

    @Test
    public void playsTheFolderInOrderAndWrapsToTheFirst() throws Exception {
        start("Artist__KOD34KOD__Song.mp3", "Plain.mp3");
        assertEquals(2, list().getCount());
        assertEquals(content(0), text(R.id.lblContent));
        // The expected header is "Artist" only when the first listed track carries it, whichever
        // file the adapter put first.
        assertEquals(tracks.get(0).contains("Artist") ? "Artist" : "", text(R.id.lblHeader));

        activity.findViewById(R.id.btPlayRandom).performClick();
        assertEquals(R.mipmap.pause, playIcon());
        // 1100 ms is past the 1000 ms track, so the test expects the screen to have moved on to
        // track 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(content(1), text(R.id.lblContent));
        assertEquals(tracks.get(1).contains("Artist") ? "Artist" : "", text(R.id.lblHeader));
        // A second track end expects a wrap from the last track back to track 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(content(0), text(R.id.lblContent));

        activity.findViewById(R.id.btPlayRandom).performClick();
        assertEquals(R.mipmap.play, playIcon());
    }

    @Test
    public void theSeekBarSeeksWhenLetGo() throws Exception {
        start("One.mp3");
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals(1000, seekBar.getMax());
        seekBar.setProgress(600);
        // Robolectric delivers no real drag, so the release callback is called directly after the
        // progress is set to 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Resetting the bar to 0 means that reading 600 after 300 ms can only come from the app
        // writing the player's position back into the bar.
        seekBar.setProgress(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(600, seekBar.getProgress());
    }

    @Test
    public void aRowTapPlaysFromThatRowAndItsButtonPlaysInTheAdaptersPlayer() throws Exception {
        start("First.mp3", "Second.mp3", "Third.mp3");
        View row = row(list(), 2);
        ((View) row.findViewById(R.id.lblName).getParent()).performClick();
        assertEquals(content(2), text(R.id.lblContent));
        assertEquals(R.mipmap.pause, playIcon());

        // Row 1's own button is expected to start the adapter's player. The screen's icon then
        // returns to play and the row button shows pause.
        row(list(), 1).findViewById(R.id.btPlayMusic).performClick();
        assertEquals(R.mipmap.play, playIcon());
        assertEquals(R.mipmap.pause, resId(((ImageButton) row(list(), 1).findViewById(R.id.btPlayMusic)).getDrawable()));

        // Playing the screen's player again pauses the adapter's.
        activity.findViewById(R.id.btPlayRandom).performClick();
        assertEquals(R.mipmap.pause, playIcon());
        // row() idles the looper first, so the row is fetched again after the screen's button has
        // taken effect.
        assertEquals(R.mipmap.play, resId(((ImageButton) row(list(), 1).findViewById(R.id.btPlayMusic)).getDrawable()));
    }

    @Test
    public void anUnreadableNextTrackLeavesThePlayerStoppedWithoutACrash() throws Exception {
        start("One.mp3", "Two.mp3");
        // Keyed on the path exactly as the adapter lists it, so only loading track 1 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(tracks.get(1)), new IOException("unreadable"));
        activity.findViewById(R.id.btPlayRandom).performClick();
        // After track 0 ends, moving to the unreadable track should leave the icon on play; a
        // further tap should keep it there without throwing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(R.mipmap.play, playIcon());
        activity.findViewById(R.id.btPlayRandom).performClick();
        assertEquals(R.mipmap.play, playIcon());
    }

    @Test
    public void anEmptyFolderGivesAnEmptyList() throws Exception {
        start();
        assertEquals(0, list().getCount());
        // 600 ms gives any delayed label update time to run; with no tracks the content label must
        // still be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("", text(R.id.lblContent));
    }
}
