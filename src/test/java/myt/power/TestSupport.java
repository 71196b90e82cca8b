/*
 * Static helpers shared by the Robolectric tests. folder and write lay out media files under the
 * application's files dir. waitFor and row drive the paused main looper. resId and interstitials
 * read back what Robolectric recorded about drawables and log lines.
 */
package myt.power;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app's folders, the host's part (idling the main looper while the
 * app's background work runs) and what the ad stand-in logged.
 */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * A folder of the app's files dir, which the app takes while external storage is not mounted.
     */
    static File folder(String name) {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // The mkdirs result is not checked; an existing folder is simply reused.
        folder.mkdirs();
        return folder;
    }

    static File write(File folder, String name, int size) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] data = new byte[size];
            for (int i = 0; i < size; i++) {
                // The bytes depend on both the index and the name's length, so files with
                // different names differ. For "a.mp4" (length 5) the bytes start 5, 36, 67, and
                // values past 127 wrap in the cast.
                data[i] = (byte) (i * 31 + name.length());
            }
            out.write(data);
        }
        return file;
    }

    /**
     * Idles the main looper, 50 ms at a time, until done holds; fails after 15 s.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time, because idleFor advances only the looper's simulated
        // clock.
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Advances the simulated clock by 50 ms and runs whatever has become due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep lets background threads, such as a network call, make progress
            // between idles.
            Thread.sleep(5);
        }
    }

    static int interstitials() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PowerAdmobMYT.TAG)) {
            // Counts only log lines beginning with "interstitial", so banner requests logged under
            // the same tag are left out.
            count += item.msg.startsWith("interstitial") ? 1 : 0;
        }
        return count;
    }

    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * The view of row i of a laid-out list.
     */
    static View row(AbsListView listView, int i) {
        // Idling first runs any pending layout, so the list's children exist.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt indexes visible children only, so the position is shifted by the first
        // visible one. A row that is not on screen gives null.
        return listView.getChildAt(i - listView.getFirstVisiblePosition());
    }
}
