/*
 * Lists the files of the MYTPowerVideo folder in a ListView and plays a chosen one in a VideoView
 * held inside a floating panel (R.id.lin). The adapter calls prepareMedia when a thumbnail is
 * tapped. prepareMedia wraps the item in a MediaTypeController and starts playback through the
 * private playVideo overload. The completion listener looks up that same controller's item to
 * advance to the next row. The panel can be dragged while small, and a double tap or the screen
 * button toggles it between a fixed size and full screen through the shared isMax flag, which
 * onBackPressed also consults.
 */
package myt.power;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity registers itself as the touch listener of the player panel, so onTouch handles
 * dragging, double-tap detection and showing or hiding the playback controls.
 */
public class VideoViewActivity extends AppCompatActivity implements View.OnTouchListener {
    private ListView listView;
    public static int MP3 = 1;
    private MediaTypeController mediaTypeController;
    public static int Video = 2;
    private LinearLayout linMediaType;
    private boolean isBusy = true;
    /**
     * True between onPause and onResume, false otherwise.
     */
    private boolean isPause;
    private int page = 0;
    private ArrayList<MediaData> mediaDataArrayList = new ArrayList<MediaData>();
    /**
     * Created in initializeDraggableView, which onCreate runs right after setContentView;
     * closeMedia, onTouch and onDestroy rely on it being non-null.
     */
    MediaController mediaController;
    /**
     * Time of the last ACTION_DOWN on the panel in epoch milliseconds; 0 means no first tap is
     * pending.
     */
    private long lastClickTime = 0;
    private final static long DOUBLE_CLICK_TIME_DELTA = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        // Must follow setContentView, because it looks up the VideoView and the panel by id.
        initializeDraggableView();

        View rootView = getWindow().getDecorView().getRootView();
        PowerAdmobMYT.createLoadBanner(this, rootView);

