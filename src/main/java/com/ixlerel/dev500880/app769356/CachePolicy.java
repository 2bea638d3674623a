/*
 * Fixed switches for the cache. Both methods always return true, so any code that branches on them
 * takes the enabled path.
 */
package com.ixlerel.dev500880.app769356;

/**
 * How this app uses the track cache.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** Downloaded files are kept and played from the cache. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Tracks left QUEUED are downloaded when the list is refreshed. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
