/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept as a status held in memory and also
 * written to private SharedPreferences, so static helpers can query it from any ContextWrapper
 * without a service instance. A static reference holds the playlist most recently loaded or
 * expanded, which EXPAND and SAVE operate on, so a LOAD has to succeed first. CANCEL is
 * intercepted in onStartCommand on the main thread, where it flags and cancels the loader or
 * expander in use.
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

public class Audio504956_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never reset, so a later LOAD or EXPAND handled by this same instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue is
	 * empty; LOAD and EXPAND replace it, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio504956_PlaylistManager() {
		
		super("Audio504956_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		
		return "com.velrorio.raja_blmlih.Audio504956.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException for
	 * a stored name that matches no constant, so renaming PlaylistStatus constants affects
	 * previously stored values.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		
		PlaylistStatus pls = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences("com.velrorio.raja_blmlih.Audio504956.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			
			String statusLabel = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			
			pls = PlaylistStatus.valueOf(statusLabel);
		}
		
		return pls;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		
		boolean result = (getStatus(cw) == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here, so callers waiting for a load also wait for an expansion.
	 */
	static boolean isLoading(ContextWrapper cw) {
		
		PlaylistStatus pls = getStatus(cw);
		
		boolean result = (pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		
		PlaylistStatus pls = getStatus(cw);
		
		boolean result = (pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	/**
	 * A max age of 0 disables the freshness check in loadPlaylist, so a stored playlist of any age
	 * is accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504956.PlaylistManager.action.LOAD", null, context, Audio504956_PlaylistManager.class);
		intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * commit writes synchronously, so the stored value is in place before any broadcast that
	 * follows, and receivers calling getStatus see it.
	 */
	private void setStatus(PlaylistStatus pls) {
		
		this.status = pls;
		
		SharedPreferences prefs = this.getSharedPreferences("com.velrorio.raja_blmlih.Audio504956.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString("STATUS", pls.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish; otherwise a loader that is still loading or saving
		// is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()) ) {
				
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (this.expander != null) {
			
			if (this.expander.isFinished() || this.expander.isRunning()) {
				
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    
	    Playlist playlist;
	    String filename;
	    
	    boolean saveAfterExpanding = false;
	    
		final String action;
	    
	    if (intent != null && (action = intent.getAction()) != null) {
	    	
	    	if ("com.velrorio.raja_blmlih.Audio504956.PlaylistManager.action.LOAD".equals(action)) {
	    		
	    		this.setStatus(PlaylistStatus.LOADING);
	    		
	    		filename = intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME");
	    		
	    		// Without the extra, playlists older than one day (86400000 ms) count as stale.
	    		long maxAge = intent.getLongExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	    		
	    		if (filename != null && !"".equals(filename)) {
	    			
	    			playlist = loadPlaylist(filename, maxAge);
	    			
	    			// Checked after loading so that a CANCEL arriving meanwhile takes precedence
	    			// over whatever loadPlaylist returned or stored.
	    			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
	    			
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				
	    				broadcastError(filename, null);
	    				
	    				return;
	    			}
	    			
	    			if (playlist != null) {
	    				
	    				if (playlist != null) {
	    					
	    					final Intent loadedIntent = new Intent();
	    					loadedIntent.setAction("com.velrorio.raja_blmlih.Audio504956.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					
	    					// Published before the broadcast so receivers can fetch it with
	    					// getCurrentPlaylist.
	    					currentPlaylist = playlist;
	    					
	    					loadedIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", filename);
	    					loadedIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    					
	    					this.broadcastManager.sendBroadcast(loadedIntent);
	    				}
	    			}
	    			else {
	    				
	    				final Intent notLoadedIntent = new Intent();
	    				notLoadedIntent.setAction("com.velrorio.raja_blmlih.Audio504956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The status here is whatever loadPlaylist left: NOT_FOUND, STALE,
	        			// or ERROR_LOADING.
	        			notLoadedIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS", this.status.name());
	        			notLoadedIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", filename);
	        			
	        			this.broadcastManager.sendBroadcast(notLoadedIntent);
	    			}
	    			
	    			return;
	    		}
	    		
	    		// Reached only for a null or empty filename.
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		
	    		broadcastError(filename, null);
	    		
	    		return;
	    	}
	    	
	    	if ("com.velrorio.raja_blmlih.Audio504956.PlaylistManager.action.EXPAND".equals(action)) {
	    		
	    		playlist = null;
	    		
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
	    		// Local copy, so the same playlist is used throughout even if the static reference
	    		// is replaced meanwhile.
	    		final Playlist currentPlaylist = Audio504956_PlaylistManager.currentPlaylist;
	    		
	    		if (currentPlaylist != null) {
	    			
		    		String playlistId = currentPlaylist.id;
		    		
		    		// Missing extras default to 0, which is never a valid resource id, so
		    		// getStringArray below would throw Resources.NotFoundException.
		    		int filesResId = intent.getIntExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID", 0);
		    		int titlesResId = intent.getIntExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		int descriptionsResId = intent.getIntExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		int trackTypesResId = intent.getIntExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		
		    		filename = intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME");
		    		
		    		// A null filename passes this test; savePlaylist then rejects it and reports
		    		// ERROR_SAVING.
		    		saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    		
		    		if (this.cancelled) {
		    			
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			
		    			broadcastError(null, currentPlaylist.id);
		    			
		    			return;
		    		}
		    		else {
			    		
			    		Resources res = this.getResources();
			    		
			    		if (res != null) {
			    			
			    			// The expander starts from the current playlist's id and source, and
			    			// its meta-info fields are filled from the same playlist before build
			    			// runs.
			    			this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.source);
			    			
			    			if (this.expander != null) {
			    				
				    			String[] files = res.getStringArray(filesResId);
				    			String[] titles = res.getStringArray(titlesResId);
				    			String[] descriptions = res.getStringArray(descriptionsResId);
				    			String[] trackTypes = res.getStringArray(trackTypesResId);
				    			
				    			// set playlist meta-info
				    			this.expander.description = currentPlaylist.description;
				    			this.expander.author = currentPlaylist.author;
				    			this.expander.artwork = currentPlaylist.artwork;
				    			this.expander.category = currentPlaylist.category;
				    			
				    			playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
			    			}
			    		}
		    		}
		    		
		    		// Cancellation is checked on the expander itself because CANCEL may arrive
		    		// after the cancelled flag was tested above.
		    		if (this.expander != null && this.expander.isCancelled()) {
		    			
		    			// cancelled while expanding
		    			
		    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			
		    			broadcastError(null, playlistId);
		    		}
		    		else {
			    		if (playlist != null) {
			    			
			    			this.setStatus(PlaylistStatus.EXPANDED);
			    			
			    			// The callback receives the pre-expansion playlist object; the static
			    			// reference switches to the expanded one just below.
			    			AudioService.onPlaylistExpanded(currentPlaylist);
			    			
			    			if (playlist != null) {
			    				
			    				Intent expandedIntent = new Intent();
			    				expandedIntent.setAction("com.velrorio.raja_blmlih.Audio504956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    				
			    				Audio504956_PlaylistManager.currentPlaylist = playlist;
			    				
			    				expandedIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    				
			    				this.broadcastManager.sendBroadcast(expandedIntent);
			    			}
				    		
				    		// The save runs on this same worker thread, so its SAVING, SAVED or
				    		// ERROR_SAVING status replaces EXPANDED.
				    		if (saveAfterExpanding) {
				    			
				    			savePlaylist(playlist, filename);
				    		}
			    		}
			    		else {
			    			// not cancelled and unable to expand
			    			
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    			
			    			broadcastError(null, playlistId);
			    		}
		    		}
		    		
		    		return;
	    		}
	    		
	    		// No playlist was loaded, so the error carries neither a filename nor an id.
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		
	    		broadcastError(null, null);
	    		
	    		return;
	    	}
	    	
	    	if ("com.velrorio.raja_blmlih.Audio504956.PlaylistManager.action.SAVE".equals(action)) {
	    		
	    		this.setStatus(PlaylistStatus.SAVING);
	    		
	    		// Null here, when nothing has been loaded yet, makes savePlaylist report
	    		// ERROR_SAVING.
	    		Playlist currentPlaylist = Audio504956_PlaylistManager.currentPlaylist;
	    		
	    		filename = intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME");
	    		
	    		savePlaylist(currentPlaylist, filename);
	    		
	    		return;
	    	}
	    	
	    	// super.onStartCommand still queues the CANCEL intent, so it arrives here after
	    	// earlier queued work, with nothing left to do.
	    	if ("com.velrorio.raja_blmlih.Audio504956.PlaylistManager.action.CANCEL".equals(action)) {
	    		
	    		// cancelling is handled in onStartCommand
	    		
	    		return;
	    	}
	    	
	    	return;
	    }
	}
	
	/**
	 * Returns a playlist only when it is fresh, leaving the status FRESH; every other outcome
	 * returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		PlaylistStatus pls;
		
		if (this.loader != null) {
			
			try {
				
				// Taken before loading, so the time spent reading does not count toward the age.
				final long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				
				// A cancelled loader returns null and leaves the status at LOADING; a failed one
				// returns null with ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					
					final long timeStamp = this.loader.timestamp;
					final long age = now - timeStamp;
					
					// Accepted when maxAge is 0 or negative, or when 0 <= age <= maxAge. Example:
					// with a one-day maxAge, a playlist stored two days ago has age 172800000 >
					// 86400000 and is STALE; a future timestamp gives a negative age and is also
					// STALE.
					if (!(maxAge > 0L) || !(age < 0L || age > maxAge)) {
						
						playlist = this.loader.getPlaylist(this);
						
						pls = PlaylistStatus.FRESH;
						
						this.setStatus(pls);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						
						pls = PlaylistStatus.STALE;
						
						this.setStatus(pls);
					}
				}
			}
			catch (FileNotFoundException e) {
				
				pls = PlaylistStatus.NOT_FOUND;
				
				this.setStatus(pls);
			}
			catch (IOException e) {
				
				e.printStackTrace();
				
				pls = PlaylistStatus.ERROR_LOADING;
				
				this.setStatus(pls);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader lets CANCEL reach this save, while onDestroy leaves it alone
			// because the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader == null) {
				
				return;
			}
			
			try {
				
				this.loader.save(this, filename);
				
				this.setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.velrorio.raja_blmlih.Audio504956.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				savedIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", filename);
				
				this.broadcastManager.sendBroadcast(savedIntent);
				
				return;
			}
			catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException while saving.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.velrorio.raja_blmlih.Audio504956.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status name lets receivers tell which operation failed and whether it was cancelled.
		errorIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS", this.status.name());
		
		if (filename != null) {
			errorIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		this.broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		final String action;

	    // Runs on the main thread before the intent is queued, so CANCEL takes effect while
	    // onHandleIntent is busy with earlier work.
	    if (intent != null && ((action = intent.getAction()) != null)) {
	    	
	    	if ("com.velrorio.raja_blmlih.Audio504956.PlaylistManager.action.CANCEL".equals(action)) {
	    		
	    		this.cancelled = true;
	    	
	    		if (this.loader != null) {
	    			
	    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		
	    		if (this.expander != null) {
	    			
	    			this.expander.cancel();
	    		}
	    		
	    		// Asks the system to stop the service, which also runs the cancellation checks in
	    		// onDestroy.
	    		stopSelf();
	    	}
	    }
	    
		return super.onStartCommand(intent, flags, startId);
	}
}
