package com.velrorio.raja_blmlih;

/**
 * Marks the holder of the audio cache (AudioCacheService).
 */
public interface CacheStateHolder {

    /** Told of every status change of a cache entry; filename is the entry's URL. */
    interface AudioCacheListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
