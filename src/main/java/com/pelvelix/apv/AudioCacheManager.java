/*
 * Declares the callback through which a cache reports each entry's state changes;
 * AudioCacheMap.updateStatus calls it.
 */
package com.pelvelix.apv;

/**
 * What a cache of audio files offers its clients; AudioCacheService is the one implementation.
 */
public interface AudioCacheManager {

    /**
     * Told each time an entry of the cache changes state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }
}
