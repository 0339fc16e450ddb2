package com.velrorio.raja_blmlih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sets the playlist's asset track as ringtone, notification and alarm sound and reads each default
 * back from RingtoneManager; an item without a uri is refused with ERROR.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String FOLDER = "Audio504956/playlist_945686_833103_504956";

    /**
     * Legacy media store: keeps the inserted rows. Robolectric's own media provider follows the
     * scoped-storage rules and refuses the _data column the service sets.
     */
    static class MediaStoreRows extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final MediaStoreRows media = new MediaStoreRows();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void run(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setsAssetAsEachDefaultSound() throws Exception {
        byte[] track;
        try (InputStream in = context.getAssets().open(FOLDER + "/track1.ogg")) {
            track = new byte[in.available()];
            assertEquals(track.length, in.read(track));
        }
        AudioItem item = new AudioItem("track1.ogg", "Track one", null, AudioItem.TrackType.TRACK);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            run(item, types[i]);
            assertEquals(SetRingtoneService.RINGTONE_SET, received.get(i).getAction());
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            ContentValues row = media.rows.get(i);
            for (String flag : flags) {
                assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
            }
            assertEquals("Track one", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/ogg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track1.ogg"), copy);
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void itemWithoutUriGivesError() {
        run(new AudioItem(null, "No file", null, AudioItem.TrackType.TRACK), RingtoneManager.TYPE_ALARM);
        assertEquals(1, received.size());
        assertEquals(SetRingtoneService.ERROR, received.get(0).getAction());
        assertNotNull(received.get(0).getStringExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE"));
        assertEquals(0, media.rows.size());
    }
}
