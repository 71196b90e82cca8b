/*
 * Binds a list of PowerData items to rows that show a poster, a title and three buttons, and runs
 * per-item video and audio downloads from those rows. getView wires the buttons to videoClick,
 * musicClick and a play dialog. The click methods run a YouTubeExtractor, pick a stream, and pass
 * its URL to DownloadPowerFileAdapterAsync, which writes the file on a pool thread and ends with a
 * notification. Each item's state lives in PowerData as size codes (-2 unavailable, -1 idle, 0
 * waiting, 1 to 99 percent, 100 done) plus break flags, which the UI thread sets to cancel and the
 * download thread reads. Extraction and download results redraw a button only after checking that
 * the row's holder still shows the same position.
 */
package myt.power;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

public class VideoMYTAdapter extends BaseAdapter {
    /**
     * Caches a row's views so a recycled row skips findViewById. position records which list index
     * the row last showed and is -1 before the first bind; callbacks that finish after the row may
     * have been reused compare it with PowerData.getPosition().
     */
    public static class ViewHolder {
        private TextView lblContent;
        private TextView lblHeader;
        private TextView lblFileSize;
        public ImageView imageView;
        public Button btVideo;
        public Button btMusic;
        private Button btPlay;
        public int position = -1;
    }

    /**
     * Shared by every adapter instance and incremented after each posted notification, so each
     * finished download gets its own id and does not replace an earlier notification.
     */
    public static int notificationId;
    private LayoutInflater inflter;
    /**
     * Typed as MainActivity because the adapter calls its playMedia, addPowerDataListForAdapter,
     * removePowerDataListForAdapter and getFragmentManager.
     */
    private MainActivity context;
    /**
     * Index of the row to tint. It starts at -1, which matches no position.
     */
    private int selectedIndex = -1;
    /**
     * Held by reference, so getCount and getItem read the caller's list directly; the rows reflect
     * later changes to that list once the adapter is notified.
     */
    private ArrayList<PowerData> powerDataList;
    private IImgPowerBtClick eventListener;

    public VideoMYTAdapter(MainActivity context, ArrayList<PowerData> powerDataList) {
        inflter = LayoutInflater.from(context);
        this.context = context;
        this.powerDataList = powerDataList;
    }

    @Override
    public int getCount() {
        return getPowerDataList().size();
    }

