/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued Intent at a time, and reports each outcome to clients through local
 * broadcasts. Each task records its progress with setStatus, which also writes it to a private
 * SharedPreferences file that the static status methods read from any context. The result of a
 * load or expansion goes into a static field that outlives the service instance, so an EXPAND or
 * SAVE Intent acts on whatever an earlier LOAD or EXPAND left there. A CANCEL Intent takes effect
 * in onStartCommand, before it is queued, by flagging the running loader or expander.
 */
package com.velrorio.raja_blmlih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.velrorio.raja_blmlih.Playlist.PlaylistExpander;
import com.velrorio.raja_blmlih.Playlist.PlaylistLoader;
import com.velrorio.raja_blmlih.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Manages "heavy-lifting" tasks related to playlists, such as
 *  loading, expanding and saving. The tasks are started and managed via
 *  Intent objects. A broadcast message will be sent to notify successful
 *  or failed completion of the task. An Intent with the CANCEL action
 *  cancels the running task and stops the service; destroying the service
 *  also cancels a running load or expansion.
 *  @see AudioService */
public class Audio504958_PlaylistManager extends IntentService {
    // Intent actions used to communicate with the service's clients
    public static String getActionPrefix() {
        // Every action and broadcast name below is built from this prefix, so clients registering
        // receivers must use these same constants.
        return "com.velrorio.raja_blmlih.Audio504958.PlaylistManager.";
    }
    static final String
        ACTION_LOAD = getActionPrefix() + "action.LOAD",
        ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
        ACTION_SAVE = getActionPrefix() + "action.SAVE",
        ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
        BROADCAST_LOAD = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
        BROADCAST_NO_LOAD = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
        BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
        BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    // Intent extras (intra-client only)
    static final String
        EXTRA_FILENAME = "com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = "com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = "com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        
        // Extras for consumption by clients
        EXTRA_STATUS = "com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS",
        EXTRA_PLAYLIST_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Set on the main thread by a CANCEL Intent and read on the worker thread; volatile makes the
     * write visible across the two threads.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager
        broadcastManager;
    /**
     * Written by the worker thread and cancelled from the main thread in onStartCommand or
     * onDestroy, hence volatile; it holds the loader of the latest load or save.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the status; setStatus also writes it to preferences so other components
     * can read it without a reference to this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The currently loaded (or expanded) playlist, shared between instances.
    private static Playlist
        currentPlaylist; // not current if nothing is loaded

    /** new Intent for ACTION_LOAD. */
    static Intent createLoadIntent(Context ctx,
                                           String filename) {
        // An explicit Intent aimed at this service class, so only this service receives it.
        Intent retval = new Intent(ACTION_LOAD, null, ctx,
                                   Audio504958_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
        // this helper accepts a playlist of any age.
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return retval;
    }
    
    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, finds no file, hits
     * an I/O error or finds the playlist stale. Cancelled loads leave the status as it was; the
     * other cases set it.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        loader = new PlaylistLoader();
        Playlist retval = null;
        if(null != loader) {
            try {
                // Captured before loading starts, so the age is measured from the moment the load
                // began.
                long now = System.currentTimeMillis();
				loader.load(this, filename);
                if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null without changing the status; onHandleIntent then
                // detects the cancellation and sets CANCELLED_LOADING itself.
                if(loader.isCancelled() ||
                   loader.isFailed()) {
                    return retval;
                }
                // A playlist older than the allowed age counts as stale
                long age = now - loader.timestamp;
                // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now,
                // age exceeds the limit and the playlist is STALE; a future timestamp gives a
                // negative age, also STALE; a limit of 0 or less skips the check.
                if(maxAgeMillisecs > 0 &&
                        (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    retval = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist here, before onHandleIntent stores it
                    // as the current playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(retval);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }
    
    /** Save the specified playlist to the given filename, notifying clients
     *  of its completion via a BROADCAST_SAVED Intent.
     *  @see #BROADCAST_SAVED */
    private void savePlaylist(Playlist playlist,
                             String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if(null != playlist &&
           null!= filename &&
           !"".equals(filename)) {
            String localFilename = filename;

            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the field lets onDestroy see it, though onDestroy
            // leaves it alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            
            if(null != loader) {
                try {
                    loader.save(this,
                              localFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The broadcast carries the filename exactly as given, so a client can match
                    // it to its request.
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch(IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached both for invalid arguments and after an IOException from save, because the catch
        // block does not return.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first, then persists the name; commit writes synchronously, so a read from
     * preferences right after this call already sees the new value.
     */
    private void setStatus(PlaylistStatus proposedStatus) {
        status = proposedStatus;
        SharedPreferences prefs =
            getSharedPreferences("com.velrorio.raja_blmlih.Audio504958.PlaylistManager",
                                 Context.MODE_PRIVATE);
        if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    // The enum name is stored so getStatus can turn it back into a PlaylistStatus
                    // with valueOf.
                    edit.putString(STATUS,
                                   proposedStatus.name());
                    edit.commit();
                }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, which tells clients which task failed or
     * was cancelled; the filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Returns the playlist that is currently loaded, or the expanded copy
     *  of it. If neither is loaded, return null. */
    static Playlist getCurrentPlaylist() {
        // Static, so it still returns the playlist after the service instance that produced it has
        // been destroyed, for as long as the process lives.
        return currentPlaylist;
    }

    /** Set the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Key for the current status of the manager, stored in the manager's own
     *  Preferences store. */
    private final static String
        STATUS = "STATUS";

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the value setStatus persisted in the same preferences file, so it works from any
     * ContextWrapper in the app; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus
            retval = PlaylistStatus.UNKNOWN;
            SharedPreferences prefs =
                ctx.getSharedPreferences("com.velrorio.raja_blmlih.Audio504958.PlaylistManager",
                                         Context.MODE_PRIVATE);
            if(prefs != null) {
                if(prefs.contains(STATUS)) {
                    
                    retval = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
                }
            }
        return retval;
    }
    
    /** Creates an {@code Audio504958_PlaylistManager} IntentService. */
    public Audio504958_PlaylistManager() {
      // The name passed to super labels the IntentService worker thread.
      super(Audio504958_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so they stay inside this app's process and
        // receivers must register with the same manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed; a loader is only
        // flagged cancelled when the status is something other than SAVING.
        if(status != PlaylistStatus.SAVING) {
            if (null != loader &&
                    (loader.isLoading() ||
                    loader.isSaving())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        // An expander that is pending or running is cancelled whatever the status is.
        if(null != expander &&
           (expander.isPending() ||
            expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** The IntentService calls this method from the default worker thread
     *  with the intent that started the service. When this method returns, IntentService stops the service, as appropriate. */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles one Intent at a time in arrival order, so each task sees the
        // current playlist as the task before it left it.
        if(intent != null) {
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Persisted before validation so a status read during the load shows LOADING; an
                // invalid filename immediately replaces it with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the sender left the extra out;
                // createLoadIntent always supplies 0.
                long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        86400000L); // 1 day
                if(filename == null ||
                   "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist loadedPlaylist = loadPlaylist(filename,
                                                       maxAgeMillisecs);
                // Cancellation is checked after loadPlaylist returns and overrides whatever status
                // it set; an expander cancelled earlier in this service instance also counts.
                if(cancelled ||
                   (loader != null &&
                    loader.isCancelled()) ||
                   (expander != null &&
                    expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Null here means NOT_FOUND, STALE or ERROR_LOADING, and the broadcast passes that
                // status on in EXTRA_STATUS.
                if(loadedPlaylist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NO_LOAD);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOAD);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so a
                        // receiver calling getCurrentPlaylist sees the new one.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME,
                                           filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                           loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                
                return;
            }
            
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion always starts from the current playlist; with none loaded it fails at
                // once with ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;
                String
                    playlistIdToExpand = null,
                    filename = null;
                int
                    savedFilesResId = 0,
                    savedTitlesResId = 0,
                    savedDescsResId = 0,
                    savedTypesResId = 0;
                boolean saveAfterExpanding = false;
                
                if(playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistIdToExpand = playlistToExpand.id;
                // Four resource IDs name parallel string arrays of files, titles, descriptions and
                // track types; each defaults to 0 when the extra is absent.
                savedFilesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                savedTitlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                savedDescsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                savedTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename is not equal to "", so the save flag is still read; savePlaylist
                // then rejects the null name with ERROR_SAVING.
                if(!"".equals(filename)) {
                    saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                
                Playlist finalPlaylist = null;
                
                // Catches a CANCEL that arrived while this Intent was waiting in the queue, before
                // any expansion work starts.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if(playlistToExpand != null) {
                    Resources r =
                        getResources();
                    if(r != null) {
                        expander =
                            new PlaylistExpander(playlistToExpand.id,
                                                 playlistToExpand.name);
                        if(expander != null) {
                            String playlistFiles[] = r.getStringArray(savedFilesResId);
                            String playlistTitles[] = r.getStringArray(savedTitlesResId);
                            String playlistDescs[] = r.getStringArray(savedDescsResId);
                            String playlistTypes[] = r.getStringArray(savedTypesResId);
                            
                            // The expander takes the source playlist's ID and name plus its
                            // description, author, artwork and category, so the expanded playlist
                            // keeps the same identity and metadata.
                            expander.description =
                                playlistToExpand.description;
                            expander.author =
                                playlistToExpand.author;
                            expander.artwork =
                                playlistToExpand.artwork;
                            expander.category =
                                playlistToExpand.category;
                            
                            // The four arrays go to the expander together, and build produces the
                            // playlist that replaces the current one below.
                            finalPlaylist =
                                expander.addTracks(playlistFiles, playlistTitles, playlistDescs, playlistTypes).build();
                            
                        }
                    }
                }
                
                // Cancellation takes priority over a built playlist, so a cancel during expansion
                // discards the result and leaves the current playlist unchanged.
                if((expander != null &&
                    expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdToExpand);
                } else if(finalPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, not finalPlaylist; the current
                    // playlist is switched to finalPlaylist only afterwards.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    
                    if (finalPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = finalPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                           finalPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        
                        /*
                         * Save after expanding, if so requested
                         */
                        if(saveAfterExpanding) {
                            // Saving goes through savePlaylist, so the final status becomes SAVED
                            // or ERROR_SAVING and a second broadcast follows the EXPANDED one.
                            savePlaylist(finalPlaylist,
                                         filename);
                        }
                    }
                } else {
                    // Reached when the resources or expander were unavailable or build returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdToExpand);
                }
                
                return;
            }
            
            if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last LOAD or EXPAND left as the current playlist; with none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            // The cancellation itself already happened in onStartCommand, so nothing is left to do
            // once this Intent reaches the queue.
            if (ACTION_CANCEL.equals(action)) {
            return;
            }
        }
    }

    /** Runs on the main thread before the intent is queued, so a CANCEL
     *  action takes effect on the task that the worker thread is running
     *  at the time. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null != intent) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may be mid-task, so the loader and
                // expander are flagged directly instead of waiting behind the queue.
                cancelled = true;
                if(loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or expander still active.
                stopSelf();
            }
        }
        // super still queues the Intent, so a CANCEL also reaches onHandleIntent, where it returns
        // at once.
        return super.onStartCommand(intent, flags, startId);
    }
}
