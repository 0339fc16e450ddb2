package com.velrorio.raja_blmlih;

/**
 * The cache settings. The app offers no screen to change them, so caching is always on and queued
 * downloads may always start. Safe to call from any thread.
 */
public class CachePreferences {

    /** Cached files are kept and checked on disk. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads queued for later may start. */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
