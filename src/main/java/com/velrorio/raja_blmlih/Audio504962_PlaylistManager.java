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
 * This class implements an {@link IntentService} that manages the user's
 * playlists (loading, expanding and saving).
 * <p>
 * Because this is an IntentService, note that you have to use intents to
 * communicate with it. You have to send it work to do by putting actions inside
 * intents.
 */
public class Audio504962_PlaylistManager extends IntentService {
	// the intent action prefix
	private static final String ACTION_PREFIX =
			"com.velrorio.raja_blmlih.Audio504962.PlaylistManager.";

	// the prefix of the extra names
	private static final String EXTRA_PREFIX =
			"com.velrorio.raja_blmlih.PlaylistManager.";

	// the name of the shared prefs file holding the status
	private static final String PREFS_NAME =
			"com.velrorio.raja_blmlih.Audio504962.PlaylistManager";

	// the action names
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	// the extra names used in the intent actions
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// the names of the broadcasts this class can send
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	// the current playlist and its status
	private static Playlist currentPlaylist = null;
	/**
	 * Each change is also written to shared prefs by setStatus, so the static readStatus helpers
	 * can see it from any context.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// the current loader and expander
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	// the broadcast manager associated with this class
	private LocalBroadcastManager broadcastManager = null;

	// cancelled flag
	private volatile boolean cancelled = false;

	// constructor
	public Audio504962_PlaylistManager() {
		super("Audio504962_PlaylistManager");
	}

	/**
	 * Creates an intent that can be used to invoke the {@code service} to load
	 * the specified playlist file.
	 * @param context the context we use to create the intent.
	 * @param filename the name of the playlist file to load.
	 * @return an intent that can be used to invoke the {@code service} to load
	 * the specified playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// create the intent
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio504962_PlaylistManager.class);

		// set its parameters
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off; without this extra, onHandleIntent falls
		// back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		// done
		return(intent);
	}

	/**
	 * Loads the specified playlist file.
	 * @param filename the name of the playlist file to load.
	 * @param maxAgeMS the maximum age of the playlist. Can be {@code 0} to make
	 *                 no checks.
	 * @return the loaded playlist, or {@code null} if unable to load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		// The loader goes in a field so onStartCommand and onDestroy can cancel it from the main
		// thread.
		Playlist ret = null;

		// create the playlist loader
		loader = new Playlist.PlaylistLoader();

		// load the playlist
		if(loader != null) {
			try {
				// grab the time right now
				long hereAndNow = System.currentTimeMillis();

				// load the playlist
				loader.load(this, filename);
				if(loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

				// make sure we did not get cancelled or fail while loading
				if(loader.isCancelled() || loader.isFailed()) {
					// On cancel this returns null without changing the status, so it stays at
					// whatever the caller set (LOADING from onHandleIntent).
					return(ret);
				}

				// check if the playlist is too old
				long age = hereAndNow - loader.timestamp;

				// The check applies only when maxAgeMS > 0. For example, with maxAgeMS 86400000
				// and a file saved 2 days ago, age is 172800000, so the playlist is STALE. A
				// timestamp in the future (age < 0) also counts as stale.
				if(maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
					setStatus(PlaylistStatus.STALE);
					return(ret);
				}

				// create the playlist object
				ret = loader.getPlaylist(this);

				// update status
				setStatus(PlaylistStatus.FRESH);

				// let the audio service know about the loaded playlist
				AudioService.onPlaylistLoaded(ret);
			} catch(FileNotFoundException fnfe) {
				// A missing file gets its own status, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null on any failure; the saved status says why.
		return(ret);
	}

	/**
	 * Reads the status of the playlist in the given context.
	 * @param context the context.
	 * @return the status of the playlist in the given context, as far as was
	 * saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// initialize our return value
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// get the shared prefs file
		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// The key must match the one written by setStatus. The stored string must be a
		// PlaylistStatus constant name, because valueOf throws for any other text.
		if(prefs != null && prefs.contains("STATUS")) {
			// parse the status
			ret = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}

		// done
		return(ret);
	}

	/**
	 * Returns the action prefix
	 * @return the action prefix.
	 */
	public static String getActionPrefix() {
		return(ACTION_PREFIX);
	}

