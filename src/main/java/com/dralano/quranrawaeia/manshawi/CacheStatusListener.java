/*
 * Holds the callback that AudioCacheMap.setStatus calls after each change, outside the table's
 * lock.
 */
package com.dralano.quranrawaeia.manshawi;

/**
 * Implemented by components that follow the status of cache table items.
 */
public interface CacheStatusListener {

    /** Told of every status change of a cache table item */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
