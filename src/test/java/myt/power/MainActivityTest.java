/*
 * Drives MainActivity end to end under Robolectric against a local site served by VideoSiteStandIn
 * from a temp folder. The tests rely on file names such as "Blue Sky.18.mp4" giving the title, the
 * itag and the extension. Each test searches, taps row buttons, waits with waitFor for the
 * background work, and then checks rows, dialogs, toasts, notifications, saved files and started
 * intents.
 */
package myt.power;

import static myt.power.TestSupport.resId;
import static myt.power.TestSupport.row;
import static myt.power.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import myt.power.site.VideoSiteStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private File site;
    private VideoSiteStandIn standIn;
    private MainActivity activity;
    private ListView listView;
    private Dialog lastDialog;

    @Before
    public void setUp() throws Exception {
        // A fresh folder for each test; tearDown empties and deletes it.
        site = Files.createTempDirectory("site").toFile();
        Context app = RuntimeEnvironment.getApplication();
        // The test build's overlay points the app at the stand-in on this machine.
        standIn = new VideoSiteStandIn(site, Uri.parse(app.getString(R.string.yt1)).getPort());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the launcher entry is MainActivity, then builds the activity from that same
        // intent.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        listView = (ListView) activity.findViewById(R.id.listView);
    }

    @After
    public void tearDown() {
        standIn.stop();
        // listFiles covers only the top level, which is enough because the tests write straight
        // into site.
        for (File file : site.listFiles()) {
            file.delete();
        }
        site.delete();
    }

    /**
     * Searches and waits for the results to replace the list; with rows -1, does not wait.
     */
    private void search(String words, int rows) throws Exception {
        // Remembers the first item so that the wait can tell new results from old ones when the
        // row count is the same.
        Object first = listView.getCount() > 0 ? powerData(0) : null;
        ((EditText) activity.findViewById(R.id.txtSearch)).setText(words);
        activity.findViewById(R.id.btSearch).performClick();
        if (rows >= 0) {
            // Compares identity, because a new search fills the list with fresh PowerData objects;
            // for 0 rows the count alone is enough.
            waitFor(() -> listView.getCount() == rows && (rows == 0 || powerData(0) != first));
        }
    }

    private PowerData powerData(int i) {
        return (PowerData) listView.getAdapter().getItem(i);
    }

    private Button button(int row, int id) {
        return (Button) row(listView, row).findViewById(id);
    }

    private static int icon(Button button) {
        // The left compound drawable holds the button's state icon.
        return resId(button.getCompoundDrawables()[0]);
    }

    /**
     * Waits for the next dialog that the app shows.
     */
    private AlertDialog nextDialog() throws Exception {
        // Skips the dialog already seen, so a dialog that has been handled is not returned again.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != lastDialog);
        lastDialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) lastDialog;
    }

    private File saved(String folder, String name) {
        // Downloads are saved under the app's files folder, in a separate folder for each kind.
        return new File(new File(activity.getFilesDir(), folder), name);
    }

    private int notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void aSearchListsTheMatchingVideosAndAFailedOneShowsAToast() throws Exception {
        TestSupport.write(site, "Blue Sky.18.mp4", 10);
        TestSupport.write(site, "Red Car.18.mp4", 10);
        // "blue" matches only one of the two files.
        search("blue", 1);
        assertEquals("Blue Sky", ((TextView) row(listView, 0).findViewById(R.id.lblHeader)).getText().toString());
        ImageView poster = (ImageView) row(listView, 0).findViewById(R.id.imgUrl);
        // The poster counts as loaded only once the progress placeholder has been replaced.
        waitFor(() -> poster.getDrawable() != null && resId(poster.getDrawable()) != R.drawable.progress_animation);
        search("red car", 1);
        assertEquals("Red Car", powerData(0).getTitle());

        // With the site down the search fails: a toast appears and the earlier rows stay.
        standIn.stop();
        search("blue", -1);
        waitFor(() -> activity.getString(R.string.searchfailed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Red Car", powerData(0).getTitle());
    }

    @Test
    public void aPickedVideoStreamDownloadsWithANotificationAndThenOpensInThePlayer() throws Exception {
        TestSupport.write(site, "Blue Sky.18.mp4", 3000);
        File hd = TestSupport.write(site, "Blue Sky.22.mp4", 5000);
        search("sky", 1);
        button(0, R.id.btVideo).performClick();
        AlertDialog choice = nextDialog();
        // The labels come from each format's height and audio bitrate, for itags 18 and 22.
        assertArrayEquals(new CharSequence[]{"360 MB 96 Bitrate", "720 MB 192 Bitrate"}, shadowOf(choice).getItems());
        shadowOf(choice).clickOnItem(1);
        waitFor(() -> notifications() == 1);
        File file = saved("MYTPowerVideo", "Blue Sky.mp4");
        // The saved bytes equal the 720 file, so item 1 selected itag 22.
        assertArrayEquals(Files.readAllBytes(hd.toPath()), Files.readAllBytes(file.toPath()));
        // Lets iconUpdater's 500 ms run happen, so the button shows the final 100 and the ok icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("100", button(0, R.id.btVideo).getText().toString());
        assertEquals(R.mipmap.ok, icon(button(0, R.id.btVideo)));

        // A tap on a finished download opens the saved file rather than downloading again.
        button(0, R.id.btVideo).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(file.getAbsolutePath(), play.getData().getPath());
    }

    @Test
    public void aSecondTapCancelsTheRunningDownloadAndDeletesThePart() throws Exception {
        // 32 << 20 is 33,554,432 bytes, large enough that the download is still running when the
        // button is tapped again.
        TestSupport.write(site, "Long.18.mp4", 32 << 20);
        search("long", 1);
        button(0, R.id.btVideo).performClick();
        assertEquals(R.mipmap.clock, icon(button(0, R.id.btVideo)));
        waitFor(() -> powerData(0).getDownloadedVideoSize() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Matches "x " followed by a percentage from 1 to 99.
        assertTrue(button(0, R.id.btVideo).getText().toString().matches("x [1-9][0-9]?"));
        assertEquals(R.mipmap.download, icon(button(0, R.id.btVideo)));

        button(0, R.id.btVideo).performClick();
        // Waits on isVideoBreak before checking that the partial file is gone, the icon is back to
        // video and no notification was posted.
        waitFor(() -> !powerData(0).isVideoBreak());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved("MYTPowerVideo", "Long.mp4").exists());
        assertEquals(R.mipmap.video, icon(button(0, R.id.btVideo)));
        assertEquals(0, notifications());
    }

    @Test
    public void musicTakesItag140AndWithoutItTheButtonShowsTheErrorAndPlayOffersOnlyWhatDidNotFail() throws Exception {
        // Clip offers only itag 18 and Song only itag 140.
        TestSupport.write(site, "Clip.18.mp4", 100);
        File song = TestSupport.write(site, "Song.140.m4a", 2000);
        search("", 2);
        assertEquals("Song", powerData(1).getTitle());
        // For Song, music (140) is saved as Song.mp3 with one notification, while the video finds
        // no mp4 with sound, ends at -2 and shows the error icon.
        button(1, R.id.btMusic).performClick();
        button(1, R.id.btVideo).performClick();
        waitFor(() -> notifications() == 1 && powerData(1).getDownloadedVideoSize() == -2);
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(saved("MYTPowerMusic", "Song.mp3").toPath()));
        assertEquals(R.mipmap.error, icon(button(1, R.id.btVideo)));

        // Clip has no itag 140, so its music download fails.
        button(0, R.id.btMusic).performClick();
        waitFor(() -> powerData(0).getDownloadedMusicSize() == -2);
        assertEquals(R.mipmap.error, icon(button(0, R.id.btMusic)));
        // Play offers only the kind that did not fail; picking it streams itag 18 straight from
        // the site.
        button(0, R.id.btPlay).performClick();
        AlertDialog play = nextDialog();
        assertArrayEquals(new CharSequence[]{activity.getString(R.string.video)}, shadowOf(play).getItems());
        shadowOf(play).clickOnItem(0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent stream = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/mp4", stream.getType());
        // Reads the started url to prove that it serves Clip's bytes.
        try (InputStream in = new URL(stream.getDataString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(site, "Clip.18.mp4").toPath()), in.readAllBytes());
        }

        // Mute has only itag 137, video without sound, so both kinds fail and play shows the
        // not-found toast without opening a dialog.
        TestSupport.write(site, "Mute.137.mp4", 100);
        search("mute", 1);
        button(0, R.id.btVideo).performClick();
        button(0, R.id.btMusic).performClick();
        waitFor(() -> powerData(0).getDownloadedVideoSize() == -2 && powerData(0).getDownloadedMusicSize() == -2);
        button(0, R.id.btPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.notfinded), ShadowToast.getTextOfLatestToast());
        assertSame(lastDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailureAfterTheRowWasRecycledStillMarksTheItem() throws Exception {
        TestSupport.write(site, "Mute.137.mp4", 100);
        TestSupport.write(site, "Other.137.mp4", 100);
        search("", 2);
        View first = row(listView, 0);
        first.findViewById(R.id.btVideo).performClick();
        // The list gives the row's view to the other item, as a scroll would.
        listView.getAdapter().getView(1, first, listView);
        // The failure still reaches item 0's data, while the reused view, now bound to item 1,
        // keeps item 1's video icon.
        waitFor(() -> powerData(0).getDownloadedVideoSize() == -2);
        assertEquals(R.mipmap.video, icon((Button) first.findViewById(R.id.btVideo)));
    }

    @Test
    public void aStreamThatAnswers404OffersARetryWhoseYesExtractsAgain() throws Exception {
        File sd = TestSupport.write(site, "Sea.18.mp4", 1000);
        File hd = TestSupport.write(site, "Sea.22.mp4", 2000);
        search("sea", 1);
        button(0, R.id.btVideo).performClick();
        AlertDialog choice = nextDialog();
        // Deleting the 720 file after the choice is shown makes that stream answer 404.
        assertTrue(hd.delete());
        shadowOf(choice).clickOnItem(1);
        AlertDialog retry = nextDialog();
        assertEquals(activity.getString(R.string.notfindedtryagain), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new CharSequence[]{activity.getString(R.string.yes), activity.getString(R.string.no)}, shadowOf(retry).getItems());
        // After yes, no choice is clicked, yet the saved file equals the 360 file, the only stream
        // still served.
        shadowOf(retry).clickOnItem(0);
        waitFor(() -> notifications() == 1);
        assertArrayEquals(Files.readAllBytes(sd.toPath()), Files.readAllBytes(saved("MYTPowerVideo", "Sea.mp4").toPath()));
    }

    @Test
    public void theMenuOpensTheThreeOtherScreens() {
        // RoboMenu records the added items, so selecting each one can be checked.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        Class<?>[] screens = {MusicsPowerActivity.class, VideosPowerActivity.class, VideoViewActivity.class};
        assertEquals(screens.length, menu.size());
        for (int i = 0; i < screens.length; i++) {
            // Each selection returns true and starts the screen at the same index.
            assertTrue(activity.onOptionsItemSelected(menu.getItem(i)));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