	/**
	 * Sets the current playlist.
	 * @param p the new current playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		// This is static, so it is shared by every instance; EXPAND and SAVE read it.
		currentPlaylist = p;
	}

	/**
	 * Saves the given playlist.
	 * @param p the playlist to save.
	 * @param filename the playlist file's name.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// make sure we have everything we need
		if(p == null || filename == null || "".equals(filename)) {
			// error
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null or empty here; broadcastError leaves out a null filename.
			broadcastError(filename, null);
			return;
		}

		// update status
		// let other know we want to save this
		setStatus(PlaylistStatus.SAVING);

		// create a new loader and link it to the given playlist
		loader = new Playlist.PlaylistLoader(p);
		if(loader == null) {
			// done
			return;
		}

		// now save the playlist
		try {
			// save may throw IOException, which is reported below as ERROR_SAVING.
			loader.save(this, filename);

			// update status
			setStatus(PlaylistStatus.SAVED);

			// let everybody know we saved it!
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// the filename that was saved
			broadcast.putExtra(EXTRA_FILENAME, filename);

			// send the broadcast
			broadcastManager.sendBroadcast(broadcast);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Saves the new status.
	 * @param newStatus the new status to save.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// save the new status
		status = newStatus;

		// get the shared prefs file
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null) {
			// commit writes synchronously, so readStatus sees the new value as soon as this method
			// returns.
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// update the status value
				editor.putString("STATUS", status.name());

				// finalize editing
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error.
	 * @param filename optional file name to send with the broadcast.
	 * @param pid optional playlist id to send with the broadcast.
	 */
	private void broadcastError(String filename, String pid) {
		// The broadcast always carries the current status, so callers set the status before
		// calling this.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// encode the extras
		broadcast.putExtra(EXTRA_STATUS, status.name());

		// any file name? send it
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		// any playlist id? send it
		if(pid != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, pid);
		}

