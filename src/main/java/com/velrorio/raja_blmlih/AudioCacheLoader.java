/*
 * Each load request runs on the IntentService worker thread, one after another. The result intent
 * is built before reading with the LOADED action, and a failure only swaps its action.
 */
package com.velrorio.raja_blmlih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app file extra.FILENAME, written by AudioCacheSaver, registers the map under that
 * name (AudioCacheService.registerCacheMap) and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FILENAME");
        Intent result = new Intent("com.velrorio.raja_blmlih.AudioCacheLoader.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.velrorio.raja_blmlih.extra.FILENAME", filename);
        // The request's MERGE_AND_DELETE flag goes back on the result, false when the request had
        // none.
        result.putExtra("com.velrorio.raja_blmlih.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.velrorio.raja_blmlih.extra.MERGE_AND_DELETE", false));
        // Try-with-resources closes both streams even when the read throws.
        try (FileInputStream fileIn = openFileInput(filename);
             ObjectInputStream in = new ObjectInputStream(fileIn)) {
            // The map is registered only when readObject returns; the catch paths register
            // nothing.
            AudioCacheService.registerCacheMap(filename, (AudioCacheMap) in.readObject());
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay before
            // the one below, and it keeps a missing file apart from a failed read.
            result.setAction("com.velrorio.raja_blmlih.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | ClassNotFoundException e) {
            result.setAction("com.velrorio.raja_blmlih.AudioCacheLoader.broadcast.ERROR");
        }
        // LocalBroadcastManager delivers the result only inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
