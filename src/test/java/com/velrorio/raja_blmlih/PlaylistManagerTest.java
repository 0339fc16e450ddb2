/*
 * Builds the manager service and registers a local receiver for its five broadcasts. Each test
 * then calls onHandleIntent directly on the test thread and idles the main looper, so the
 * broadcasts are in hand when handle returns. The playlist is passed in and read back through the
 * manager's static setCurrentPlaylist and getCurrentPlaylist. A template has to be set there
 * before EXPAND or SAVE. Status is read from the manager's stored preferences by getStatus, and
 * the STATUS extra in a broadcast is the enum's name.
 */
package com.velrorio.raja_blmlih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio504956_PlaylistManager driven through its own intents, checked by broadcast and stored status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * P prefixes this manager's actions and broadcasts; X prefixes the extras, which carry no
     * screen name.
     */
    private static final String P = "com.velrorio.raja_blmlih.Audio504956.PlaylistManager.";
    private static final String X = "com.velrorio.raja_blmlih.PlaylistManager.extra.";
    private static final String FILE = "Audio504956_playlist.json";

    private Audio504956_PlaylistManager manager;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audio504956_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Handles one intent and returns the names of the broadcasts it sent, in order. */
    private List<String> handle(Intent intent) {
        // Cleared first, so received holds only this call's broadcasts; tests read received.get(0)
        // afterwards.
        received.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // Strips the prefix, so ".../broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            names.add(i.getAction().substring((P + "broadcast.").length()));
        }
        return names;
    }

    private Intent intent(String action, String fileName) {
        return new Intent(P + "action." + action, null, manager, Audio504956_PlaylistManager.class)
                .putExtra(X + "FILENAME", fileName);
    }

    private Intent expandIntent() {
        // Four parallel string-array resources describe the tracks. SAVE_AFTER_EXPANDING makes one
        // EXPAND yield EXPANDED and then SAVED.
        return intent("EXPAND", FILE)
                .putExtra(X + "FILES_RES_ID", R.array.Audio504956_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio504956_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio504956_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio504956_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** The template the screen hands over before EXPAND (as Audio504956.expandPlaylist builds it). */
    private void setTemplate() {
        // Built from the manager's context, with path, modes and owner set like the screen's own
        // template.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(manager);
        expander.path = "Audio504956/playlist_945686_833103_504956";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClassName = "com.velrorio.raja_blmlih.Audio504956";
        Audio504956_PlaylistManager.setCurrentPlaylist(expander.build());
    }

    @Test
    public void expandSaveAndLoadTheScreensPlaylist() {
        setTemplate();

        // Broadcast order matters: the expansion is reported before the save.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
        assertEquals(PlaylistStatus.SAVED, Audio504956_PlaylistManager.getStatus(manager));
        Playlist expanded = Audio504956_PlaylistManager.getCurrentPlaylist();
        // The arrays' M3U entry is at localhost:8000: expanded into its tracks, or skipped when
        // nothing is there; the other entries come through in order.
        assertEquals(Arrays.asList("track1.ogg", "track2.ogg", "http://localhost:8000/stream"),
                uris(expanded).subList(0, 3));
        // The playlist entry itself never shows up among the expanded URIs, whether or not its
        // server answered.
        assertFalse(uris(expanded).contains("http://localhost:8000/list.m3u"));
        assertEquals("Audio504956/playlist_945686_833103_504956", expanded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // Index 2 is the stream entry; the SAVE writes it and the LOAD below restores it.
        expanded.setCurrentIndex(2);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(intent("SAVE", FILE)));
        assertEquals(PlaylistStatus.SAVED, Audio504956_PlaylistManager.getStatus(manager));

        // Cleared so the LOAD has to read the playlist back from the file.
        Audio504956_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(intent("LOAD", FILE)));
        assertEquals(PlaylistStatus.FRESH, Audio504956_PlaylistManager.getStatus(manager));
        // The loaded broadcast names the playlist by the same id the expanded one had.
        assertEquals(expanded.id, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audio504956_PlaylistManager.getCurrentPlaylist();
        assertEquals(uris(expanded), uris(loaded));
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // A file that does not exist is reported as NOT_FOUND, both in the broadcast and in stored
        // status.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(intent("LOAD", "missing.json")));
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio504956_PlaylistManager.getStatus(manager));
    }

    @Test
    public void loadOfAnEmptyFileIsAnError() throws Exception {
        // Opening and closing creates a zero-byte file, so LOAD finds the file but cannot read a
        // playlist from it, giving ERROR_LOADING rather than NOT_FOUND.
        manager.openFileOutput(FILE, 0).close();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(intent("LOAD", FILE)));
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio504956_PlaylistManager.getStatus(manager));
    }

    @Test
    public void loadOfAFileSaved25HoursAgoIsStale() throws Exception {
        setTemplate();
        // The saved JSON keeps its save time in milliseconds under "timestamp". It is rewritten to
        // 25 h earlier (25 × 60 × 60 × 1000 = 90 000 000 ms; the L keeps the product a long), and
        // a file that old is reported STALE instead of loaded.
        handle(intent("SAVE", FILE));
        File file = manager.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(intent("LOAD", FILE)));
        assertEquals("STALE", received.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio504956_PlaylistManager.getStatus(manager));
    }

    /**
     * Collects getUri for each index in order, so two playlists compare equal only with the same
     * tracks in the same order.
     */
    static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }
}
