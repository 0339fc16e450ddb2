/*
 * Runs playlist work on a background worker: loading a playlist file with a freshness check,
 * expanding the current playlist with tracks from string-array resources, and saving it to a file.
 * Each step writes its progress to a shared preferences file, so the static helpers can read the
 * state without a service instance. Results go out as local broadcasts that carry the status name,
 * filename or playlist id. The static currentPlaylist links the actions: a load or
 * setCurrentPlaylist stores it, expand reads and replaces it, and save writes it out. Cancellation
 * comes through onStartCommand and is checked after each load or expand.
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

public class Audio504968_PlaylistManager extends IntentService {
	/**
	 * Mirrors the status last written by setStatus; broadcastError and the not-loaded broadcast
	 * read it, so a status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
	 * these while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel intent; nothing here clears it during the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives one service instance and is shared with callers through the static
	 * accessors; an expand fails with ERROR_EXPANDING while it is null.
	 */
	private static Playlist currentPlaylist;
	
	public Audio504968_PlaylistManager() {
		super("Audio504968_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio504968_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any successfully loaded
		// file counts as fresh.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load returns, whether it came from the flag or
			// from a loader or expander that onStartCommand cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// A null playlist with no cancellation means STALE, NOT_FOUND or
					// ERROR_LOADING, already stored by loadPlaylist and passed on here as the
					// status name.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist, expandedPlaylist = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = playlist.id;
			// Missing resource extras default to 0; expandPlaylist passes these ids straight to
			// getStringArray, so all four must name string-array resources.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after an expand needs both the save flag and a filename that differs from
			// FILENAME_NONE.
			final boolean mustSave = !FILENAME_NONE.equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			} else expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, typesResId);
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified with the playlist as it was before expansion; the
				// broadcast below carries the id of the expanded one.
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				// The save runs after the expanded broadcast has gone out and uses the same
				// filename that came with the expand intent.
				if (mustSave) savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist or filename gives ERROR_SAVING
			// and an error broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {}
	}

	// Cancellation is handled here, as onHandleIntent processes intents one at a time
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread right away, so a cancel can reach a load or expand that is
		// still running on the worker instead of waiting in the queue behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so destroying the service does not
		// mark a save in progress as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences base = cw.getSharedPreferences(PREFS_BASE,Context.MODE_PRIVATE);
		if (base != null && base.contains(PREFS_STATUS)) {
			final String statusName = base.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			stat = PlaylistStatus.valueOf(statusName);
		}
		return stat;
	}
	
	public static String getPrefsPrefix() {
		// PREFS_BASE is also the name of the preferences file that holds the status.
		return PREFS_BASE + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStoredStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences base = getSharedPreferences(PREFS_BASE,Context.MODE_PRIVATE);
		if (base != null) {
			SharedPreferences.Editor ed = base.edit();
			if (ed != null) {
				ed.putString(PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so another component reading the status right after
				// this call sees the new value.
				ed.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// The time is read before loading, so the time spent loading does not count toward
				// the file's age.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = currentTime - loader.timestamp;
					// A timestamp in the future gives a negative age and counts as stale too. With
					// maxAge 86400000 and a file saved two days earlier, the age is 172800000, so
					// the status becomes STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}
	
	private Playlist expandPlaylist(Playlist basePlaylist, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Playlist playlist = null;
		Resources res = getResources();
		if (res != null) {
			// The expander copies the base playlist's id and name, and below its description,
			// author, artwork and category, so the built playlist keeps them.
			expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
			if (expander != null) {
				String[] files = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] types = res.getStringArray(typesResId);
				expander.description = basePlaylist.description;
				expander.author = basePlaylist.author;
				expander.artwork = basePlaylist.artwork;
				expander.category = basePlaylist.category;
				// The four arrays are passed in parallel order, one file, title, description and
				// type per track position.
				playlist = expander.addTracks(files, titles, descriptions, types).build();
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Assumes success once the inputs pass; only an IOException from save turns it back to
			// false.
			saved = true;
			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist to save, replacing any loader from an earlier load,
			// so onStartCommand and onDestroy act on this one.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status from the field, so callers set the error or cancel status first; the
		// filename and id extras are added only when they are non-null.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

    private static final String ACTION_LOAD = "com.velrorio.raja_blmlih.Audio504968.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velrorio.raja_blmlih.Audio504968.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velrorio.raja_blmlih.Audio504968.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velrorio.raja_blmlih.Audio504968.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a prefix that differs from the action and broadcast names, so both sides must
     * use these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_FILENAME = "com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Public so that receivers can register for the results on the same LocalBroadcastManager;
     * every broadcast here adds CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = "com.velrorio.raja_blmlih.Audio504968.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.velrorio.raja_blmlih.Audio504968.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velrorio.raja_blmlih.Audio504968.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velrorio.raja_blmlih.Audio504968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.velrorio.raja_blmlih.Audio504968.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String FILENAME_NONE = "";
    private static final String PREFS_BASE = "com.velrorio.raja_blmlih.Audio504968.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
}
