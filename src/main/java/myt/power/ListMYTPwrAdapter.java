/*
 * Fills grid cells from two parallel lists. Picasso loads each cell's image, resized to 180 by 180
 * and center-cropped, and shows the progress animation while loading and on failure. A tap goes to
 * the listener given by setCustomEventListener, which receives the cell's url; with no listener
 * set, taps do nothing. imageList must be at least as long as urlList, because the count comes
 * from urlList and each position indexes both lists.
 */
package myt.power;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The grid of VideosPowerActivity. A cell shows the image at its position in imageList; a tap
 * hands the url at that position in urlList to OnClick, a long tap to OnLongClick.
 */
public class ListMYTPwrAdapter extends BaseAdapter {
    private LayoutInflater inflter;
    private Context context;
    private ArrayList<String> imageList;
    private ArrayList<String> urlList;
    private IImgPowerBtClick eventListener;

    public ListMYTPwrAdapter(Context context, ArrayList<String> imageList, ArrayList<String> urlList) {
        inflter = LayoutInflater.from(context);
        this.context = context;
        this.imageList = imageList;
        this.urlList = urlList;
    }

    @Override
    public int getCount() {
        // The count follows urlList only; if imageList is shorter, getView throws at the first
        // missing index.
        return urlList.size();
    }

    @Override
    public Object getItem(int i) {
        return urlList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public void setCustomEventListener(IImgPowerBtClick eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflter.inflate(R.layout.grid_item, viewGroup, false);
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.imgCell);
        // Final, so this bind's listeners capture the url; a recycled cell gets fresh listeners
        // each time it is bound.
        final String url = urlList.get(position);
        // Picasso cancels any earlier request aimed at the same ImageView, so an image still
        // loading for the cell's old position can't land in the rebound cell.
        Picasso.with(context)
                .load(imageList.get(position))
                .placeholder(R.drawable.progress_animation)
                .error(R.drawable.progress_animation)
                .resize(180, 180)
                .centerCrop()
                .into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after the cells exist still
                // receives the taps.
                if (eventListener != null) {
                    eventListener.OnClick(url);
                }
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (eventListener != null) {
                    eventListener.OnLongClick(url);
                }
                // Returning true consumes the long press, so the plain click does not fire after
                // it.
                return true;
            }
        });
        return view;
    }
}
