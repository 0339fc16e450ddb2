/*
 * Runs playlist work on IntentService's worker thread, one intent at a time, choosing by action:
 * LOAD reads an XML playlist file, EXPAND rebuilds the current playlist from string-array
 * resources, and SAVE writes it out. Results go out as local broadcasts. Progress is kept in the
 * status field and also committed to SharedPreferences under "STATUS", so the static query methods
 * can read it without a service instance. The static currentPlaylist is the shared state: LOAD and
 * EXPAND replace it, and EXPAND and SAVE need it set first, either by a LOAD or by
 * setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand, which flags the
 * active loader or expander and stops the service.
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

public class Audio504966_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is the value read by getCurrentPlaylist
     * and by the EXPAND and SAVE actions.
     */
    private static Playlist                             currentPlaylist;   // playlist last loaded or expanded

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader            loader;
    private volatile Playlist.PlaylistExpander          expander;

    /**
     * broadcastError and the PLAYLIST_NOT_LOADED extra read this field, so setStatus must run
     * before they send.
     */
    private volatile PlaylistStatus                       status              = PlaylistStatus.UNKNOWN;


    public Audio504966_PlaylistManager() {
        super( "Audio504966_PlaylistManager" );
    }


    static Intent newLoadIntent(Context context, String xmlPlaylistFilename)
    {
        Intent myIntent = new Intent( "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.action.LOAD", null, context , Audio504966_PlaylistManager.class );
        myIntent.putExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", xmlPlaylistFilename );
        // loadPlaylist checks staleness only when the maximum age is greater than 0, so 0 turns
        // the check off; without this extra, onHandleIntent falls back to 86400000 ms (one day).
        myIntent.putExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );  // never stale

        return myIntent;
    }

    /**
     * Returns null when the file is stale, not found, unreadable, cancelled or failed. For
     * cancelled reads no status is set here, so it stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs)
    {
        Playlist         playlist                = null;

        // Each load makes a new loader and replaces the field, so CANCEL and onDestroy act on the
        // newest one.
        loader = new Playlist.PlaylistLoader();
        if( loader != null )
        {
            PlaylistStatus newStatus;

            try
            {
                // The time is taken before the read, so the age is measured from when loading
                // started.
                long         now                = System.currentTimeMillis();

                loader.load(this, filename);
                // The playlist stays null after a failure, and the branch below is skipped.
                if( loader.isFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );

                if( !loader.isCancelled() && !loader.isFailed() )
                {
                    long        lastModifiedAgeMSecs    = now - loader.timestamp;

                    // Worked case: with a maximum of 86400000 ms and a timestamp two days old, the
                    // age is 172800000, which is above the maximum, so the result is STALE and
                    // null. A timestamp in the future gives a negative age and is treated as stale
                    // too.
                    if( maxAgeMSecs > 0 &&
                            ( lastModifiedAgeMSecs <  0  ||
                                    lastModifiedAgeMSecs > maxAgeMSecs ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                        return null;
                    }

                    playlist = loader.getPlaylist(this);
                    setStatus( PlaylistStatus.FRESH );
                    // AudioService hears about the playlist here, before onHandleIntent checks for
                    // cancellation and sends its broadcast.
                    AudioService.onPlaylistLoaded( playlist );    // let AudioService know about the playlist
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay ahead of the IOException catch because
                // FileNotFoundException is a subclass of IOException.
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus( newStatus );
            }
            catch (IOException e)
            {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus( newStatus );
            }
        }

        return playlist;
    }


    /**
     * Returns UNKNOWN when nothing has been saved yet. valueOf throws IllegalArgumentException if
     * the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        // Get saved status
        SharedPreferences settings = context.getSharedPreferences( "com.velrorio.raja_blmlih.Audio504966.PlaylistManager", MODE_PRIVATE );
        if( settings != null )
        {
            if( settings.contains( "STATUS" ) )
            {
                String          savedStatusString   = settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
                newStatus = PlaylistStatus.valueOf( savedStatusString );
            }
        }

        return newStatus;
    }


    /**
     * The returned text matches the start of the action and broadcast names used in this class,
     * but not the extra keys, which use a different prefix.
     */
    public static String getPrefix()
    {
        return "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE act on without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio504966_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end the same way:
     * ERROR_SAVING plus an ERROR broadcast that carries the filename. The return after the success
     * broadcast keeps the success path from falling through to that error path.
     */
    private void savePlaylist(Playlist playlist, String saveFilename)
    {
        if( playlist != null &&
                saveFilename != null && !"".equals( saveFilename ) )
        {
            setStatus( PlaylistStatus.SAVING );

            // Replaces the field with a loader that wraps the playlist. onDestroy leaves this
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader( playlist );
            if( loader == null )
                return;

            try
            {
                loader.save(this, saveFilename);

                setStatus( PlaylistStatus.SAVED );

                Intent playlistSaved = new Intent();
                playlistSaved.setAction( "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                playlistSaved.addCategory( Intent.CATEGORY_DEFAULT );
                playlistSaved.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", saveFilename);
                broadcastManager.sendBroadcast( playlistSaved );
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( saveFilename, null );
    }

    /**
     * commit() writes synchronously, so a static getStatus call made right after this sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences settings = getSharedPreferences( "com.velrorio.raja_blmlih.Audio504966.PlaylistManager", MODE_PRIVATE );
        if( settings != null )
        {
            SharedPreferences.Editor  editor  = settings.edit();
            if( editor != null )
            {
                editor.putString( "STATUS", newStatus.name() );
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, not from a parameter, so callers set the status
     * first.
     */
    private void broadcastError(String requestedFile, String requestedPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction( "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.ERROR" );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS", status.name() );

        if( requestedFile != null )
            errorIntent.putExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", requestedFile );

        if( requestedPlaylistId != null )
            errorIntent.putExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID", requestedPlaylistId );

        broadcastManager.sendBroadcast( errorIntent );
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Set only by CANCEL in onStartCommand and never cleared here. It stays true for the rest of
     * this instance, and a new instance starts out false.
     */
    volatile private boolean        cancelled;

    static boolean isExpanding(ContextWrapper context) {
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it answers correctly even when no service instance is
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus saveStatus = getStatus(context);
        return saveStatus == PlaylistStatus.LOADING || saveStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus saveStatus = getStatus(context);
        return saveStatus == PlaylistStatus.SAVING || saveStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager  = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is not marked cancelled. Otherwise an active load
        // or save is flagged CANCELLED when the service is destroyed.
        if( status != PlaylistStatus.SAVING )
        {
            if( loader != null )
            {
                if( loader.isLoading() || loader.isSaving() )
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if( expander != null )
        {
            if( expander.isRunning() || expander.isPending() )
                expander.cancel();
        }

        super.onDestroy();
    }


    // Runs on background thread. Cannot modify UI here.
    @Override
    protected void onHandleIntent(Intent intent) {

        // onHandleIntent can receive a null intent; returning early leaves the status unchanged.
        if( intent == null )
            return;

        final String action = intent.getAction();

        final String          errorRequestedFile;
        final String          errorRequestPlaylistId;

        Playlist            playlist;

        //region LOAD
        if( "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.action.LOAD".equals( action ) )
        {
            // Load Playlist
            setStatus( PlaylistStatus.LOADING );

            final Intent        loadPlaylistIntent        = intent;

            String              xmlPlaylistFilename       = loadPlaylistIntent.getStringExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME" );
            long                maxAgePlaylistMSecs       = loadPlaylistIntent.getLongExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );

            errorRequestedFile                            = xmlPlaylistFilename;
            errorRequestPlaylistId                        = null;

            // A missing or empty filename sends only the ERROR broadcast and never
            // PLAYLIST_NOT_LOADED.
            if( xmlPlaylistFilename == null || "".equals( xmlPlaylistFilename ) )
            {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( errorRequestedFile, errorRequestPlaylistId );
                return;
            }

            playlist = loadPlaylist( xmlPlaylistFilename, maxAgePlaylistMSecs );

            // Cancellation is checked after loading and wins over the result. A playlist that
            // loaded is dropped, even though AudioService was already told about it, and the
            // status set by loadPlaylist is overwritten with CANCELLED_LOADING.
            if( cancelled ||
                    ( loader != null && loader.isCancelled() )  ||
                    ( expander != null && expander.isCancelled() ) )
            {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( errorRequestedFile, errorRequestPlaylistId );
                return;
            }

            if( playlist != null )  // success
            {
                Intent playlistLoaded = new Intent();
                playlistLoaded.setAction( "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;

                playlistLoaded.putExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", xmlPlaylistFilename );
                playlistLoaded.putExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                broadcastManager.sendBroadcast(playlistLoaded);
            }
            else    // failure
            {
                Intent loadFailed = new Intent();

                loadFailed.setAction( "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                loadFailed.addCategory(Intent.CATEGORY_DEFAULT);

                // The status extra carries whatever loadPlaylist left behind, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                loadFailed.putExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS", status.name() );
                loadFailed.putExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", xmlPlaylistFilename );

                broadcastManager.sendBroadcast(loadFailed);
            }
        }
        //endregion

        //region EXPAND
        else if( "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.action.EXPAND".equals( action ) )
        {
            // Expand Playlist
            setStatus( PlaylistStatus.EXPANDING );

            final Intent        playlistInfoIntent        = intent;

            // Takes a snapshot so that a concurrent setCurrentPlaylist cannot change which
            // playlist is expanded and reported to AudioService.
            final Playlist  oldPlaylist           = currentPlaylist;

            if( oldPlaylist == null )
            {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }

            String          requestedPlaylistId   = oldPlaylist.id;
            Resources       resources             = null;

            // Each missing extra gives 0, which is never a valid resource id, so getStringArray
            // throws Resources.NotFoundException.
            final int       filesResId                    = playlistInfoIntent.getIntExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID", 0 );
            final int       titlesResId                   = playlistInfoIntent.getIntExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID", 0 );
            final int       descriptionsResId             = playlistInfoIntent.getIntExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
            final int       trackTypesResId               = playlistInfoIntent.getIntExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
            final String    saveFilename                  = playlistInfoIntent.getStringExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME" );
            // An empty filename turns saving off whatever the flag says. A null filename with the
            // flag set still reaches savePlaylist, which then reports ERROR_SAVING.
            final boolean   saveAfterExpanding            = !"".equals( saveFilename ) && playlistInfoIntent.getBooleanExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

            playlist = null;

            if( cancelled )
            {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, requestedPlaylistId );
                return;
            }
            else
            {
                resources = getResources();
                if( resources != null )
                {
                    // The expanded playlist keeps the old id and title, and the lines below copy
                    // the other descriptive fields across.
                    expander = new Playlist.PlaylistExpander( oldPlaylist.id , oldPlaylist.title  );
                    if( expander != null )
                    {
                        String[]        files           = resources.getStringArray( filesResId );
                        String[]        titles          = resources.getStringArray( titlesResId );
                        String[]        descriptions    = resources.getStringArray( descriptionsResId );
                        String[]        trackTypes      = resources.getStringArray( trackTypesResId );

                        expander.description = oldPlaylist.description;
                        expander.author = oldPlaylist.author;
                        expander.artwork = oldPlaylist.artwork;
                        expander.category = oldPlaylist.category;

                        playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                    }
                }
            }

            // Catches a CANCEL that arrived while build() was running. In that case the built
            // playlist is thrown away and currentPlaylist keeps the old one.
            if( ( expander != null && expander.isCancelled() ) )
            {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, requestedPlaylistId );
                return;
            }

            if( playlist != null )  // success
            {
                setStatus( PlaylistStatus.EXPANDED );

                // AudioService is told about the old playlist before currentPlaylist is replaced
                // below.
                AudioService.onPlaylistExpanded(oldPlaylist);     // let AudioService know old playlist will be gone

                if( playlist != null )
                {
                    Intent expandedIntent = new Intent();

                    expandedIntent.setAction( "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;
                    expandedIntent.putExtra( "com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // Saving runs after the PLAYLIST_EXPANDED broadcast, so the status moves from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if( saveAfterExpanding )
                {
                    savePlaylist( playlist, saveFilename );
                }
            }
            else    // failure
            {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, requestedPlaylistId );
            }
        }
        //endregion

        //region SAVE
        else if( "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.action.SAVE".equals( action ) )
        {
            // Save Playlist
            setStatus( PlaylistStatus.SAVING );

            final Intent savePlaylistintent = intent;

            final String saveFilename = savePlaylistintent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME");

            // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist( currentPlaylist, saveFilename );
        }
        //endregion

        else if( "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.action.CANCEL".equals( action ) )
        {
            // handled in onStartCommand
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once even
     * while the worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        boolean     stopBecauseUserCancelled    = false;

        if( intent != null )
        {
            final String action = intent.getAction();
            if( "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.action.CANCEL".equals( action ) )
            {
                stopBecauseUserCancelled    = true;

                // Checked by LOAD after loading and by EXPAND before building.
                cancelled = true;

                if( loader != null )
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if( expander != null )
                    expander.cancel();

            }
        }
        if( stopBecauseUserCancelled )
            stopSelf();

        // The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand( intent, flags, startId );
    }

}
