/*
 * Only defines the listener through which running work reports the state of a cache item, named by
 * its string key.
 */
package com.ixlerel.dev500880.app769356;

/**
 * Work that reports the status of cache items while it runs.
 */
public interface PendingOperation {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
