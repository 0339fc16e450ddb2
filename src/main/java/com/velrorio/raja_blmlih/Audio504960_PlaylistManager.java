/*
 * Loads, saves and expands a playlist on a worker thread, keeps the result in a static field that
 * other components read, and reports each outcome through local broadcasts. onHandleIntent
 * dispatches by action: LOAD goes through loadPlaylist, SAVE through savePlaylist, and EXPAND
 * builds a new playlist from string-array resources and may then save it. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can read it without a service instance. A CANCEL intent is acted on in onStartCommand on the
 * main thread, which flags the running loader or expander so the worker sees it at its next check.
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
 * As an IntentService, started intents are handled one at a time on a single worker thread, in the
 * order they were started.
 */
public class Audio504960_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, which the framework runs before any intent is handled, and used for every
	 * broadcast this service sends.
	 */
	private LocalBroadcastManager broadcastManager;

	// Actions this IntentService performs, and the broadcasts and extras it uses to report the
	// playlist or an error.
	public static final String ACTION_LOAD = "com.velrorio.raja_blmlih.Audio504960.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME";
	/**
	 * Age limit in milliseconds for LOAD; createLoadIntent always puts 0, which turns the age
	 * check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_SAVE = "com.velrorio.raja_blmlih.Audio504960.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.velrorio.raja_blmlih.Audio504960.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.velrorio.raja_blmlih.Audio504960.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.velrorio.raja_blmlih.Audio504960.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velrorio.raja_blmlih.Audio504960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velrorio.raja_blmlih.Audio504960.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_STATUS = "com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_CANCEL = "com.velrorio.raja_blmlih.Audio504960.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.velrorio.raja_blmlih.Audio504960.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The current playlist is kept as a class variable
	private static Playlist currentPlaylist;

    // Playlist loader and expander. Volatile since they are cancelled from onStartCommand()
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created only while handling ACTION_EXPAND; onStartCommand and onDestroy cancel it if it is
     * still pending or running.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Indicates whether Cancel has been invoked
    private volatile boolean cancelled;

	// Default maximum age for saved playlists. A saved playlist older than this is treated as
	// stale and not used. A max age of 0 or less disables the check.
	//
	// The max age can be overridden using an intent's extra variable.
	public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Current status of playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reads the status last written by setStatus, and gives UNKNOWN when the key is absent. A
	 * stored name that matches no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		// The preference file name must match the one in setStatus, or status written there is
		// never read here.
		SharedPreferences sharedPrefs = cw.getSharedPreferences(
			"com.velrorio.raja_blmlih.Audio504960.PlaylistManager",
			Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				retval = PlaylistStatus.valueOf(statusName);
			}
		}
		return retval;
	}

    // Prefix of this service's action and broadcast names
    public static String getActionPrefix() {
        // Matches the start of the action and broadcast names, but not the extra names, which
        // leave out the Audio504960 part.
        return "com.velrorio.raja_blmlih.Audio504960.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service whose max age is 0, so a saved playlist is
     * accepted however old it is, instead of the 24 hour default.
     */
    static Intent createLoadIntent(Context εcontext, String εplaylistFilename) {
        Intent retval = new Intent(
                Audio504960_PlaylistManager.ACTION_LOAD,
                null,
                εcontext,
                Audio504960_PlaylistManager.class);
        retval.putExtra(Audio504960_PlaylistManager.EXTRA_FILENAME, εplaylistFilename);
        retval.putExtra(
                Audio504960_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return retval;
    }

	/**
	 * Shared by all service instances and callers; onHandleIntent replaces it after a successful
	 * load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist εpl) {
        currentPlaylist = εpl;
    }

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio504960_PlaylistManager() {
		super("Audio504960_PlaylistManager");
	}

    /**
     * These checks read the persisted status, so they work while the service is stopped; a status
     * stays as last written until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate() {
		super.onCreate();

		// Get LocalBroadcastManager to send status updates to registered receivers
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Unless a save is under way, a loader still busy is marked cancelled, and an unfinished
        // expander is cancelled, so their work is not reported once the service is gone.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A LOAD intent without this extra gets the 24 hour default; createLoadIntent passes
			// 0, which skips the age test in loadPlaylist.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename)) {
                Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes precedence over any result: even if a playlist came back, it
                // is dropped and an error with CANCELLED_LOADING is broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (pl == null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadIntent);
                } else if (pl != null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is updated before broadcasting, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = pl;
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    loadIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(loadIntent);
                }
            } else {
				// A null or empty filename fails at once, without creating a loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist or a missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String newPlaylistId = null;
            // Taken into a local once, so a setCurrentPlaylist call from another thread cannot
            // change which playlist is expanded partway through.
            Playlist toExpand = currentPlaylist;
            if (toExpand != null) {
                newPlaylistId = toExpand.id;
                // Each of these ids is later passed to getStringArray, so all four must name
                // string-array resources.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                0);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The flag only counts when the filename is not empty. A null filename passes this
                // test, for example with the flag true, and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                Playlist expandedPlaylist = null;
                // Only a cancel that arrived before this point is seen here; one that arrives
                // while tracks are being added shows up through expander.isCancelled below.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;
                } else if (toExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander keeps the current playlist's id and name, and the next
                        // lines copy its description, author, artwork and category before tracks
                        // are added.
                        expander =
                                new Playlist.PlaylistExpander(
                                        toExpand.id,
                                        toExpand.name);
                        if (expander != null) {
                            String[] tracks = res.getStringArray(filesResId);
                            String[] titles =
                                    res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                            expander.description =
                                    toExpand.description;
                            expander.author =
                                    toExpand.author;
                            expander.artwork =
                                    toExpand.artwork;
                            expander.category =
                                    toExpand.category;
                            expandedPlaylist =
                                    expander.addTracks(tracks, titles,
                                            descriptions, trackTypes).build();
                        }
                    }
                }
                // As with loading, a cancel overrides a built playlist and yields
                // CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, newPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the original playlist before the static field is
                    // switched to the expanded one and the broadcast goes out.
                    AudioService.onPlaylistExpanded(toExpand);
                    if (expandedPlaylist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                    // Saving comes after the EXPANDED broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, newPlaylistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
		} else if (ACTION_CANCEL.equals(action)) {
            // This is handled in onStartCommand() instead
		}
	}

    /**
     * Runs on the main thread for every start, before the intent is queued, so a cancel reaches a
     * load or expand that is still running on the worker thread. The cancelled flag is never
     * cleared in this instance, and the CANCEL intent still gets queued, where onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * The field is set first so broadcasts built afterwards carry the new status; commit writes
	 * synchronously, so a getStatus call made right after this returns reads the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sharedPrefs = getSharedPreferences(
			"com.velrorio.raja_blmlih.Audio504960.PlaylistManager",
			Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null unless the load succeeds and is fresh. For example, with a max age of
	 * 86,400,000 and a file saved 25 hours earlier, the age is 90,000,000, so the status becomes
	 * STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist retval = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before loading, so the time the load takes does not add
				// to the measured age.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load leaves the status at LOADING; onHandleIntent then sees the
				// cancel and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					return retval;
				}
				long ageMillisecs = startTime - loader.timestamp;
				// A negative age, meaning a timestamp later than now, is also treated as stale; a
				// max age of 0 or less skips both tests.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					retval = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(retval);
				}
			} catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file gives NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}

	/**
	 * savingError is cleared only after save returns normally, so a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist εpl, String εfilename) {
        boolean savingError = true;
		if (εpl != null && εfilename != null && !"".equals(εfilename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel or onDestroy now acts on this saving
			// loader and no longer on an earlier loading one.
			loader = new Playlist.PlaylistLoader(εpl);
			if (loader != null)	{
				try {
					loader.save(this, εfilename);
                    savingError = false;
					setStatus(PlaylistStatus.SAVED);
					Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadIntent.putExtra(EXTRA_FILENAME, εfilename);
					broadcastManager.sendBroadcast(loadIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (savingError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(εfilename, null);
		}
	}

    /**
     * The broadcast always carries the current status name, so receivers can tell a cancel from a
     * missing file or a failure. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent loadIntent = new Intent();
        loadIntent.setAction(BROADCAST_ERROR);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            loadIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(loadIntent);
    }
}
