/*
 * Handles each request on the IntentService worker thread. It reads the track, asset folder and
 * sound type from the intent and rejects a missing track or a live stream. It then opens the
 * source as an asset or as a file path. On Android Q and later it inserts a MediaStore row first
 * and writes into the stream the store hands back; before Q it writes into the public folder
 * itself, then inserts a row pointing at that path. Only a row URI leads to setting the default
 * sound and a RINGTONE_SET broadcast; every other outcome sends one ERROR broadcast with a
 * message.
 */
package com.velrorio.raja_blmlih;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound: copies the asset or file to
 * the shared Ringtones/Notifications/Alarms folder, adds it to MediaStore and makes it the default
 * of its type. Reports RINGTONE_SET or ERROR (with a message) as local broadcasts.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Intent extra keys read by onHandleIntent: the Parcelable AudioItem, the asset folder, and
     * the RingtoneManager sound type.
     */
    public static final String AUDIO_ITEM = "com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Local broadcast actions for success and failure; an ERROR intent carries its text under
     * ERROR_MESSAGE.
     */
    public static final String RINGTONE_SET = "com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.velrorio.raja_blmlih.SetRingtoneService.ERROR";
    private static final String ERROR_MESSAGE = "com.velrorio.raja_blmlih.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        // The name labels the IntentService worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE. Any value other than notification or alarm gets the
        // Ringtones folder below, but it sets none of the three IS_* flags.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Checked before item.type is touched, so a null item or URI never reaches the live-stream
        // test.
        if (item == null || item.uri == null || item.uri.isEmpty()) {
            sendError("No track to set");
            return;
        }
        // A live stream has no bytes to copy, so it ends here.
        if (item.type.isLiveStream()) {
            sendError("A live stream cannot be set: " + item.uri);
            return;
        }
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment doubles as file name, display name, title fallback and extension
        // source: "sounds/bell.ogg" gives "bell.ogg".
        String name = new File(item.uri).getName();
        // Used only for asset tracks. With folder "Audio1/list" and uri "bell.ogg" it opens
        // "Audio1/list/bell.ogg"; with no folder, the uri is used as it stands.
        String asset = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For each of the three known types exactly one flag is true; IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        // Try-with-resources closes the source on both branches. An IOException from opening or
        // copying turns into an error broadcast and stops the request.
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new FileInputStream(item.uri)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store names the file and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // Here the row comes before the bytes. A null URI skips the copy and is reported
                // after the try block.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        copy(in, out);
                    }
                }
            } else {
                // Before Q the file is written first, so the DATA column can name its absolute
                // path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                // Creates the folder when it is absent; FileOutputStream replaces any file of the
                // same name.
                dir.mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (IOException e) {
            sendError("Could not copy " + item.uri + ": " + e.getMessage());
            return;
        }
        // Covers a failed insert on either branch, so no default is set to a missing row.
        if (uri == null) {
            sendError("Could not add " + name + " to the media store");
            return;
        }
        // The same type value decides which default changes: ringtone, notification or alarm.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
    }

    /**
     * Copies until read returns -1 at end of stream; the caller owns and closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The message travels as an extra so receivers can show why the request failed.
     */
    private void sendError(String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ERROR).putExtra(ERROR_MESSAGE, message));
    }
}
