/*
 * Drives SetRingtoneService directly under Robolectric and checks what it leaves behind. setUp
 * registers a local-broadcast receiver that appends every RINGTONE_SET or ERROR intent to
 * received. run builds and creates the service, calls onHandleIntent on the test thread, then
 * idles the main looper so the broadcasts reach the list. The success test then reads the
 * MediaStore row behind each default uri and compares its bytes with the asset; the error test
 * checks for a single ERROR broadcast.
 */
package com.velrorio.raja_blmlih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sets the playlist's asset track as ringtone, notification and alarm sound and reads each default
 * back from RingtoneManager; an item without a uri is refused with ERROR.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Passed as AUDIO_FOLDER and also opened directly to read the reference bytes, so both sides
     * refer to the same asset path.
     */
    private static final String FOLDER = "Audio504956/playlist_945686_833103_504956";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so the list starts empty and index i is the
     * broadcast of the i-th run.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Both actions share one filter, so success and failure land in the same ordered list.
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
        // Calling onHandleIntent directly runs the work synchronously, so it has finished when
        // this line returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper; without
        // this idle, received may still be empty.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setsAssetAsEachDefaultSound() throws Exception {
        byte[] track;
        try (InputStream in = context.getAssets().open(FOLDER + "/track1.ogg")) {
            // The whole asset is assumed to be available at once; the next assert checks that a
            // single read filled the array.
            track = new byte[in.available()];
            assertEquals(track.length, in.read(track));
        }
        AudioItem item = new AudioItem("track1.ogg", "Track one", null, AudioItem.TrackType.TRACK);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The same item is set for each type in turn; earlier defaults are not reset between runs.
        for (int i = 0; i < types.length; i++) {
            run(item, types[i]);
            assertEquals(SetRingtoneService.RINGTONE_SET, received.get(i).getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // This column order fixes the indexes read below: 0 title, 1 mime type, 2 relative
            // path, 3 display name, and 4 to 6 the three flags.
            String[] columns = {MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, flags[0], flags[1], flags[2]};
            try (Cursor row = context.getContentResolver().query(uri, columns, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Track one", row.getString(0));
                assertEquals("audio/ogg", row.getString(1));
                // Only the prefix is checked, and the actual path is the failure message.
                assertTrue(row.getString(2), row.getString(2).startsWith(dirs[i]));
                assertEquals("track1.ogg", row.getString(3));
                for (int f = 0; f < flags.length; f++) {
                    // Exactly one flag must be set. For example, with i = 1 (notification) it
                    // expects IS_RINGTONE 0, IS_NOTIFICATION 1 and IS_ALARM 0 in columns 4, 5 and
                    // 6.
                    assertEquals(flags[f], f == i ? 1 : 0, row.getInt(4 + f));
                }
            }
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                for (int b; (b = in.read()) >= 0; ) {
                    copy.write(b);
                }
            }
            // The content behind the default uri must match the asset byte for byte.
            assertArrayEquals(track, copy.toByteArray());
        }
    }

    @Test
    public void itemWithoutUriGivesError() {
        run(new AudioItem(null, "No file", null, AudioItem.TrackType.TRACK), RingtoneManager.TYPE_ALARM);
        // A count of exactly one rules out a RINGTONE_SET sent alongside the error.
        assertEquals(1, received.size());
        assertEquals(SetRingtoneService.ERROR, received.get(0).getAction());
        // The extra key is written out literally here rather than taken from a service constant.
        assertNotNull(received.get(0).getStringExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE"));
    }
}
