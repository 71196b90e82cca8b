/*
 * Binds a list of file paths to rows that show the file name and a play/pause button, and drives
 * two players. A tap on the row goes to the activity's PlayMediaAt with that position. The button
 * drives a MediaPlayer owned here, and loadedUrl remembers which file that player holds, so
 * getView can draw the pause icon on just the row that is sounding. Every button action ends in
 * notifyDataSetChanged so all icons follow the player's state. After Destroy the player is
 * released, so playOrPause and Pause must not run again.
 */
package myt.power;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The track list of MusicsPowerActivity. A tap on a row plays from that track in the activity's
 * player. The row's button plays or pauses that one file in the adapter's own player, after
 * pausing the activity's, so that the two players do not sound together.
 */
public class DownloadMYTAdapter extends BaseAdapter {
    private LayoutInflater inflter;
    private MusicsPowerActivity context;
    private ArrayList<String> musicList;
    /**
     * Created with the adapter and kept until Destroy; the stream type is set in the constructor
     * because it has to be set before prepare.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * The file loaded in the adapter's player; null until a row's button is tapped.
     */
    private String loadedUrl;

    public DownloadMYTAdapter(MusicsPowerActivity context, ArrayList<String> musicList) {
        inflter = LayoutInflater.from(context);
        this.context = context;
        this.musicList = musicList;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * The adapter's own list, so the drop listener reorders it in place.
     */
    public ArrayList<String> getMusicList() {
        return musicList;
    }

    @Override
    public int getCount() {
        return musicList.size();
    }

    @Override
    public Object getItem(int i) {
        return musicList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row has id 0, so ids can't tell rows apart; BaseAdapter's hasStableIds stays
        // false.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflter.inflate(R.layout.music_item, viewGroup, false);
        }
        // The url and position are captured by this bind's listeners, and a recycled view gets new
        // listeners on every bind, so a tap always acts on the item last bound to the row.
        final String url = musicList.get(position);
        TextView lblName = (TextView) view.findViewById(R.id.lblName);
        // For "/a/b.mp3" lastIndexOf gives 2, so the label is "b.mp3"; a path with no slash gives
        // -1 + 1 = 0 and the whole string shows.
        lblName.setText(url.substring(url.lastIndexOf('/') + 1));
        ImageButton btPlayMusic = (ImageButton) view.findViewById(R.id.btPlayMusic);
        // The pause icon needs both conditions: the row's file must be the loaded one and it must
        // be sounding. A paused or different file shows play.
        btPlayMusic.setImageResource(url.equals(loadedUrl) && mediaPlayer.isPlaying() ? R.mipmap.pause : R.mipmap.play);
        btPlayMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOrPause(url);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.PlayMediaAt(position);
            }
        });
        return view;
    }

    /**
     * Pauses the activity's player first. The same file toggles between pause and start; another
     * file resets the player, loads it with the blocking prepare on the calling thread, and starts
     * it.
     */
    private void playOrPause(String url) {
        context.MediaPause();
        try {
            if (url.equals(loadedUrl)) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
            } else {
                mediaPlayer.reset();
                // Cleared before loading, so if setDataSource or prepare throws, no row claims the
                // half-loaded player, and the next tap on that url reloads it instead of calling
                // start on an unprepared player.
                loadedUrl = null;
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepare();
                loadedUrl = url;
                mediaPlayer.start();
            }
        } catch (Exception e) {
            // Failures are only printed; the redraw below still runs, and the row falls back to
            // the play icon.
            e.printStackTrace();
        }
        // Redraws all rows, because the row that was playing before may need its icon switched
        // back.
        notifyDataSetChanged();
    }

    public void Pause() {
        // Redraws only when something was sounding; when the player is idle or already paused
        // there is nothing to change.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            notifyDataSetChanged();
        }
    }

    public void Destroy() {
        // A released player can't be reset or started again.
        mediaPlayer.release();
    }
}
