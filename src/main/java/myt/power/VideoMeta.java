package myt.power;

/**
 * The type of onExtractionComplete's second parameter. Its callers read nothing from it, so it
 * holds nothing.
 */
public class VideoMeta {
}
