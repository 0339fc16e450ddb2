/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reporting each
 * outcome as a local broadcast and recording a PlaylistStatus in shared preferences so other
 * components can poll it through the static is… helpers. A load reads a file through a
 * PlaylistLoader, keeps it only if its timestamp is within a maximum age, and stores it in the
 * static currentPlaylist. An expand builds a new playlist from currentPlaylist plus tracks from
 * four string-array resources, and can then save it. Expand and save both depend on a prior
 * successful load or a setCurrentPlaylist call. Cancel intents are intercepted in onStartCommand
 * on the main thread, which flags cancellation, stops the active loader or expander and stops the
 * service.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504969_PlaylistManager extends IntentService
{
   /**
    * readStatus and setStatus must both open this same preferences file, or polled status would
    * stay UNKNOWN.
    */
   private static final String PREFS_NAME          = "com.velrorio.raja_blmlih.Audio504969.PlaylistManager";
   private static final String ACTION_PREFIX       = "com.velrorio.raja_blmlih.Audio504969.PlaylistManager.";
   /**
    * Extra keys use this prefix rather than the action prefix, so senders must use these exact
    * full key strings.
    */
   private static final String EXTRA_PREFIX        = "com.velrorio.raja_blmlih.PlaylistManager.";

   private static final String ACTION_LOAD         = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND       = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_CANCEL       = ACTION_PREFIX + "action.CANCEL";
   private static final String ACTION_SAVE         = ACTION_PREFIX + "action.SAVE";

   /**
    * These are sent through LocalBroadcastManager, so only receivers registered with this
    * process's local manager get them.
    */
   private static final String ACTION_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String ACTION_PLAYLIST_ERROR      = ACTION_PREFIX + "broadcast.ERROR";

   private static final String EXTRA_FILENAME             = EXTRA_PREFIX + "extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID          = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS               = EXTRA_PREFIX + "extra.STATUS";
   /**
    * A value of 0 or less accepts a file of any age; if the extra is absent, the load branch
    * defaults to one day.
    */
   private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

   /**
    * Key inside the preferences file that holds the enum name of the last status.
    */
   private static final String STATUS = "STATUS";

   /**
    * Static so it outlives a single service instance, since the service can be destroyed between
    * intents while expand and save still need it.
    */
   private static Playlist currentPlaylist;

   private android.support.v4.content.LocalBroadcastManager broadcastManager;

   /**
    * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
    * them on the worker thread. This class only ever sets cancelled to true, so after a cancel,
    * any later load or expand in the same instance ends as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * broadcastError copies this field into EXTRA_STATUS, so callers set the status before
    * broadcasting.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * The loader and expander are kept in fields so onStartCommand and onDestroy can cancel the one
    * currently working.
    */
   private volatile PlaylistLoader loader;
   private volatile PlaylistExpander expander;

   public Audio504969_PlaylistManager()
   {
      // The name given to the IntentService worker thread.
      super("Audio504969_PlaylistManager");
   }

   /**
    * Creates an intent that makes this service load the given playlist file,
    * whatever its age.
    *
    * @see IntentService
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio504969_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A zero max age makes loadPlaylist skip the age check, unlike the one-day default used when
      // the extra is missing.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
      return intent;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; stored values come only from setStatus as
    * enum names, which valueOf maps back.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper)
   {
      PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null)
      {
          if(prefs.contains(STATUS))
          {
               returnStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
          }
      }
      return returnStatus;
   }

   /**
    * Lets receivers match the broadcast action strings, all of which start with this prefix.
    */
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
   
   /**
    * Sets the playlist that later expand and save intents operate on.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   /**
    * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast.
    * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING
    * if the loader throws IOException.
    */
   private void savePlaylist(Playlist playlistToSave, String filenameToSave)
   {
      if( (playlistToSave == null) || (filenameToSave == null) ||
           "".equals(filenameToSave))
      {
         // Set the status to ERROR_SAVING
         setStatus(PlaylistStatus.ERROR_SAVING);

         // Send Intent to broadcast that the Playlist was not saved
         broadcastError(filenameToSave, null);
         return;
      }

      // Set the status to SAVING
      setStatus(PlaylistStatus.SAVING);

      // Stored in the field so onDestroy and a cancel intent can see the loader doing the save.
      loader = new PlaylistLoader(playlistToSave);
         
      if (loader != null)
      {
         try
         {
            loader.save(this, filenameToSave);

            // Set the status to SAVED
            setStatus(PlaylistStatus.SAVED);

            // Send Intent to broadcast that Playlist was saved
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filenameToSave);

            broadcastManager.sendBroadcast(intent);
         }
         catch (IOException e1)
         {
            e1.printStackTrace();
            
            // Set the status to ERROR_SAVING
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Send Intent to broadcast that the Playlist was not saved
            broadcastError(filenameToSave, null);
         }
      }
   }

   /**
    * commit writes synchronously, so a readStatus made right after this returns already sees the
    * new value.
    */
   private void setStatus(PlaylistStatus statusToSave)
   {
      status = statusToSave;

      // Store the status in shared preferences so it can be retrieved by other components as necessary
      SharedPreferences prefs = Audio504969_PlaylistManager.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null)
      {
          SharedPreferences.Editor editor = prefs.edit();
          if(editor != null)
          {
              editor.putString(STATUS, statusToSave.name());
              editor.commit();
          }
      }
   }
   
   /**
    * Example: savePlaylist with a null filename first sets ERROR_SAVING, so this sends an ERROR
    * broadcast with EXTRA_STATUS "ERROR_SAVING" and no filename or playlist id extras.
    */
   private void broadcastError(String filename, String playlistIdToRemove)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(EXTRA_STATUS, status.name());
      if(filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if(playlistIdToRemove != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdToRemove);
      }

      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * These read the persisted status rather than the field, so they reflect the last status
    * written by any instance, even after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper wrapper)
   {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Returns null when the load is cancelled, fails, is stale, or the file is missing or
    * unreadable; the status it sets tells these cases apart for the caller's broadcast.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      loader = new PlaylistLoader();
      long playlistLoadedTime;

      if (loader == null)
      {
         return null;
      }

      try
      {
         // The time is taken before loading, so the time spent reading the file does not count
         // toward the age.
         playlistLoadedTime = System.currentTimeMillis();

         loader.load(this, filename);
         // A cancelled load leaves the status at LOADING here; onHandleIntent then sets
         // CANCELLED_LOADING.
         if(loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

         if(loader.isCancelled() || loader.isFailed())
         {
            return null;
         }

         // Example: with maxAge 86400000 and a file timestamp 3600000 ms before the start, age is
         // 3600000, which is in range, so the playlist is FRESH. A timestamp in the future gives a
         // negative age and is STALE unless maxAge is 0 or less.
         long age = playlistLoadedTime - loader.timestamp;
         if( (maxAge <= 0) || ((age >= 0) && (age <= maxAge)) )
         {
            Playlist playlist = loader.getPlaylist(this);
            // Set the status to FRESH
            setStatus(PlaylistStatus.FRESH);
   
            // AudioService is told before the caller checks for cancellation, sets currentPlaylist
            // and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         }
   
         // Set the status to STALE
         setStatus(PlaylistStatus.STALE);
         return null;
      }
      catch (FileNotFoundException fnfe)
      {
         // Set the status to NOT_FOUND
         setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
         ioe.printStackTrace();

         // Set the status to ERROR_LOADING
         setStatus(PlaylistStatus.ERROR_LOADING);
      }


      return null;
   }


   @Override
   public void onCreate()
   {
      super.onCreate();

      // Created here, before any onHandleIntent call, because every handler sends through it.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader is marked cancelled only when the status is not SAVING and it reports loading or
      // saving. The expander is cancelled whenever it is running or pending, whatever the status.
      if(status != PlaylistStatus.SAVING)
      {
         if ( (loader != null) && (loader.isLoading() || loader.isSaving()) )
         {
            // Don't cancel a save--unless cancelled explicitly
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if ( (expander != null) && (expander.isRunning() || expander.isPending()) )
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null)
      {
         return;
      }

      final String action = intent.getAction();
      // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is true for
      // the whole load.
      if (ACTION_LOAD.equals(action))
      {
         // Set the status to LOADING
         setStatus(PlaylistStatus.LOADING);

         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Defaults to one day
         final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);

         if( (filename == null) || "".equals(filename))
         {
            // Set the status to ERROR_LOADING
            setStatus(PlaylistStatus.ERROR_LOADING);

            // Send Intent to broadcast that the Playlist was not loaded
            broadcastError(filename, null);
            return;
         }

         final Playlist playlist = loadPlaylist(filename, maxAge);

         // Cancellation is checked after loading and takes priority over a result, so a playlist
         // that did load is then discarded and currentPlaylist keeps its old value.
         if( (cancelled) || ((loader != null) && (loader.isCancelled())) ||
             ((expander != null) && (expander.isCancelled())) )
         {
            // Set the status to CANCELLED_LOADING
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            // Send Intent to broadcast that the Playlist was not loaded
            broadcastError(filename, null);
            return;
         }
         else
         {
            if (playlist != null)
            {
               if(playlist != null)
               {
                  Intent playlistLoadedIntent = new Intent();
                  playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                  playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  // currentPlaylist changes only on a successful, uncancelled load.
                  currentPlaylist = playlist;
                  playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                  playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                  broadcastManager.sendBroadcast(playlistLoadedIntent);
               }
            }
            else
            {
               // Send Intent to broadcast that the Playlist was not loaded
               Intent playlistNotLoadedIntent = new Intent();
               playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
               playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

               // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
               // ERROR_LOADING.
               playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
               playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

               broadcastManager.sendBroadcast(playlistNotLoadedIntent);
               return;
            }
         }
      }
      else if (ACTION_EXPAND.equals(action))
      {
         Playlist playlist = null;
         
         // Set the status to EXPANDING
         setStatus(PlaylistStatus.EXPANDING);

        // A local copy keeps the whole expansion on one playlist even if setCurrentPlaylist is
        // called meanwhile.
        Playlist currentPl = currentPlaylist;
        if(currentPl == null)
        {
            // Set the status to ERROR_EXPANDING
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            // Send Intent to broadcast that the Playlist was not expanded
            broadcastError((String)null, (String)null);
            return;
        }

         // The id is taken before expansion so later error broadcasts can name the original
         // playlist.
         final String playlistIdToDelete = currentPl.id;  // Store in a variable so the original playlist instance can be deleted later
         
         // All four ids must name string-array resources; a missing extra leaves 0, which
         // getStringArray cannot resolve.
         final int filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         final int titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String filename        = intent.getStringExtra(EXTRA_FILENAME);
         // The save needs both the flag and a non-empty filename. A null filename still passes
         // this test, and savePlaylist then reports ERROR_SAVING.
         final boolean saveAfter      = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

         if(cancelled)
         {
             // Set the status to CANCELLED_EXPANDING
             setStatus(PlaylistStatus.CANCELLED_EXPANDING);
 
             // Send Intent to broadcast that the Playlist was not expanded
              broadcastError((String)null, currentPl.id);
 
              playlist = null;
              return;
         }
         else if(currentPl != null)
         {
            final Resources r = getResources();
            if(r != null)
            {
               // Prepare the Playlist Expander and then, if possible/necessary, add the MediaFiles found
               expander = new PlaylistExpander(currentPl.id, currentPl.name);
               
               if(expander != null)
               {
                  final String[] filenames  = r.getStringArray(filesResId);
                  final String[] titles     = r.getStringArray(titlesResId);
                  final String[] descs      = r.getStringArray(descriptionsResId);
                  final String[] trackTypes = r.getStringArray(trackTypesResId);
                  
                  expander.description = currentPl.description;
                  expander.author = currentPl.author;
                  expander.artwork = currentPl.artwork;
                  expander.category = currentPl.category;
                  playlist = expander.addTracks(filenames, titles, descs, trackTypes).build();
               }
            }
         }
         // A cancel intent can call expander.cancel from the main thread while addTracks runs, so
         // this is checked after building.
         if( (expander != null) && (expander.isCancelled()) )
         {
            // Set the status to CANCELLED_EXPANDING
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            // Send Intent to broadcast that the Playlist was not expanded
            broadcastError((String)null, playlistIdToDelete);
            return;
         }
         
         if(playlist != null)
         {
            // Set the status to EXPANDED
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is given the playlist the expansion started from, before
            // currentPlaylist is replaced by the expanded one.
            AudioService.onPlaylistExpanded(currentPl);

            if(playlist != null)
            {
               Intent playlistExpandedIntent = new Intent();
               playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
               playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

               currentPlaylist = playlist;
               playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

               broadcastManager.sendBroadcast(playlistExpandedIntent);
            }

            // The save runs on the same worker thread right after the EXPANDED broadcast, so the
            // status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
            if(saveAfter)
            {
               savePlaylist(playlist, filename);
            }
         }
         else
         {
            // Set the status to ERROR_EXPANDING
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            // Send Intent to broadcast that the Playlist was not expanded
            broadcastError((String)null, playlistIdToDelete);
         }
      }
      else if(ACTION_SAVE.equals(action))
      {
         // Save the Playlist
         setStatus(PlaylistStatus.SAVING);

         // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
         final Playlist playlist  = currentPlaylist;
         final String filename    = intent.getStringExtra(EXTRA_FILENAME);
            
         savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
         // Cancelling is handled in onStartCommand
      }
   }

   /**
    * Runs on the main thread for each start request before the intent is queued, so a cancel acts
    * while another intent is still being handled.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
   
         if (ACTION_CANCEL.equals(action))
         {
            // Set cancelled to true so the service knows to stop the work it is in the middle of
            cancelled = true;
   
            if (loader != null)
            {
               // Ask the current load to stop
               loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
               // Cancel current expand
               expander.cancel();
            }
   
            // stopSelf leads to onDestroy, which cancels any loader or expander still working; the
            // super call below still queues this cancel intent.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

}
