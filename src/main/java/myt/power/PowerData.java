/*
 * Holds one item's fields through getters and setters: poster and media URLs, title, id, download
 * sizes, break flags, file length, a list position and a VideoMYTAdapter.ViewHolder reference.
 * Only setTitle changes its input; every other setter stores the value as given.
 */
package myt.power;

public class PowerData {
    private String posterUrl;
    private String title;
    private String videoId;
    private boolean is22Null;
    private boolean is140Null;
    /**
     * Keeps a view holder reference alongside the data; nothing in this class clears it.
     */
    private VideoMYTAdapter.ViewHolder viewHolder;
    /**
     * Both downloaded sizes start at -1 rather than 0, so an unset size differs from a real size
     * of 0.
     */
    private int downloadedMusicSize=-1;
    private int downloadedVideoSize=-1;
    private boolean isMusicBreak;
    private boolean isVideoBreak;
    private String videoUrl;
    private String musicUrl;
    private int fileLength;
    private int position;

    public int getFileLength() {
        return fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Removes every !, @, #, $, %, ^, &, * and / anywhere in the title, so "A/B: 50%!" becomes
        // "AB: 50". A null title throws NullPointerException.
        this.title = title.replaceAll("[!@#$%^&*/]", "");
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public boolean isIs22Null() {
        return is22Null;
    }

    public void setIs22Null(boolean is22Null) {
        this.is22Null = is22Null;
    }

    public boolean isIs140Null() {
        return is140Null;
    }

    public void setIs140Null(boolean is140Null) {
        this.is140Null = is140Null;
    }

    public VideoMYTAdapter.ViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(VideoMYTAdapter.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public int getDownloadedMusicSize() {
        return downloadedMusicSize;
    }

    public void setDownloadedMusicSize(int downloadedMusicSize) {
        this.downloadedMusicSize = downloadedMusicSize;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isMusicBreak() {
        return isMusicBreak;
    }

    public void setMusicBreak(boolean musicBreak) {
        isMusicBreak = musicBreak;
    }

    public boolean isVideoBreak() {
        return isVideoBreak;
    }

    public void setVideoBreak(boolean videoBreak) {
        isVideoBreak = videoBreak;
    }

    public int getDownloadedVideoSize() {
        return downloadedVideoSize;
    }

    public void setDownloadedVideoSize(int downloadedVideoSize) {
        this.downloadedVideoSize = downloadedVideoSize;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }
}
