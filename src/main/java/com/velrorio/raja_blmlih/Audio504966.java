/*
 * Activity that lists audio tracks in a RecyclerView, with player controls that drive a bound
 * AudioService and download actions that go to AudioCacheService. When the cache service is bound
 * it is called directly; otherwise the same request is sent as an intent. The playlist is either
 * built at once from resource arrays in onCreate, or loaded or expanded by
 * Audio504966_PlaylistManager. In the second case PlaylistManagerReceiver installs the result,
 * hands it to the service through syncServicePlaylist and refreshes the list. onStart binds the
 * player and registers three local receivers, and onStop undoes both and saves an expandable
 * playlist. The track info lookup runs as a chain: showDialog(3) leads onPrepareDialog to start a
 * background task, and that task's callback fills the trackInfo fields and shows dialog 2.
 */
package com.velrorio.raja_blmlih;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio504966
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One lookup shared by every instance; isParentReachable asks it whether the parent named
     * "material" can be reached from this activity.
     */
    private static AndromoActivity.ParentLookup parentResolver = new AndromoActivity.ParentLookup();

    /**
     * Resolved once in onCreate while it is still -1. It names the app in share text when a track
     * yields no listening text of its own.
     */
    int appLabelResId = -1;
    private int swatchColor;
    /**
     * Starts as a fixed color literal and is replaced in applyToolbarColors by the toolbar swatch
     * or the theme's active color; inactiveColor is derived from it there.
     */
    private int controlColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set when playerConnection connects. Nulled only in onDestroy, so after a disconnect or
     * onStop it still holds the last service reference.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and unregistered
     * in onStop, so broadcasts arrive only while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These four flags gate both the context menu entries added in onCreateItemContextMenu and
     * their handlers in onContextItemSelected; the shown code never sets them to false.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned in the toolbar with an icon
     * or removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * The activity's current playlist. It is replaced when PlaylistManagerReceiver installs a
     * loaded or expanded list, and is often the same object the service holds after setPlaylist.
     */
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the first point that has both a playlist and a bound service plays track 0 and
     * clears the flag; onCreate resets it to false.
     */
    private boolean playFirstPending;
    /**
     * Track index taken from the AutoPlayTrack extra on a fresh start, or -1. Whichever of
     * playerConnection and refreshList first sees both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Flipped on each blink tick, so the current time view alternates between visible and
     * invisible while the blinker runs.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, on the main thread, so runnables posted to it,
     * such as showTrackInfo's, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate from the default display; stays -1 if there is no display.
     */
    private int displayRotation = -1;
    /**
     * True when the track resources need the PlaylistManager to expand them. It chooses between
     * loading and building the list in onCreate, gates the save in onStop and the reload in
     * onRestart, and is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its Refresh item. It is restored from the bundle or
     * recomputed on a fresh start while the manager is busy.
     */
    private boolean refreshAction;
    /**
     * Remembers a refresh animation request made before refreshItem existed. onCreateOptionsMenu
     * starts the animation when it finds this flag set, and it is also saved across recreation.
     */
    private boolean progressPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when refreshAction is true, otherwise null;
     * startRefreshAnimation and stopRefreshAnimation work through it.
     */
    private MenuItem refreshItem;
    /**
     * The pending sound request: type 1 for ringtone, 2 for notification sound, 3 for alarm sound,
     * plus its track index. It is kept across the permission prompt and the write-settings screen,
     * and -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retainingInstance;

    /**
     * Vertical scroll of the track info dialog. It is read from the live ScrollView in
     * onSaveInstanceState, restored in onCreate, applied by onPrepareDialog, and zeroed whenever a
     * new lookup result arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo or a track info callback, drawn by
     * onPrepareDialog or refreshTrackInfoViews, and saved one by one in onSaveInstanceState. A
     * null or empty value hides its row, and an empty title shows track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before showDialog(3), read by onPrepareDialog
     * to start the lookup, saved as GettingTrackInfo while non-null, and cleared when the lookup
     * ends, fails or is cancelled.
     */
    AudioItem infoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask infoTask;
    /**
     * True while dialog 2 should show its content. Its OK button and cancel clear it, and it is
     * saved so a recreated activity restores the fields and forces a playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Page text kept by a stream info error callback. isNewHtml compares a stream uri against it,
     * and an equal uri skips the network fetch in onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. While it is null,
     * refreshTrackInfoViews does nothing and onPrepareDialog skips filling.
     */
    private View trackInfoView;

    /**
     * When non-null, download, cancel, progress and delete actions call the service directly.
     * Otherwise most of them send an intent to AudioCacheService, but cancel and the cache sync
     * task need it set.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheStateHolder serviceHelper;
    /**
     * On connect it keeps the cache service and calls switchToFile before loadAndMerge with this
     * activity's file names. On disconnect it clears cacheBound and serviceHelper but leaves
     * cacheService set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // switchToFile always runs before loadAndMerge on a connect.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio504966_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            serviceHelper = null;
        }
    };

    // Player
    private ImageButton playButton;
    /**
     * Both play and pause buttons are looked up lazily, here or in updatePlayButtons, which keeps
     * exactly one of them visible when both exist.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Each tick toggles the current time view's visibility. The blink runs while this activity's
     * playlist is paused, and stopBlink forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks before the time view has been looked up change nothing and do not flip
            // blinkVisible.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Text last given to setTitleText, saved and restored so the title survives recreation.
     * Comparisons with the no_track string decide whether later updates overwrite or blank it.
     */
    private String statusText;

    /**
     * Reconciles the playlist with the service's queue on connect. An empty queue receives this
     * playlist; an equal queue replaces this playlist, so activity and service share one object.
     * Any pending auto-play then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // serviceBound becomes true here, but serviceBinding stays true until onStop clears
            // both.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first, so the blink below only starts once the time view may
            // have been found.
            updateNowPlaying();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // Nothing is reconciled or auto-played until a playlist exists;
            // PlaylistManagerReceiver then does the hand-off when the playlist arrives.
            if (playlist != null && audioService != null)
            {
                Playlist existingQueue = audioService.getPlaylist();
                // A null queue is treated the same as an empty one.
                if (existingQueue == null || existingQueue.size() == 0)
                {
                    // The existing queue is empty.  Copy the current playlist to the
                    // queue.
                    audioService.setPlaylist(playlist);
                    // startPosition 0 and setAutoPlay(false) go together each time this activity
                    // hands the service a playlist.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(existingQueue))
                {
                    // The playlists match, so there's no need to create a new queue.
                    playlist = existingQueue;

                    // Clear the play queue stack just in case.
                    audioService.startPosition = 0;

                    // Let the service know that the current playlist has changed.
                    audioService.setAutoPlay(false);

                    // Update the icons in the playlist right now.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    // The adapter is null until refreshList has run, for example while the manager
                    // is still loading.
                    if (adapter != null)
                    {
                        adapter.setPlaylist(existingQueue);
                    }
                }

                // An auto-play track from the intent wins over playFirstPending. Both are cleared
                // after one attempt, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Indicators are updated even when no reconciliation ran, since getShuffleMode and
            // getRepeatMode read the preferences.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only serviceBound is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    // Runs on UI thread
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the service once a second and reposts itself only while playing, so a pause or
            // stop ends the loop. updateNowPlaying starts it again.
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int pos = audioService.getCurrentPosition();
                // A position of -1 still goes to the seek bar as -1, but the time text shows 0:00
                // instead of a formatted value.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Posted on the seek bar, so it runs on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds a text string describing the currently playing track, suitable
     * for sharing with a friend.
     *
     * @param item  The current track.
     */
    private String buildListeningText(AudioItem item)
    {
        // Example: title Song, album A, artist empty, year 1999 and a remote uri U give "Song (A,
        // 1999) U" inside the listening_to string. With no title the uri alone is used. With
        // neither, the result is empty.
        String listeningTo = "";

        if (item != null)
        {
            // Get the title.
            String title = item.title;
            // A null and an empty title both take the uri-only branch below, so details without a
            // title are never shared.
            if (title != null && title.length() > 0)
            {
                // See if we have other information that we'd like to show.  Start with
                // the album name.
                String album = item.album;

                // See if there's an artist name.
                String artist = item.artist;

                // Also get the artist information.
                String artistDetails = item.year;

                // Figure out what we have to show.
                boolean haveAlbum = (album != null && album.length() > 0);
                // A detail counts only if it is non-null and non-empty; the third detail is the
                // item's year.
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveArtistDetails = (artistDetails != null && artistDetails.length() > 0);

                // The parentheses are added only when at least one detail exists. Details are
                // joined with ", " in album, artist, year order, and missing ones are skipped.
                if (haveAlbum || haveArtist || haveArtistDetails)
                {
                    // There's at least some useful extra information.  Add it in parentheses.
                    title += " (";

                    // Figure out the album name.
                    if (haveAlbum)
                    {
                        // We have the album name, so add that.
                        title += album;

                        // If there's an artist name, put it in after the album.
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }

                        // If there's an artist description, add that now.
                        if (haveArtistDetails)
                        {
                            title += ", " + artistDetails;
                        }
                    }

                    // There is no album description, but there might still be an
                    // artist name.
                    else if (haveArtist)
                    {
                        // We have the artist name, so add it now.
                        title += artist;

                        // See if there's an artist description.
                        if (haveArtistDetails)
                        {
                            title += ", " + artistDetails;
                        }
                    }

                    // No album description or artist name, but there may be an
                    // artist description.
                    else if (haveArtistDetails)
                    {
                        // Add the artist description.
                        title += artistDetails;
                    }

                    // Close the parentheses.
                    title += ")";
                }

                // For streams, add the URL.
                if (item.isRemote())
                {
                    // The title is non-empty in this branch, so a space always separates it from
                    // the uri.
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                listeningTo = title;
            }
            else
            {
                // No title.  See if there's a URL to share.
                String url = item.uri;
                // A null or empty uri leaves the text empty.
                if (url != null)
                {
                    if (url.length() > 0)
                    {
                        listeningTo = item.uri;
                    }
                }
            }
        }

        // An empty result stays empty rather than becoming a bare listening_to phrase, so callers
        // can fall back to the app name.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Checks to see if we have permission to write external storage.  If so,
     * sets the desired ringtone.  If not, shows a dialog box with an explanation
     * when appropriate, then asks permission.
     *
     * @param requestType   The type of permission being requested.
     * @param trackIndex    The 0-based index of the selected track.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex)
    {
        // Keep track of what we're doing.
        pendingRequestType = requestType;
        // Stored before any prompt so onRequestPermissionsResult, the rationale dialog and
        // onActivityResult can find the request after the user answers.
        pendingTrackIndex = trackIndex;

        // Get permission to save the file.
        int hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission, a rationale dialog comes first when the system asks for
        // one; otherwise the request goes out directly. In both cases the request type doubles as
        // the request code.
        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Tell the user why we'd like permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Any button other than the positive one, which here means Cancel,
                                // drops the pending request.
                                switch (which)
                                {
                                    default:
                                        // Cancel.  Just return;
                                    {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask permission.
                                    {
                                        // pendingRequestType is the request code, so cases 1 to 3
                                        // in onRequestPermissionsResult match the sound type.
                                        ActivityCompat.requestPermissions(Audio504966.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        break;
                                    }
                                }
                            }
                        },
                        // Called if the user dismisses the confirm dialog box.
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Ask for permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        }
        else
        {
            // We already have permission to write the file.
            switch (requestType)
            {
                // Type 1 sets a ringtone, 2 a notification sound, 3 an alarm sound; any other type
                // does nothing but still clears the pending request.
                case 1:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The request is finished here, so nothing pending remains for a later callback to
            // resume.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the playlist from persistent storage.
     *
     * @param millisecs Any playlist file that is older than this value will be considered
     *                  expired and will not be loaded.  Use zero to load an expired playlist.
     */
    private void loadPlaylist(long millisecs)
    {
        // The load runs in the manager service, and its result comes back as a PlaylistManager
        // broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.action.LOAD",
                null,
                this,
                Audio504966_PlaylistManager.class);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504966_playlist.json");
        // Callers pass 86400000 ms, which is one day, or 0 to accept a file of any age.
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    /**
     * Fills in the track info fields from the specified track and stream.
     *
     * @param item          The audio item.
     * @param streamInfo    The stream info.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        // Fills the fields for a live stream: title and description come from the item, a status
        // block comes from the stream info, and artist, album and year are emptied.
        String metadata;
        // StreamInfo.empty() is compared by reference, so only that returned object or null takes
        // the title-only branch.
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            // Build the title and metadata strings.
            String eoln = System.getProperty("line.separator");
            // Example: item title Radio and song title Tune give "Radio", two line separators,
            // then "Tune". An empty song title leaves just "Radio".
            if (streamInfo.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + eoln + eoln + streamInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online. The status line and
            // the four listener and bitrate lines are joined with the platform line separator.
            metadata = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    eoln +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                    eoln +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                    eoln +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                    eoln +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            // We couldn't get stream information.  Default to just the title.
            trackInfoTitle = item.title;
            metadata = "";
        }

        // Artist, album and year are always empty on this path, so onPrepareDialog hides those
        // rows and shows the status block in the shoutcast row.
        trackInfoShoutcast = metadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Displays a dialog with information about the specified track and stream.
     *
     * @param item          The audio item.
     * @param streamInfo    The stream info.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // The lookup state is cleared on the calling thread before posting, so a save in between
        // no longer records GettingTrackInfo.
        infoTask = null;
        infoItem = null;
        if (handler != null)
        {
            // The dialog work is posted to the UI-thread handler, so it runs there whichever
            // thread calls this method.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the progress dialog box.
                    removeDialog(3);

                    // Initialize the dialog box information.
                    setTrackInfo(item, streamInfo);
                    // Each new result opens the dialog scrolled to the top, replacing any restored
                    // offset.
                    trackInfoScrollY = 0;

                    // Show track information.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info lookup, so onSaveInstanceState no longer saves it.
     */
    void resetTrackInfoState()
    {
        infoTask = null;
        infoItem = null;
    }

    /**
     * Runs after the track info fields are set: a new info dialog starts scrolled to the top, and
     * a dialog 2 view that already exists shows the new fields.
     */
    void refreshTrackInfoViews()
    {
        // Unlike onPrepareDialog, it does not check showingTrackInfo; it only needs trackInfoView.
        trackInfoScrollY = 0;
        // Without a dialog view the fields simply wait for onPrepareDialog to apply them when
        // dialog 2 is shown.
        if (trackInfoView == null)
        {
            return;
        }
        TextView view = trackInfoView.findViewById(R.id.title_text);
        if (view != null)
        {
            view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
        }
        bindTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        bindTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        bindTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        bindTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        bindTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription);
    }

    /**
     * trackInfoView must be non-null; refreshTrackInfoViews returns early otherwise, so this
     * method never sees null.
     */
    private void bindTrackInfoRow(int headingId, int lineId, int textId, String value)
    {
        // As in onPrepareDialog: heading, line and text show together when the value is non-empty.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null)
        {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null)
        {
            line.setVisibility(visibility);
        }
        TextView text = trackInfoView.findViewById(textId);
        if (text != null)
        {
            // Text is set only for a visible row, so a hidden row keeps its previous text.
            if (visibility == View.VISIBLE)
            {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
    }

    /**
     * Prepares dialog 2 without reading the track info fields: the lookup ends here too.
     */
    void hideTrackInfoProgress()
    {
        infoTask = null;
        infoItem = null;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
        {
            return;
        }

        // Start playing the selected track.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each entry uses its group ID for the action and the track index as its item ID;
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // No entries at all are added for a missing playlist or an invalid index.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // Track info is offered only when the item exists. Otherwise a generic header is used, but
        // the sound and share entries are still added.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(
                    6,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone entry also needs telephony, and hasTelephony is true when no TelephonyManager
        // is available.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(1,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(2,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(3,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(4,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Return the activity title, suitable for analytics.
        return getString(R.string.Audio504966_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Return the activity type, suitable for analytics.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentLookup with the fixed parent name "material".
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Return true to display our toolbar, false to suppress it.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        // Code 50 is the write-settings screen started by setWriteSettingsWithPermission. If the
        // setting is now granted, the stored request is retried, which may still ask for storage
        // permission.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1)
                {
                    if (pendingTrackIndex != -1)
                    {
                        // Try setting the ringtone again.
                        setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                }
            }
            else
            {
                // Without the setting the stored request is dropped, so a later permission answer
                // cannot act on it.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        // Play hands the service this playlist and starts it at the playlist's current index, or 0
        // without a playlist. With no service reference the click does nothing.
        if (id == R.id.play)
        {
            // Start or continue playing the current playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // PLAYER_TYPE is always 0 from this activity, both here and when binding in
                // onStart.
                intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause playback.
            if (audioService != null)
            {
                startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            // Stop playback.
            if (audioService != null)
            {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While this playlist is playing, the service moves to the previous track. Otherwise
            // only the playlist's selection moves and the list is redrawn; with no playlist a
            // toast is shown.
            if (isPlayingCurrentPlaylist())
            {
                // Start the previous song.
                startService(new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                // The current playlist is not playing.  Just move backwards in the
                // playlist.
                playlist.previous();
                // recyclerView is used without a null check; onCreate sets it and the code assumes
                // the layout has R.id.recycler.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Same three-way split as prev: the service's next action, a MANUAL move in the idle
            // playlist, or a no-playlist toast.
            if (isPlayingCurrentPlaylist())
            {
                // Start the next song.
                startService(new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                // The current playlist is not playing.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle the shuffle status.
            Playlist.ShuffleMode mode = getShuffleMode();
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL, so the button alternates
            // between the two.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Toggle the repeat status.
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast naming each
            // new mode.
            switch (mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Handles an item selected from the context menu.  The context menu is
     * displayed by a long-press on an item in the playlist.
     *
     * @param item  The selected menu item.
     * @return      True if the menu item was handled, false if it was not.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the selected menu item.
        int itemId = item.getItemId();
        // Item ID -1 goes straight to the superclass; our entries carry a track index there.
        if (itemId == -1)
        {
            // Not one of our menu items.  Pass it off to the superclass.
            return super.onContextItemSelected(item);
        }

        // The item ID contains the position of the item for which the
        // context menu was requested.  Get the group ID and figure out
        // what to do.
        int groupId = item.getGroupId();
        // Groups 1 to 4 and 6 come from onCreateItemContextMenu, and 11 to 19 are handled too.
        // Every handled group returns true, even when its checks stop it from doing anything.
        switch (groupId)
        {
            default:
                // Not one of our menu items.  Pass it off to the superclass.
                return super.onContextItemSelected(item);

            case 6:
            {
                // Track info.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // infoItem must be set before showDialog(3), because onPrepareDialog reads
                        // it to choose and start the lookup.
                        infoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 1:
            {
                // Without WRITE_SETTINGS the user is first sent to the system settings screen, and
                // onActivityResult retries the request if it is granted.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemId);
                    }
                    else
                    {
                        setWriteSettingsWithPermission(1, itemId);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemId);
                    }
                    else
                    {
                        setWriteSettingsWithPermission(2, itemId);
                    }
                }

                break;
            }

            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemId);
                    }
                    else
                    {
                        setWriteSettingsWithPermission(3, itemId);
                    }
                }

                break;
            }

            case 4:
            {
                if (shareMenuEnabled)
                {
                    // shareIntent stays null on any failure, so startActivity runs only with a
                    // built intent.
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String listeningText = buildListeningText(audioItem);
                            // Empty listening text falls back to listening_to with the app's name,
                            // as in the toolbar share.
                            if (listeningText.length() == 0)
                            {
                                listeningText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appLabelResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            case 11:
            {
                // Download the track and play it when enough of it is available.
                if (playlist == null)
                {
                    break;
                }

                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null)
                {
                    break;
                }

                // Only downloadable, non-live items are handled; others reach the break with no
                // feedback.
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // The system treats PendingIntents with equal intents and the same request
                    // code as one, and it ignores extras, so a fresh ID keeps each download's play
                    // intent separate.
                    int callbackCode = IdGenerator.next();
                    Playlist queue = playlist;
                    String title = audioItem.title;
                    // The PLAY intent targets AudioService directly, so it works even when no
                    // service is bound when the download finishes.
                    Intent playIntent = new Intent(
                            "com.velrorio.raja_blmlih.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                    if (queue != null)
                    {
                        // The playlist ID and manager prefix go along with the play intent, so the
                        // player can find this playlist later.
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_ID", queue.id);
                    }
                    playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio504966_PlaylistManager.getPrefix());
                    // TITLE is attached only for a non-empty title.
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.TITLE", title);
                    }

                    // Pass a load intent in so the player can restore the playlist.
                    Intent loadIntent = Audio504966_PlaylistManager.newLoadIntent(
                            this,
                            "Audio504966_playlist.json");
                    // The load intent lets the player restore the playlist from
                    // Audio504966_playlist.json when this activity is gone.
                    playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    // Create a pending intent to start playing when enough content has
                    // been downloaded.
                    PendingIntent pendingIntent = PendingIntent.getService(
                            this,
                            callbackCode,
                            playIntent,
                            0);
                    // A null PendingIntent shows an error toast and skips the analytics calls
                    // below.
                    if (pendingIntent != null)
                    {
                        // A bound cache service gets the request directly. Otherwise a DOWNLOAD
                        // intent carries the same uri with AUTOPLAY true and the PendingIntent to
                        // fire.
                        if (cacheService != null)
                        {
                            cacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            // Download the file and start the action when enough of the
                            // file has been downloaded.
                            Intent intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", true);
                            intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                    }
                    else
                    {
                        // Unable to create the pending intent.
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        break;
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            }

            case 12:
            {
                // Download the track.
                if (playlist == null)
                {
                    break;
                }

                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null)
                {
                    break;
                }

                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (cacheService != null)
                    {
                        // A plain download with no playback afterwards; the intent path states
                        // this with AUTOPLAY false.
                        cacheService.download(audioItem.uri);
                    }
                    else
                    {
                        // Set up an intent to download the file.
                        Intent intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }

                break;
            }

            case 13:
            {
                // Cancelling needs the bound cache service and has no intent fallback, so without
                // it nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Groups 14 and 15 both just play the track.
            case 14:
            case 15:
            {
                // Play the item.
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                // Pause acts only when the item is the current track of the playlist the service
                // is playing; it also resets startPosition and auto-play first.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    // Pause playback.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    // Stop playback.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Rewind resets playback to 0 for the current track and clears cached progress for any
            // track.
            case 18:
            {
                // Rewind the selected track to the beginning.
                if (audioService != null && playlist != null)
                {
                    boolean isSelected = false;
                    // The current track is also sought to 0 in the player. Another track only has
                    // its cached progress reset, which needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        isSelected = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        isSelected = true;
                    }

                    // The list is redrawn only if something was actually reset.
                    if (isSelected)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19:
            {
                if (playlist == null)
                {
                    break;
                }

                // Get the audio item.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null)
                {
                    break;
                }

                // Remove the item from the cache.
                if (cacheService != null)
                {
                    // A bound cache service deletes directly; otherwise a DELETE intent with the
                    // uri goes to AudioCacheService.
                    cacheService.deleteCached(audioItem.uri);
                }
                else
                {
                    Intent intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }

                break;
            }
        }

        // Return that we processed the menu item.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass runs first; the views looked up below come from the layout set through
        // setContentView().
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager.  Receiver registration is done in
        // onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Audio504966_activity_title);

        // Inflate the player controls.
        ViewStub controlStub = findViewById(R.id.music_controls);
        // The stub inflates music_controls. setInflatedId(-1) passes View.NO_ID, so the inflated
        // root keeps the ID from its own layout, which onToolbarSwatchReady then looks up.
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1);
            View controls = controlStub.inflate();
            if (controls == null)
            {
                // Nothing was inflated; hide the stub.
                controlStub.setVisibility(View.GONE);
            }
        }

        // Initialize player controls.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        // Each control found gets this activity as its click listener; missing controls are
        // skipped without error.
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Initialize the shuffle and repeat mode indicators.
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }

        // Initialize playlist.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is not null-checked here or in most later uses, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label resource is resolved only once per instance.
        if (appLabelResId == -1)
        {
            appLabelResId = AppInfo.getLabelResId(this);
        }

        // Check to see what we were doing before we stopped.
        boolean needLoadPlaylist = false;
        // A restored bundle brings back the dialog state, the lookup item, the title text and the
        // menu flags.
        if (savedInstanceState != null)
        {
            // Track info display.
            boolean isShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // If the dialog was showing or a lookup was in progress, needLoadPlaylist makes the
            // saved playlist load even when it has expired.
            needLoadPlaylist = isShowing;
            showingTrackInfo = isShowing;
            // The key LastBad7Html must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null)
            {
                needLoadPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll offset defaults to 0 when the dialog was not showing at save time,
            // because the key is then absent.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the status text.
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, so the text is in place before the service
            // connects.
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            // Get the progress bar state.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // If true, the Refresh button should be in the menu.
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Get the playlist expandable flag.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent that was used to start this activity.
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreating the activity does not auto-play
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // playFirstPending is cleared on every create.
        playFirstPending = false;

        // If we're not expanding or loading a playlist right now, then
        // just fill the queue.
        if (!Audio504966_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Only when the manager is idle: an expandable list is loaded from its file, and a
            // plain list is built here directly from the resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio504966_track_types,
                    R.array.Audio504966_track_files);
            if (playlistExpandable)
            {
                refreshAction = true;

                long duration;
                // 0 accepts an expired file while track info is involved. Otherwise a file older
                // than one day, 86400000 ms, is ignored and the manager reports that nothing was
                // loaded.
                if (showingTrackInfo || needLoadPlaylist)
                {
                    // Track info is being shown; load the playlist even if it expired.
                    duration = 0L;
                }
                else
                {
                    duration = 86400000L;
                }

                // Load the saved playlist if it hasn't expired.
                loadPlaylist(duration);
            }
            else
            {
                // Fill in the playlist right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path and modes are used by expandPlaylist, so both ways of building the
                // playlist agree.
                expander.path = "Audio504966/playlist_945686_833103_504966";
                expander = expander.addTracks(this,
                        R.array.Audio504966_track_files,
                        R.array.Audio504966_track_titles,
                        R.array.Audio504966_track_descriptions,
                        R.array.Audio504966_track_types);

                // Set properties.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from the preferences, which take priority over the playlist's own
                // values.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // Expand the playlist.
                playlist = expander.build();

                // Fills the adapter and may start auto-play if the service is already bound.
                refreshList();
            }
        }
        else
        {
            // Fresh start only; after recreation these flags were restored from the bundle.
            if (savedInstanceState == null)
            {
                refreshAction = Playlist.isExpandable(
                        this,
                        R.array.Audio504966_track_types,
                        R.array.Audio504966_track_files);
                playlistExpandable = refreshAction;
            }

            // While an expansion is running, the refresh animation is requested. It waits in
            // progressPending until the menu exists.
            if (Audio504966_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Allow volume controls to change the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the content ad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the screen rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation is stored once and never refreshed here.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Set the toolbar colors.  This gets called again when we have a swatch color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Dialog 2 wraps a freshly inflated audio_track_info view kept in trackInfoView.
            // onPrepareDialog fills it each time it is shown.
            case 2:
            {
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // save does not ask for the dialog again.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                return alertDialog;
            }
            // Dialog 3 is the indeterminate progress dialog shown while a lookup runs; the lookup
            // itself starts in onPrepareDialog.
            case 3:
            {
                // Get track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task with interruption, clears the lookup state and
                        // removes the dialog so it is built fresh next time. With no task, cancel
                        // only closes the dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When visible, share is pinned in the toolbar with its icon. Otherwise the item is
        // removed, so onOptionsItemSelected never sees it.
        if (shareMenuVisible)
        {
            // Display the menu item in the toolbar.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null)
            {
                // Show the item in the toolbar.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            // Make sure the menu item is removed from the toolbar.
            menu.removeItem(R.id.share);
        }

        // Show the Refresh menu item only if it should be there.
        if (refreshAction)
        {
            // refreshItem is kept for the animation, and a start recorded earlier in
            // progressPending runs now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Without the Refresh action, refreshItem stays null, so startRefreshAnimation only
            // records progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The running lookup is cancelled and the lookup state cleared before the superclass tears
        // the activity down.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId())
        {
            // Always answers that there is no current track.
            case R.id.goto_current_track:
            {
                // Tell the user that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Save the playback state.
                savePlaybackState();

                // The list position and state are saved first, then the manager is asked to
                // rebuild the playlist from resources.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat entries count as handled only with a playlist. Shuffle entries are never
                // marked handled, so after changing the mode they also reach the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.share:
            {
                // Get the text for the track that the user is listening to.
                String listeningText = "";
                // If the service is unbound or not prepared, the selected item is shared.
                // Otherwise the service's now playing text is used, plus the uri of a remote
                // current item.
                if (audioService == null || !audioService.isPrepared())
                {
                    // Not playing.  If there's a playlist and something is selected,
                    // show the selected item.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        listeningText = buildListeningText(playlist.getCurrentItem());
                    }
                }
                else
                {
                    // We're playing.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null)
                    {
                        if (nowPlaying.length() > 0)
                        {
                            // The no_track placeholder is never shared as a title.
                            if (!nowPlaying.equals(getString(R.string.no_track)))
                            {
                                listeningText = getString(R.string.listening_to, nowPlaying);
                            }
                        }
                    }

                    // For streams, also add the URL.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (listeningText.length() > 0)
                            {
                                listeningText += " ";
                            }

                            listeningText += audioItem.uri;
                        }
                    }
                }

                // With nothing else to share, the text names the app instead.
                if (listeningText.length() == 0)
                {
                    // Nothing to share.
                    listeningText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appLabelResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                // Stop playback.
                if (audioService != null)
                {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                // Counts as handled even with no service to stop.
                handled = true;
                break;
            }
        }

        // If we didn't do anything, let the superclass handle it.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                // Handled.
                return true;
            }

            // Not handled.
            return false;
        }

        // Handled.
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // List position and playback state are saved on every trip to the background, not just on
        // refresh.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Content is applied only while showingTrackInfo is true. Each row's heading, line
                // and text are shown together for a non-empty value and hidden otherwise.
                if (showingTrackInfo)
                {
                    // If there is no view, we just bail.
                    if (trackInfoView != null)
                    {
                        // Title
                        TextView view = trackInfoView.findViewById(R.id.title_text);
                        if (view != null)
                        {
                            String text;
                            // An empty or null title shows track_has_no_title rather than a blank
                            // line.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                text = trackInfoTitle;
                            }
                            else
                            {
                                text = getString(R.string.track_has_no_title);
                            }
                            view.setText(text);
                        }

                        // Artist
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                        // Artist row: shown with its text when non-empty; an empty string, as set
                        // by the stream path, hides it.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null)
                            {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null)
                            {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        // Album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = trackInfoView.findViewById(R.id.album_text);
                        // Album row, with the same rule as the artist row.
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null)
                            {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null)
                            {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        // Year
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = trackInfoView.findViewById(R.id.year_text);
                        // Year row, with the same rule.
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null)
                            {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null)
                            {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast status
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                        // The shoutcast row holds the stream status block built in setTrackInfo;
                        // tag-based results leave it empty and hidden.
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null)
                            {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null)
                            {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        // Description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                        // The saved scroll is restored only in this branch, so with no description
                        // the dialog opens at the top.
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null)
                            {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                // Scroll to the requested position.
                                final ScrollView scroll;
                                scroll = trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null)
                                {
                                    // The scroll is posted to the view's queue instead of being
                                    // done now, so it runs after the fields above have been
                                    // applied.
                                    scroll.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionView != null)
                            {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            // Dialog 3 starts the lookup for infoItem: live streams fetch station metadata, assets
            // read tags through a file descriptor, and other items read tags from their uri.
            case 3:
            {
                final AudioItem item = infoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A null uri or one equal to lastBadHtml skips the fetch and shows the
                        // dialog at once with StreamInfo.empty(), so only the title and
                        // description appear.
                        if (!isNewHtml(item.uri))
                        {
                            // Already checked this page.
                            showTrackInfo(item, StreamInfo.empty());
                            break;
                        }

                        infoItem = item;
                        MetadataFetchTask.LoadCallback callback = new TrackLoadCallback(this, item);

                        // Go out to the website to get the station status.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        // The task is stored before execute, so the progress dialog's cancel can
                        // reach it as soon as it runs.
                        infoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        infoItem = item;
                        // Both tag paths share one callback that fills the dialog from the result.
                        TrackInfoCallback callback = new TrackInfoReadyCallback(this, item);
                        if (item.isAsset())
                        {
                            // Asset file.
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            infoTask = assetTask;
                            try
                            {
                                // Open the asset for the track.
                                String path = item.uri;
                                // Assets inside a playlist folder are opened as folder/uri. For
                                // example, folder music and uri a.mp3 open music/a.mp3; a null or
                                // empty folder uses the uri alone.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + '/' + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException ex)
                            {
                                // A failed open clears the lookup and posts EmptyTrackInfoTask for
                                // the item instead; the return skips the break.
                                ex.printStackTrace();
                                infoTask = null;
                                this.infoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new EmptyTrackInfoTask(this, item));
                                }
                                return;
                            }
                        }
                        else
                        {
                            // Normal file, not an asset.
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // With no item to fetch, for example after a restore with no fetch in
                    // progress, the progress dialog is removed and a toast says so.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoFailureTask(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the current state of the shuffle and repeat menu
        // items.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // The submenu entry that matches the current shuffle mode is checked. The mode comes from
        // the preferences first, so it matches what the indicators show.
        if (menuItem != null)
        {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int selectedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(selectedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                int selectedId;
                switch (repeat)
                {
                    // Unknown modes fall through to OFF, so selectedId is always assigned.
                    default:
                        // Fall through.
                    case OFF:
                    {
                        selectedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        selectedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        selectedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = repeatMenu.findItem(selectedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Codes 1 to 3 are the sound types that setRingtoneWithPermission used as request codes.
        // An empty grantResults, which the system sends when the request is interrupted, does
        // nothing.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0)
                {
                    // Only the first result is checked, since each request asks for the single
                    // storage permission.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // We have permission.  Go ahead and set the ringtone.
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // We have permission.  Go ahead and set the notification
                        // sound.
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // We have permission.  Go ahead and set the alarm
                        // sound.
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared for every code, including codes passed to the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed. EXPANDED status re-expands, SAVED reloads a
        // file up to one day old, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio504966_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save the current state in case the orientation changes
        // or we are otherwise reloaded.
        super.onSaveInstanceState(outState);
        // GettingTrackInfo is written only during a lookup, so onCreate restores a null infoItem
        // otherwise.
        if (infoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        // lastBadHtml is saved even when null; a null value simply restores as null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows. Otherwise the key is
        // left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Save the view position in case the user scrolled around.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The fields are saved unconditionally, null included, so a restored dialog shows exactly
        // what was on screen.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The animation request and the menu flags travel with the state, so the Refresh item and
        // its spinner come back after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // See which type of player we're using.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the player service.
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before bindService, so a second onStart or a playTrack while
            // connecting does not bind twice.
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.velrorio.raja_blmlih.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // PLAYER_TYPE 0 matches what the play intents from this activity carry.
            intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receivers.
        if (audioServiceReceiver == null)
        {
            // The player receiver listens for state, now playing text, position, track and error
            // broadcasts. Registration only happens when the field is null, and onStop nulls it
            // again, so each start registers once.
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // SetRingtoneService reports success or failure with these two actions.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrorio.raja_blmlih.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // This receiver listens for every PlaylistManager result for this activity's playlist
        // file.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the playlist and player status.
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable)
        {
            // The save is skipped while the manager is already saving or expanding, so two writers
            // never handle the file at once.
            if (!Audio504966_PlaylistManager.isSavingOrExpanding(this))
            {
                // Save the current playlist in persistent storage.
                savePlaylist();
            }
        }

        // Cancel any background tasks.
        if (cacheTask != null)
        {
            // Cancelling with interruption lets the loops in doInBackground stop at their next
            // isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the player service.
        if (serviceBound || serviceBinding)
        {
            // unbindService also runs when only a bind was requested, so a connection still in
            // flight is released.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receivers.
        if (audioServiceReceiver != null)
        {
            // Each receiver is unregistered and nulled, so onStart can register a fresh one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear some references.  statusText is saved in onSaveInstanceState().
        titleView = null;
        // The seek bar and title view are dropped; updateNowPlaying and setTitleText look them up
        // again.
        seekBar = null;

        // The refresh spinner and the time blink both stop while the activity is not visible.
        stopRefreshAnimation();
        stopBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int armedSwatch)
    {
        // Handle the swatch color.
        if (swatch != -1)
        {
            // -1 means no swatch arrived: the controls background keeps its color, and only the
            // armed swatch is passed on to set the control colors.
            swatchColor = swatch;

            // Update the player controls background.
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(swatchColor);
            }
        }

        // Apply the colors.
        applyToolbarColors(armedSwatch);
    }

    /**
     * Applies the correct colors to the player controls.
     *
     * @param color The color passed into the onToolbarSwatchReady method, or -1.
     */
    private void applyToolbarColors(int color)
    {
        // With -1 the control color comes from the toolbar theme's active color, or keeps its
        // previous value if the theme attribute does not resolve.
        if (color == -1)
        {
            // We don't have a valid toolbar color.  Load the player control colors
            // from the current theme.
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0)
            {
                color = ThemeUtils.getActiveColor(ThemeUtils.themedContext(this, resourceId));
                controlColor = color;
            }
        }
        else
        {
            controlColor = color;
        }

        // Compute the inactive control color from the control color.
        inactiveColor = controlColor;
        // inactiveColor starts equal to controlColor and is dimmed from it through the toolbar
        // theme when that resolves.
        int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, resourceId), controlColor);
        }

        // Play, pause, prev, next and the time and title texts use controlColor.
        ImageView itemView = findViewById(R.id.play);
        if (itemView != null)
        {
            itemView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        itemView = findViewById(R.id.pause);
        if (itemView != null)
        {
            itemView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        ImageView itemImage = findViewById(R.id.prev);
        if (itemImage != null)
        {
            itemImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        itemImage = findViewById(R.id.next);
        if (itemImage != null)
        {
            itemImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator later recolor them by mode.
        itemImage = findViewById(R.id.indicator_shuffle);
        if (itemImage != null)
        {
            itemImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        itemImage = findViewById(R.id.indicator_repeat);
        if (itemImage != null)
        {
            itemImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private boolean isNewHtml(String html)
    {
        // Callers pass a stream uri. It is true unless the uri is null or equal to lastBadHtml.
        return (html != null && !html.equals(lastBadHtml));
    }

    private static String formatTime(int millis)
    {
        // Delegates to TimeFormatter, the same formatting updateNowPlaying uses.
        return TimeFormatter.format(millis);
    }

    /**
     * Returns true if the cache has a file with the given name on disk.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        // False without a bound cache service or a non-empty file name. Otherwise it checks
        // whether the path the service gives for that name exists on disk.
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite is only available on API 23 and later.
        boolean result = true;
        // Below API 23 there is no runtime check, so the setting counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)   // 23
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony()
    {
        // TelephonyManager.getPhoneType returns PHONE_TYPE_NONE if the device has
        // no telephony stack.
        TelephonyManager tpm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone entry stays
        // available.
        return tpm == null || tpm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then after the user agrees opens the system write-settings screen for
     * this package with request code 50. onActivityResult resumes or drops the request.
     */
    private void setWriteSettingsWithPermission(final int requestType, final int trackIndex)
    {
        // Save the request information before we display the confirm dialog box.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Tell the user why we'd like permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            default:
                                // Cancel.  Just return.
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Start the WRITE_SETTINGS activity so the user can
                                // grant us permission.  If the user returns with
                                // permission, we'll try to set the ringtone in
                                // onActivityResult.
                                Intent changeIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI takes the user straight to this app's entry in
                                // the write-settings screen.
                                changeIntent.setData(Uri.parse("package:com.velrorio.raja_blmlih"));
                                startActivityForResult(changeIntent, 50);
                                break;
                            }
                        }
                    }
                },
                // Called if the user dismisses the confirm dialog box.
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Makes the service's playlist match the newly loaded playlist.
     *
     * @param newPlaylist   The newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Makes the service hold newPlaylist. When the service was playing an equal list, its
        // current track and player state carry over.
        if (audioService != null && newPlaylist != null)
        {
            // Get the active playlist, if it exists.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                // If the service's list does not match, only one that isSameAs newPlaylist
                // continues; any other list returns early and leaves the service untouched.
                if (!servicePlaylist.matches((Object)playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // If the saved index is -1 or points at a different item than the one the
                    // service plays, the playing item is looked up in newPlaylist, first as an
                    // item and then by uri.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem()))
                    {
                        // Select the current item instead of whatever was saved.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // An index not found, -1, is invalid, so the selection from the loaded file
                    // stays.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copy the player state to the new playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // Make sure that the audio service is using the same object
            // as the activity.
            audioService.setPlaylist(newPlaylist);
            // The service now holds the same object as the activity, and startPosition is reset as
            // in every other hand-off.
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the last one. Null or empty
     * messages, such as from the options menu entries, show nothing.
     */
    private void showToast(String message)
    {
        if (message != null)
        {
            if (message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shared by showToast and created on first use.
     */
    private Toast toast = null;

    /**
     * Maps TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resourceId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                {
                    resourceId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION:
                {
                    resourceId = R.string.notification_sound;
                    break;
                }
                default:
                {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
            }
        }
        else
        {
            resourceId = R.string.alarm_sound;
        }
        return getString(resourceId);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, stores its name under
     * REPEAT_MODE in getPrefs, then shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Update the audio service if we have one.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Update the playlist if we have one.
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Update the indicator.
        updateRepeatIndicator(mode);

        // Save the repeat mode in the preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes before returning, so the next getRepeatMode sees the new name.
                editor.commit();
            }
        }

        showToast(toastMessage);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF draws the plain repeat icon in inactiveColor. ONE_TRACK draws the repeat-one icon in
        // controlColor, and ALL_TRACKS the plain icon in controlColor.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;

            // Show the correct bitmap state.
            switch (mode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            // The final filter uses SRC_IN with the color chosen by the case.
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the selected track as a ringtone, notification sound or alarm sound.
     *
     * @param position  The 0-based position of the track in the playlist.
     * @param soundType The type of sound.  Can be
     *                  RingtoneManager.TYPE_RINGTONE,
     *                  RingtoneManager.TYPE_NOTIFICATION, or
     *                  RingtoneManager.TYPE_ALARM.
     */
    private void setAsSound(int position, final int soundType)
    {
        // Check to see if we have external storage.
        String state = Environment.getExternalStorageState();
        // The sound needs mounted external storage. Each failure below shows a toast naming the
        // sound type and returns before the service is started.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            // No external storage.
            Toast.makeText(Audio504966.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected audio item.
        AudioItem item = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
            }
            if (item != null)
            {
                // Live streams cannot be saved as a sound file.
                if (item.type.isLiveStream())
                {
                    // Unable to set sound for live streams.
                    Toast.makeText(Audio504966.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only ringtones need telephony; notification and alarm sounds go ahead on devices
                // without it.
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                {
                    // We can't set the ringtone without telephony.
                    Toast.makeText(Audio504966.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(Audio504966.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(Audio504966.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Let the service set the sound.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item and the playlist folder go to SetRingtoneService, which reports back through
        // SetRingtoneReceiver's actions.
        intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // Set the play and pause button visibilities.  We have to
        // consider the current playlist, in case the play button was
        // clicked before the playlist was initialized.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        // Exactly one of play or pause is visible whenever both buttons exist.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the text of the total time view.
     *
     * @param duration The formatted duration of the current track.
     */
    private void setTotalTimeText(String duration)
    {
        // The view is looked up lazily and then kept; onStop does not clear it.
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(duration);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTitleText(String text)
    {
        // statusText is updated even if no title view is found, so the text is still saved and
        // restored.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Makes the given track current and asks the audio service to play it.
     *
     * @param position  The 0-based index of the track.
     */
    private void playTrack(int position)
    {
        // The playlist selection moves even without a service. Playback starts only if the adapter
        // has an item at that position and a service reference exists.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so an index the adapter lacks yields null and nothing
        // plays.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // TRACK_INDEX tells the service which track of the playlist just handed over to start.
            intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear the title view so it is looked up again.
            titleView = null;

            // If we're no longer bound, bind now.
            if (!serviceBound)
            {
                // If not bound, the same play intent is used to bind, and playerConnection then
                // calls updateNowPlaying instead of this method.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * Updates the seek bar, times, title and play buttons from the audio service.
     */
    private void updateNowPlaying()
    {
        // The seek bar is looked up fresh each time; without it nothing is updated, not even the
        // buttons.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // Live values are shown only when the service plays this activity's playlist. Otherwise
        // the idle state below is used.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when there is no title view yet, no text, or the
                // no_track placeholder, so an error message already shown stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getCurrentPosition();
                String time;
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    time = TimeFormatter.format(pos);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);

                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 instead of formatting -1.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying())
                {
                    // Starts the once-a-second progressUpdater loop, which ends by itself when
                    // playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call. A user drag seeks only while this playlist
            // plays, but always updates the time text.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            // Buttons follow the service's playing flag, further checked in updatePlayButtons.
            updatePlayButtons(audioService.isPlaying());
            return;
        }

        // Nothing of ours is playing.
        seekBar.setEnabled(false);
        // Idle state: the bar is reset and disabled, both times read 0:00, the title becomes
        // no_track, the blink stops, and the list is redrawn.
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike updateNowPlaying it keeps a seek bar it already has and touches nothing but the
     * position and time text.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The playlist goes to the manager through a static hand-off, set before the SAVE intent
     * starts, and the manager writes it to Audio504966_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.action.SAVE",
                null,
                this,
                Audio504966_PlaylistManager.class);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504966_playlist.json");

        // Hand the current playlist to the PlaylistManager.
        Audio504966_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the PlaylistManager to expand the playlist from resources, then
     * broadcast it and save it.
     */
    private void expandPlaylist()
    {
        // The application context is used, so the manager's work is not tied to this activity's
        // lifetime.
        Intent intent = new Intent(
                "com.velrorio.raja_blmlih.Audio504966.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio504966_PlaylistManager.class);

        // Pass the expander parameters.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Path and modes match the direct build in onCreate. The expander is built without
        // addTracks, and the manager fills it from the four resource arrays passed below.
        expander.path = "Audio504966/playlist_945686_833103_504966";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio504966_PlaylistManager.setCurrentPlaylist(expander.build());

        // Tell the manager to expand the playlist then broadcast it and save it.
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504966_track_files);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504966_track_titles);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504966_track_descriptions);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504966_track_types);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504966_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager saves the result, which is why PLAYLIST_EXPANDED
        // does not call savePlaylist.
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The refresh animation started below is stopped by PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startService(intent);

        // Start the refresh animation.
        startRefreshAnimation();
    }

    /**
     * Fills the list of items from a playlist.
     */
    private void refreshList()
    {
        // If the control isn't there, we just return.
        if (recyclerView == null)
        {
            return;
        }

        // Create a new adapter.
        if (recyclerView.getAdapter() == null)
        {
            // The adapter gets this activity three times, as context and as its click and context
            // menu listener; later calls only swap in the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio504966));
        }
        else
        {
            // Update the existing adapter with the new playlist.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the first fully visible row saved by savePlaybackState, defaulting
            // to 0.
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        // Do we need to start playing a song?
        if (playlist != null && audioService != null)
        {
            // Auto-play runs only if the service is stopped, or paused on a different playlist.
            // For example, if it is paused on this same list, nothing restarts.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                boolean shouldAutoplay =
                        audioService.isStopped() ||
                                audioService.isPaused() && !isCurrentPlaylist;
                if (shouldAutoplay)
                {
                    // Start playing the track automatically.
                    playTrack(autoPlayTrack);
                }
                // The auto-play track is consumed whether or not it played.
                autoPlayTrack = -1;
            }
            else
            {
                if (!playFirstPending)
                {
                    return;
                }
                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                boolean shouldAutoplay =
                        audioService.isStopped() ||
                                audioService.isPaused() && !isCurrentPlaylist;
                if (shouldAutoplay)
                {
                    // Start playing the track automatically.
                    playTrack(0);
                }
            }
            // Reached only when a play decision was made, so playFirstPending is cleared after one
            // attempt.
            playFirstPending = false;
        }
    }

    /**
     * Updates the shuffle indicator icon to show the given setting.
     *
     * @param mode  The shuffle mode to display
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL draws the shuffle icon in inactiveColor. SHUFFLE keeps the current icon and
        // uses controlColor.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;

            // Show the correct bitmap state.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = controlColor;
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes are read through the preferences, so the indicators match what was last saved.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the selected shuffle mode.
     *
     * @param mode  The desired shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Update the playlist if we have one.
        if (playlist != null)
        {
            // Switching to SHUFFLE reshuffles this playlist each time it is chosen, even if it was
            // already shuffled.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update the audio service's playlist if we have one.
        Playlist serviceQueue;
        if (audioService != null)
        {
            serviceQueue = audioService.getPlaylist();
        }
        else
        {
            serviceQueue = null;
        }
        // The service's queue gets the mode too. It is shuffled itself only when hasSameOrder says
        // its order differs from this playlist's.
        if (serviceQueue != null)
        {
            serviceQueue.shuffleMode = mode;

            // Shuffle the queue unless it already shares the playlist's order.
            boolean sharesOrder;
            if (playlist != null)
            {
                sharesOrder = serviceQueue.hasSameOrder(playlist);
            }
            else
            {
                sharesOrder = false;
            }
            if (mode == Playlist.ShuffleMode.SHUFFLE && !sharesOrder)
            {
                serviceQueue.shuffle();
            }
        }

        // Update the indicator.
        updateShuffleIndicator(mode);

        // Save the shuffle mode in the preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored under PLAYLIST_MODE in getPrefs, which getShuffleMode reads
                // first.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        showToast(toastMessage);
    }

    /**
     * Returns the selected shuffle mode from the preferences, the playlist
     * or the audio service.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // See if we saved the playlist mode in the preferences.
        SharedPreferences prefs = getPrefs();
        // With preferences, the default SEQUENTIAL name means the mode is never null. The playlist
        // and service fallbacks apply only if getPrefs returns null, and a stored name that is not
        // a constant makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If we didn't, get it from the current playlist.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    // Not bound yet.
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // See if we saved the repeat mode in the preferences.
        SharedPreferences prefs = getPrefs();
        // Same order as getShuffleMode: the REPEAT_MODE preference with default OFF, then the
        // playlist, then the service.
        Playlist.RepeatMode mode = null;
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // If we didn't, get it from the current playlist.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    // Not bound yet.
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    private void startRefreshAnimation()
    {
        // If the menu item isn't there yet, remember that we need to start
        // the animation.
        if (refreshItem != null)
        {
            // Expanding the refresh item's action view shows the animation, and the pending flag
            // is cleared because the request was served.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also drops a request that was still pending, so a later onCreateOptionsMenu does not
        // start it.
        progressPending = false;
    }

    /**
     * Saves the list position and playback state in the activity preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition is -1 when no row is fully visible, and that
            // is saved as 0.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1)
            {
                // Empty list.
                topIndex = 0;
            }
            // getPreferences(Context.MODE_PRIVATE) is this activity's own private file, separate from getPrefs.
            // refreshList reads listIndex from it.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topIndex);

                    // playerState and the current index are saved only when a playlist exists;
                    // otherwise only listIndex is written.
                    if (playlist != null)
                    {
                        // Save the current playback state and position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // This file holds the shuffle and repeat modes.
        return getSharedPreferences("com.velrorio.raja_blmlih.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Used to decide whether controls and player broadcasts concern this activity's list; it is
     * false while either the service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Get a value indicating whether the audio service is playing
        // the current playlist.
        return
                audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist());
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            // The blinker only runs while the current playlist is paused, as started from
            // playerConnection, the player receiver and PlaylistManagerReceiver.
            blinker.start();
        }
    }

    private void stopBlink()
    {
        if (blinker != null)
        {
            // The blinker is stopped only once the time view has been looked up, and the view is
            // then made visible so a stop never leaves it hidden.
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by its which argument;
        // dismissing by back or an outside touch goes to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Background pass over the playlist that reconciles each tracked cache entry with the files on
     * disk and the player state. It returns whether anything changed, so onPostExecute can redraw
     * the list.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Audio504966 activity;

        @Override
        protected Object doInBackground(Object[] parameters)
        {
            Playlist playlist = activity.playlist;
            boolean wasChanged = false;
            if (playlist != null && activity.cacheService != null)
            {
                // Both preference reads happen once per run; with caching off, every complete
                // entry is treated as missing its file.
                boolean cacheFiles = CachePreferences.isCacheEnabled();
                boolean downloadFiles = CachePreferences.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // The isCurrentItem variable means "current playlist and current item".
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // playingItem is the service's current item only when the service plays this
                    // list; otherwise it is AudioItem.empty().
                    AudioItem playingItem =
                            isCurrentPlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops at the next item once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        // Get the audio item.
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String url = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(playingItem);
                        // Untracked uris skip the cache checks but can still get a player status
                        // below.
                        if (activity.cacheService.isTracked(url))
                        {
                            CacheItem item = activity.cacheService.getItem(url);
                            // A complete entry becomes incomplete when caching is off or its file
                            // is gone.
                            if (item.complete)
                            {
                                // Mark the item incomplete if its file is gone.
                                if (!(cacheFiles && activity.isCachedFilePresent(item.fileName)))
                                {
                                    activity.cacheService.setComplete(url, false);
                                    wasChanged = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED but incomplete entry becomes complete if its file
                                // exists; otherwise its status goes back to NONE. Either way it
                                // counts as a change.
                                if (cacheFiles && activity.isCachedFilePresent(item.fileName))
                                {
                                    activity.cacheService.setComplete(url, true);
                                }
                                else
                                {
                                    // The file has been deleted.
                                    activity.cacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.NONE);
                                }

                                wasChanged = true;
                            }

                            // state comes from the CacheItem fetched before the updates above.
                            CacheItem.CacheState state = item.state;
                            // Queued entries download when downloads are allowed. Otherwise,
                            // PLAYING or STREAMING entries that are not the current item are set
                            // to STOPPED.
                            if (downloadFiles && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    // Download it.
                                    activity.cacheService.download(audioItem.uri);
                                }
                            }

                            // Playing or streaming items that aren't current are stopped.
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentItem))
                            {
                                activity.cacheService.setStatus(
                                        url,
                                        CacheItem.CacheState.STOPPED);
                                wasChanged = true;
                            }
                        }

                        // See if this file is playing right now.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            // The current item gets STREAMING, PLAYING or PAUSED from the service.
                            // In any other state the continue skips it, so it is not counted as a
                            // change.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.PLAYING);
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                activity.cacheService.setStatus(
                                        url,
                                        CacheItem.CacheState.PAUSED);
                            }
                            wasChanged = true;
                        }
                    }
                }
                else
                {
                    // The audio service isn't bound.  We can still check the disk
                    // to verify that we haven't lost files.
                    int count = activity.playlist.size();
                    // Without the service only the file checks run, and player statuses are left
                    // as they are.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.cacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.complete)
                            {
                                // A complete entry whose file is still present needs no change.
                                if (cacheFiles && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    continue;
                                }

                                // The file is gone; mark it incomplete.
                                activity.cacheService.setComplete(url, false);
                            }
                            else
                            {
                                // Incomplete entries other than DOWNLOADED are left alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cacheFiles && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.cacheService.setComplete(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.NONE);
                                }
                            }

                            wasChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Return a value indicating whether we made any updates.
            return new Boolean(wasChanged);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean resultObject = (Boolean)result;
            // The list is redrawn only when the run was not cancelled and something changed.
            if (!isCancelled() && resultObject && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into control updates, and ignores every one of them unless the
     * service plays this activity's playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing our playlist.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.velrorio.raja_blmlih.extra.STATE");
                intent.getIntExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);

                // STATE must hold a PlaybackState name, since valueOf throws for null or unknown
                // text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the new track's text, switches to the pause button and
                    // resets the position before playback begins.
                    case Preparing:
                    {
                        // Display the current file.
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // A stop blanks the title unless it already shows the no_track placeholder, so
                    // a stale track name does not stay.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                        }
                        break;
                    }

                    // Playing runs the full updateNowPlaying, which also restarts the progress
                    // polling.
                    case Playing:
                    {
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }

                    // Paused shows the play button and blinks the time.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    }
                }

                // Update the playlist control.  This should highlight the correct item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so the row icons follow the new state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int position = intent.getIntExtra("com.velrorio.raja_blmlih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if ("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.velrorio.raja_blmlih.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Non-empty text is blanked instead while the
                // service is stopped and the title is not the placeholder.
                if (message != null && message.length() != 0)
                {
                    // Don't display the title if the audio service is stopped.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        message = "";
                    }
                }
                else
                {
                    message = getString(R.string.no_track);
                }

                setTitleText(message);
            }

            // Process an error notification.
            else if ("com.velrorio.raja_blmlih.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives both SetRingtoneService actions; neither changes the UI.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check to see which type of message we got.
            String action = intent.getAction();

            // See if a ringtone was set.
            if ("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone was set.
            }

            // See if an error occurred.
            else if ("com.velrorio.raja_blmlih.SetRingtoneService.ERROR".equals(action))
            {
                // Not set.
            }
        }
    }

    /**
     * Installs playlists the manager loaded or expanded, falls back to expanding when nothing was
     * loaded, and stops the refresh animation on expansion results.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check to see which type of message we got.
            String action = intent.getAction();

            // See if a playlist was loaded.
            if ("com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playFirst is computed against the old playlist before it is replaced. It is true
                // when the service has no list or plays one equal to this activity's.
                boolean playFirst = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Get the repeat and shuffle modes.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Get the new current playlist.
                Playlist loadedPlaylist = Audio504966_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Modes come from the preferences and override whatever the loaded file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Make sure that the AudioService is using the same object as the activity.
                    syncServicePlaylist(playlist);

                    // Refresh the list.
                    refreshList();

                    // Indicators are redrawn after the modes are applied to the new list.
                    updateIndicators();

                    // Save the new playlist.
                    savePlaylist();

                    // The service gets the new object when it had no list or was playing this one,
                    // even if syncServicePlaylist returned early.
                    if (playFirst)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Only the loaded path refreshes the controls and blink here; the expanded
                    // path relies on later player updates.
                    updateNowPlaying();

                    // Blink the time if the current playlist is paused.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }

            // The playlist was not loaded, so expand it.
            else if ("com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or expired file leads to a fresh expansion from the resource arrays.
                expandPlaylist();
            }

            // See if the playlist was expanded.
            else if ("com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-off as PLAYLIST_LOADED, except the list is not saved again and the
                // controls are not refreshed.
                boolean playFirst = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Get the repeat and shuffle modes.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Get the new current playlist.
                Playlist loadedPlaylist = Audio504966_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Make sure that the AudioService is using the same object as the activity.
                    syncServicePlaylist(playlist);

                    // Refresh the list.
                    refreshList();

                    updateIndicators();

                    if (playFirst)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            }

            else if ("com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }

            // See if an error occurred.
            else if ("com.velrorio.raja_blmlih.Audio504966.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect, which is to stop the refresh animation;
                // loading and saving errors and other statuses are ignored.
                String statusString = intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        default:
                        {
                            // Ignore other notifications.
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                            // Fall through.
                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }
}
