/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is caught earlier in onStartCommand on the main thread and sets flags
 * that the worker checks between steps. Each stage writes a PlaylistStatus to a volatile field and
 * commits it to shared preferences, so the static getStatus, isLoading, isExpanding and isBusy
 * queries can read the latest state from any context. A successful load or expansion stores its
 * playlist in the static CURRENT_PLAYLIST, and expand and save later read from it. Results go out
 * as local broadcasts whose extras carry the filename, playlist id or status.
 */
package com.velrorio.raja_blmlih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504965_PlaylistManager extends IntentService {

    /**
     * The trailing dot lets action and broadcast names be built by appending a suffix, and
     * PREFS_NAME reuses the prefix without that dot.
     */
    private static final String ACTION_PREFIX = "com.velrorio.raja_blmlih.Audio504965.PlaylistManager.";

    /**
     * Drops the final character, which is the dot, so the preferences file is named by the prefix
     * ending in "PlaylistManager".
     */
    public static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Extras use their own prefix, separate from ACTION_PREFIX, so renaming one does not rename
     * the other.
     */
    private static final String EXTRA_PREFIX = "com.velrorio.raja_blmlih.PlaylistManager.extra.";

    /**
     * These actions are private; createLoadIntent is the only builder shown here, and
     * onHandleIntent and onStartCommand match incoming actions against them.
     */
    private static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";

    public static final String BROADCAST_PLAYLIST_ERROR =BROADCAST_PREFIX+"ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";

    /** default maximum age of a loaded playlist (24 hrs in millisecs) **/
    private static final long LOCAL_PLAYLIST_EXPIRY = 24*60*60*1000;

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses LOCAL_PLAYLIST_EXPIRY, 24*60*60*1000 = 86,400,000 ms, which fits in an
     * int before widening to long.
     */
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX+"STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any single service instance; onHandleIntent sets it before the LOADED
     * and EXPANDED broadcasts, and expand and save read it.
     */
    private static Playlist CURRENT_PLAYLIST = null;

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Nothing shown resets this, so once it is set every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio504965_PlaylistManager() {
        super("Audio504965_PlaylistManager");
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or throws an
     * IOException, setting a matching status in every case except cancel, which the caller reports
     * as CANCELLED_LOADING; the loader is kept in a field so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the moment the request starts, not from when the file
                // has finished reading.
                final long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if ((loader.isCancelled()) || (loader.isFailed())) {
                    return null;
                }
                // Example: start 1,000,000 and timestamp 900,000 give an age of 100,000, which
                // passes a limit of 86,400,000; a timestamp later than the start gives a negative
                // age and is treated as stale.
                final long ageOfPlaylist = startTimeMillis-loader.timestamp;
                if ((maxAgeMillis > 0) && ((ageOfPlaylist < 0) || (ageOfPlaylist > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before it is returned, which is also
                // before the caller broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    /**
     * Sets a max age of 0 so loads started this way skip the staleness check; leaving the extra
     * out would apply the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio504965_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;

    }

    /**
     * Reads the committed status rather than the instance field, so callers get the last state
     * written even when no service instance exists. Before any write the key is absent and UNKNOWN
     * is returned.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS))) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;

    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        CURRENT_PLAYLIST = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching the file; otherwise it moves through SAVING to SAVED plus a SAVED
     * broadcast, or to ERROR_SAVING when save throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename ==null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }
        // Replaces the loader field so that onStartCommand and onDestroy see the saving loader
        // rather than an earlier one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the stored status is in place before the following broadcast
     * is sent and before a static query reads it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which stage failed; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getCurrentPlaylist() {
        return CURRENT_PLAYLIST;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well, whereas isBusy covers SAVING and EXPANDING but not
     * LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so it has to exist before onHandleIntent runs;
        // onCreate runs first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled on destroy unless the status is SAVING, so a
        // running save is left to finish; an expander that is running or pending is cancelled
        // either way.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.isLoading()) || (loader.isSaving()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // LOADING is written before validation, so an empty or missing filename moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, LOCAL_PLAYLIST_EXPIRY);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load because a cancel can arrive while it runs; a cancelled
                // expander left by an earlier expand also makes this load report cancelled.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
                        ((expander !=null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The playlist becomes current before the broadcast, so a receiver that calls
                // getCurrentPlaylist sees the new one.
                if (playlist != null) {
                    //noinspection ConstantConditions
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        CURRENT_PLAYLIST = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers learn why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current playlist's id, title and
                // meta-info plus tracks taken from four string-array resources whose ids come from
                // extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = CURRENT_PLAYLIST;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                boolean playlistExpanded = false;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is set and the filename is not empty; a null
                // filename gets through here and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (("".equals(filename)) ? false :
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;

                // This check skips the resource reads and the build when a cancel has already
                // arrived.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if (playlist != null) {

                    Resources resources = getResources();
                    if (resources != null) {

                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the playlist's meta-info so it carries over to the expanded
                            // playlist.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.category = playlist.category;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                        }
                    }

                }

                // Checked again after the build because a cancel can arrive while tracks are
                // added; it is reported even if a playlist was built.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // AudioService receives the original playlist, and only after that does the local
                // variable switch to the expanded one.
                if (expandedPlaylist != null) {
                    playlistExpanded = true;
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    playlist = expandedPlaylist;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                // The expanded playlist replaces the current one before its id is broadcast.
                if ((playlist != null) && (playlistExpanded)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    CURRENT_PLAYLIST = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                // then SAVED or an error.
                if (saveAfterExpanding && playlistExpanded) {
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // With no current playlist, savePlaylist turns this into ERROR_SAVING and sends an
                // error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(CURRENT_PLAYLIST, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
     * worker is busy; the cancel intent still goes to super and reaches onHandleIntent, which does
     * nothing with it, and stopSelf leads to onDestroy, which cancels whatever is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null) && (ACTION_PLAYLIST_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
