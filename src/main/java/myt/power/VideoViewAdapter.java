/*
 * Binds the MediaData list owned by VideoViewActivity to rows that show a title and a Glide-loaded
 * thumbnail of each media path. Tapping a thumbnail counts the tap toward an interstitial and
 * hands the item to the activity's prepareMedia. The delete button asks for confirmation, deletes
 * the file and removes the row. The list passed in is kept by reference and returned by
 * getMediaDataList, so the activity fills and reads this same list.
 */
package myt.power;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class VideoViewAdapter extends BaseAdapter {
    private LayoutInflater inflter;
    private IImgMYBtClick eventListener;
    /**
     * Typed as VideoViewActivity so rows can call prepareMedia directly.
     */
    private VideoViewActivity context;
    private ArrayList<MediaData> mediaDataList;
    /**
     * -1 means no row is highlighted; setSelectedIndex does not notify, so a change shows at the
     * next rebind.
     */
    private int selectedIndex = -1;

    public VideoViewAdapter(VideoViewActivity context, ArrayList<MediaData> mediaDataList) {
        inflter = LayoutInflater.from(context);
        this.context = context;
        this.mediaDataList = mediaDataList;
    }

    @Override

    public int getCount() {
        return getMediaDataList().size();
    }

    @Override
    public Object getItem(int i) {
        return getMediaDataList().get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    public ArrayList<MediaData> getMediaDataList() {
        return mediaDataList;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public static class ViewHolder {
        public Button btVideo;
        public Button btMusic;
        public ImageView imageView;
        public TextView lblHeader;
        public TextView lblFileSize;
        public TextView lblContent;
        /**
         * -1 until the holder is first bound.
         */
        public int position = -1;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled view reuses the holder stored in its tag; only a newly inflated view looks up
        // the labels.
        if (view == null) {
            holder = new ViewHolder();
            view = inflter.inflate(R.layout.video_view_item, viewGroup, false);
            holder.lblContent = (TextView) view.findViewById(R.id.lblContent);
            holder.lblHeader = (TextView) view.findViewById(R.id.lblHeader);
            holder.lblFileSize = (TextView) view.findViewById(R.id.lblFileSize);
            holder.imageView = (ImageView) view.findViewById(R.id.imgUrl);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The delete button and row layout are looked up on every bind rather than cached in the
        // holder.
        ImageButton btDelete = (ImageButton) view.findViewById(R.id.btDelete);
        final MediaData mediaData = getMediaDataList().get(position);
        // The item's position and holder are rewritten on every bind, so they reflect the latest
        // row that displayed it.
        mediaData.setPosition(position);
        holder.position = position;
        mediaData.setViewHolder(holder);
        LinearLayout ly = (LinearLayout) view.findViewById(R.id.ly);
        // Only the selected row gets the fixed highlight colour; others are set to transparent so
        // recycled views lose an old highlight.
        if (selectedIndex == position) {
            ly.setBackgroundColor(Color.parseColor("#FFAA99AA"));
        } else {
            ly.setBackgroundColor(Color.TRANSPARENT);
        }
        String headerText = mediaData.getTitle();
        // A null or empty title sets blank text, so a recycled view does not keep the previous
        // row's title.
        if (headerText != null && !headerText.isEmpty()) {
            holder.lblHeader.setText(headerText);
        } else {
            holder.lblHeader.setText("");
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.imgUrl);
        Glide.with(context).load(mediaData.getMediaPath())
                .centerCrop()
                .fitCenter()
                .placeholder(R.drawable.progress_animation)
                .crossFade()
                .error(R.drawable.progress_animation)
                .into(imageView);
        // Each bind installs a new listener, replacing the one from the row's previous item.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This counter is separate from the activity's; prepareMedia then advances the
                // videoV2Download counter too, so one tap moves both.
                AddClickCountIntersitial();
                context.prepareMedia(mediaData);

            }
        });

        // position is captured at bind time; the dialog deletes whichever item is at that index
        // when Yes is pressed.
        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    try {

                                        File file = new File(Uri.parse(mediaDataList.get(position).getMediaPath()).getPath());
                                        file.delete();
                                        // The item leaves the list only once its file is gone.
                                        // Rebinding then refreshes every row's position.
                                        if (!file.exists()) {
                                            mediaDataList.remove(position);
                                            notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getResources().getString(R.string.areyousure)).setPositiveButton(context.getResources().getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(context.getResources().getString(R.string.no), dialogClickListener).show();
                } catch (Exception e) {
                    // A failure while building or showing the dialog is reported in a toast with
                    // the exception message.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    /**
     * Counter stored under key play in the prefs file videoV2Item; it calls createLoadInterstitial
     * when the stored count is 1, 4, 7 and so on. Returns false on every path.
     */
    private boolean AddClickCountIntersitial() {
        String PREFS_FILE_NAME = "videoV2Item";
        String spCountRefId = "play";
        SharedPreferences countSettings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        int counts = countSettings.getInt(spCountRefId, 0);
        // Example: stored 0 skips the call and saves 1; the next tap sees 1, calls it, and saves
        // 2.
        if (counts % 3 == 1) {
            PowerAdmobMYT.createLoadInterstitial(context, null);
        }
        counts++;
        if (counts >= Integer.MAX_VALUE - 100) counts = 0;
        SharedPreferences.Editor editor = countSettings.edit();
        editor.putInt(spCountRefId, counts);
        editor.commit();
        return false;
    }
}
