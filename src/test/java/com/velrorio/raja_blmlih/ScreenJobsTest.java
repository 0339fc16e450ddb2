/*
 * Runs every test once for each of 14 playlist screens, each time reaching the screen from
 * HomeActivity. setUp starts the stream server on port 8000 and creates the screen's playlist
 * manager and an AudioService. Every bind to AudioService returns that one player. A one-minute
 * duration is registered for each asset under the screen's folder, each entry of its track_files
 * array and the live stream. The manager is never started. pump drains the services the app
 * starts, runs manager intents on the manager and logs each in managerSteps, passes player intents
 * to the player, and collects any other intent in otherServices. Every controller opened goes into
 * opened, and tearDown closes them before stopping the server.
 */
package com.velrorio.raja_blmlih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.velrorio.raja_blmlih.stub.StreamServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every job of a playlist screen, each reached from the app's start (home, then the screen's
 * entry) and driven as a user would. What the screen starts goes to a real playlist manager and a
 * real AudioService bound through Robolectric. The playlists' live stream and remote M3U are at
 * localhost:8000, where each test starts the stand-in stream server (the port must be free).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /** One line per playlist screen: activity, its playlist manager, screen id. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
    public static Collection<Object[]> screens() {
        // Each row is the screen activity, its manager class and the id used in test names,
        // resource names and asset paths.
        return Arrays.asList(new Object[][] {
                {Audio504956.class, Audio504956_PlaylistManager.class, "Audio504956"},
                {Audio504958.class, Audio504958_PlaylistManager.class, "Audio504958"},
                {Audio504970.class, Audio504970_PlaylistManager.class, "Audio504970"},
                {Audio504963.class, Audio504963_PlaylistManager.class, "Audio504963"},
                {Audio504965.class, Audio504965_PlaylistManager.class, "Audio504965"},
                {Audio504957.class, Audio504957_PlaylistManager.class, "Audio504957"},
                {Audio504959.class, Audio504959_PlaylistManager.class, "Audio504959"},
                {Audio504962.class, Audio504962_PlaylistManager.class, "Audio504962"},
                {Audio504971.class, Audio504971_PlaylistManager.class, "Audio504971"},
                {Audio504969.class, Audio504969_PlaylistManager.class, "Audio504969"},
                {Audio504967.class, Audio504967_PlaylistManager.class, "Audio504967"},
                {Audio504966.class, Audio504966_PlaylistManager.class, "Audio504966"},
                {Audio504960.class, Audio504960_PlaylistManager.class, "Audio504960"},
                {Audio504968.class, Audio504968_PlaylistManager.class, "Audio504968"},
        });
    }

    /**
     * Every registered media source gets this duration, so the total time label and the seek bar's
     * maximum are expected to match it.
     */
    private static final int TRACK_MS = 60000;

    private final Class<? extends Activity> screenClass;
    private final Class<? extends IntentService> managerClass;
    private final String screenId;
    private Application app;
    private StreamServer server;
    /**
     * Created once in setUp and fed intents only through pump, never started.
     */
    private IntentService manager;
    /**
     * Shared by the test and every screen, since each bind to AudioService returns this service's
     * binder.
     */
    private AudioService player;
    /** Manager intents handled, each as "ACTION STATUS-after". */
    private final List<String> managerSteps = new ArrayList<>();
    /** Started services that are neither the manager nor the player. */
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * tearDown closes these in the order they were opened; close skips any that are already
     * destroyed.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public ScreenJobsTest(Class<? extends Activity> screenClass, Class<? extends IntentService> managerClass,
            String screenId) {
        this.screenClass = screenClass;
        this.managerClass = managerClass;
        this.screenId = screenId;
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = new StreamServer("stubs/stream");
        // The port is fixed because the playlists and the live stream source registered below use
        // localhost:8000.
        server.start(8000);
        manager = Robolectric.buildService(managerClass).create().get();
        Intent bind = new Intent(app, AudioService.class);
        player = Robolectric.buildService(AudioService.class, bind).create().get();
        // Any bindService call for the AudioService component now gets this player's binder, so
        // the test checks the same instance the screen controls.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(bind));
        // Every track of the screen plays for a minute in the fake MediaPlayer.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // An asset descriptor reaches the fake player as "asset@" plus its start offset, so
        // assetMedia registers assets under that same key.
        assetMedia(screenId);
        // The array is looked up by name, for example Audio504956_track_files.
        for (String file : app.getResources().getStringArray(array("track_files"))) {
            media(DataSource.toDataSource(file));
        }
        media(DataSource.toDataSource("http://localhost:8000/stream"));
    }

    /**
     * Walks the asset tree depth first; an entry whose listing is empty is treated as a file and
     * opened, and its start offset becomes its key.
     */
    private void assetMedia(String path) throws IOException {
        String[] names = app.getAssets().list(path);
        if (names.length == 0) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
                media(DataSource.toDataSource("asset@" + afd.getStartOffset()));
            }
        }
        for (String name : names) {
            assetMedia(path + "/" + name);
        }
    }

    private static void media(DataSource source) {
        // The two arguments are the duration and the preparation delay, so each source prepares at
        // once and lasts TRACK_MS.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            close(controller);
        }
        // A test may stop the server itself and set the field to null, as the failed-lookup test
        // does.
        if (server != null) {
            server.stop();
        }
    }

    private int array(String name) {
        // getIdentifier returns 0 when no array of that name exists for the screen.
        return app.getResources().getIdentifier(screenId + "_" + name, "array", app.getPackageName());
    }

    // ---- driving the app ----

    /** Home, then the screen's entry; returns the screen once what it started has run. */
    private Activity open() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.home_list);
        // The home list's entry position is the index of this screen's class name in
        // home_screen_classes.
        int entry = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(screenClass.getName());
        list.performItemClick(list.getChildAt(entry), entry, entry);
        // The screen is built from the intent the home screen actually started, so it gets
        // whatever extras home put in it.
        return open(shadowOf(home).getNextStartedActivity());
    }

    private Activity open(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, intent).setup();
        opened.add(controller);
        // Pumping before returning lets the manager's load or expand run, so the list is filled
        // when a test first reads it.
        pump();
        return controller.get();
    }

    private void close(ActivityController<?> controller) {
        if (!controller.get().isDestroyed()) {
            // Services started while the screen pauses, stops or is destroyed are run right after
            // by pump.
            controller.pause().stop().destroy();
            pump();
        }
    }

    /** Runs what the screen started: manager intents on the manager, player intents on the player. */
    private void pump() {
        // Idling first runs posted work that may start services, before the queue is drained.
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String component = intent.getComponent().getClassName();
            if (component.equals(managerClass.getName())) {
                try {
                    // onHandleIntent is protected, so it is called by reflection and runs
                    // synchronously on the test thread instead of the service's worker thread.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(manager, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                String action = intent.getAction();
                // Logs the part of the action after its last dot with the manager's STATUS
                // preference after handling; a LOAD that leaves NOT_FOUND becomes "LOAD
                // NOT_FOUND".
                managerSteps.add(action.substring(action.lastIndexOf('.') + 1) + " " + app.getSharedPreferences(
                        "com.velrorio.raja_blmlih." + screenId + ".PlaylistManager", 0).getString("STATUS", ""));
            } else if (component.equals(AudioService.class.getName())) {
                // Passes flags 0 and start id 1.
                player.onStartCommand(intent, 0, 1);
            } else {
                otherServices.add(intent);
            }
            // Idling after each intent lets its results post back, and any services they start are
            // caught by the same loop.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Idles the main looper, where the track-info tasks deliver, until dialog 2 shows (at most 10 s). */
    private Dialog awaitTrackInfo(Activity screen) throws InterruptedException {
        // 400 rounds of 25 ms is the 10-second limit; the real sleep gives the background task
        // time to finish before the main looper is idled again.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            // Dialog 2 is the track info dialog; dialog 3 is what shows while it loads.
            Dialog dialog = shadowOf(screen).getDialogById(2);
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no track info dialog");
    }

    private RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    /** The row of a position, scrolled into view. */
    private View row(Activity screen, int position) {
        list(screen).scrollToPosition(position);
        // The short idle lets the scroll lay out the row; without it
        // findViewHolderForAdapterPosition could return null.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rowTitles(Activity screen) {
        List<String> titles = new ArrayList<>();
        // Each position is scrolled into view in turn, so rows beyond the first screen are read
        // too.
        for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The position of the first track shown that passes the test. */
    private int track(Activity screen, Predicate<AudioItem> test) {
        // Searches the adapter's items, not the views, so a row need not be laid out to be found.
        PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (test.test(adapter.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no such track");
    }

    private AudioItem item(Activity screen, int position) {
        return ((PlaylistAdapter) list(screen).getAdapter()).getItem(position);
    }

    private void tap(View view) {
        // A hidden control fails the test here, where a plain performClick would still run its
        // listener.
        assertTrue(view.isShown());
        view.performClick();
        pump();
    }

    private void tap(Activity screen, int id) {
        tap(screen.findViewById(id));
    }

    private void menu(Activity screen, int id) {
        // Clicks the menu item through the shadow, then pump runs the services it started.
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    /** Long-presses a row and picks the context-menu entry of a group (1 ringtone ... 6 track info). */
    private void longPress(Activity screen, int position, int group) {
        View row = row(screen, position);
        assertTrue(row.isLongClickable());
        // What a long press does: the window builds the row's context menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the context menu the row would get on a long press, and the first item of the
        // wanted group is sent to onContextItemSelected.
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                pump();
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    private MenuBuilder optionsMenu(Activity screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        // Prepare runs after create so checked states set there are seen by the caller.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String sharedText(Activity screen) {
        // Consumes the next started activity, which must be an ACTION_SEND intent; its EXTRA_TEXT
        // is returned.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertPlaying(Activity screen, String title) {
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(title, text(screen, R.id.track_title));
        assertEquals(TimeFormatter.format(TRACK_MS), text(screen, R.id.time_total));
        // The play and pause buttons swap while playing, so pause must show and play must be
        // hidden.
        assertTrue(shown(screen.findViewById(R.id.music_controls), R.id.pause));
        assertFalse(shown(screen.findViewById(R.id.music_controls), R.id.play));
    }

    private static String text(Activity screen, int id) {
        // Looks the view up through the decor view, so any view in the window can be found.
        return text(screen.getWindow().getDecorView(), id);
    }

    // ---- the jobs ----

    @Test
    public void listsThePlaylistExpandedOnceThenLoaded() throws IOException {
        Activity screen = open();
        // On first open the load finds no file, so the manager expands and saves; the saved file
        // is named screenId plus _playlist.json.
        assertEquals(Arrays.asList("LOAD NOT_FOUND", "EXPAND SAVED"), managerSteps);
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, screenId + "_playlist.json");
        List<String> titles = new ArrayList<>();
        Playlist playlist = saved.getPlaylist(app);
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        assertEquals(titles, rowTitles(screen));

        close(opened.get(0));
        managerSteps.clear();
        screen = open();
        // The second open finds the saved file fresh and does not expand again, but shows the same
        // titles.
        assertEquals("LOAD FRESH", managerSteps.get(0));
        assertFalse(managerSteps.contains("EXPAND SAVED"));
        assertEquals(titles, rowTitles(screen));
    }

    @Test
    public void tappingARowPlaysItWithTitleAndTimes() {
        Activity screen = open();
        // Row 1 is used so the player's index must move off its default position.
        int second = 1;
        tap(row(screen, second));
        assertPlaying(screen, item(screen, second).title);
        assertEquals(second, player.getPlaylist().getCurrentIndex());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void playPauseAndPlayAgain() {
        Activity screen = open();
        tap(screen, R.id.play);
        assertPlaying(screen, item(screen, 0).title);
        // Idling the main looper for 2000 ms advances the fake player and its UI updates, so the
        // label reads 0:02.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(screen, R.id.time_current));

        tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertTrue(shown(screen.findViewById(R.id.music_controls), R.id.play));
        int pausedAt = player.getCurrentPosition();

        tap(screen, R.id.play);
        assertPlaying(screen, item(screen, 0).title);
        // Playing again must resume within a second of where it paused, not restart at 0:00.
        assertTrue(player.getCurrentPosition() >= pausedAt && player.getCurrentPosition() < pausedAt + 1000);
    }

    @Test
    public void stopFromTheMenu() {
        Activity screen = open();
        tap(row(screen, 0));
        // Stopping resets the time to 0:00 and clears the first track's title from the label.
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertTrue(shown(screen.findViewById(R.id.music_controls), R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertFalse(item(screen, 0).title.equals(text(screen, R.id.track_title)));
    }

    @Test
    public void nextAndPrevious() {
        Activity screen = open();
        tap(row(screen, 0));
        tap(screen, R.id.next);
        assertPlaying(screen, item(screen, 1).title);
        tap(screen, R.id.prev);
        assertPlaying(screen, item(screen, 0).title);
    }

    @Test
    public void seekingMovesThePlayerAndTheTime() {
        Activity screen = open();
        tap(row(screen, 0));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(TRACK_MS, seekBar.getMax());
        // The listener is called directly with fromUser true, as a drag would; 30000 ms shows as
        // 0:30 in the player, the label and the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals("0:30", TimeFormatter.format(player.getCurrentPosition()));
        assertEquals("0:30", text(screen, R.id.time_current));
        assertEquals("0:30", TimeFormatter.format(seekBar.getProgress()));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossScreens() {
        Activity screen = open();
        Context toolbar = ThemeUtils.themedContext(screen, ThemeUtils.resolveResourceId(screen, R.attr.toolbar_theme));
        // Both tints are read from the toolbar's themed context; the shuffle indicator starts with
        // the inactive one.
        int on = ThemeUtils.getActiveColor(toolbar);
        int off = ThemeUtils.getInactiveColor(toolbar, on);
        assertNotEquals(on, off);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        assertEquals(new PorterDuffColorFilter(off, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());

        tap(shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(on, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        // One tap on the repeat indicator sets one-track repeat, shown in a toast and held by the
        // player.
        tap(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // Turning shuffle off and then on through the menu leaves shuffle on as the last choice.
        menu(screen, R.id.shuffle_mode_off);
        menu(screen, R.id.shuffle_mode_on);

        close(opened.get(0));
        // After a close and reopen the menu checks and the indicator tint must show the kept
        // modes, and playing a row passes them to the player.
        screen = open();
        MenuBuilder menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(new PorterDuffColorFilter(on, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        tap(row(screen, 0));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        Activity screen = open();
        int asset = track(screen, AudioItem::isAsset);
        // The tags the host reports for the asset's file.
        String folder = screenId + "/playlist_945686_833103_" + screenId.substring("Audio".length());
        try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + item(screen, asset).uri)) {
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        longPress(screen, asset, 6);
        Dialog dialog = awaitTrackInfo(screen);
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals(item(screen, asset).title, text(info, R.id.title_text));
        assertEquals(item(screen, asset).description, text(info, R.id.description_text));
        assertEquals("An Artist", text(info, R.id.artist_text));
        assertEquals("An Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // Each heading shows because its value is present; the stream status block stays hidden
        // for an asset.
        for (int heading : new int[] {R.id.artist_heading, R.id.album_heading, R.id.year_heading}) {
            assertTrue(shown(info, heading));
        }
        assertFalse(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void aRotationWhileTheTrackInfoOfAnAssetIsLoading() {
        Activity screen = open();
        int asset = track(screen, AudioItem::isAsset);
        List<Runnable> held = new ArrayList<>();
        // Background tasks are held instead of run, so the track info never arrives and progress
        // dialog 3 stays up.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        longPress(screen, asset, 6);
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        // The new screen prepares the restored progress dialog before its playlist has loaded.
        Bundle state = new Bundle();
        opened.get(0).saveInstanceState(state);
        // What Android saves for a showing managed dialog; Robolectric keeps its dialogs apart.
        Bundle dialogs = new Bundle();
        // Only dialog 3's state goes into the bundle, under the keys Android uses for managed
        // dialogs.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", shadowOf(screen).getDialogById(3).onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        close(opened.get(0));
        // The recreated screen restores dialog 3 before its playlist is loaded and must still list
        // the same item at that position.
        ActivityController<? extends Activity> again = Robolectric.buildActivity(screenClass, screen.getIntent()).setup(state);
        opened.add(again);
        pump();
        assertEquals(item(screen, asset).title, item(again.get(), asset).title);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerStatus() throws Exception {
        Activity screen = open();
        // The live stream is found by its item type, not by position.
        int live = track(screen, item -> item.type.isLiveStream());
        longPress(screen, live, 6);
        View info = awaitTrackInfo(screen).findViewById(R.id.scrollview);
        assertTrue(text(info, R.id.title_text).startsWith(item(screen, live).title));
        assertTrue(text(info, R.id.title_text).endsWith("placeholder.ogg"));
        // The status block must report the server online and give its bitrate formatted from
        // StreamServer.BITRATE.
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(text(info, R.id.shoutcast_text).contains(
                screen.getString(R.string.metadata_bitrate, StreamServer.BITRATE)));
    }

    @Test
    public void trackInfoOfTheLiveStreamWhenTheLookupFails() throws Exception {
        Activity screen = open();
        // The server stops after the screen has loaded its playlist, so only the status lookup
        // fails; the title is then the item's alone and the status block is hidden.
        server.stop();
        server = null;
        int live = track(screen, item -> item.type.isLiveStream());
        longPress(screen, live, 6);
        View info = awaitTrackInfo(screen).findViewById(R.id.scrollview);
        assertEquals(item(screen, live).title, text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void shareFromTheMenuAndFromALongPress() {
        Activity screen = open();
        menu(screen, R.id.share);
        // With nothing played the shared text names the app; after row 0 plays it names that
        // track's title.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sharedText(screen));
        tap(row(screen, 0));
        menu(screen, R.id.share);
        assertEquals(screen.getString(R.string.listening_to, item(screen, 0).title), sharedText(screen));

        int remote = track(screen, AudioItem::isRemote);
        // Group 4 on a remote item shares its title followed by its URI.
        longPress(screen, remote, 4);
        AudioItem item = item(screen, remote);
        assertEquals(screen.getString(R.string.listening_to, item.title + " " + item.uri), sharedText(screen));
    }

    @Test
    public void ringtoneNotificationAndAlarmThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings starts as denied, so a ringtone request goes through the permission
        // dialog first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = open();
        int asset = track(screen, AudioItem::isAsset);
        longPress(screen, asset, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Accepting opens the system write-settings screen for this package.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.velrorio.raja_blmlih", settings.getDataString());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the app op now allowed, the settings result leads the screen to ask for storage
        // with request code 1; the grant is then passed back by hand and pump runs the started
        // service.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {0});
        pump();

        longPress(screen, asset, 2);
        longPress(screen, asset, 3);
        List<Integer> types = new ArrayList<>();
        for (Intent set : otherServices) {
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(item(screen, asset).uri, set.<AudioItem>getParcelableExtra(
                    "com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_ITEM").uri);
            types.add(set.getIntExtra("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_TYPE", 0));
        }
        // Groups 1 to 3 give the RingtoneManager types ringtone 1, notification 2 and alarm 4, in
        // that order, each for the same asset.
        assertEquals(Arrays.asList(1, 2, 4), types);
    }

    private void writeSettings(int mode) {
        // Sets the app-op mode for this process's uid and package, which the screen checks before
        // asking.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        Activity screen = open();
        List<String> before = rowTitles(screen);
        managerSteps.clear();
        menu(screen, R.id.refresh);
        // Refresh runs only an expand that ends SAVED, with no load, and the titles stay the same.
        assertEquals(Arrays.asList("EXPAND SAVED"), managerSteps);
        assertEquals(before, rowTitles(screen));
    }

    @Test
    public void goToCurrentTrack() {
        Activity screen = open();
        menu(screen, R.id.goto_current_track);
        // With nothing played yet, the screen reports that there is no current track.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNotificationReopensTheScreenAtTheTrack() {
        Activity screen = open();
        tap(row(screen, 1));
        String title = item(screen, 1).title;
        close(opened.get(0));
        // The content intent of the player's last foreground notification is replayed to reopen
        // the screen while row 1 still plays.
        Intent reopen = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        screen = open(reopen);
        assertPlaying(screen, title);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theNotificationStartsItsTrackAgainOnceThePlayerIsStopped() {
        Activity screen = open();
        tap(row(screen, 1));
        // The intent is taken before the stop, so reopening from it must start row 1 again.
        Intent reopen = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        menu(screen, R.id.stop);
        close(opened.get(0));
        screen = open(reopen);
        assertPlaying(screen, item(screen, 1).title);
    }

    @Test
    public void upReturnsHome() {
        Activity screen = open();
        ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
        // The action bar must show Up; the parent intent must target HomeActivity and show its
        // list.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Robolectric has no task to navigate up in, so the Up target is started as Android would.
        Intent up = ((AppCompatActivity) screen).getSupportParentActivityIntent();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(HomeActivity.class, up).setup().get().findViewById(R.id.home_list).isShown());
    }
}
