/*
 * Shows one playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending action intents to a bound AudioService. The playlist is
 * either built at once from resource arrays or loaded and expanded by the
 * Audio504970_PlaylistManager service; that manager's broadcasts, handled by
 * PlaylistManagerReceiver, replace the `playlist` field and merge it into the service. onStart
 * binds the audio service and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them, so service-driven UI updates arrive only while the activity is started.
 * Shuffle and repeat modes live in a named preferences file and are read back whenever indicators
 * or menus are refreshed. Track-info dialogs, setting a track as ringtone through a permission
 * flow, and cache or download actions from the item context menu make up the rest.
 */
package com.velrorio.raja_blmlih;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * Main activity for the <code>Audio</code> media type module.
 */
public class Audio504970 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the legacy showDialog/removeDialog API; onCreateDialog and onPrepareDialog
     * switch on these two values, and the progress dialog (3) is what starts a metadata lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Debug switch for the activity.
     */
    private static boolean debugEnabled = true;
    // ================
    // Static Variables
    // ================
    /**
     * Used by isParentReachable().
     */
    private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();
    // ================
    // Member Variables
    // ================
    /**
     * Our resolved toolbar color, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitleText, kept even when the title view is missing; it is saved
     * in the instance state and compared against R.string.no_track to decide whether the service's
     * now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Contains a reference to the AudioService object once the service binds. If the service is not
     * bound, this value is null.
     */
    private AudioService audioService;
    /**
     * Each receiver is non-null only between onStart and onStop; onStart registers one only when
     * the field is null, so a second onStart cannot register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; when audioCacheService is null, the context-menu cache actions start
     * AudioCacheService by intent instead of calling it directly.
     */
    private boolean cacheServiceBound;
    /**
     * Read by the context-menu cache actions, cacheFileExists and CacheUpdateTask; null until
     * cacheConnection connects.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of the service that setAsSound starts.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The receiver for the messages sent by the PlaylistManager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * To send local intent only.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background task that reconciles cache states; onStop cancels it and clears the field.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Root of the inflated track-info layout, created in onCreateDialog for DIALOG_TRACK_INFO;
     * populateTrackInfo, showTrackInfoSection and onPrepareDialog write into it, and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog: saved in onSaveInstanceState, reset to 0 for a
     * newly fetched track, and applied by the scrollTo that onPrepareDialog posts.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the track-info dialog shows; fillTrackInfo or the lookup
     * callbacks set them, and they are saved and restored so a recreated activity can show the
     * same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is running. It is saved as
     * "GettingTrackInfo", and on restore a non-null value makes onCreate treat track info as
     * wanted.
     */
    AudioItem pendingTrackItem;
    /**
     * Variable for the metadata task.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with an item's uri by isNewTrackHtml; a live stream whose uri equals it skips the
     * network fetch and shows empty stream info. It is carried across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expanding by the playlist manager; it gates saving in
     * onStop, reloading in onRestart and the refresh menu action.
     */
    private boolean playlistExpandable;
    /**
     * Set this flag when you want to automatically play the currently active track once the service
     * has been bound.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * The playlist list; onCreate requires R.id.recycler to exist, since later code calls
     * recyclerView methods without null checks.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, null until onCreateOptionsMenu runs or when the layout
     * has no refresh action; start/stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu starts it; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
     * expandable.
     */
    private boolean needsRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; its OK and cancel listeners clear
     * it, and onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; it may be swapped for the service's own instance on bind, or for
     * the manager's result on load or expand.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStateHolder cacheServiceHolder;
    /**
     * Seek bar and time and title views are looked up lazily and cached; onStop nulls seekBar and
     * trackTitleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it to
     * name the app when there is no track text.
     */
    int appLabelResId = -1;
    /**
     * Ringtone request kept across the permission and settings round-trips; -1 means none pending.
     * pendingSoundType holds the menu group (1 ringtone, 2 notification, 3 alarm), which the
     * handlers later map to the types 1, 2 and 4 that getSoundTypeName accepts.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls; applyToolbarColors overwrites both at the end of onCreate and
     * again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected; serviceBindPending is set as soon as bindService
     * is called, so onStart does not bind again while a bind is in flight. onStop clears both
     * after unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These switches are checked both when the context menu is built and again when one of its
     * items is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the pause blinker; each tick inverts it.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected and refreshPlaylistAdapter first has both a playlist and a service plays
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Used to bind to the {@link #audioService}.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() can return null, which is why
            // every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            // Controls are updated before the playlist is reconciled, so they reflect whatever the
            // service is doing at the moment of binding.
            updateControls();

            // If the service is already paused on this playlist, the current time starts blinking
            // right away instead of waiting for the next STATE_CHANGED broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Get the playlist from the service; if it has no playlist, then use ours.
            if (playlist != null && audioService != null) {
                // Three outcomes: the service has a non-empty playlist equal to ours, so we adopt
                // its instance and its current index and state; it has none or an empty one, so it
                // gets ours; or it has a different non-empty playlist, so neither side is changed.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Service has a non-empty playlist. If it is the same as ours, use its copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every path that hands a playlist to the service first resets
                        // startPosition to 0 and turns auto-play off before any play request is
                        // sent.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack takes precedence over autoPlayPending, and both are cleared so the
                // request plays once. Example: launched with AutoPlayTrack 3, playTrackAt(3) runs
                // and autoPlayTrack goes back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Whatever happened above, make sure the indicators are refreshed.
            refreshIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
            serviceBound = false;
        }
    };
    /**
     * Used to bind to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is told to use "audio_cache.dat" and then to load and merge this
            // module's own cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio504970_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Dropping cacheServiceHolder on disconnect leaves no cached state from the lost
            // connection.
            cacheServiceBound = false;
            cacheServiceHolder = null;
        }
    };
    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing to toggle until the current-time view has been looked up.
            if (currentTimeView != null) {
                // Each tick flips the current time between visible and invisible.
                // stopBlinking forces it back to visible when blinking stops, so it never
                // stays hidden.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs once a second and reschedules itself only while the service reports playing, so
            // it stops by itself on pause or stop; updateControls posts it again when playback
            // resumes. A position of -1 means no position is known, and "0:00" is shown.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Tells the base class whether this activity handles the window color itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns an array string resource that contains the names of all parent classes.
     *
     * @return An array string resource containing the names of all parent classes.
     */
    public String[] getParentClassNamesArray() {
        // Parent class names come from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if this activity is a detail activity.
     *
     * @return <code>true</code> if this activity is a detail activity; <code>false</code> otherwise.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Uses the static ParentLookup shared by all instances, with the key "material".
        return parentLookup.isReachable(this, "material");
    }

    /**
     * @return true if this activity has a toolbar (action bar), and false otherwise.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Type name reported to analytics.
     */
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the event name by lowercasing the type and adding a suffix: "Audio" becomes
     * "audio_event".
     */
    private static String sendAnalyticsEvent() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Returns the human-readable title that this module reports in analytics.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504970_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the local broadcast manager must exist before onStart registers
        // receivers, and the music controls must be inflated before the buttons are looked up.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio504970_activity_title);

        // The stub is given the music_controls layout; with NO_ID as inflated id, the inflated
        // view keeps the id from its own layout file. If inflation returns null the stub is
        // hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control that exists gets this activity as click listener; onClick dispatches on the
        // view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // A vertical LinearLayoutManager is kept in a field so savePlaylistPosition and
        // refreshPlaylistAdapter can read and restore the scroll position.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, since -1 is the unset marker.
        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getLabelResId(this);
        }

        // trackInfoWanted is true if the info dialog was showing or a lookup was running; it later
        // decides the max age passed to startPlaylistLoad.
        boolean trackInfoWanted;
        if (savedInstanceState != null) {
            trackInfoWanted = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoWanted;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoWanted = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the status text also puts it back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // Restored refresh and expandability flags keep the menu and animation state of the
            // previous instance.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoWanted = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity, for example on rotation, does
        // not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Three paths: the manager is idle and the playlist is expandable, so a load is requested
        // and arrives by broadcast; the manager is idle and the playlist is plain, so it is built
        // now from the resource arrays; or the manager is busy, and the activity waits for its
        // broadcasts.
        if (!Audio504970_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504970_track_types,
                    R.array.Audio504970_track_files);
            if (playlistExpandable) {
                // Keeps the refresh action in the options menu for expandable playlists.
                needsRefreshAction = true;
                // Only reload from scratch when no track info is being shown or fetched:
                startPlaylistLoad(!showingTrackInfo && !trackInfoWanted ? 86400000L : 0L);
            } else {
                // Non-expandable playlist: built synchronously from the track arrays with the
                // saved shuffle and repeat modes, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio504970/playlist_945686_833103_504970";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio504970_track_files,
                        R.array.Audio504970_track_titles,
                        R.array.Audio504970_track_descriptions,
                        R.array.Audio504970_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh start has no saved flags, so expandability is computed here; a restored
            // activity keeps the values read from its bundle.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio504970_track_types, R.array.Audio504970_track_files);
            }
            // If the manager is in the middle of expanding, the refresh spinner is shown (or
            // queued until the menu exists).
            if (Audio504970_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad placed in the contentAdLayout container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColors to derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        // When pressing Home, etc.
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The visible list position and player state are written on every pause, so they are
        // available to the next refreshPlaylistAdapter.
        savePlaylistPosition();

        // Cleared on every pause.
        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is running, so a restore sees null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the shared "listening to" text. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; a remote item then gets " " and its uri appended. With no
     * title the uri alone is used; with neither, "" is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    // Closes the parentheses opened above.
                    title = details + ")";
                }
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Empty text stays "" instead of being wrapped in the listening_to format.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE (0 is PERMISSION_GRANTED). Not
     * granted: either a rationale dialog or a direct request, using the sound type as request code
     * so onRequestPermissionsResult can map it back. Granted: the sound is set at once and the
     * pending request is cleared.
     */
    private void requestStoragePermissionForRingtone(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio504970.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel or any other button drops the pending request.
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        soundType);
                // The callback method gets the result of the request.
            }
        } else {
            // Maps menu group to the ringtone type: 1 stays 1 (ringtone), 2 stays 2
            // (notification), 3 becomes 4 (alarm).
            switch (soundType) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen for changing system settings for this package, with request code 50;
     * onActivityResult checks canWriteSettings and, if allowed, continues with
     * requestStoragePermissionForRingtone for the stored request.
     */
    private void requestWriteSettingsForRingtone(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.velrorio.raja_blmlih"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager to load "Audio504970_playlist.json", passing maxAge as
     * MAX_AGE_MILLISECS; callers pass 86400000 (24 hours) or 0. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts an expand.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504970.PlaylistManager.action.LOAD",
                null, this, Audio504970_PlaylistManager.class);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504970_playlist.json");
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * For a stream with real metadata, the song title goes after a blank line: item "Radio" with
     * song "X" becomes "Radio", two line separators, "X". The stream text has five lines: online
     * status, current and unique listeners, peak, max, and bitrate. Otherwise only the item title
     * is kept. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // StreamInfo.empty() is compared by reference, so only that exact value counts as no
        // metadata.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state right away, so a save in between does not store a finished lookup,
     * then posts the dialog switch to the handler, which was created with the activity on the main
     * thread.
     */
    void showTrackInfoAsync(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Close the progress dialog before showing the result.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode for the playlist and saves it in the preferences, optionally
     * showing a message in a toast.
     *
     * @param shuffleMode The shuffle mode to set.
     * @param msg         The message to show, or <code>null</code> if no message should be shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Set the mode in the player, the service, and preferences:
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles our playlist each time, even if it was already shuffled.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's copy gets the new mode; under SHUFFLE it is reshuffled only when we have
        // no playlist or hasSameOrder says its order differs from ours.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Regenerate the playlist only if it's not the same as ours:
                boolean different = (playlist == null);
                if (!different) {
                    different = !servicePlaylist.hasSameOrder(playlist);
                }
                if (different) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the display:
        updateShuffleIndicator(shuffleMode);

        // Save in preferences:
        SharedPreferences pref = getPreferences5();
        // commit writes synchronously, so the next getSavedShuffleMode reads the new value.
        if (pref != null) {
            SharedPreferences.Editor prefsEd = pref.edit();
            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEd.commit();
            }
        }

        // Show message:
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other mode
     * show the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleToggle = findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            int color = 0;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleToggle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    shuffleToggle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffleToggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleToggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode before our playlist; then the indicator is redrawn and the mode
     * name is saved under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the display:
        updateRepeatIndicator(repeatMode);

        // Save in preferences:
        SharedPreferences pref = getPreferences5();
        if (pref != null) {
            SharedPreferences.Editor prefsEd = pref.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", repeatMode.name());
                prefsEd.commit();
            }
        }

        // Show message:
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, OFF and ALL_TRACKS the plain repeat icon; ONE_TRACK and
     * ALL_TRACKS get the active tint, OFF the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatToggle = findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                    repeatToggle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatToggle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatToggle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggle.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatToggle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    repeatToggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatToggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when playback is running on this activity's playlist; otherwise
     * play is shown. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise it asks the service
     * for the cache path and checks that the file exists.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null uri different from lastBadHtml; when lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewTrackHtml(String html) {
        boolean goodUri = (html != null && !html.equals(lastBadHtml));
        return goodUri;
    }

    /**
     * Makes the service use the newly loaded playlist, keeping the current track if the
     * service was playing from the same playlist.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // Callers assign newPlaylist to `playlist` first, so matches(playlist) compares the
        // service's copy with the new one. If they match, the index work is skipped. If they
        // differ and isSameAs also fails, the method returns and the service keeps its own
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the item there is the one playing; otherwise
                    // the playing item is looked up in the new playlist, first by item and then by
                    // uri. Example: service index 4, playing item found at 2 in the new list, so
                    // the new current index is 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state before being handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, with its text replaced each time; null or empty
     * messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive the active color from the toolbar theme; if that attribute
     * resolves to 0, activeColor keeps its previous value. The inactive color equals the active
     * one unless the theme supplies a derived one. Buttons, title and times get the active tint,
     * while shuffle and repeat get the inactive tint until their indicators are redrawn.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.themedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order, each ending with a toast: external storage mounted, a playlist, a valid
     * index, not a live stream, and a phone service when a ringtone (type 1) is asked for. The
     * work is then done by SetRingtoneService, started with the item, the playlist folder and the
     * type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets our current index, then needs both an adapter item at that index and a service. The
     * service gets our playlist and a play intent carrying the index. trackTitleView is nulled so
     * the next title update looks the view up again. If not yet bound, the same intent is used to
     * bind, and updateControls runs later from onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Accepts 1, 2 and 4 only, the types setAsSound passes on; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * The text is stored even when the view cannot be found, so it is still saved and restored.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands the manager a playlist built with the path and the saved modes, then sends the ids of
     * the four track arrays to expand, with saving after expansion turned on. The
     * PLAYLIST_EXPANDED broadcast delivers the result and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504970.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio504970_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio504970/playlist_945686_833103_504970";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio504970_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio504970_track_files);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio504970_track_titles);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio504970_track_descriptions);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio504970_track_types);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504970_playlist.json");
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the "listIndex" written by savePlaylistPosition. With a service bound, a pending auto-play
     * starts if the service is stopped, or paused on a different playlist (&& binds tighter than
     * ||). Example: paused on our own playlist, so nothing plays.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio504970));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // With no auto-play pending there is nothing more to do.
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
            }
            // Reached only with both playlist and service present; without a service,
            // onServiceConnected handles the pending request instead.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPreferences5() {
        return getSharedPreferences("com.velrorio.raja_blmlih.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode constant. Only when the preferences object is null does it
     * fall back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPreferences5();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme for "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the same fallback order when
     * no preferences object is available.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPreferences5();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (for example an
     * empty list), plus the playlist's player state name and current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate used throughout: only when the service's playlist is the same as ours do service state,
     * position and actions concern this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) the app can always write settings, so the check is skipped.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a TelephonyManager is treated as having phone service; otherwise
     * PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as a spinner; before the menu exists it sets
     * refreshInProgress, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // The menu isn't ready yet; start once it is created.
            refreshInProgress = true;
        }
    }

    /**
     * Resets the seek bar and current time to zero for a stopped player.
     */
    private void updatePlaybackUi() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the spinner if the menu exists and always clears the queued request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Looks up the seek bar again each time. When the service plays our playlist and is prepared,
     * the bar gets the duration as max, the times and, if the title is empty or "no track", the
     * now-playing text, and the once-a-second updater starts if playing. Otherwise everything is
     * reset to the no-track state and the list is redrawn.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is used only when the title view is not cached yet, no
                    // status exists, or the status is the no-track text, so an error message stays
                    // shown.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String elapsedTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        elapsedTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        elapsedTime = "0:00";
                    }
                    setCurrentTimeText(elapsedTime);
                    int duration = audioService.getDuration();
                    // -1 from getDuration means unknown, shown as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on every update; user drags seek the service only
                // while it still plays our playlist, but the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            // After a reset the list is redrawn so no row keeps a playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager gets the playlist through its static setter before the SAVE intent starts; the
     * PLAYLIST_SAVED reply is received but ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504970.PlaylistManager.action.SAVE", null, this,
                Audio504970_PlaylistManager.class);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504970_playlist.json");
        Audio504970_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current-time view exists; otherwise it stops the timer and forces the
     * view visible, so it never stays hidden after a blink.
     */
    void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Track-info step run once the six fields are set: a new info dialog starts scrolled to the
     * top, and a dialog view that already exists gets the new texts as onPrepareDialog shows them.
     */
    void populateTrackInfo() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            TextView titleView = trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription);
        }
    }

    /**
     * Heading, divider and text share one visibility: a null or empty text hides all three.
     * Example: an empty album hides the album heading, its divider and its text.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        View labelView = trackInfoView.findViewById(headingId);
        if (labelView != null) {
            labelView.setVisibility(visibility);
        }
        View divider = trackInfoView.findViewById(lineId);
        if (divider != null) {
            divider.setVisibility(visibility);
        }
        TextView tv = trackInfoView.findViewById(textId);
        if (tv != null) {
            tv.setText(text);
            tv.setVisibility(visibility);
        }
    }

    /**
     * Prepares dialog 2 without reading the fields, which may still hold the previous track: the
     * lookup ends, so onSaveInstanceState stops saving it, and the progress dialog closes.
     */
    void hideForTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /**
     * Indicators always follow the saved modes, not the playlist object.
     */
    private void refreshIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    protected void onStart() {
        // The player type is refreshed from preferences on each start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0, unless bound or a bind is already in
        // flight.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.velrorio.raja_blmlih.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Service events: state, now-playing text, position, track changes and errors, all
        // delivered through the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrorio.raja_blmlih.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager replies for load, not-loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            // Set up a filter for the playlist events we are interested in receiving:
            IntentFilter filter = new IntentFilter(
                    "com.velrorio.raja_blmlih.Audio504970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504970.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the bind completes, so it usually shows the no-track state until
        // onServiceConnected updates the controls again.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist in case it wasn't saved before:
        if (playlistExpandable) {
            // Saved only when the manager is not already saving, so two saves are not queued.
            if (!Audio504970_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A bind still in flight is also undone, so a connection that arrives after stop cannot
        // leave the service bound.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Spinner and blinker are stopped, since no broadcasts arrive while stopped.
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Dropping the reference is the last use of the service from this activity.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handles clicks on the on-screen controls.

    @Override
    public void onClick(View view) {
        // Play hands our playlist to the service and plays its current index (0 with no playlist).
        // Prev and next go to the service only when it plays our playlist; otherwise they just
        // move our own index and redraw the list.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF, each step with a toast.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Handles messages from the RecyclerView:

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        // Analytics:
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // Context menus:

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and the item id holds the row position, so onContextItemSelected recovers both.
        // Info is added only for a non-null item; ringtone also needs a phone service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The row position comes from the item id set when the menu was built.
        int position = item.getItemId();

        // position will be -1 when the item is chosen from the options menu:
        if (position != -1) {
            handled = true;
            boolean sendAnalytics = false;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // actual lookup for pendingTrackItem.
                case 6:
                    // Show track info:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Groups 1 to 3 need write-settings permission first, then storage permission;
                // each step stores the request so it can resume after the user answers.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(1, position);
                        } else {
                            requestWriteSettingsForRingtone(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(2, position);
                        } else {
                            requestWriteSettingsForRingtone(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(3, position);
                        } else {
                            requestWriteSettingsForRingtone(3, position);
                        }
                    }
                    break;

                // Shares the item's listening text, falling back to the app name when the item
                // gives no text.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String statusText = buildNowPlayingText(selectedItem);
                                if (statusText.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appLabelResId);
                                    statusText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Both groups play the chosen row.
                case 14:
                case 15:
                    playTrackAt(position);
                    sendAnalytics = true;
                    break;

                // Pause and stop act only when the service plays our playlist and the row is the
                // current track.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        if (same && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        if (same && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart: for the current track the service seeks to 0 and the cached progress is
                // reset; for any other row only the cached progress is reset, which needs the
                // cache service. The list is redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());

                        boolean changed = false;
                        if (same && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Builds a play intent with the row, playlist id, manager prefix, title and a
                // nested pending intent to reload the playlist file, wraps it in a pending intent
                // and gives it to the cache service to fire after the download. Distinct request
                // codes from IdGenerator keep the pending intents from replacing each other.
                case 11:
                    // Download the track and play it once it is cached:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Build the auto-play pending intent:
                            int requestCode = IdGenerator.next();
                            Playlist intentPlaylist = playlist;
                            String intentTitle = audioItem.title;

                            Intent playIntent = new Intent("com.velrorio.raja_blmlih.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                            if (intentPlaylist != null) {
                                playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_ID",
                                        intentPlaylist.id);
                            }
                            playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio504970_PlaylistManager.getActionPrefix());
                            if (intentTitle != null && !intentTitle.isEmpty()) {
                                playIntent.putExtra("com.velrorio.raja_blmlih.extra.TITLE", intentTitle);
                            }

                            Intent loadIntent = Audio504970_PlaylistManager.createLoadIntent(this,
                                    "Audio504970_playlist.json");
                            playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (loadPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, loadPendingIntent);
                                } else {
                                    // Download and play in one action:
                                    Intent cacheIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT",
                                            loadPendingIntent);
                                    startService(cacheIntent);
                                }
                                sendAnalytics = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only, no auto-play; skipped for items that are not downloadable or are
                // live streams.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                // Download but don't play:
                                Intent cacheIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Delete the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                // Remove file from cache:
                                Intent cacheIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Groups not handled here go to the base class.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

            if (sendAnalytics) {
                // Analytics (handled context menu):
                sendAnalyticsEvent();

                getActivityTitleForAnalytics();
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * The track-info dialog inflates its view into trackInfoView, and both closing paths clear
     * showingTrackInfo. The progress dialog's cancel aborts the running lookup and removes the
     * dialog so it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:       // Can be cancelled too (indeterminate only)
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling with no task running leaves the state alone.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progress;

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * DIALOG_TRACK_INFO fills every section from the trackInfo fields, but only while
     * showingTrackInfo is set. DIALOG_GETTING_TRACK_INFO starts the lookup for pendingTrackItem,
     * whose callbacks later fill the fields and switch to the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = null;
                    View labelView = null;
                    View divider = null;

                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied through post, so it runs after
                            // this prepare pass rather than during it.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Three lookups: live streams fetch stream metadata by uri, asset items read tags
                // through an asset file descriptor, and other items read tags from their uri. Each
                // task is kept in trackInfoTask so it can be cancelled.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Fetch the stream metadata unless this page already failed before:
                        if (isNewTrackHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask.LoadCallback streamCallback = new Audio504970_StreamInfoCallback(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(streamCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoAsync(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback fileInfoCallback = new Audio504970_TagsCallback(this, item);
                        if (item.isAsset()) {
                            // Attempt to open the asset file:
                            AssetMetadataTask task = new AssetMetadataTask(fileInfoCallback);
                            trackInfoTask = task;

                            try {
                                String mediaFile = item.uri;
                                if (playlist == null) {
                                    throw new IOException("Playlist not loaded");
                                }
                                String folder = playlist.folder;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + mediaFile : mediaFile;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // The dialog change is posted so it runs after the current show
                                // call returns, not while the dialog is being prepared.
                                if (handler != null) {
                                    handler.post(new Audio504970_TitleOnlyRunnable(this, item));
                                }
                            }
                        } else {
                            // Attempt to open the file URI:
                            FileInfoTask task = new FileInfoTask(fileInfoCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // taken down again, with a toast.
                    if (handler != null) {
                        handler.post(new Audio504970_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsForRingtone; the permission is
        // checked again, since the result code from that settings screen is not used here.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForRingtone(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int darkColor) {
        // -1 means no swatch color; otherwise it becomes the music controls' background. darkColor
        // then sets the tints, where -1 again means use the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(darkColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with the share icon, or removed when sharing
        // is off.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner queued before the
        // menu existed is started now.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items always fall through to the base class after applying the mode; repeat items
     * are handled only with a playlist, otherwise nothing is set and the base class is asked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;
                savePlaylistPosition();
                expandPlaylist();

                // Analytics:
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text when prepared (not the no-track text), adding
            // a remote item's uri; otherwise builds it from our current item; falls back to the
            // app name.
            case R.id.share: {
                // Content share button item is clicked, start a share activity.
                String statusText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (statusText.length() > 0) {
                                statusText += " ";
                            }
                            statusText += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            statusText = buildNowPlayingText(currentItem);
                        }
                    }
                }
                if (statusText.length() == 0) {
                    String appName = AppInfo.getAppName(this, appLabelResId);
                    statusText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            return superHandled;
        }

        return true;
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(checkedId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(checkedId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before handing back the base class's retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // On return from stopped, an expandable playlist follows the manager's stored status:
        // EXPANDED expands again, SAVED reloads the file with a 24-hour (86400000 ms) max age.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio504970_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 come from requestStoragePermissionForRingtone and map to types 1, 2
        // and 4; an empty result array means the request was cancelled. The pending request is
        // cleared for every request code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    // Private classes:

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every event is ignored unless the service plays this activity's playlist.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return; // Do not process events from other playlists.
            }

            if ("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString =
                        intent.getStringExtra("com.velrorio.raja_blmlih.extra.STATE");
                intent.getIntExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {
                    case Stopped:
                        // Stopped resets time and buttons and blanks the title, unless it already
                        // shows the no-track text.
                        updatePlaybackUi();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Reset the title when it's not actually playing anything:
                        String noTrackString = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrackString)) {
                            setTrackTitleText("");
                        }
                        break;

                    // Preparing shows the service's text and the pause button before playback
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing re-runs updateControls, which sets the duration and restarts the
                    // once-a-second updater.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinker; Playing, Preparing and Stopped stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }

                // The list is redrawn after every state change so rows reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velrorio.raja_blmlih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String elapsedTime = TimeFormatter.format(position);
                    setCurrentTimeText(elapsedTime);
                }
            } else if ("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.velrorio.raja_blmlih.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text; while the service is stopped, new text is
                // blanked unless the title already shows no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Make things not show anything when stopped:
                    String noTrackString = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrackString)) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.velrorio.raja_blmlih.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves it as is.
                String errorMessage = intent.getStringExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.velrorio.raja_blmlih.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Broadcast receiver for the messages sent by the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both `equal` and the modes are computed before `playlist` is replaced, so they refer
            // to the old playlist. After the swap the playlist is merged into the service, shown,
            // saved, and handed to the service if it had none or had the old one. `equal` implies
            // a non-null service.
            if ("com.velrorio.raja_blmlih.Audio504970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean equal = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Use existing repeat and shuffle modes:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist updatedPlaylist = Audio504970_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;

                    // Shuffle/repeat mode:
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();

                    refreshIndicators();

                    savePlaylist();
                    if (equal) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // After a load, a paused service on our playlist gets its blinker back.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.velrorio.raja_blmlih.Audio504970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.velrorio.raja_blmlih.Audio504970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without saving or updating controls, and the spinner
                // is stopped whether or not a playlist came back.
                boolean equal = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Use existing repeat and shuffle modes:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist updatedPlaylist = Audio504970_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;

                    // Shuffle/repeat mode:
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();

                    refreshIndicators();

                    if (equal) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.velrorio.raja_blmlih.Audio504970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.velrorio.raja_blmlih.Audio504970.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expand error stops the spinner; valueOf throws on a status name that is
                // not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items up to date with the files on disk and
     * the current playback state.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; every playlist, service and cache access goes through it.
         */
        Audio504970 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // With a service bound, each tracked item's cache record is checked against its file
            // and the playback state; without one, only the file checks run. Both loops stop early
            // once the task is cancelled, and the result says whether any record changed.
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean checkFiles = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean same = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, `same` is false, so the
                    // playing-item branches below are skipped whatever matches returns.
                    AudioItem playingItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean match = item.matches(playingItem);

                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.complete) {
                                    // A complete record stays complete only when file checking is
                                    // on and the file exists. Example: cache checking off, so
                                    // every complete record is marked incomplete.
                                    if (!(checkFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record becomes complete if its file is there,
                                    // otherwise it goes back to NONE.
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started only when downloads are allowed; a
                                // PLAYING or STREAMING record for an item that is not playing now
                                // is set to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!same || !match)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // If we're currently playing this item, then we have to
                            // update its state accordingly:
                            if (same && match) {
                                // The item now playing gets STREAMING or PLAYING, or PAUSED when
                                // the service is paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.complete) {
                                    // Without a service, records with an existing file are
                                    // skipped, and only the complete and DOWNLOADED checks are
                                    // applied.
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            Boolean returnValue = new Boolean(dataChanged);
            return returnValue;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object booleanValue) {
            Boolean dataChanged = (Boolean) booleanValue;
            // The list is redrawn only when the task ran to completion and something changed.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