		// send the broadcast
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Gets the current playlist.
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	/**
	 * Checks if the playlist in the specified context is currently being
	 * 'expanded'.
	 * @param context the context.
	 * @return {@code true} if and only if the playlist in the given context is
	 * currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// read the status and compare
		return(readStatus(context) ==
				PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the manager is currently loading a playlist.
	 * @return {@code true} if and only if the status is {@code LOADING} or
	 * {@code EXPANDING}.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status =
				readStatus(context);
		// EXPANDING also counts as loading.
		return(status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the manager is currently saving a playlist.
	 * @return {@code true} if and only if the status is {@code SAVING} or
	 * {@code EXPANDING}.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status =
				readStatus(context);
		// EXPANDING also counts as saving.
		return(status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING);
	}

	/**
	 * broadcastManager must be set here, before any intent is handled, because every broadcast
	 * uses it.
	 */
	@Override
	public void onCreate() {
		// first call the superclass
		super.onCreate();

		// get our broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// unless we are saving, cancel a loader that is still working
		if(status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish; only loaders that are loading or saving
			// outside the SAVING status get cancelled.
			if(loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// cancel the expander as well
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		// finally call the parent's method
		super.onDestroy();
	}

	/**
	 * This runs on the worker thread, one intent at a time. A CANCEL queued here would wait behind
	 * the running job, so cancelling is done in onStartCommand instead.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// if we got a null intent, return
		if(intent == null) {
			return;
		}

		// get the intent's action
		String action = intent.getAction();

		// if we are loading, do it now
		if(ACTION_LOAD.equals(action)) {
			// let other know we want to load this
			setStatus(PlaylistStatus.LOADING);

			// get the playlist filename and max age in milliseconds
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 86400000 ms (24 × 3600 × 1000, one day). Values of 0 or less skip the
			// check.
			long maxAgeMS = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000);

			if(filename == null || "".equals(filename)) {
				// invalid filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// load the playlist
			Playlist p = loadPlaylist(filename, maxAgeMS);

			// if we were cancelled, return
			if(cancelled || loader != null && loader.isCancelled() ||
					expander != null && expander.isCancelled()) {
				// Cancellation is checked after loading, whether it came from the flag, the loader
				// or the expander.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// this had better not be null
			if(p == null) {
				// let everybody know we were unable to load this
				Intent broadcast = new Intent();
				// The status extra (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why
				// nothing was loaded.
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// we need to attach the status and the filename name as well
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);

				// send the broadcast
				broadcastManager.sendBroadcast(broadcast);

				// done
				return;
			}

			// this is the new current playlist
			if(p != null) {
				// let everybody know we loaded this
				Intent broadcast = new Intent();
				// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist
				// get the new playlist.
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// update the current playlist
				currentPlaylist = p;

				// the filename that was loaded
				broadcast.putExtra(EXTRA_FILENAME, filename);

				// the playlist ID
				broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

				// send the broadcast
				broadcastManager.sendBroadcast(broadcast);
			}

			// done
			return;
		}

		// if we are expanding, do so now
		if(ACTION_EXPAND.equals(action)) {
			// let other know we want to expand this
			setStatus(PlaylistStatus.EXPANDING);

			// do we have a playlist to expand?
			Playlist original = currentPlaylist;

			// Expanding needs a playlist already loaded or set through setCurrentPlaylist.
			if(original == null) {
				// let other know we could not expand this
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// get the original ID
			String oid = original.id;

			// get the data for this playlist
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int tracktypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the extra set to true and a non-empty filename. A null filename passes
			// this test and is then reported by savePlaylist.
			boolean saveAfterExpanding =
					!"".equals(filename) &&
					intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

			// create the playlist
			Playlist p = null;

			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			}
			// do we have any data to expand?
			else if(original != null) {
				Resources r = getResources();

				if(r != null) {
					// create the playlist expander
					expander = new Playlist.PlaylistExpander(
							original.id, original.title);

					if(expander != null) {
						// copy the original's properties
						expander.description = original.description;
						expander.author = original.author;
						expander.artwork = original.artwork;
						expander.category = original.category;

						// expand the playlist
						p = expander.addTracks(
								r.getStringArray(filesResId),
								r.getStringArray(titlesResId),
								r.getStringArray(descrResId),
								r.getStringArray(tracktypesResId)).build();
					}
				}
			}

			// check for last minute cancels
			if(expander != null && expander.isCancelled()) {
				// update status
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// oid was taken before expanding, so the error names the original playlist.
				broadcastError(null, oid);
				return;
			}

			// if the playlist was expanded, check if we need to save it
			if(p != null) {
				// let others know
				setStatus(PlaylistStatus.EXPANDED);

				// let the audio service know about the expanded playlist
				AudioService.onPlaylistExpanded(original);

				// send a broadcast
				if(p != null) {
					// let everybody know we expanded this
					Intent broadcast = new Intent();
					// The expanded playlist replaces currentPlaylist before the broadcast goes
					// out.
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// update the current playlist
					currentPlaylist = p;

					// the playlist ID
					broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

					// send the broadcast
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// let others know
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oid);

				// done
				return;
			}

			// save the expanded playlist if needed
			if(saveAfterExpanding) {
				// The expanded playlist is saved, not the original.
				savePlaylist(p, filename);
			}

			// done
			return;
		}

		// if we are saving, do it now
		if(ACTION_SAVE.equals(action)) {
			// update status
			// let other know we are saving this
			setStatus(PlaylistStatus.SAVING);

			// get the original playlist object
			Playlist original = currentPlaylist;

			// get the filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// save the playlist
			savePlaylist(original, filename);
		}

		// cancelling is handled in onStartCommand
		if(ACTION_CANCEL.equals(action)) {
			// done
			return;
		}
	}

	/**
	 * This runs on the main thread as soon as an intent arrives, even while onHandleIntent is
	 * busy. That is why cancelled, loader and expander are volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// get the action
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// mark that we were cancelled
			cancelled = true;

			// it was a CANCEL! Let's cancel the loading and the expanding
			if(loader != null) {
				// The loader is stopped by setting its state directly.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}

			// terminate the service
			stopSelf();
		}

		// done
		return(super.onStartCommand(intent, flags, startId));
	}
}
