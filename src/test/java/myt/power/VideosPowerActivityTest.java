/*
 * One Robolectric test of the grid screen. Two files of different types in MYTPowerVideo must give
 * two cells, and clicking each cell starts an ACTION_VIEW intent whose MIME type follows the
 * file's extension. repostImage is called directly and must wrap an ACTION_SEND_MULTIPLE intent
 * carrying the given URIs in a chooser.
 */
package myt.power;

import static myt.power.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideosPowerActivityTest {
    @Test
    public void aCellPerFileOpensItsFileByTypeAndRepostSharesThem() throws Exception {
        File folder = TestSupport.folder("MYTPowerVideo");
        TestSupport.write(folder, "clip.mp4", 100);
        TestSupport.write(folder, "photo.jpg", 100);
        VideosPowerActivity activity = Robolectric.buildActivity(VideosPowerActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        assertEquals(2, grid.getCount());

        List<String> types = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // The grid order is not assumed; the expected type is worked out from each intent's
            // own file name.
            row(grid, i).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads the intent
            // its own click started.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            String name = new File(intent.getData().getPath()).getName();
            assertEquals(name.endsWith(".mp4") ? "video/mp4" : "image/*", intent.getType());
            types.add(intent.getType());
        }
        // Two distinct types prove both cells were opened, not the same cell twice.
        assertEquals(2, types.stream().distinct().count());

        ArrayList<Uri> shared = new ArrayList<>();
        shared.add(Uri.fromFile(new File(folder, "clip.mp4")));
        activity.repostImage(shared);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT, as Intent.createChooser builds it.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The URI list must come through unchanged and in order.
        assertEquals(shared, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