    @Override
    public Object getItem(int i) {
        return getPowerDataList().get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public ArrayList<PowerData> getPowerDataList() {
        return powerDataList;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflter.inflate(R.layout.list_item, viewGroup, false);
            viewHolder.lblContent = (TextView) view.findViewById(R.id.lblContent);
            viewHolder.lblHeader = (TextView) view.findViewById(R.id.lblHeader);
            viewHolder.lblFileSize = (TextView) view.findViewById(R.id.lblFileSize);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.imgUrl);
            viewHolder.btVideo = (Button) view.findViewById(R.id.btVideo);
            viewHolder.btMusic = (Button) view.findViewById(R.id.btMusic);
            viewHolder.btPlay = (Button) view.findViewById(R.id.btPlay);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The holder and the item get the same position here. This pair is what every stale-row
        // check in the callbacks compares, so both must be set on each bind.
        viewHolder.position = position;
        final PowerData powerData = getPowerDataList().get(position);
        powerData.setPosition(position);
        powerData.setViewHolder(viewHolder);
        // Redraws both buttons from this item's size codes, so a recycled row shows this item's
        // progress and not the previous item's.
        updateIcon(powerData, context);
        // The tint is applied only when this position is the selected index.
        if (selectedIndex == position) {
            LinearLayout ly = (LinearLayout) view.findViewById(R.id.ly);
            ly.setBackgroundColor(Color.parseColor("#FFAA99AA"));
        }
        // isIs22Null() hides the video button and isIs140Null() hides the music one. Both branches
        // set visibility explicitly because the row may come from an item with the other value.
        if (powerData.isIs22Null()) {
            viewHolder.btVideo.setVisibility(View.GONE);
        } else {
            viewHolder.btVideo.setVisibility(View.VISIBLE);
        }
        if (powerData.isIs140Null()) {
            viewHolder.btMusic.setVisibility(View.GONE);
        } else {
            viewHolder.btMusic.setVisibility(View.VISIBLE);
        }
        final String posterUrl = powerData.getPosterUrl();
        final String title = powerData.getTitle();
        if (posterUrl != null && !posterUrl.isEmpty()) {
            try {
                // Picasso loads asynchronously into the ImageView, shows the same progress
                // drawable while loading and on failure, and scales to 180 by 180 cropped to the
                // center. The context tag groups every request from this activity so they can be
                // paused or cancelled together.
                Picasso.with(context)
                        .load(posterUrl)
                        .placeholder(R.drawable.progress_animation)
                        .error(R.drawable.progress_animation)
                        .resize(180, 180)
                        .centerCrop()
                        .tag(context)
                        .into(viewHolder.imageView);
            } catch (Exception ex) {
                // A failed load request is only logged; the rest of the row still binds.
                ex.printStackTrace();
            }
        }
        if (title != null && !title.isEmpty()) {
            viewHolder.lblHeader.setText(title);
        } else {
            // Cleared explicitly so a recycled row does not keep another item's title.
            viewHolder.lblHeader.setText("");
        }
        // Listeners are replaced on every bind so the captured powerData is the item that this row
        // shows now.
        viewHolder.btVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoClick(powerData);
            }
        });
        viewHolder.btMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                musicClick(powerData);
            }
        });
        // Builds a one- or two-option dialog from the size codes. If one side is -2, only the
        // other medium is offered; if both are -2, a toast appears and no dialog opens. Otherwise
        // mp3 is at index 0 and video at index 1. Play is offered even when a file has not
        // finished.
        viewHolder.btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectPowerDialog selectPowerDialog = new SelectPowerDialog();
                // For example, video -2 with music 40 offers only the mp3 option. Video 100 with
                // music 100 goes to the two-option branch below.
                if (powerData.getDownloadedVideoSize() == -2 || powerData.getDownloadedMusicSize() == -2) {
                    if (powerData.getDownloadedVideoSize() != -2) {
                        // charSequences is a static field, so it is filled right before show and
                        // holds what this dialog lists.
                        SelectPowerDialog.charSequences = new CharSequence[1];
                        SelectPowerDialog.charSequences[0] = context.getResources().getString(R.string.video);
                        selectPowerDialog.setOnSelectedItemHandler(new ISelectPowerItem() {
                            @Override
                            public void onSelected(int which) {
                                String[] diziUrl = posterUrl.split("/");
                                switch (which) {
                                    case 0:
                                        // The third argument of playMedia is false for video and
                                        // true for audio.
                                        context.playMedia(diziUrl[4], title, false, powerData);
                                        break;
                                }
                            }
                        });
                    } else if (powerData.getDownloadedMusicSize() != -2) {
                        SelectPowerDialog.charSequences = new CharSequence[1];
                        SelectPowerDialog.charSequences[0] = context.getResources().getString(R.string.mp3);
                        selectPowerDialog.setOnSelectedItemHandler(new ISelectPowerItem() {
                            @Override
                            public void onSelected(int which) {
                                String[] diziUrl = posterUrl.split("/");
                                switch (which) {
                                    case 0:
                                        context.playMedia(diziUrl[4], title, true, powerData);
                                        break;
                                }
                            }
                        });
                    } else {
                        // Both sizes are -2, so there is nothing to offer. Returning skips the
                        // title and show steps below.
                        Toast.makeText(context, context.getResources().getString(R.string.notfinded), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    SelectPowerDialog.charSequences = new CharSequence[2];
                    SelectPowerDialog.charSequences[0] = context.getResources().getString(R.string.mp3);
                    SelectPowerDialog.charSequences[1] = context.getResources().getString(R.string.video);
                    selectPowerDialog.setOnSelectedItemHandler(new ISelectPowerItem() {
                        @Override
                        public void onSelected(int which) {
                            String[] diziUrl = posterUrl.split("/");
                            switch (which) {
                                case 0:
                                    // Index 0 is mp3 and index 1 is video, matching the order in
                                    // which the labels were stored above. The third argument
                                    // follows the same convention as in the single-option
                                    // branches.
                                    context.playMedia(diziUrl[4], title, true, powerData);
                                    break;
                                case 1:
                                    context.playMedia(diziUrl[4], title, false, powerData);
                                    break;
                            }
                        }
                    });
                }
                // Shared by every branch that reaches here: the title and show happen after the
                // handler has been chosen.
                selectPowerDialog.setTitle(context.getResources().getString(R.string.selectmedia));
                selectPowerDialog.show(context.getFragmentManager(), "");
            }
        });
        return view;
    }

    /**
     * Asks yes or no after a download failed with a missing file. Yes (index 0) restarts the flow
     * through musicClick or videoClick, chosen by the stored type. With the size already reset to
     * -1, that flow begins with a new extraction. Any error while building or showing the dialog
     * is only logged.
     */
    private void tryAgain(final PowerDataExtended powerDataExtended, final Drawable drawable, final String downloadUrl) {
        try {
            SelectPowerDialog selectPowerDialog = new SelectPowerDialog();
            selectPowerDialog.charSequences = new CharSequence[2];
            selectPowerDialog.charSequences[0] = context.getResources().getString(R.string.yes);
            selectPowerDialog.charSequences[1] = context.getResources().getString(R.string.no);
            selectPowerDialog.setOnSelectedItemHandler(new ISelectPowerItem() {
                @Override
                public void onSelected(int which) {
                    if (which == 0) {
                        if ("Music".equals(powerDataExtended.getType())) {
                            musicClick(powerDataExtended.getPowerData());
                        } else {
                            videoClick(powerDataExtended.getPowerData());
                        }
                    }
                }
            });
            selectPowerDialog.setDrawable(drawable);
            selectPowerDialog.setTitle(context.getString(R.string.fnotfound));
            selectPowerDialog.show(context.getFragmentManager(), "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The same yes/no retry prompt, used when the extraction callback itself threw. The type
     * string picks which click method runs again.
     */
    private void tryAgain(final PowerDataExtended powerDataExtended, final Drawable drawable) {
        try {
            SelectPowerDialog selectPowerDialog = new SelectPowerDialog();
            selectPowerDialog.charSequences = new CharSequence[2];
            selectPowerDialog.charSequences[0] = context.getResources().getString(R.string.yes);
            selectPowerDialog.charSequences[1] = context.getResources().getString(R.string.no);
            selectPowerDialog.setOnSelectedItemHandler(new ISelectPowerItem() {
                @Override
                public void onSelected(int which) {
                    if (which == 0) {
                        if ("Music".equals(powerDataExtended.getType())) {
                            musicClick(powerDataExtended.getPowerData());
                        } else {
                            videoClick(powerDataExtended.getPowerData());
                        }
                    }
                }
            });
            selectPowerDialog.setDrawable(drawable);
            selectPowerDialog.setTitle(context.getString(R.string.fnotfound));
            selectPowerDialog.show(context.getFragmentManager(), "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts on the video size code. 100 plays the saved file, 0 to 99 requests a cancel, and -1 or
     * any other code starts extraction. -2 or a pending cancel makes the click do nothing.
     * Extraction runs asynchronously; its callback keeps mp4 streams with audio, downloads
     * directly if only one is left, or asks the user to pick.
     */
    private void videoClick(final PowerData powerData) {
        final ViewHolder viewHolder = powerData.getViewHolder();
        if (!powerData.isVideoBreak() && powerData.getDownloadedVideoSize() != -2) {
            if (powerData.getDownloadedVideoSize() == 100) {
                context.playMedia(null, powerData.getTitle(), false, powerData);
            } else if (powerData.getDownloadedVideoSize() >= 0 && powerData.getDownloadedVideoSize() < 100) {
                // Cancel: the flag is what the download loop and the extraction callback read. The
                // button is drawn idle at once. A running download stops at its next read, and its
                // cleanup sets -1 again.
                powerData.setVideoBreak(true);
                powerData.setDownloadedVideoSize(-1);
                Drawable top = context.getResources().getDrawable(R.mipmap.video);
                viewHolder.btVideo.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                viewHolder.btVideo.setText("");
            } else {
                // Size 0 marks extraction as pending, drawn as a clock with 'x'. Clicking again
                // while the size is 0 falls into the 0 to 99 branch and counts as a cancel.
                String youtubeLink = context.getString(R.string.yt1) + powerData.getVideoId();
                powerData.setDownloadedVideoSize(0);
                viewHolder.btVideo.setText("x");
                Drawable top = context.getResources().getDrawable(R.mipmap.clock);
                viewHolder.btVideo.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                // The poster drawable is captured now. It is shown in the pick and retry dialogs
                // and later becomes the notification's large icon.
                final Drawable drawable = viewHolder.imageView.getDrawable();
                new YouTubeExtractor(context) {
                    @Override
                    public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
                        try {
                            if (ytFiles != null) {
                                final ArrayList<YtFile> ytFileArrayList = new ArrayList<YtFile>();
                                for (int i = 0; i < ytFiles.size(); i++) {
                                    int itag = ytFiles.keyAt(i);
                                    YtFile ytFile = ytFiles.get(itag);
                                    // Keeps only entries whose format extension is 'mp4' and whose
                                    // audio bitrate is not -1.
                                    if ("mp4".equals(ytFile.getFormat().getExt())) {
                                        if (ytFile.getFormat().getAudioBitrate() != -1) {
                                            ytFileArrayList.add(ytFile);
                                        }
                                    }
                                }

                                if (ytFileArrayList.size() == 0) {
                                    // The item always takes the error state, and a pending cancel
                                    // is cleared. The button is drawn only if the holder still
                                    // shows this item, so a recycled row is never marked with
                                    // another item's failure.
                                    powerData.setVideoBreak(false);
                                    powerData.setDownloadedVideoSize(-2);
                                    if (powerData.getPosition() == powerData.getViewHolder().position) {
                                        powerData.getViewHolder().btVideo.setText("");
                                        Drawable top = context.getResources().getDrawable(R.mipmap.error);
                                        powerData.getViewHolder().btVideo.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                                    }
                                } else {
                                    // The user cancelled while extraction was pending, so nothing
                                    // is downloaded. setVideoBreak returns the item to idle.
                                    if (powerData.isVideoBreak()) {
                                        setVideoBreak(powerData);
                                    } else {
                                        // YtFileComparator sets the order, and both the
                                        // single-file choice and the picker indexes follow that
                                        // sorted list.
                                        Collections.sort(ytFileArrayList, new YtFileComparator());
                                        if (ytFileArrayList.size() == 1) {
                                            YtFile ytFile = ytFileArrayList.get(0);
                                            String downloadUrl = ytFile.getUrl();
                                            downloadVideo(downloadUrl, powerData, drawable);
                                        } else {
                                            SelectPowerDialog selectPowerDialog = new SelectPowerDialog();
                                            // The picker's index equals the position in the sorted
                                            // list, so onSelected can read
                                            // ytFileArrayList.get(which) directly. Each label
                                            // joins the format height and the audio bitrate.
                                            SelectPowerDialog.charSequences = new CharSequence[ytFileArrayList.size()];
                                            for (int i = 0; i < ytFileArrayList.size(); i++) {
                                                SelectPowerDialog.charSequences[i] = ytFileArrayList.get(i).getFormat().getHeight()
                                                        + " MB " + ytFileArrayList.get(i).getFormat().getAudioBitrate() + " Bitrate";
                                            }
                                            selectPowerDialog.setOnSelectedItemHandler(new ISelectPowerItem() {
                                                @Override
                                                public void onSelected(int which) {
                                                    YtFile ytFile = ytFileArrayList.get(which);
                                                    String downloadUrl = ytFile.getUrl();
                                                    downloadVideo(downloadUrl, powerData, drawable);
                                                }
                                            });
                                            selectPowerDialog.setOnCancel(new SelectPowerDialog.ICancel() {
                                                @Override
                                                public void cancel() {
                                                    // Dismissing the picker takes the item from 0 back
                                                    // to idle. updateIcon redraws through the holder
                                                    // stored on the item.
                                                    powerData.setDownloadedVideoSize(-1);
                                                    updateIcon(powerData, context);
                                                }
                                            });
                                            selectPowerDialog.setDrawable(drawable);
                                            selectPowerDialog.setTitle(powerData.getTitle());
                                            selectPowerDialog.show(context.getFragmentManager(), "");
                                        }
                                    }
                                }
                            } else {
                                // A null map gets the same -2 and error-icon handling as an empty
                                // filter result, and any pending cancel is cleared.
                                powerData.setVideoBreak(false);
                                powerData.setDownloadedVideoSize(-2);
                                if (powerData.getPosition() == powerData.getViewHolder().position) {
                                    powerData.getViewHolder().btVideo.setText("");
                                    Drawable top = context.getResources().getDrawable(R.mipmap.error);
                                    powerData.getViewHolder().btVideo.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                                }
                            }
                        } catch (Exception ex) {
                            // Any exception here leaves the item idle (-1), not unavailable (-2),
                            // so the retry prompt can start over through videoClick. The pending
                            // cancel flag is cleared as well.
                            ex.printStackTrace();
                            powerData.setVideoBreak(false);
                            powerData.setDownloadedVideoSize(-1);
                            if (powerData.getPosition() == powerData.getViewHolder().position) {
                                powerData.getViewHolder().btVideo.setText("");
                                Drawable top = context.getResources().getDrawable(R.mipmap.video);
                                powerData.getViewHolder().btVideo.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                            }
                            PowerDataExtended powerDataExtended = new PowerDataExtended();
                            powerDataExtended.setType("Video");
                            powerDataExtended.setPowerData(powerData);
                            tryAgain(powerDataExtended, drawable);
                        }
                    }
                }.extract(youtubeLink, true, true);
            }
        }
    }

    /**
     * The file is named title plus '.mp4' inside MYTPowerVideo/. Each started download also feeds
     * the interstitial counter.
     */
    private void downloadVideo(String downloadUrl, PowerData powerData, Drawable drawable) {
        if (downloadUrl != null) {
            String fileName = powerData.getTitle() + ".mp4";
            // The task registers itself with the activity in its constructor and runs on the
            // thread pool through startMyTask.
            startMyTask(new DownloadPowerFileAdapterAsync(powerData, "MYTPowerVideo/", "Video", drawable), downloadUrl, fileName);
            ClickCountIntersitial();
        }
    }

    /**
     * Uses the same code-driven flow as videoClick on the music fields. The extraction callback,
     * however, looks up a single key in the map and downloads it without a picker.
     */
    private void musicClick(final PowerData powerData) {
        final ViewHolder viewHolder = powerData.getViewHolder();
        if (!powerData.isMusicBreak() && powerData.getDownloadedMusicSize() != -2) {
            if (powerData.getDownloadedMusicSize() == 100) {
                context.playMedia(null, powerData.getTitle(), true, powerData);
            } else if (powerData.getDownloadedMusicSize() >= 0 && powerData.getDownloadedMusicSize() < 100) {
                powerData.setMusicBreak(true);
                powerData.setDownloadedMusicSize(-1);
                Drawable top = context.getResources().getDrawable(R.mipmap.music);
                viewHolder.btMusic.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                viewHolder.btMusic.setText("");
            } else {
                String youtubeLink = context.getString(R.string.yt1) + powerData.getVideoId();
                powerData.setDownloadedMusicSize(0);
                viewHolder.btMusic.setText("x");
                Drawable top = context.getResources().getDrawable(R.mipmap.clock);
                viewHolder.btMusic.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                final Drawable drawable = viewHolder.imageView.getDrawable();
                new YouTubeExtractor(context) {
                    @Override
                    public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
                        try {
                            if (ytFiles != null) {
                                // Only key 140 is looked up. If it is absent, the item is marked
                                // -2, the error icon is drawn, and the method returns.
                                int itag = 140;
                                YtFile ytFile = ytFiles.get(itag);
                                if (ytFile == null) {
                                    powerData.setMusicBreak(false);
                                    powerData.setDownloadedMusicSize(-2);
                                    if (powerData.getPosition() == powerData.getViewHolder().position) {
                                        powerData.getViewHolder().btMusic.setText("");
                                        Drawable top = context.getResources().getDrawable(R.mipmap.error);
                                        powerData.getViewHolder().btMusic.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                                    }
                                    return;
                                }
                                String downloadUrl = ytFile.getUrl();
                                downloadMusic(downloadUrl, powerData, drawable);
                            } else {
                                // A null map is handled like a missing key: the item becomes
                                // unavailable.
                                powerData.setMusicBreak(false);
                                powerData.setDownloadedMusicSize(-2);
                                if (powerData.getPosition() == powerData.getViewHolder().position) {
                                    powerData.getViewHolder().btMusic.setText("");
                                    Drawable top = context.getResources().getDrawable(R.mipmap.error);
                                    powerData.getViewHolder().btMusic.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // An exception leaves music idle (-1) and clears the cancel flag, then
                            // offers the retry prompt with type 'Music'.
                            powerData.setMusicBreak(false);
                            powerData.setDownloadedMusicSize(-1);
                            if (powerData.getPosition() == powerData.getViewHolder().position) {
                                powerData.getViewHolder().btMusic.setText("");
                                Drawable top = context.getResources().getDrawable(R.mipmap.music);
                                powerData.getViewHolder().btMusic.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                            }
                            PowerDataExtended powerDataExtended = new PowerDataExtended();
                            powerDataExtended.setType("Music");
                            powerDataExtended.setPowerData(powerData);
                            tryAgain(powerDataExtended, drawable);
                        }
                    }
                }.extract(youtubeLink, true, true);
            }
        }
    }

    /**
     * Saved as title plus '.mp3' under MYTPowerMusic/. run checks that this name stays inside that
     * folder.
     */
    private void downloadMusic(String downloadUrl, PowerData powerData, Drawable drawable) {
        if (downloadUrl != null) {
            String fileName = powerData.getTitle() + ".mp3";
            // startMyTask passes the URL as params[0] and the file name as params[1], the order
            // run expects.
            startMyTask(new DownloadPowerFileAdapterAsync(powerData, "MYTPowerMusic/", "Music", drawable), downloadUrl, fileName);
            ClickCountIntersitial();
        }
    }

    /**
     * Downloads one URL (params[0]) to one file name (params[1]) off the UI thread. It reports the
     * percent into the item's size code for its type and stops when that type's break flag is set.
     * Results reach the UI through onPostExecute or through runnables posted to the main looper.
     */
    class DownloadPowerFileAdapterAsync extends AsyncTask<String, String, String> {
        /**
         * Full path of the file being written. run sets it before any bytes arrive, and both the
         * cancel cleanup and the notification use it.
         */
        private String currentFilePath;
        /**
         * Non-null when run threw; onPostExecute then shows it as a toast instead of a
         * notification.
         */
        private String error;
        /**
         * Set when the download stopped because of a user cancel, so no notification is posted.
         */
        private boolean isBreak;
        private Drawable drawable;
        /**
         * Pairs the item with its type. It is registered with the activity in the constructor and
         * reused to build the retry prompt.
         */
        private PowerDataExtended powerDataExtended = new PowerDataExtended();
        private int notFindCount = 0;
        private String downloadUrl;

        private String type;
        private String directoryName;
        PowerData powerData;

        /**
         * Constructing the task registers the item with MainActivity through
         * addPowerDataListForAdapter, before execute is ever called.
         */
        public DownloadPowerFileAdapterAsync(PowerData powerData, String directoryName, String type, Drawable drawable) {
            this.drawable = drawable;
            this.type = type;
            this.directoryName = directoryName;
            this.powerData = powerData;
            powerDataExtended.setPowerData(powerData);
            powerDataExtended.setType(type);
            context.addPowerDataListForAdapter(powerDataExtended);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(final String... params) {
            // Always returns null. The outcome is carried in error, isBreak and the item's size
            // code instead.
            recursiveRun(params);

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            if (error != null) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            } else {
                try {
                    // A cancelled download has already deleted its file, so only a finished
                    // download posts a notification.
                    if (!isBreak) {
                        showNotification(currentFilePath, powerData, drawable);
                    }
                } catch (Exception ex) {
                    // A notification failure, such as a drawable that is not a BitmapDrawable, is
                    // shown as a toast.
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Runs the download once and turns any exception into three things: the error text, an
         * idle (-1) size code, and a main-thread reset of the matching button. A
         * FileNotFoundException also offers the retry prompt, provided a download URL was
         * recorded.
         */
        private void recursiveRun(final String... params) {
            try {
                run(notFindCount, params);
            } catch (final Exception ex) {
                NotFindedData notFindedData = new NotFindedData();
                if (ex instanceof FileNotFoundException) {
                    notFindedData.isNotFinded = true;

                    error = context.getResources().getString(R.string.notfindedtryagain);
                } else {
                    error = ex.getMessage();
                }
                // The size is written on the background thread. The button redraw is posted to the
                // main looper because views must be touched on that thread.
                if (type.equals("Music")) {
                    powerData.setDownloadedMusicSize(-1);
                } else {
                    powerData.setDownloadedVideoSize(-1);
                }
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The button reset and removePowerDataListForAdapter run only while the
                        // row still shows this item. The retry check below runs either way.
                        if (powerData.getPosition() == powerData.getViewHolder().position) {
                            if (type.equals("Music")) {
                                powerData.getViewHolder().btMusic.setText("");
                                Drawable top = context.getResources().getDrawable(R.mipmap.music);
                                powerData.getViewHolder().btMusic.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                            } else {
                                powerData.getViewHolder().btVideo.setText("");
                                Drawable top = context.getResources().getDrawable(R.mipmap.video);
                                powerData.getViewHolder().btVideo.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                            }
                            context.removePowerDataListForAdapter(powerDataExtended);
                        }
                        if (notFindedData.isNotFinded) {
                            if (downloadUrl != null && downloadUrl != "") {
                                tryAgain(powerDataExtended, drawable, downloadUrl);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Mutable holder for the not-found flag, set before posting and read later by the posted
         * Runnable.
         */
        private class NotFindedData {

            public boolean isNotFinded;
        }

        /**
         * Resolves both paths canonically, so a name such as '../x.mp4' resolves into the parent
         * folder and fails the prefix test. The separator appended to base keeps a sibling folder
         * such as 'MYTPowerVideoX' from passing as a prefix.
         */
        private boolean isInsideFolder(File folder, String fileName) throws IOException {
            String base = folder.getCanonicalPath() + File.separator;
            return new File(folder, fileName).getCanonicalPath().startsWith(base);
        }

        /**
         * Opens the URL, then picks external storage when it is mounted or the app files directory
         * otherwise. It creates the folder if it is missing and streams the body in 1 KB chunks
         * while updating the percent.
         */
        private void run(int count, final String... params) throws Exception {
            // Recorded before connecting, so a failed connection still leaves the URL for
            // recursiveRun's retry check.
            downloadUrl = params[0];
            URL url = new URL(downloadUrl);
            // The one connection gives the content length and then the body.
            URLConnection conexion = url.openConnection();
            conexion.setDoOutput(false);
            conexion.connect();

            int lenghtOfFile = conexion.getContentLength();
            InputStream input = new BufferedInputStream(conexion.getInputStream());
            OutputStream output = null;
            try {
                String pathsd = Environment.getExternalStorageState();
                boolean sdCardExist = pathsd.equals(Environment.MEDIA_MOUNTED);
                if (sdCardExist) {
                    File folder = new File(Environment.getExternalStorageDirectory() + File.separator + directoryName);
                    boolean success = true;
                    if (!folder.exists()) {
                        // mkdir creates only the last directory level.
                        success = folder.mkdir();
                    }
                    // The name is checked before any file is opened. A rejection throws
                    // IOException, which recursiveRun reports as error text without the retry
                    // prompt.
                    if (!isInsideFolder(folder, params[1])) {
                        throw new IOException("Invalid file name: " + params[1]);
                    }
                    // The path is joined as a string; directoryName already ends in '/', so
                    // 'MYTPowerVideo/' plus 'Song.mp4' gives .../MYTPowerVideo/Song.mp4.
                    currentFilePath = Environment.getExternalStorageDirectory() + File.separator + directoryName + params[1];
                    output = new FileOutputStream(currentFilePath);
                } else {
                    // Without mounted external storage, the same folder layout and name check are
                    // used under getFilesDir().
                    File folder = new File(context.getFilesDir() + File.separator + directoryName);
                    boolean success = true;
                    if (!folder.exists()) {
                        success = folder.mkdir();
                    }
                    if (!isInsideFolder(folder, params[1])) {
                        throw new IOException("Invalid file name: " + params[1]);
                    }
                    currentFilePath = context.getFilesDir() + File.separator + directoryName + params[1];
                    output = new FileOutputStream(currentFilePath);
                }

                byte data[] = new byte[1024];

                long total = 0;
                int count2;
                // The percentage is computed with long math, so large files do not overflow. For
                // example, total = 30,000,000 bytes gives total * 100 = 3,000,000,000, which is
                // beyond int range. With lenghtOfFile = 60,000,000 the result is 50. Without a
                // content length (-1) the code stays 0 until the file is saved.
                while ((count2 = input.read(data)) != -1) {
                    total += count2;
                    // The flag is checked after each read, so a cancel takes effect once the next
                    // chunk arrives. That chunk is counted in total but is not written.
                    if ((type.equals("Music") && powerData.isMusicBreak()) || (type.equals("Video") && powerData.isVideoBreak())) {
                        break;
                    }
                    if (type.equals("Music")) {
                        powerData.setDownloadedMusicSize(lenghtOfFile > 0 ? (int) (total * 100 / lenghtOfFile) : 0);
                    } else {
                        powerData.setDownloadedVideoSize(lenghtOfFile > 0 ? (int) (total * 100 / lenghtOfFile) : 0);
                    }
                    output.write(data, 0, count2);
                    output.flush();
                }
                output.flush();
            } finally {
                // Both streams are closed on every path, also when a read or the file fails.
                if (output != null) {
                    output.close();
                }
                input.close();
            }
            // After the loop, a cancel deletes the partial file and returns the item to idle.
            // Otherwise the path is stored on the item and the size is set to 100, which
            // updateIcon draws as the ok icon and the click methods treat as play.
            if (type.equals("Music")) {
                if (powerData.isMusicBreak()) {
                    isBreak = true;
                    File file = new File(currentFilePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    // The flag is cleared here on the background thread, while the size and button
                    // reset are posted to the main looper.
                    powerData.setMusicBreak(false);
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                powerData.setDownloadedMusicSize(-1);
                                if (powerData.getPosition() == powerData.getViewHolder().position) {
                                    powerData.getViewHolder().btMusic.setText("");
                                    Drawable top = context.getResources().getDrawable(R.mipmap.music);
                                    powerData.getViewHolder().btMusic.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } else {
                    powerData.setMusicUrl(currentFilePath);
                    powerData.setDownloadedMusicSize(100);
                }
            } else {
                if (powerData.isVideoBreak()) {
                    isBreak = true;
                    File file = new File(currentFilePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    // setVideoBreak performs the same flag clear and posted reset for video.
                    setVideoBreak(powerData);
                } else {
                    powerData.setVideoUrl(currentFilePath);
                    powerData.setDownloadedVideoSize(100);
                }
            }
        }
    }

    /**
     * Maps each size code to button text and icon. -2 shows error; -1 shows the idle medium icon;
     * 0 shows a clock with 'x'; 100 shows ok with '100'. Any other value shows a download icon
     * with 'x ' and the percent, so 37 gives 'x 37'. An exception, for example from a null holder,
     * is caught and logged, and the buttons are left as they were.
     */
    public static void updateIcon(PowerData powerData, Context context) {
        try {
            ViewHolder viewHolder = powerData.getViewHolder();
            if (powerData.getDownloadedMusicSize() == -2) {
                viewHolder.btMusic.setText("");
                Drawable top = context.getResources().getDrawable(R.mipmap.error);
                viewHolder.btMusic.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
            } else if (powerData.getDownloadedMusicSize() == -1) {
                viewHolder.btMusic.setText("");
                Drawable top = context.getResources().getDrawable(R.mipmap.music);
                viewHolder.btMusic.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
            } else if (powerData.getDownloadedMusicSize() == 0) {
                viewHolder.btMusic.setText("x");
                Drawable top = context.getResources().getDrawable(R.mipmap.clock);
                viewHolder.btMusic.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
            } else if (powerData.getDownloadedMusicSize() == 100) {
                viewHolder.btMusic.setText("" + powerData.getDownloadedMusicSize());
                Drawable top = context.getResources().getDrawable(R.mipmap.ok);
                viewHolder.btMusic.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
            } else {
                viewHolder.btMusic.setText("x " + powerData.getDownloadedMusicSize());
                Drawable top = context.getResources().getDrawable(R.mipmap.download);
                viewHolder.btMusic.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
            }
            if (powerData.getDownloadedVideoSize() == -2) {
                viewHolder.btVideo.setText("");
                Drawable top = context.getResources().getDrawable(R.mipmap.error);
                viewHolder.btVideo.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
            } else if (powerData.getDownloadedVideoSize() == -1) {
                viewHolder.btVideo.setText("");
                Drawable top = context.getResources().getDrawable(R.mipmap.video);
                viewHolder.btVideo.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
            } else if (powerData.getDownloadedVideoSize() == 0) {
                viewHolder.btVideo.setText("x");
                Drawable top = context.getResources().getDrawable(R.mipmap.clock);
                viewHolder.btVideo.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
            } else if (powerData.getDownloadedVideoSize() == 100) {
                viewHolder.btVideo.setText("" + powerData.getDownloadedVideoSize());
                Drawable top = context.getResources().getDrawable(R.mipmap.ok);
                viewHolder.btVideo.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
            } else {
                viewHolder.btVideo.setText("x " + powerData.getDownloadedVideoSize());
                Drawable top = context.getResources().getDrawable(R.mipmap.download);
                viewHolder.btVideo.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the listener in eventListener.
     */
    public void setCustomEventListener(IImgPowerBtClick eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Clears the video break flag at once, then posts the idle size and the button reset to the
     * main looper. This lets it be called from the download thread as well as from the extraction
     * callback.
     */
    private void setVideoBreak(final PowerData powerData) {
        powerData.setVideoBreak(false);
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    powerData.setDownloadedVideoSize(-1);
                    // The button is reset only while its row still shows this item.
                    if (powerData.getPosition() == powerData.getViewHolder().position) {
                        powerData.getViewHolder().btVideo.setText("");
                        Drawable top = context.getResources().getDrawable(R.mipmap.video);
                        powerData.getViewHolder().btVideo.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * On Honeycomb and later, plain execute runs tasks one at a time, so the thread pool executor
     * lets several downloads run in parallel. Older releases fall back to execute.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void startMyTask(AsyncTask asyncTask, String... param) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        else
            asyncTask.execute(param);
    }

    public void showNotification(String filepath, PowerData powerData, Drawable drawable) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intentnatif = new Intent(Intent.ACTION_VIEW, Uri.parse(filepath));
        if (filepath.substring(filepath.length() - 3).equals("mp4")) {
            intentnatif.setDataAndType(Uri.parse("file://" + filepath), "video/mp4");
        } else {
            intentnatif.setDataAndType(Uri.parse("file://" + filepath), "audio/mp3");
        }
        PendingIntent intent = PendingIntent.getActivity(context, 0, intentnatif, 0);
        Notification mNotification;
        if (drawable == null) {
            mNotification = new Notification.Builder(context)
                    .setContentTitle(powerData.getTitle())
                    .setContentText(context.getResources().getString(R.string.successmedia))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(intent)
                    .setSound(soundUri)
                    .build();
        } else {
            // The poster becomes the large icon. This cast requires a BitmapDrawable; a failure
            // here is caught in onPostExecute.
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            mNotification = new Notification.Builder(context)
                    .setContentTitle(powerData.getTitle())
                    .setContentText(context.getResources().getString(R.string.successmedia))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(bitmap)
                    .setContentIntent(intent)
                    .setSound(soundUri)
                    .build();
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting first and then incrementing gives ids 0, 1, 2 and so on for the life of the
        // process, since the static field starts at 0.
        notificationManager.notify(notificationId, mNotification);

        notificationId++;
    }

    /**
     * Counts downloads in shared preferences and loads an interstitial when the stored count mod 3
     * equals 1. Counts 1, 4, 7 … trigger it, which means the 2nd, 5th, 8th … download. It always
     * returns false.
     */
    private boolean ClickCountIntersitial() {
        // Stored under the 'dwn' key in the 'videodd' preferences, so the count survives restarts.
        SharedPreferences countSettings = context.getSharedPreferences("videodd", Context.MODE_PRIVATE);
        int count = countSettings.getInt("dwn", 0);

        if (count % 3 == 1) {
            PowerAdmobMYT.createLoadInterstitial(context, null);
        }
        count++;
        // Resets to 0 once the count reaches Integer.MAX_VALUE - 100, so the increment never
        // overflows.
        if (count >= Integer.MAX_VALUE - 100) {
            count = 0;
        }
        SharedPreferences.Editor edit = countSettings.edit();
        edit.putInt("dwn", count);
        // commit writes synchronously before returning, so the next call reads the updated count.
        edit.commit();
        return false;
    }
}
