package com.velrorio.raja_blmlih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: action SET_DOWNLOADED
 * with extra.AUDIO_CACHE_FILENAME, KEY (the URL) and PATH (the downloaded file). The map
 * registered under that name is updated and written, then SAVED (or ERROR) is broadcast with the
 * request's extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start goes to the foreground.
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.velrorio.raja_blmlih.extra.KEY");
        String path = intent.getStringExtra("com.velrorio.raja_blmlih.extra.PATH");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.velrorio.raja_blmlih.AudioCacheUpdater.broadcast.ERROR";
        if (map != null) {
            map.setFileName(url, new File(path).getName());
            map.setDownloaded(url, true);
            map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
            try {
                AudioCacheSaver.write(this, filename, map);
                action = "com.velrorio.raja_blmlih.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
