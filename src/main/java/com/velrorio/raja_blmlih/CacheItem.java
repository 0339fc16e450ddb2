package com.velrorio.raja_blmlih;

import java.io.Serializable;

/**
 * One entry of the audio cache, kept per URL by AudioCacheMap.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, PAUSED, STREAMING }

    /** The file is fully downloaded. */
    public boolean complete;
    /** Bare name of the file in the cache directory, "" for none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Saved playback position. */
    public int progress;

    /** An entry for a URL the cache does not track. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
