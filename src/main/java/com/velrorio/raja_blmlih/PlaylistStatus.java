package com.velrorio.raja_blmlih;

/**
 * Where a playlist manager is in loading, expanding and saving. Stored by name() in the manager's
 * preferences under STATUS and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
