/*
 * Maps an itag to its stream format through a fixed table of five entries, filled once when the
 * class loads. Instances come only from that table, so each itag has one shared Format, and an
 * itag missing from it gives null, which callers use to drop the stream.
 */
package myt.power;

import java.util.HashMap;
import java.util.Map;

/**
 * A stream format of the video site, known by its itag: file extension, video height (-1: audio
 * only) and audio bitrate (-1: no sound).
 */
public class Format {
    private static final Map<Integer, Format> FORMATS = new HashMap<Integer, Format>();

    static {
        FORMATS.put(18, new Format("mp4", 360, 96));
        FORMATS.put(22, new Format("mp4", 720, 192));
        // A bitrate of -1 marks video without sound; the mp4-with-sound filter in MainActivity
        // drops this entry.
        FORMATS.put(137, new Format("mp4", 1080, -1));
        // A height of -1 marks audio only; itag 140 is the stream that MainActivity plays as
        // music.
        FORMATS.put(140, new Format("m4a", -1, 128));
        FORMATS.put(251, new Format("webm", -1, 160));
    }

    private String ext;
    private int height;
    private int audioBitrate;

    private Format(String ext, int height, int audioBitrate) {
        this.ext = ext;
        this.height = height;
        this.audioBitrate = audioBitrate;
    }

    /**
     * The format of an itag, or null when the table does not hold it.
     */
    static Format get(int itag) {
        return FORMATS.get(itag);
    }

    public String getExt() {
        return ext;
    }

    public int getHeight() {
        return height;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }
}
