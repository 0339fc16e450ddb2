/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, handling
 * one queued intent at a time and reporting each outcome as a local broadcast. Every step records
 * a PlaylistStatus in a volatile field and in private SharedPreferences, so static readers such as
 * readStatus and isLoadingOrExpanding can check progress without a reference to the service. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which the expand and save
 * actions read, so an expand needs an earlier load or setCurrentPlaylist. Cancellation arrives
 * through onStartCommand on the main thread, which flags the service and the active loader or
 * expander; onHandleIntent checks those flags after each step.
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

public class Audio504963_PlaylistManager extends IntentService {
	/**
	 * Set only in onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing here clears it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced for each load, save or expand, and read from the main thread by onStartCommand and
	 * onDestroy to cancel the running work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returned by getActionPrefix; every action and broadcast string below starts with it, while
	 * the extra keys use a different prefix.
	 */
	private static final String ACTION_PREFIX = "com.velrorio.raja_blmlih.Audio504963.PlaylistManager.";
	private static final String PREFS_NAME = "com.velrorio.raja_blmlih.Audio504963.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String LOAD_ACTION = "com.velrorio.raja_blmlih.Audio504963.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.velrorio.raja_blmlih.Audio504963.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.velrorio.raja_blmlih.Audio504963.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.velrorio.raja_blmlih.Audio504963.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_BROADCAST_ACTION = "com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.ERROR";

	/**
	 * The filename key does triple duty: the file to load, the file to save to, and the filename
	 * echoed in result broadcasts.
	 */
	private static final String LOAD_FILENAME_EXTRA = "com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME";
	private static final String LOAD_MAX_AGE_MILLISECS_EXTRA = "com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86,400,000 ms is 24 hours; it applies only to LOAD intents without the max-age extra, since
	 * createLoadIntent always puts 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared with the static accessors below.
	 */
	private static Playlist currentPlaylist;

	public Audio504963_PlaylistManager() {
		super("Audio504963_PlaylistManager");
	}

	/**
	 * Builds an explicit intent aimed at this class with LOAD_ACTION and the given filename.
	 */
	static Intent createLoadIntent(Context context, String name) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio504963_PlaylistManager.class);

		intent.putExtra(LOAD_FILENAME_EXTRA, name);
		
		// Specify 0 for MAX_AGE_MILLISECS_EXTRA to load the existing playlist regardless of age
		intent.putExtra(LOAD_MAX_AGE_MILLISECS_EXTRA, 0L);
		
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, stale data, missing file or IO error. After a loader
	 * cancel the status stays LOADING; a loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age counts from the start of the load; a timestamp
				// later than now gives a negative age, treated as stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}

				long ageMillis = now - loader.timestamp;
				// A max age of 0 or less skips the check; with 86,400,000 and a timestamp
				// 90,000,000 ms old, age exceeds the limit and the result is STALE with null.
				if (maxAgeMillis > 0) {
					if ((ageMillis < 0) || (ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because it is a subclass; a missing file is reported
				// as NOT_FOUND rather than a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Only setStatus writes this key, always as an enum name, so valueOf maps it back; with no
		// key yet the result is UNKNOWN.
		SharedPreferences savedState = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((savedState != null) && savedState.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(savedState.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Reads the persisted status, not the instance field, so it works from any component holding a
	 * context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast;
	 * otherwise a loader wrapping the playlist is stored in the field, where cancellation can
	 * reach it, and success yields SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String saveAfterExpandingFilename) {
		if ((playlist == null) || (saveAfterExpandingFilename == null) || "".equals(saveAfterExpandingFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAfterExpandingFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, saveAfterExpandingFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(LOAD_FILENAME_EXTRA, saveAfterExpandingFilename);

			this.broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAfterExpandingFilename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this LocalBroadcastManager, so results are delivered only
		// inside the app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still loading or saving is marked cancelled, except while the status is SAVING,
		// which leaves a save in progress to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isLoading() || loader.isSaving())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isFinished()))
			expander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is recorded before the filename is validated, so status readers see the
				// request at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(LOAD_FILENAME_EXTRA);
				long maxAgeMillis = intent.getLongExtra(LOAD_MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation wins over the result: even a loaded playlist is then reported as
				// CANCELLED_LOADING through an error broadcast, and a cancelled expander left from
				// an earlier expand also counts.
				if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent pl = new Intent();

							pl.setAction(Audio504963_PlaylistManager.PLAYLIST_LOADED_BROADCAST_ACTION);
							pl.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast is sent, so receivers calling
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;

							pl.putExtra(LOAD_FILENAME_EXTRA, filename);

							pl.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

							this.broadcastManager.sendBroadcast(pl);
						}
					} else {
						Intent pl = new Intent();

						pl.setAction(Audio504963_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						pl.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status set during the load, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						pl.putExtra(STATUS_EXTRA, status.name());

						pl.putExtra(LOAD_FILENAME_EXTRA, filename);

						this.broadcastManager.sendBroadcast(pl);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static field, so a concurrent setCurrentPlaylist cannot swap
				// the playlist partway through an expand.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = expandingPlaylist.id;
				// Each resource ID defaults to 0 when its extra is absent, and getStringArray
				// finds no array for 0, so callers need to supply all four.
				int savedResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String saveAfterExpandingFilename = intent.getStringExtra(LOAD_FILENAME_EXTRA);
				// Saving needs the flag set and a non-empty filename; an empty string forces
				// false, while a null filename keeps the flag and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(saveAfterExpandingFilename)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				Playlist playlist = null;

				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylist.id);
					return;
				} else if (expandingPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the playlist's id and folder, and its description,
						// author, artwork and category are copied onto it before the tracks from
						// the four parallel arrays are added.
						this.expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.folder);

						if (this.expander != null) {
							String[] names = resources.getStringArray(savedResId);

							String[] titles = resources.getStringArray(titlesResId);

							String[] descriptions = resources.getStringArray(descriptionsResId);

							String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.description = expandingPlaylist.description;
							this.expander.author = expandingPlaylist.author;
							this.expander.artwork = expandingPlaylist.artwork;
							this.expander.category = expandingPlaylist.category;
							playlist = this.expander.addTracks(names, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled expander takes precedence over a built playlist, just as a cancelled
				// load does.
				if ((this.expander != null) && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expanding, while
					// currentPlaylist and the broadcast get the newly built one.
					AudioService.onPlaylistExpanded(expandingPlaylist);
					if (playlist != null) {
						Intent pl = new Intent();
						pl.setAction(Audio504963_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST_ACTION);
						pl.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						pl.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						this.broadcastManager.sendBroadcast(pl);
					}

					// The save runs inside this same intent after the expanded broadcast, so the
					// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, saveAfterExpandingFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String saveAfterExpandingFilename = intent.getStringExtra(LOAD_FILENAME_EXTRA);
				// Saves whatever the static currentPlaylist holds; a null playlist gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, saveAfterExpandingFilename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so a CANCEL takes effect at once
	 * instead of waiting in the queue behind a running intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, but onHandleIntent does nothing for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * The current status name is always attached; the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(STATUS_EXTRA, status.name());

		if (filename != null)
			intent.putExtra(LOAD_FILENAME_EXTRA, filename);

		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field is set first, so broadcasts see the new status even if the preferences are
	 * unavailable; commit writes synchronously, so readers in other components see the value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences globals = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (globals == null)
			return;

		SharedPreferences.Editor editor = globals.edit();
		if (editor != null) {
			editor.putString(STATUS_KEY, status.name());
			editor.commit();
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
