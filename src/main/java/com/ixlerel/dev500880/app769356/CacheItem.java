/*
 * Holds the mutable download and playback status of one track: the cached flag, the file name, the
 * state and a progress value. A new instance starts with state NONE and cached false. copy gives a
 * separate object carrying all four values.
 */
package com.ixlerel.dev500880.app769356;

/**
 * The cache entry of one track, keyed by its URI in an AudioCacheMap.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** True once the file has been downloaded and is kept in the cache directory. */
    public boolean cached;
    /** Name of the cached file in the cache directory. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
