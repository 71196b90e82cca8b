package myt.power;

/**
 * What the watch page says of a video: its id and title.
 */
public class VideoMeta {
    private String videoId;
    private String title;

    VideoMeta(String videoId, String title) {
        this.videoId = videoId;
        this.title = title;
    }
}
