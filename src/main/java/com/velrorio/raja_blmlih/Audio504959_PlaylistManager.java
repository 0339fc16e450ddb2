/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * saves each step's status in shared preferences and reports outcomes as local broadcasts.
 * onHandleIntent dispatches by action: LOAD goes through loadPlaylist and, on success, replaces
 * the static current playlist. EXPAND builds a new playlist from string-array resources plus the
 * current playlist's metadata and may chain into savePlaylist. SAVE writes the current playlist.
 * CANCEL is caught in onStartCommand on the main thread, which sets the flags and the loader and
 * expander state that the worker checks after each operation. Static helpers read the saved status
 * so other components can query progress.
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

/**
 * Support class for loading a playlist in a background thread.
 * 
 * After the LOAD intent is received, a playlist is loaded from the file.
 * After the EXPAND intent is received, the current playlist is expanded and
 * optionally saved. After the SAVE intent is received, the current playlist
 * is saved to the file.
 * 
 * A CANCEL intent stops the loading or expanding in progress.
 * 
 * After loading has finished a broadcast intent will be sent indicating whether
 * the load was successful or not.
 * 
 * Activities can register receivers to receive the broadcast.
 */
public class Audio504959_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names use this prefix, while extras use the shorter EXTRA_PREFIX below,
     * so senders and receivers must use these exact constants rather than rebuilding the strings.
     */
    private final static String ACTION_PREFIX = "com.velrorio.raja_blmlih.Audio504959.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.velrorio.raja_blmlih.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The loaded broadcast carries the file name and playlist id. The not-loaded broadcast carries
     * the status name and file name, so a receiver can tell NOT_FOUND, STALE and ERROR_LOADING
     * apart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for every failure or cancellation. It carries the current status name and, when known,
     * the file name or playlist id.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * File name of playlist to load or save.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Id of the playlist concerned.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Maximum age to allow before reloading. Optional. Defaults to one day, zero or less means no maximum.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Ids of string-array resources read only on the EXPAND path. A missing extra yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the file name extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key under which the status is stored as the enum constant name.
     */
    private static final String STATUS_PREF_KEY = "com.velrorio.raja_blmlih.Audio504959.PlaylistManager";
    private static final String STATUS_TYPE_SETTING = "STATUS";

    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Hold the most recent operation so that onStartCommand and onDestroy, running on the main
     * thread, can cancel it. savePlaylist also replaces the loader with a saving instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each short-lived service instance and is shared with
     * callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio504959_PlaylistManager() {
        super("Audio504959_PlaylistManager");
    }

    /**
     * Use this method to create the intent to start loading, with no maximum age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio504959_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero disables the age check in loadPlaylist and overrides the one-day default that
        // onHandleIntent applies when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only if loading neither failed nor was cancelled and its age is within
     * the limit; otherwise it returns null with a status set. Example: maxAgeMillis 1000 and a
     * timestamp 5000 ms before the start give an age of 5000, which exceeds 1000, so the status is
     * STALE and the result is null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before reading, so the age is measured from when the
                // request began.
                long startMillis = System.currentTimeMillis();

                loader.load(this, fileName);
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // On cancel no status is set here, so the LOADING status set by the caller stays.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAgeMillis = startMillis - loader.timestamp;
                    // A negative age, meaning a timestamp later than the start, fails this test
                    // unless maxAgeMillis is zero or less.
                    if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences statusSettings = context.getSharedPreferences(STATUS_PREF_KEY, Context.MODE_PRIVATE);
        if (statusSettings != null) {
            if (statusSettings.contains(STATUS_TYPE_SETTING)) {
                result = PlaylistStatus.valueOf(statusSettings.getString(STATUS_TYPE_SETTING, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so getStatus called from another component right afterwards
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences statusSettings = getSharedPreferences(STATUS_PREF_KEY, Context.MODE_PRIVATE);
        if (statusSettings != null) {
            SharedPreferences.Editor editor = statusSettings.edit();
            if (editor != null) {
                editor.putString(STATUS_TYPE_SETTING, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field as it stands, so callers must call setStatus before this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Check to see if the Playlist Manager is busy expanding a loaded playlist.
     * @return True if the status is "expanding" a loaded playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check to see if the Playlist Manager is busy loading or expanding.
     * @return True if the status is "loading" or "expanding" a loaded playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true while expanding, because an expansion can end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast path uses this manager, so it must be created before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a write in progress is left to finish. The
        // expander is cancelled in any case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored first so that isLoading reports true for the whole request, including the
                // rejection path.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel may have been received while the playlist was loading
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy of the static reference, so a concurrent
                // setCurrentPlaylist cannot change the playlist partway through.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // All four extras are needed: with the default 0, getStringArray cannot
                    // resolve a resource and throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test. If the flag is set, savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a CANCEL that arrived earlier ends
                    // the request without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist takes over the loaded playlist's id, title,
                                // description, author, artwork and category. Its tracks come from
                                // the four resource arrays.
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = loadedPlaylist.description;
                                    expander.author = loadedPlaylist.author;
                                    expander.artwork = loadedPlaylist.artwork;
                                    expander.category = loadedPlaylist.category;

                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }

                            }
                        }
                    }
                    // Cancellation takes precedence over a built result, so a cancelled expansion
                    // is reported even if build returned a playlist.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the loaded playlist, while currentPlaylist is
                            // set to the expanded one just below.
                            AudioService.onPlaylistExpanded(loadedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the expanded broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when nothing has been loaded or set yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever the last successful load or expand, or setCurrentPlaylist, left
                // as the shared playlist.
                Playlist playlist = Audio504959_PlaylistManager.getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }

    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, is reported as ERROR_SAVING without
        // touching the loader.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader field lets a CANCEL or onDestroy reach this save, except
            // where onDestroy skips it during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // Set only when save returns without throwing IOException.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels the loader and expander again.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but the ACTION_CANCEL branch of
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
