/*
 * Holds one item's data, filled by setters; only title and mediaPath are read back through
 * getters. videoSize, position and the view holder are only stored, and nothing here clears the
 * holder when its row view is reused.
 */
package myt.power;

/**
 * One row of VideoViewActivity: a saved video, its row position and the bound view holder.
 */
public class MediaData {
    private String title;
    private String mediaPath;
    private int videoSize;
    private int position;
    private VideoViewAdapter.ViewHolder viewHolder;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setVideoSize(int videoSize) {
        this.videoSize = videoSize;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setViewHolder(VideoViewAdapter.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
}
