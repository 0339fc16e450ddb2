package com.velrorio.raja_blmlih;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist. (Skeleton: the playback issue fills it in.)
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** A playlist manager loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager expanded this playlist and is about to replace it. */
    static void onPlaylistExpanded(Playlist old) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