        listView = (ListView) findViewById(R.id.listview);
        ImageView imgClose = (ImageView) findViewById(R.id.imgClose);
        ImageView imgScreen = (ImageView) findViewById(R.id.imgScreen);
        linMediaType = (LinearLayout) findViewById(R.id.linMediaType);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMedia();
            }
        });
        imgScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreen(findViewById(R.id.lin));
            }
        });
        // The adapter starts with an empty list; loadVideos later fills this same list object in
        // place through getMediaDataList, and onCompletion reads it from the adapter.
        VideoViewAdapter videoViewAdapter = new VideoViewAdapter(VideoViewActivity.this, new ArrayList<MediaData>());
        listView.setAdapter(videoViewAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (absListView.getAdapter() != null) {
                    try {
                        // With no visible children, getChildAt(-1) returns null; the resulting
                        // exception is caught and logged instead of escaping the scroll callback.
                        if (((absListView.getLastVisiblePosition() == absListView.getAdapter().getCount() - 1) && (absListView.getChildAt(absListView.getChildCount() - 1).getBottom() <= absListView
                                .getHeight())) && isBusy) {
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Runs last because it casts listView.getAdapter(), which must already be set.
        loadVideos();
    }

    /**
     * Hides the panel, stops playback only if something is playing, and hides the controls;
     * onDestroy calls this too.
     */
    private void closeMedia() {

        findViewById(R.id.lin).setVisibility(View.GONE);
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        mediaController.hide();
    }

    private void initializeDraggableView() {
        mediaController = new MediaController(this);
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        // Attaching the controller gives the VideoView play, pause and seek controls that onTouch
        // later hides on press and shows on release.
        videoView.setMediaController(mediaController);
        mediaController.show();
        View view = findViewById(R.id.lin);
        view.setOnTouchListener(this);
        view.setOnClickListener(new MYDClickListener() {
            @Override
            public void onSingleClick(View v) {
            }

            @Override
            public void onDoubleClick(View v) {
            }
        });

        // When a video finishes, continue with the next one in the list (wrapping around)
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                try {
                    VideoViewAdapter videoViewAdapter = (VideoViewAdapter) listView.getAdapter();
                    ArrayList<MediaData> mediaDataArrayList = videoViewAdapter.getMediaDataList();
                    // If the played item is not found, indexOf gives -1 and playback restarts from
                    // row 0. With three rows and the current item at index 2, the next index 3
                    // becomes 0. An empty list or a null controller throws, and the exception is
                    // swallowed, so playback just stops.
                    int indx = mediaDataArrayList.indexOf(mediaTypeController.mediaData);
                    indx = indx + 1;
                    if (indx >= mediaDataArrayList.size()) {
                        indx = 0;
                    }
                    // Advancing through prepareMedia replaces mediaTypeController, so the next
                    // completion continues from the new item and each automatic advance also
                    // counts toward the interstitial.
                    prepareMedia(mediaDataArrayList.get(indx));
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Entry point used by VideoViewAdapter when a thumbnail is tapped; it shows the panel, hides
     * the thumbnail image and loading bar, then starts the new item.
     */
    public void prepareMedia(MediaData mediaData) {
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        videoView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);

        RelativeLayout lin = (RelativeLayout) findViewById(R.id.lin);
        lin.setVisibility(View.VISIBLE);

        findViewById(R.id.progresbarMedia).setVisibility(View.GONE);
        findViewById(R.id.video_image).setVisibility(View.GONE);
        findViewById(R.id.linMediaType).setVisibility(View.VISIBLE);
        // Kept in a field so the completion listener can find the playing item's position in the
        // list.
        mediaTypeController = new MediaTypeController(mediaData);
        linMediaType.setVisibility(View.GONE);
        // The private overload counts the play toward the interstitial (videoV2Download) and
        // shows the progress bar before starting.
        playVideo(mediaTypeController);
    }

    /**
     * Unlike prepareMedia, this path leaves mediaTypeController and the interstitial counter
     * untouched and keeps the progress bar hidden.
     */
    public void playVideo(MediaData mediaData) {

        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        videoView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);

        RelativeLayout lin = (RelativeLayout) findViewById(R.id.lin);
        lin.setVisibility(View.VISIBLE);

        findViewById(R.id.progresbarMedia).setVisibility(View.GONE);
        findViewById(R.id.linMediaType).setVisibility(View.GONE);
        videoView.setVideoPath(mediaData.getMediaPath());
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        videoView.start();
    }

    private void playVideo(MediaTypeController mediaTypeController) {
        AddClickCountIntersitial();
        findViewById(R.id.progresbarMedia).setVisibility(View.VISIBLE);
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setVideoURI(Uri.parse(mediaTypeController.mediaData.getMediaPath()));
        videoView.requestFocus();
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        videoView.start();
    }


    /**
     * Holds the item currently playing; the outer class reads the private field directly, which
     * Java permits for nested classes.
     */
    class MediaTypeController {
        public MediaTypeController(MediaData mediaData) {
            this.mediaData = mediaData;
        }

        private MediaData mediaData;
    }

    /**
     * In full screen, Back restores the small panel instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (isMax) {
            setScreen(findViewById(R.id.lin));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Counter stored under key mp3Play in the prefs file videoV2Download. Returns false on every
     * path.
     */
    private boolean AddClickCountIntersitial() {
        String PREFS_FILE_NAME = "videoV2Download";
        String spCountRefId = "mp3Play";
        SharedPreferences countSettings = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        int counts = countSettings.getInt(spCountRefId, 0);
        // A stored count of 0 skips the call and saves 1. The next call sees 1, which satisfies 1
        // % 3 == 1, so it calls createLoadInterstitial and saves 2. The call fires again at counts
        // 4, 7 and so on, once every three plays.
        if (counts % 3 == 1) {
            PowerAdmobMYT.createLoadInterstitial(this, null);
        }
        counts++;
        // Resetting well below Integer.MAX_VALUE keeps counts++ from overflowing to a negative
        // value.
        if (counts >= Integer.MAX_VALUE - 100) counts = 0;
        SharedPreferences.Editor editor = countSettings.edit();
        editor.putInt(spCountRefId, counts);
        // commit writes synchronously, on the UI thread here.
        editor.commit();
        return false;
    }

    /**
     * On API 11 and later, tasks run on the shared thread pool so several can run in parallel;
     * older versions use plain execute.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void startTask(AsyncTask task, String... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * Returns true for press, release and move, consuming them; any other action returns false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Controls hide on every press and return on release only while a video is
                // playing.
                mediaController.hide();
                long clickTime = System.currentTimeMillis();
                // A second ACTION_DOWN within 300 ms toggles. lastClickTime is then cleared, so
                // a third tap starts a new pair instead of toggling back.
                if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                    setScreen(view);
                    lastClickTime = 0;
                    // Handles the double tap
                    break;
                }
                lastClickTime = clickTime;
                if (!isMax) {
                    // Stores the offset between the view's position and the finger's screen
                    // position, so MOVE keeps the grab point under the finger. Example: view x=100
                    // and finger rawX=150 give dX=-50; when the finger reaches 200, the view moves
                    // to x=150.
                    dX = view.getX() - event.getRawX();
                    dY = view.getY() - event.getRawY();
                    lastAction = MotionEvent.ACTION_DOWN;
                }
                break;

            case MotionEvent.ACTION_UP:
                VideoView videoView = (VideoView) findViewById(R.id.video_view);
                if (videoView.isPlaying()) {
                    mediaController.show();
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // Dragging is ignored while the panel fills the screen.
                if (!isMax) {
                    view.setY(event.getRawY() + dY);
                    view.setX(event.getRawX() + dX);
                    lastAction = MotionEvent.ACTION_MOVE;
                }
                break;


            default:
                return false;
        }
        return true;
    }

    private float dX, dY;
    private int lastAction;

    /**
     * True while the panel is full screen; only setScreen changes it.
     */
    private boolean isMax;

    /**
     * Toggles the given view between full screen and the size from R.dimen.lnwidth and
     * R.dimen.lnheight, hiding the action bar and swapping the button icon to match.
     */
    private void setScreen(View view) {
        ImageView imgScreen = (ImageView) findViewById(R.id.imgScreen);
        if (!isMax) {

            // Full screen fills the parent and clears any drag offset, so the panel sits at the
            // top left.
            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
                    , RelativeLayout.LayoutParams.MATCH_PARENT));
            view.setX(0);
            view.setY(0);
            isMax = true;
            getSupportActionBar().hide();
            imgScreen.setImageResource(R.mipmap.min);
        } else {
            getSupportActionBar().show();
            isMax = false;
            // getDimension returns pixels as a float; the cast to int truncates any fraction.
            float width = getResources().getDimension(R.dimen.lnwidth);
            float height = getResources().getDimension(R.dimen.lnheight);
            view.setLayoutParams(new RelativeLayout.LayoutParams((int) width
                    , (int) height));
            imgScreen.setImageResource(R.mipmap.max);
        }

    }

    /**
     * Uses a folder on external storage when it is mounted, otherwise one in the app's files
     * directory, then loads its entries into the adapter's list.
     */
    private void loadVideos() {
        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        String pathfolder = null;
        if (isSDPresent) {
            File powerFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "MYTPowerVideo");
            // If the folder still doesn't exist, getAllVideos adds nothing because isDirectory is
            // false.
            if (!powerFolder.exists()) {
                powerFolder.mkdir();
            }
            // The external path has no trailing separator and the internal one does; File treats
            // both the same way.
            pathfolder = Environment.getExternalStorageDirectory() + File.separator + "MYTPowerVideo";
        } else {
            File powerFolder = new File(getApplication().getFilesDir() + File.separator + "MYTPowerVideo/");
            if (!powerFolder.exists()) {
                powerFolder.mkdir();
            }
            pathfolder = getApplication().getFilesDir() + File.separator + "MYTPowerVideo/";
        }

        // Fills the adapter's own list in place and then notifies, so the ListView redraws with
        // the new rows.
        VideoViewAdapter videoViewAdapter = (VideoViewAdapter) listView.getAdapter();

        getAllVideos(pathfolder, videoViewAdapter.getMediaDataList());
        videoViewAdapter.notifyDataSetChanged();
    }

    /**
     * Appends to the given list without clearing it, so calling it twice duplicates every entry. A
     * path that is not a directory adds nothing.
     */
    public void getAllVideos(String path, ArrayList<MediaData> mediaDataArrayList) {
        try {
            File f = new File(path);
            if (f.isDirectory()) {
                // If listFiles returns null, the loop throws; the exception is caught and logged,
                // and nothing is added.
                File[] listFile = f.listFiles();
                for (int i = 0; i < listFile.length; i++) {
                    MediaData mediaData = new MediaData();
                    File file = listFile[i];
                    // Every entry becomes an item, folders and non-mp4 files included. The title
                    // removes ".mp4" anywhere in the name, so clip.mp4 becomes clip.
                    mediaData.setTitle(file.getName().replace(".mp4", ""));
                    mediaData.setMediaPath("file://" + file.getAbsolutePath());
                    mediaData.setVideoSize(100);
                    mediaDataArrayList.add(mediaData);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops playback and hides the controls as the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeMedia();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on resume and set in onPause.
        isPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
    }
}
