/*
 * Holds one parsed status reading of a stream server. Its counts are public fields filled in after
 * construction, while its title is fixed when it is created. A single shared EMPTY instance stands
 * for no status.
 */
package com.ixlerel.dev500880.app769356;

/**
 * The status lines of a stream server: online flag, listener counts, bitrate and the stream title.
 */
public class MediaResult {
    /**
     * One shared instance with every count at zero and an empty title; empty() always returns this
     * same object.
     */
    private static final MediaResult EMPTY = new MediaResult("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String description;

    MediaResult(String description) {
        // A null title becomes an empty string, so getDescription never returns null.
        this.description = description != null ? description : "";
    }

    /**
     * The result that carries no status; callers compare it by reference.
     */
    public static MediaResult empty() {
        return EMPTY;
    }

    /**
     * The stream title, or an empty string.
     */
    public String getDescription() {
        return description;
    }
}
