/*
 * Plays the audio files found in one storage folder as a list. onCreate picks the folder, fills
 * the list adapter from getAllFiles and loads the first track through SetNextMedia. SetNextMedia
 * advances the shared playIndex, prepares the MediaPlayer, and sets the prepared flag and the
 * title labels. Play toggles between pause and start, and the completion listener moves on to the
 * next track. A Handler runnable copies the player position into the seek bar every 250 ms, and
 * onDestroy stops and releases the player and cancels that runnable. Each open also bumps a stored
 * counter that decides whether PowerAdmobMYT.createLoadInterstitial is called.
 */
package myt.power;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;

public class MusicsPowerActivity extends AppCompatActivity {
    /**
     * Starts at -1 because SetNextMedia increments before loading, so the first load in onCreate
     * lands on index 0.
     */
    private int playIndex = -1;
    private DownloadMYTAdapter downloadMYTAdapter;
    private ArrayList<String> listMusicPaths;
    private MediaPlayer mediaPlayer;
    /**
     * Whether the player holds a prepared track; false after a track failed to load.
     */
    private boolean prepared;
    private String pathfolder;
    private String currentUrl;
    private ImageButton btPlayRandom;
    private Handler mSeekbarUpdateHandler;
    private Runnable mUpdateSeekbar;
    private SeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_musics);
        View view = getWindow().getDecorView().getRootView();
        PowerAdmobMYT.createLoadBanner(this, view);
        btPlayRandom = (ImageButton) view.findViewById(R.id.btPlayRandom);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Progress is in the same milliseconds as the player's duration and position, so
                // it goes straight to seekTo. Seeking happens only when the drag ends, not on
                // every change.
                mediaPlayer.seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Loads the next track, wrapping to the first after the last, then starts it, so
                // playback continues without a tap. A track that fails to load stops playback.
                SetNextMedia();
                if (prepared)
                    mp.start();
                else
                    btPlayRandom.setImageResource(R.mipmap.play);

            }
        });

        btPlayRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Play();
            }
        });
        // Uses the external storage root when it is mounted, otherwise the app's private files
        // directory. mkdir creates only the last folder level.
        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSDPresent) {
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "MYTPowerMusic");
            if (!file.exists())
                file.mkdir();
            pathfolder = Environment.getExternalStorageDirectory() + File.separator + "MYTPowerMusic";


        } else {
            File file = new File(getApplication().getFilesDir() + File.separator + "MYTPowerMusic/");
            if (!file.exists())
                file.mkdir();
            pathfolder = getApplication().getFilesDir() + File.separator + "MYTPowerMusic/";

        }
        // The list is read before the adapter exists. SetNextMedia does nothing while the adapter
        // is null, so the first track is loaded only after the adapter is set below.
        ArrayList<String> musicList = getAllFiles(pathfolder);
        DragSortListView dragSortListView = (DragSortListView) findViewById(R.id.listView);
        dragSortListView.setDragEnabled(false);

        dragSortListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                try {

                    if (downloadMYTAdapter != null) {
                        // Reorders the adapter's own list in place: the item is taken out at from,
                        // inserted at to, and the view is refreshed.
                        ArrayList<String> list = downloadMYTAdapter.getMusicList();
                        String item = list.get(from);
                        list.remove(from);

                        if (from > to) {

                            --from;

                        }

                        list.add(to, item);
                        downloadMYTAdapter.notifyDataSetChanged();

                        // When the item lands on the playing index, playIndex is stepped back one
                        // so that SetNextMedia reloads the track now at that index. The track is
                        // loaded but stopped, so the icon shows play.
                        if (playIndex == to) {
                            playIndex = playIndex - 1;
                            SetNextMedia();
                            btPlayRandom.setImageResource(R.mipmap.play);


                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        downloadMYTAdapter = new DownloadMYTAdapter(this, musicList);
        dragSortListView.setAdapter(downloadMYTAdapter);
        SetNextMedia();
        mSeekbarUpdateHandler = new Handler();
        // Each run reads the position, updates the bar and schedules itself again 250 ms later,
        // until onDestroy removes it. The direct run() call below starts the loop at once.
        mUpdateSeekbar = new Runnable() {
            @Override
            public void run() {

                int currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(currentPosition);
                mSeekbarUpdateHandler.postDelayed(this, 250);
            }
        };
        mUpdateSeekbar.run();
        // Counts this open in shared preferences and may trigger an interstitial load.
        ClickCountIntersitial();

    }

    private void Play() {
        // A playing track is paused. Otherwise a track starts only if one is prepared, so with an
        // empty list or after a failed load a tap does nothing.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            btPlayRandom.setImageResource(R.mipmap.play);

        } else if (prepared) {

            if (downloadMYTAdapter != null)
                downloadMYTAdapter.Pause();


            mediaPlayer.start();
            btPlayRandom.setImageResource(R.mipmap.pause);
        }
    }

    /**
     * Sets the play icon even when nothing is playing, and calls pause only while the player is
     * playing.
     */
    public void MediaPause() {

        btPlayRandom.setImageResource(R.mipmap.play);
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();


    }

    /**
     * Advances playIndex by one and wraps to 0 at the end of the list, then resets and prepares
     * the player with that file. With an empty list, get(0) throws, the exception is caught, and
     * the player is left as it was. A file that fails to load leaves the player reset and not
     * prepared.
     */
    private void SetNextMedia() {
        if (downloadMYTAdapter != null) {

            try {
                int size = downloadMYTAdapter.getMusicList().size();
                playIndex = playIndex + 1;
                // Example: with 3 tracks and playIndex 2, the index becomes 3, which is >= 3, so
                // it wraps to 0.
                if (playIndex >= size)
                    playIndex = 0;
                String str = downloadMYTAdapter.getMusicList().get(playIndex);
                currentUrl = str;
                // Clearing prepared before reset means that if setDataSource or prepare throws,
                // the flag stays false.
                prepared = false;
                mediaPlayer.reset();
                mediaPlayer.setDataSource(str);
                mediaPlayer.prepare();
                prepared = true;
                TextView lblHeader = (TextView) findViewById(R.id.lblHeader);
                TextView lblContent = (TextView) findViewById(R.id.lblContent);
                // Label text comes from the last path segment. If it splits on the separator into
                // exactly two parts, the first goes to the header and the second, without .mp3, to
                // the content: a__KOD34KOD__b.mp3 gives header a and content b. Any other split
                // shows the whole name without .mp3 and an empty header.
                String[] split = str.trim().split("/");

                String last = split[split.length - 1];
                String[] nameToArr = last.trim().split("__KOD34KOD__");
                if (nameToArr.length == 2) {
                    lblContent.setText(nameToArr[1].replace(".mp3", ""));
                    lblHeader.setText(nameToArr[0]);

                } else {
                    lblContent.setText(last.replace(".mp3", ""));
                    lblHeader.setText("");
                }
                // The bar spans the duration in milliseconds, matching the positions the update
                // runnable writes.
                seekBar.setMax(mediaPlayer.getDuration());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sets playIndex one below index because SetNextMedia increments it before loading. After
     * prepare the player is not playing, so Play() takes the start branch.
     */
    public void PlayMediaAt(int index) {
        playIndex = index - 1;
        SetNextMedia();
        Play();
    }

    public ArrayList<String> getAllFiles(String filePath) {
        ArrayList<String> musicList;
        try {
            musicList = new ArrayList<>();
            listMusicPaths = new ArrayList<>();
            File path = new File(filePath);
            File[] files = null;
            if (path.isDirectory()) {
                files = path.listFiles();
                for (int i = 0; i < files.length; i++) {

                    musicList.add("file://" + files[i].getAbsolutePath());
                    listMusicPaths.add(files[i].getAbsolutePath());

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            musicList = new ArrayList<>();
        }

        return musicList;
    }

    @Override
    protected void onDestroy() {
        if (downloadMYTAdapter != null)
            downloadMYTAdapter.Destroy();
        // stop is called only on a prepared player, and release follows in every case. The seek
        // bar runnable is then removed so it no longer reposts.
        if (prepared)
            mediaPlayer.stop();
        mediaPlayer.release();
        mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * Reads the stored open count and calls createLoadInterstitial when the count is a multiple of
     * 3 (0, 3, 6, …), so the first open triggers it. It then stores the count plus one, reset to 0
     * once it reaches Integer.MAX_VALUE - 100 so the increment cannot overflow. commit writes
     * synchronously, and the method always returns false.
     */
    private boolean ClickCountIntersitial() {
        SharedPreferences sharedPreferences = getSharedPreferences("mp3dd", MODE_PRIVATE);
        int openCount = sharedPreferences.getInt("dopened", 0);
        if (openCount % 3 == 0) {

            PowerAdmobMYT.createLoadInterstitial(MusicsPowerActivity.this, null);

        }


        openCount++;
        if (openCount >= Integer.MAX_VALUE - 100) {
            openCount = 0;
        }

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("dopened", openCount);
        edit.commit();
        return false;
    }
}
