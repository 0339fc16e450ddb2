package com.velrorio.raja_blmlih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velrorio.raja_blmlih.Playlist.PlaylistExpander;
import com.velrorio.raja_blmlih.Playlist.PlaylistLoader;
import com.velrorio.raja_blmlih.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on a single worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach work already in progress. Status is kept
 * in shared preferences so the static is... queries can read it without a service instance.
 */
public class Audio504967_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because the main thread writes them (onStartCommand, onDestroy)
     * while the worker thread reads them.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Also the shared preferences file name for the stored status. Changing it makes previously
     * stored status unreadable.
     */
    private static final String ACTION_PREFIX = "com.velrorio.raja_blmlih.Audio504967.PlaylistManager";
    /** Prefix of the extras that go with intents and broadcasts. */
    private static final String EXTRA_PREFIX = "com.velrorio.raja_blmlih.PlaylistManager";

    private LocalBroadcastManager broadcastManager;

    /**
     * The last playlist loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /*
     * Intent action strings
     */

    /** The action used to initiate loading a playlist. */
    private final static String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    /** The action used to initiate expanding the current playlist. */
    private final static String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    /** The action used to initiate saving the current playlist. */
    private final static String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    /** The action used to cancel any loading or expansion already in progress. */
    private final static String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /*
     * Any extra strings that go with intents:
     */

    /** An int res id containing an array of files. */
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    /** An int res id containing an array of Track titles. */
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    /** An int res id containing an array of Track descriptions. */
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    /** An int res id containing an array of Track types. */
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    /** The name of the file to load or save the playlist as. */
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    /** Playlists older than this many milliseconds are not loaded; 0 or less loads them at any age. */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /*
     * Any extra strings that go with broadcasts:
     */

    /** A specific PlaylistStatus. */
    private final static String BCAST_EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /** The id of a specific playlist. */
    private final static String BCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /*
     * Shared preference keys and stored values
     */

    /** The shared preference key for holding our current PlaylistStatus. */
    private final static String PREF_STATUS = "STATUS";

    /*
     * Broadcast action strings
     */

    /** Broadcast used when a playlist is not loaded for any reason. Includes a PlaylistStatus. */
    private final static String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast used when a playlist is loaded successfully. */
    private final static String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    /** Broadcast used when a playlist is expanded successfully. */
    private final static String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    /** Broadcast used when a playlist is saved successfully. */
    private final static String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    /** Broadcast used when some error occurs involving playlists. Includes a status and additional info if relevant. */
    private final static String BCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /** Create a new PlaylistManager(). */
    public Audio504967_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio504967_PlaylistManager");
    }

    /**
     * Create an Intent that will load the playlist from that file.
     *
     * @param context
     *            The Context within which this manager is currently operating.
     * @param playlistFile
     *            The file to load the playlist from.
     * @return An Intent you can give to Context.startService().
     */
    static Intent createLoadIntent(Context context, String playlistFile)
    {
        // Naming the class makes the intent go to this service only.
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio504967_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, playlistFile);
        // 0 turns the age check off, so this intent loads the file whatever its age, unlike the
        // 24-hour default used when the extra is absent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or flagged with an
     * error. On cancel or hasError the caller's LOADING status is left unchanged.
     */
    private Playlist loadPlaylist(String inPlaylist, long maxAgeMilliSecs)
    {
        Playlist result = null;

        // Stored in the field before open so that onStartCommand and onDestroy can cancel it
        // mid-load.
        this.loader = new PlaylistLoader();
        if (this.loader != null)
        {
            result = null;
            try
            {
                final long checkTime = System.currentTimeMillis();

                this.loader.load(this, inPlaylist);
                if (this.loader.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                if (!this.loader.isCancelled() && !this.loader.isFailed())
                {
                    // Example: checkTime 1,000,000 and lastModified 400,000 give 600,000 ms, so
                    // the file is 10 minutes old.
                    final long lastModDiff = checkTime - this.loader.timestamp;

                    // A negative difference (modified later than checkTime) counts as stale,
                    // unless maxAgeMilliSecs is 0 or less.
                    if (maxAgeMilliSecs <= 0L || (lastModDiff >= 0L && lastModDiff <= maxAgeMilliSecs))
                    {
                        result = this.loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else
                {
                    result = null;
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before IOException, since FileNotFoundException is a
                // subclass of it.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * valueOf throws on a stored name with no matching PlaylistStatus constant, so renaming
     * constants affects values already stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read our stored status:
        final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix()
    {
        // The trailing dot lets callers match whole action names by prefix.
        return ACTION_PREFIX + ".";
    }

    /**
     * Static, so one current playlist is shared by the whole process.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, just
     * like an IOException.
     */
    private void savePlaylist(Playlist inPlaylist, String filename)
    {
        if (inPlaylist != null && filename != null && !"".equals(filename))
        {
            this.updateStatus(PlaylistStatus.SAVING);

            // This replaces any previous loader. onDestroy does not cancel the loader while status
            // is SAVING.
            this.loader = new PlaylistLoader(inPlaylist);
            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);
                    this.updateStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent);

                    // Returning here keeps the error reporting below for failures only.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        this.updateStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns sees the
     * new value.
     */
    private void updateStatus(PlaylistStatus inStatus)
    {
        this.status = inStatus;

        final SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null)
            {
                prefsEd.putString(PREF_STATUS, inStatus.name());
                prefsEd.commit();
            }
        }
    }

    private void broadcastError(String inFilename, String inPlaylistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The broadcast carries the field value, so call updateStatus before broadcastError.
        intent.putExtra(BCAST_EXTRA_STATUS, this.status.name());
        if (inFilename != null)
        {
            intent.putExtra(EXTRA_FILENAME, inFilename);
        }
        if (inPlaylistId != null)
        {
            intent.putExtra(BCAST_EXTRA_PLAYLIST_ID, inPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast uses this, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Make sure anything in progress is terminated as gracefully as possible
        // (the loader only when we're not saving the playlist):
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
            {
                // The loader is cancelled by setting its state directly.
                this.loader.state = LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, even while saving.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                this.updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: 24 hours
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename is reported as ERROR_LOADING without opening
                // anything.
                if (filename != null && !"".equals(filename))
                {
                    // Load in the playlist if it's okay to do so:
                    final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliSecs);

                    // Stop here if loading or expanding has been cancelled meanwhile.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null)
                    {
                        // broadcast the fact the playlist has loaded to anyone that's listening:
                        if (loadedPlaylist != null)
                        {
                            final Intent notice = new Intent();
                            notice.setAction(BCAST_PLAYLIST_LOADED);
                            notice.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on a successful load. The broadcast
                            // carries only the id, and receivers get the playlist from
                            // getCurrentPlaylist.
                            currentPlaylist = loadedPlaylist;
                            notice.putExtra(EXTRA_FILENAME, filename);
                            notice.putExtra(BCAST_EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(notice);
                        }
                    }
                    else
                    {
                        final Intent notice = new Intent();
                        notice.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        notice.addCategory(Intent.CATEGORY_DEFAULT);

                        // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        notice.putExtra(BCAST_EXTRA_STATUS, this.status.name());
                        notice.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notice);
                    }
                }
                else
                {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.updateStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    Playlist loadedPlaylist = null;

                    // The id is captured now so error broadcasts name this playlist even if
                    // currentPlaylist is replaced.
                    final String playlistId = playlist.id;

                    // All four ids must be sent. 0 is not a valid resource id, and getStringArray
                    // throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Are we supposed to save the playlist after we're done expanding?
                    final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFile) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // cancelled is never cleared in this class, so once set, every later expand
                    // and load in this service instance reports as cancelled.
                    if (this.cancelled)
                    {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        // let's get to work...

                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs so a cancel can reach it.
                            this.expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descsResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);

                                // Copies the metadata that expand does not take as arguments, so
                                // the expanded playlist keeps it.
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.artwork = playlist.artwork;
                                this.expander.category = playlist.category;

                                loadedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the success path, so a cancelled expansion never becomes
                    // currentPlaylist.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    // Tell any listeners how it went
                    if (loadedPlaylist != null)
                    {
                        this.updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the playlist as it was before expansion. The expanded
                        // one goes out through currentPlaylist and the broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        // We successfully expanded the Playlist.
                        if (loadedPlaylist != null)
                        {
                            final Intent notice = new Intent();
                            notice.setAction(BCAST_PLAYLIST_EXPANDED);
                            notice.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = loadedPlaylist;
                            notice.putExtra(BCAST_EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(notice);
                        }

                        // Should we save this playlist to a file now that we're done expanding it?
                        if (saveAfterExpanding)
                        {
                            // After this the stored status is SAVED or ERROR_SAVING, not EXPANDED.
                            savePlaylist(loadedPlaylist, playlistFile);
                        }
                    }
                    else
                    {
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Nothing has been loaded yet, so there is nothing to expand.
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                this.updateStatus(PlaylistStatus.SAVING);

                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFile);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * A CANCEL is acted on here, before it is queued, because onHandleIntent would only see it
     * after the current work ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;

                if (this.loader != null)
                {
                    this.loader.state = LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                // onDestroy follows and also cancels the loader and expander if they are still
                // busy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
