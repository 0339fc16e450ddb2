/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and keeps one
 * static current playlist. Each status change is written as a PlaylistStatus name to shared
 * preferences, so static helpers can report progress to other components. onHandleIntent handles
 * three actions: LOAD reads a file through PlaylistLoader and checks its age, EXPAND builds a new
 * playlist from the current one plus string-array resources through PlaylistExpander and may save
 * it, and SAVE writes the current playlist. Results go out as local broadcasts carrying the file
 * name, playlist id or status. A CANCEL intent is handled in onStartCommand on the main thread, so
 * it reaches a job that is already running.
 */
package com.velrorio.raja_blmlih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.velrorio.raja_blmlih.Playlist.PlaylistExpander;
import com.velrorio.raja_blmlih.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @see IntentService
 */
public class Audio504971_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance and is shared with the static getter; it is
	 * replaced by successful LOAD and EXPAND results and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The worker thread assigns these fields, while onStartCommand and onDestroy read and change
	 * them on the main thread, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Once set by a CANCEL intent it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; broadcasts read their STATUS extra from this field, so
	 * setStatus must run before a broadcast is built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio504971_PlaylistManager()
	{
		super("Audio504971_PlaylistManager");
	}


	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs maxAge
	 * > 0; a LOAD intent without this extra would instead get the one-day default in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.action.LOAD", null, context, Audio504971_PlaylistManager.class);
		intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	/**
	 * Returns null when the load is cancelled or failed, when the file is stale, or on an
	 * IOException. Example: with maxAge 86400000 and a file timestamp two days old, age is
	 * 172800000, which exceeds maxAge, so the status becomes STALE and null is returned; a
	 * timestamp later than now gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		PlaylistStatus thisStatus;

		if (null != loader)
		{
			try
			{
				long lastModified = 0;
				long now = System.currentTimeMillis();
				loader.load(Audio504971_PlaylistManager.this, fileName);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// If the loader was cancelled, null is returned and the status stays as the
				// caller set it; a failed load has set ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					lastModified = loader.timestamp;
					long age = now - lastModified;
					if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// AudioService is notified before the caller sends its PLAYLIST_LOADED
					// broadcast.
					playlist = loader.getPlaylist(Audio504971_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// a missing file is reported separately from other read errors
				thisStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				thisStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception, because every path through the try block returns.
			setStatus(thisStatus);
		}
		return playlist;
	}


	/**
	 * Reads the persisted status rather than the instance field, so it works from any
	 * ContextWrapper, even when no service instance exists; it gives UNKNOWN when no status has
	 * been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.velrorio.raja_blmlih.Audio504971.PlaylistManager", MODE_PRIVATE);
		if ((null != sharedPrefs) && (sharedPrefs.contains("STATUS")))
		{
			String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}


	public static String getPrefsName()
	{
		return "com.velrorio.raja_blmlih.Audio504971.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * Succeeds only with a non-null playlist and a non-empty file name; on success it sets SAVED
	 * and broadcasts PLAYLIST_SAVED with the file name. Any other input, or an IOException from
	 * save, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (null != playlist)
		{
			if (null != fileName)
			{
				if (!"".equals(fileName))
				{
					setStatus(PlaylistStatus.SAVING);
					// Replacing the loader makes the cancel and destroy handlers act on this saver
					// rather than on an earlier load.
					loader = new PlaylistLoader(playlist);
					if (null == loader)
					{
						return;
					}
					try
					{
						loader.save(Audio504971_PlaylistManager.this, fileName);
						setStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}


	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.velrorio.raja_blmlih.Audio504971.PlaylistManager", MODE_PRIVATE);
		if (null != sharedPrefs)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Extras are added only for non-null arguments, so receivers have to check whether FILENAME
	 * and PLAYLIST_ID are present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) broadcastIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", filename);
		if (null != playlistId) broadcastIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * This check and the two below read the persisted status, so they reflect the last value
	 * written, even by an instance that has since stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast uses this manager, and it is ready before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(Audio504971_PlaylistManager.this);
	}


	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a loader that is still loading is cancelled by
		// setting its state directly.
		if ((status != PlaylistStatus.SAVING) &&
			(null != loader))
		{
			if (loader.isLoading() || loader.isSaving())
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((null != expander) &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (null != workIntent)
		{
			String action = workIntent.getAction();
			if ("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = workIntent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxAge = workIntent.getLongExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((null == fileName) || ("".equals(fileName)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a cancelled job reports
					// CANCELLED_LOADING even if loadPlaylist returned a playlist.
					if (cancelled || (null != loader && loader.isCancelled()) || ((null != expander) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (null == playlist)
					{
						// Without a cancel, a null result means STALE, NOT_FOUND or ERROR_LOADING;
						// receivers tell these apart from the STATUS extra.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						if (null != playlist)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}

			else if ("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND works on whatever an earlier LOAD or setCurrentPlaylist left; with
				// nothing there it ends with ERROR_EXPANDING.
				Playlist intermediatePlaylist = currentPlaylist;
				if (null == intermediatePlaylist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept so error broadcasts still name the source playlist after currentPlaylist
				// changes.
				String originalPlaylistId = intermediatePlaylist.id;
				int filesResId = workIntent.getIntExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = workIntent.getIntExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descrResId = workIntent.getIntExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResid = workIntent.getIntExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String expandedFileName = workIntent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME");
				boolean saveExpanded = false;
				// A null file name passes this test, so saving can still be requested, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(expandedFileName))
				{
					saveExpanded = workIntent.getBooleanExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, intermediatePlaylist.id);
					return;
				}
				else if (null != intermediatePlaylist)
				{
					Resources res = getResources();
					if (null != res)
					{
						// The playlist id is passed as the url argument and its name as the second
						// argument.
						String url = intermediatePlaylist.id;
						String additionalId = intermediatePlaylist.name;
						expander = new PlaylistExpander(url, additionalId);
						if (null != expander)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descr = res.getStringArray(descrResId);
							String[] trackTypes = res.getStringArray(trackTypesResid);
							expander.description = intermediatePlaylist.description;
							expander.author = intermediatePlaylist.author;
							expander.artwork = intermediatePlaylist.artwork;
							expander.category = intermediatePlaylist.category;
							playlist = expander.addTracks(files, titles, descr, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during addTracks or build takes priority over any playlist
				// that was produced.
				if ((null != expander) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else if (null != playlist)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion;
					// currentPlaylist is replaced with the result just below.
					AudioService.onPlaylistExpanded(intermediatePlaylist);
					if (null != playlist)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveExpanded)
					{
						// Runs after the expanded broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, expandedFileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}

			else if ("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String fileName = workIntent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds at this moment, which may be the result of
				// an earlier expansion.
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread for every start request, before the intent is
		// queued, so a CANCEL can stop a load or expansion that is already in progress on the
		// worker thread.
		if ((null != intent) && ("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			cancelled = true;
			if (null != loader)
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
