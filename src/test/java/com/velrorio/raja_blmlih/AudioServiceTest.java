/*
 * Before each test the fake MediaPlayer learns each asset track's duration, keyed by its data
 * source. A local receiver records every player broadcast in arrival order. The service is created
 * with a START intent and fetched back through its binder, as a screen gets it. Each test hands it
 * a playlist and sends actions with a track index to onStartCommand. It then idles the main looper
 * so the fake player's prepare, completion and timers run; fake time moves only when the looper is
 * idled for a duration. Checks read the newest broadcast of an action and the service's getters.
 */
package com.velrorio.raja_blmlih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Binds the player as a screen does and drives it through its own intents and broadcasts, over a
 * playlist of the first screen's two asset tracks (1 s and 2 s long in the fake MediaPlayer).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * OWNER is the class name of the screen that owns the playlist; FOLDER is the asset folder of
     * its tracks.
     */
    private static final String P = "com.velrorio.raja_blmlih.";
    private static final String OWNER = P + "Audio504956";
    private static final String FOLDER = "Audio504956/playlist_945686_833103_504956";

    private Application app;
    private AudioService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void bind() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A file descriptor's data source is named by its offset, which tells the asset files apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // MediaInfo takes the duration and then the preparation delay: 1000 ms and 2000 ms,
        // prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(asset("track1.ogg"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(asset("track2.ogg"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // onBind returns a ServiceBinder, and its reference gives back the service instance a
        // bound screen would use.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
    }

    private DataSource asset(String name) throws IOException {
        // Names the source the same way the transform does, so the media info matches what the
        // service's player opens. The descriptor is closed once the offset is read.
        try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    private static Playlist playlist(String id, String... files) {
        // The titles are always "One" and "Two", so the now-playing text for index 0 is "One" and
        // for index 1 is "Two".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Songs");
        expander.path = FOLDER;
        return expander.addTracks(files, new String[] {"One", "Two"}, null, null).build();
    }

    /**
     * Actions that take no index get -1. Idling runs whatever the action posted to the main
     * thread.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action, null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches from the end so the newest broadcast of that action wins; returns null when none
     * has arrived, which lastState does not guard against.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        return last(P + "broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE");
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        service.setPlaylist(playlist(OWNER, "track1.ogg", "track2.ogg"));
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(1000, service.getDuration());
        assertEquals("One", last(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(last(P + "broadcast.TRACK_CHANGED") != null);

        // 300 ms of fake playback pass before the pause, so the position read after resuming is
        // 300.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(300, service.getCurrentPosition());

        // Called directly rather than by intent; the idle delivers the POSITION_CHANGED broadcast
        // carrying 700.
        service.seekTo(700);
        ShadowLooper.idleMainLooper();
        assertEquals(700, last(P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        // After stopping, the player is no longer prepared and the text falls back to the no_track
        // string.
        assertFalse(service.isPrepared());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        service.setPlaylist(playlist(OWNER, "track1.ogg", "track2.ogg"));
        send(service.getPlayAction(), 0);
        // Next moves to index 1, whose duration is 2000 ms and title "Two"; previous returns to
        // index 0 and keeps playing.
        send(service.getNextAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(2000, service.getDuration());
        assertEquals("Two", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(1000, service.getDuration());
        assertEquals("Playing", lastState());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setPlaylist(playlist(OWNER, "track1.ogg", "track2.ogg"));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // Track 1 ends at 1000 ms and ONE_TRACK restarts it, so at 1500 ms the index is still 0.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Fake time runs to 2500 ms. The replayed track 1 ends at 2000 ms and, with repeat off,
        // moves on to track 2. Track 2 ends at 4000 ms with nothing after it, so the state reaches
        // Stopped by 4500 ms.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Playing", lastState());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 2 starts at about 4500 ms and ends 2000 ms later; ALL_TRACKS wraps to index 0
        // within the 2500 ms idle.
        send(service.getPlayAction(), 1);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void notificationReopensTheOwningScreenAtTheTrack() {
        service.setPlaylist(playlist(OWNER, "track1.ogg", "track2.ogg"));
        send(service.getPlayAction(), 1);
        // The foreground notification's tap intent targets the owner class with the track index
        // and the fromNotification flag.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManager() {
        // The owner's manager load intent, wrapped as a PendingIntent. The play request names a
        // playlist the service does not hold, so the service sends this intent and keeps no
        // playlist until a load arrives.
        Intent load = new Intent(P + "Audio504956.PlaylistManager.action.LOAD")
                .setClassName(app, P + "Audio504956_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", OWNER)
                .putExtra(P + "extra.TITLE", "Two")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertNull(service.getPlaylist());

        Playlist loaded = playlist(OWNER, "track1.ogg", "track2.ogg");
        // Static callback. The service adopts the loaded playlist for the pending request and
        // prepares index 1, whose duration is 2000 ms.
        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();
        assertSame(loaded, service.getPlaylist());
        assertEquals(2000, service.getDuration());

        // A reloaded copy replaces it and keeps the track; the expanded one's old instance goes.
        Playlist reloaded = playlist(OWNER, "track1.ogg", "track2.ogg");
        AudioService.onPlaylistLoaded(reloaded);
        ShadowLooper.idleMainLooper();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        send(service.getStopAction(), -1);
        AudioService.onPlaylistExpanded(reloaded);
        ShadowLooper.idleMainLooper();
        assertNull(service.getPlaylist());
    }

    @Test
    public void missingAssetIsReportedAsAnError() {
        // A one-track playlist naming an asset that is not in the folder. Play reports an ERROR
        // containing the file name and leaves the player stopped.
        service.setPlaylist(playlist(OWNER, "missing.ogg"));
        send(service.getPlayAction(), 0);
        assertTrue(last(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("missing.ogg"));
        assertTrue(service.isStopped());
    }
}
