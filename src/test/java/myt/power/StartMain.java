/*
 * Connects a local VideoSiteStandIn server to MainActivity's search and prints the outcome to
 * standard output. The server's port comes from the port in the app's yt1 string, so both sides
 * meet only while that string names one. A yt1 without a port gives -1, which InetSocketAddress
 * rejects. The server is stopped in finally, so its port and threads are released even when a step
 * fails.
 */
package myt.power;

import static myt.power.TestSupport.waitFor;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import myt.power.site.VideoSiteStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start command's runner (see README), not a test: it serves the folder -Dfolder with the video
 * site's stand-in, starts MainActivity as the launcher does, and does the host's part: it types
 * -Dwords into the search field, taps the search button, runs the main looper until the answer is
 * in, and prints the list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With no -Dfolder, "media" is resolved against the working directory; the absolute form
        // is what gets printed.
        File folder = new File(System.getProperty("folder", "media")).getAbsoluteFile();
        VideoSiteStandIn standIn = new VideoSiteStandIn(folder, Uri.parse(app.getString(R.string.yt1)).getPort());
        try {
            // Uses the same launch intent the launcher would send, so MainActivity starts as it
            // does on a device.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            System.out.println("Started " + activity.getTitle() + ", the video site's stand-in serving " + folder);
            ListView listView = (ListView) activity.findViewById(R.id.listView);
            // A one-element array, because the anonymous observer may only capture effectively
            // final locals yet must set the flag.
            boolean[] answered = {false};
            // Registered before the click, so no onChanged from the search answer can be missed.
            listView.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    answered[0] = true;
                }
            });
            String words = System.getProperty("words", "");
            ((EditText) activity.findViewById(R.id.txtSearch)).setText(words);
            activity.findViewById(R.id.btSearch).performClick();
            // Stops on whichever comes first: the adapter reporting new data, or any toast.
            // ShadowToast gives null until one is shown.
            waitFor(() -> answered[0] || ShadowToast.getTextOfLatestToast() != null);
            System.out.println("Search \"" + words + "\": " + listView.getCount() + " videos"
                    + (answered[0] ? "" : "; toast: " + ShadowToast.getTextOfLatestToast()));
            for (int i = 0; i < listView.getCount(); i++) {
                PowerData powerData = (PowerData) listView.getAdapter().getItem(i);
                System.out.println("  " + powerData.getTitle() + "  poster " + powerData.getPosterUrl());
            }
        } finally {
            standIn.stop();
        }
    }
}
