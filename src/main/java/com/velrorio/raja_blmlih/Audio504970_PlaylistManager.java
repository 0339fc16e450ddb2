/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent picks a branch by action,
 * sets a status before and after each step, and keeps the resulting playlist in a static slot that
 * later expand and save intents read. Every status change is also committed to shared preferences,
 * so the static isExpanding and isBusy checks can read it from any context. A cancel intent is
 * caught in onStartCommand on the main thread and flags the running loader and expander.
 */
package com.velrorio.raja_blmlih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504970_PlaylistManager extends IntentService {

	/**
	 * Serves both as the root of the action and broadcast names and as the shared-preferences file
	 * name, so changing it also changes where the stored status is looked up.
	 */
	static final String BASE_TAG	
		="com.velrorio.raja_blmlih.Audio504970.PlaylistManager";
	
	/**
	 * Extra keys use this shorter root rather than BASE_TAG, so a sender must use these exact
	 * keys, e.g. com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME.
	 */
	private static final String EXTRA_BASE_TAG
		= "com.velrorio.raja_blmlih.PlaylistManager";
	
	private static final String ACTION_PREFIX 
		= BASE_TAG + ".action";
	private static final String BROADCAST_TAG
		= BASE_TAG + ".broadcast";
    /**
     * Returns the base tag plus a dot, which begins every action and broadcast name built below,
     * e.g. ACTION_LOAD is BASE_TAG + ".action.LOAD".
     */
    public static String getActionPrefix() { return BASE_TAG + "."; }

	private static final String PREFS_TAG
		= BASE_TAG;
	
	private static final String PLAYLIST_LOADED
		= BROADCAST_TAG + ".PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED
		= BROADCAST_TAG + ".PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED
		= BROADCAST_TAG + ".PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED
		= BROADCAST_TAG + ".PLAYLIST_SAVED";
	private static final String ERROR
		= BROADCAST_TAG + ".ERROR";
	
	private static final String ACTION_LOAD 
		= ACTION_PREFIX + ".LOAD";
	private static final String ACTION_EXPAND 
		= ACTION_PREFIX + ".EXPAND";
	private static final String ACTION_SAVE
		= ACTION_PREFIX + ".SAVE";
	private static final String ACTION_CANCEL
	    = ACTION_PREFIX + ".CANCEL";
	
	private static final String EXTRA_FILENAME 
		= EXTRA_BASE_TAG + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS 
		= EXTRA_BASE_TAG + ".extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID 
		= EXTRA_BASE_TAG + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 
		= EXTRA_BASE_TAG + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_BASE_TAG + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_BASE_TAG + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
	    = EXTRA_BASE_TAG + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID 
		= EXTRA_BASE_TAG + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS 
	    = EXTRA_BASE_TAG + ".extra.STATUS";
	
	/**
	 * Key under which setStatus writes the enum name and readStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send it, so
	 * it must be set before they run. Volatile because onDestroy reads it on the main thread while
	 * the handlers write it on the worker thread.
	 */
	private volatile PlaylistStatus status 
		= PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Replaced by every load and every save; onStartCommand and onDestroy mark whichever one is
	 * current as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand and read by the load and expand branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives any one service instance: a load or expand stores it and a later
	 * expand or save intent picks it up; null until a load succeeds or setCurrentPlaylist is
	 * called.
	 */
	private static Playlist currentPlaylist;
	
	public Audio504970_PlaylistManager() {		
		super("Audio504970_PlaylistManager");	
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent sent without
	 * the extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String src)
	{
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audio504970_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, src);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;	
	}
	
    /**
     * Returns the parsed playlist, or null with status NOT_FOUND, ERROR_LOADING or STALE; a
     * cancelled load returns null without setting a status, and the caller detects it through the
     * loader.
     */
    private Playlist loadPlaylist(String src, long maxTtl) 
    {
    	Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (null != loader) {
			try {
				// Taken before the load, so the file's age is measured from when this request
				// started.
				long loadTime = System.currentTimeMillis();
				loader.load(this, src);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) { 
					return playlist; 
				}
		    	// Example: loadTime 10,000 and a timestamp of 4,000 give a staleness of 6,000 ms;
		    	// with maxTtl 5,000 the playlist is reported STALE, and with maxTtl 0 any age is
		    	// accepted.
		    	long staleness = (loadTime - loader.timestamp);
			 	
				// a positive max age rejects files that are too old or dated in the future
				if (maxTtl > 0  && (staleness < 0  || staleness > maxTtl)) {
	        		setStatus(PlaylistStatus.STALE);
	        		return null;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Tells the audio service about the new playlist before onHandleIntent stores it
				// as current and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
				
			} catch(FileNotFoundException missing) { 
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }
    
	/**
	 * The error flag starts true, so a null playlist, a null or empty src, or an IOException from
	 * save all end in ERROR_SAVING and an error broadcast; only a completed save sends
	 * PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist currentPlaylist, String src) {
		boolean error = true;
		
		if (null != currentPlaylist &&
				null != src && !"".equals(src)) {
       		setStatus(PlaylistStatus.SAVING);
    		// The new loader wraps the playlist for writing and replaces the field, so a cancel
    		// arriving now targets this save.
    		loader = new Playlist.PlaylistLoader(currentPlaylist);
			
    		if (null == loader) { return; }
    		
    		try {	
    			loader.save(this, src);
        		setStatus(PlaylistStatus.SAVED);
    			error = false;
    			Intent playlistSaved = new Intent();
    			playlistSaved.setAction(PLAYLIST_SAVED);
    			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
    			playlistSaved.putExtra(EXTRA_FILENAME, src);
    			broadcaster.sendBroadcast(playlistSaved);
    		} catch(IOException e) {
				e.printStackTrace();
			}
		}
		if (error) { 
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(src, null);
		}
		
    	return;
	}

    /**
     * commit() writes synchronously, so a readStatus call made right after returns this value in
     * any component of the process.
     */
    private void setStatus(PlaylistStatus currentStatus) {
    	
    	status = currentStatus;
    	
		SharedPreferences prefs = 
				this.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
    	
    	if (null != prefs ) {    	
    		SharedPreferences.Editor editor = prefs.edit();
    	
    		if (null != editor) {
    			editor.putString(PREF_STATUS, currentStatus.name());
    			editor.commit();
    		}
    	}
    	
    	return;
    }
    
	/**
	 * The status extra is whatever setStatus last stored, so each caller sets the failure status
	 * first; file name and playlist id are added only when non-null.
	 */
	private void 
	broadcastError(String filename, String playlistId) {
		
		Intent error = new Intent();
		error.setAction(ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		
		error.putExtra(EXTRA_STATUS, status.name());
		
		if (null != filename) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (null != playlistId) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(error);
	}
    
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio504970_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; stored values come from name(), so
     * valueOf maps them back, and a name not in the enum would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = 
    			context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);

    	if (null != prefs && prefs.contains(PREF_STATUS)) {    	
    	status = 
    		PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
    			PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    static  boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy here because an expand intent may end by saving the expanded
     * playlist.
     */
    static  boolean isBusySaving(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Also true during EXPANDING, so a caller checking either busy test waits out an expand.
     */
    static  boolean isBusyLoading(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();   
		// Every result broadcast from the handlers goes through this local broadcaster, so only
		// receivers in this app's process get them.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    	
    @Override
    public void onDestroy() {
		// While status is SAVING the loader is not marked cancelled, so a save in progress is left
		// to run; a loader that is loading is marked cancelled.
		if (status != PlaylistStatus.SAVING && 
				loader != null && 
				(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (expander != null && 
				(expander.isPending() || 
				 expander.isRunning())) {
			expander.cancel();
        }
    	super.onDestroy();
    }
    
	/**
	 * Runs on the worker thread, one queued intent at a time, so load, expand and save never
	 * overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
    	if (null != intent) {
    		final String ACTION = intent.getAction();
    		if (ACTION_LOAD.equals(ACTION))	{
	        	setStatus(PlaylistStatus.LOADING);
	        	String src = intent.getStringExtra(EXTRA_FILENAME);
	        	// The default of 86,400,000 ms (one day) applies only when the extra is absent;
	        	// createLoadIntent always sets 0.
	        	long maxTtl = 
	        		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	        			1000 * 60 * 60 * 24);
	        	if (null == src || "".equals(src)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(src, null);
		        	} else {	    		
		        	Playlist currentPlaylist = null;
	    			currentPlaylist = loadPlaylist(src, maxTtl);
	    			// Cancellation is checked first, so a cancel that arrives during the load
	    			// reports CANCELLED_LOADING even if a playlist was parsed.
	    			if (cancelled 
	    					|| (null != loader && loader.isCancelled()) 
	    					|| (expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(src, null);
	    			} else if (currentPlaylist != null) {	
	    				if (null != currentPlaylist) {
			    			Intent playlistLoaded = new Intent();
			    			playlistLoaded.setAction(PLAYLIST_LOADED);
			    			playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			    			Audio504970_PlaylistManager
			    				.setCurrentPlaylist(currentPlaylist);
			    			playlistLoaded.putExtra(EXTRA_FILENAME, src);
			    			playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, 
			    					currentPlaylist.id);
			    			broadcaster.sendBroadcast(playlistLoaded);
	    				}
	    			} else {
		    			Intent playlistNotLoaded = new Intent();
		    			playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
		    			playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
		    			// ERROR_LOADING.
		    			playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
		    			playlistNotLoaded.putExtra(EXTRA_FILENAME, src);
		    			broadcaster.sendBroadcast(playlistNotLoaded);	    				
	    			}
		        	}
    		} else if (ACTION_EXPAND.equals(ACTION)) {
	        	String src = "";
	        	Playlist currentPlaylist = null;
	        	Playlist expandedPlaylist = null;
	        	boolean saveAfterExpanding = false;
	        	int filesId, titlesId, descsId, tracksId;
	        	filesId = titlesId = descsId = tracksId = 0;
	        	setStatus(PlaylistStatus.EXPANDING);
	        	currentPlaylist = Audio504970_PlaylistManager.getCurrentPlaylist();
	        	// Expansion needs a playlist left by an earlier load or setCurrentPlaylist;
	        	// without one only an error is broadcast.
	        	if (null == currentPlaylist) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);		    		
	        	} else {
	        		String playlistId = currentPlaylist.id;
	        		// A missing extra leaves an id of 0, which getStringArray below cannot resolve
	        		// and answers with Resources.NotFoundException, so senders must pass all four
	        		// array resources.
	        		filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		tracksId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		src = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null src also passes this test and lets the save flag through;
	        		// savePlaylist then rejects the null name with ERROR_SAVING.
	        		if (!"".equals(src)) {
	            		saveAfterExpanding 
	            			= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		}
	    			if (cancelled) {
	    				expandedPlaylist = null;
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, currentPlaylist.id);
				    	return;
	    			} else {
		    			if ((currentPlaylist != null)) {
		    	        	Resources res = getResources();
		    	        	if (null != res) {
		    	        		// The expander copies the current playlist's id, title and
		    	        		// metadata and builds a new playlist from the four resource
		    	        		// arrays.
		    	        		expander 
		    	        	    	= new Playlist.PlaylistExpander(currentPlaylist.id, 
		    	        	    			currentPlaylist.title);
		    		    		if (null != expander) {
				    	        	expander.description = currentPlaylist.description; 
				    				expander.author = currentPlaylist.author;
				    				expander.artwork = currentPlaylist.artwork;
				    				expander.category = currentPlaylist.category;
				        			String[] files = res.getStringArray(filesId);
				        			String[] titles = res.getStringArray(titlesId);
				        			String[] descs = res.getStringArray(descsId);
				        			String[] tracks = res.getStringArray(tracksId);
				        			expandedPlaylist = 
				        					expander.addTracks(files, titles, descs, tracks).build();
		    		    		}
	    			        }
		    			}	    			
	    			}
					// Checked after build, so a cancel from onStartCommand during expansion
					// reports CANCELLED_EXPANDING instead of storing the result.
					if (null != expander && expander.isCancelled()) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
					    setStatus(PlaylistStatus.EXPANDED);
		    			Intent playlistExpanded = new Intent();
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (null != expandedPlaylist) {
							playlistExpanded.setAction(PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers and a following save see it.
							Audio504970_PlaylistManager
								.setCurrentPlaylist(expandedPlaylist);
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpanded);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
		        			savePlaylist(expandedPlaylist, src);
						}
	        		} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);		    		
	        		}
	        	}
    		} else if (ACTION_SAVE.equals(ACTION)) {
    			// Saves whatever playlist is current; with none, savePlaylist reports
    			// ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);			
            	String src = intent.getStringExtra(EXTRA_FILENAME);
            	Playlist currentPlaylist = null;
            	currentPlaylist = Audio504970_PlaylistManager.getCurrentPlaylist();
    			savePlaylist(currentPlaylist, src);
    		} else if (ACTION_CANCEL.equals(ACTION)) {
    	    }
    	}
    	
    	return;
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		// Runs on the main thread before the intent is queued, so a cancel reaches the job
    		// already running on the worker thread instead of waiting behind it; the cancel intent
    		// itself is still queued and does nothing in onHandleIntent.
    		if (ACTION_CANCEL.equals(action)) {  
    			cancelled = true;
    			if (null != loader) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (null != expander) {
    				expander.cancel();
    			}
    			stopSelf();
    	    }
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
}
