/*
 * Drives a playlist screen: it builds or loads a list of tracks, shows it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat requests to a bound AudioService. onStart
 * binds the audio service and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them, so service state reaches the screen mainly while it is started. Expandable
 * playlists are loaded or expanded by Audio504958_PlaylistManager, whose PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts replace the playlist field and hand it to the service through
 * syncServicePlaylist. Row context menus lead to a track info dialog, sharing, cache actions, or a
 * permission flow that ends by starting SetRingtoneService. Shuffle and repeat modes live in one
 * shared preferences file and are read back whenever a playlist is built, a menu is prepared or an
 * indicator is redrawn.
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

public class Audio504958 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * A single ParentLookup shared by every instance of this screen; isParentReachable passes it
     * this activity together with the "material" key.
     */
    private static AndromoActivity.ParentLookup navHelper = new AndromoActivity.ParentLookup();
    /**
     * Set in onCreate and used both by registerReceivers in onStart and by the unregister calls in
     * onStop, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    private String statusText; // Remembers what was last shown in the track title view
    private int swatchColor; // Background color of the music controls
    /**
     * Filled in by onServiceConnected and cleared only in onDestroy. Because binding is
     * asynchronous, it is null for a while after each start, which is why nearly every caller
     * checks it before use.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * serviceBinding it decides whether onStop must call unbindService and whether playTrackAt
     * binds again.
     */
    private boolean serviceBound;
    private AudioServiceReceiver audioServiceReceiver; // For incoming broadcasts from audio service

    /**
     * Null until cacheConnection connects. Several context menu cache actions use it directly when
     * present and otherwise start AudioCacheService with an explicit intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver; // For incoming broadcasts from the SetRingtoneService
    private PlaylistManagerReceiver playlistManagerReceiver; // For incoming broadcasts from Audio504958_PlaylistManager
    private SyncCacheTask cacheTask;

    /**
     * String resource used for the app name in share text when no track text can be built;
     * onCreate fills it from AppInfo.getLabelResId if it still holds -1.
     */
    int listeningToTitle = -1;
    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) while a permission dialog
     * or the system settings screen is open. The companion field below holds the row position, not
     * a type; both return to -1 when the flow ends or is declined.
     */
    private int pendingPermissionRequest = -1; // Remembers after the permission dialog what should happen next
    private int pendingPermissionType = -1;
    private boolean ringtoneAllowed = true;
    private boolean alarmAllowed = true;
    private boolean notificationAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInToolbar = true;
    private ImageButton playButton; // Saved for speed
    private ImageButton pauseButton; // Saved for speed
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private TextView titleView; // Title, saved for speed
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast
     * already showing instead of queueing another one.
     */
    private Toast toast = null;
    private SeekBar seekBar; // For setting the seek position
    private TextView currentTimeView; // Current time of the seek bar, saved for speed
    private TextView totalTimeView; // Total time of the seek bar, saved for speed
    private boolean blinkVisible; // Whether the current time is shown in the next blink step
    /**
     * A Handler built with no looper argument binds to the thread that creates the activity, the
     * main thread, so runnables posted from metadata callbacks touch dialogs and views on that
     * thread.
     */
    private final Handler handler = new Handler();
    private CacheStateHolder serviceHolder;

    /**
     * Connection for the audio service, bound in onStart (and by playTrackAt when not yet bound)
     * and unbound in onStop. On connect it refreshes the controls, reconciles this screen's
     * playlist with the service's, plays any requested track and redraws the shuffle and repeat
     * indicators, whose modes may fall back to the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // This is called when the connection with the audio service has been established,
            // giving us the service object we can use to tell the audio service what to do
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // refreshControls runs right after this, before the playlist is reconciled below, so
            // the first refresh reflects whatever playlist the service already held.
            serviceBound = true;

            // Update controls that might be linked to settings that are on the audio service
            refreshControls();

            // If the audio of this playlist is paused, blink the current time
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Pass along any unsaved playlist changes
            if ((playlist != null) && (audioService != null)) {
                // Reconciliation only happens once this screen has a playlist; while the playlist
                // manager is still loading, the PLAYLIST_LOADED broadcast does the handover later
                // through syncServicePlaylist.
                Playlist newPlaylist = audioService.getPlaylist();
                // A missing or empty service playlist means nothing is queued there, so this
                // screen's list is handed over with playback left off and the start position reset
                // to 0.
                if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                    // The audio service did not have a valid playlist, so assign the current
                    // playlist to it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the audio service is playing this playlist, use the service's version
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Let the adapter know that the playlist has changed
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter may still be null when the fixed playlist has not yet been
                        // passed to refreshAdapter.
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // Play the track that was requested when this activity was started
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Make sure that the current modes are showing
            updateModeIndicators();
        }

        // Only the flag changes here; the audioService reference is left as it is until onDestroy
        // sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Its connect handler sets the cache file names, and its
     * disconnect handler clears both the flag and serviceHolder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // This is called when the connection with the audio cache service has been established,
            // giving us the service object we can use to tell the audio cache service what to do
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // The two file calls below run on every connection and reconnection: switchToFile with
            // the shared cache file name, then loadAndMerge with this screen's own cache file
            // name.
            cacheBound = true;

            // Set or update the filenames each time the service is (re)bound
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio504958_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    /**
     * -1 means no track was requested. Only a fresh start (no saved state) reads it from the
     * intent, and onServiceConnected or refreshAdapter resets it to -1 after acting on it.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, onServiceConnected or refreshAdapter starts track 0 and then clears it; onCreate
     * sets it to false.
     */
    private boolean pendingRefresh;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504958_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the event name "audio_event" from the activity type string.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The list this screen shows. It is replaced by onCreate for fixed playlists, by the
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts, and by onServiceConnected when the service
     * holds the same list; it may be null until a load finishes, which is why most methods check
     * it.
     */
    private Playlist playlist;

    private boolean configChanging; // Whether or not we're changing configuration (such as rotating the device)
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager; // Controls the layout of the list
    /**
     * Saved and restored across recreation so the refresh item and the load logic in onCreate
     * behave the same after rotation.
     */
    private boolean playlistExpandable; // Whether the playlist can be expanded or not
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists only.
     */
    private boolean refreshEnabled;
    /**
     * Kept so showRefreshProgress and hideRefreshProgress can expand or collapse its action view;
     * null while the menu does not exist yet or refresh is disabled.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made while refreshMenuItem was not yet available;
     * onCreateOptionsMenu replays it once the item exists, and it is saved across recreation.
     */
    private boolean refreshInProgress;

    /**
     * Builds the music controls, restores saved dialog and refresh state, and then either asks the
     * playlist manager for the expandable playlist or builds the fixed playlist in place. Binding
     * to the audio service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the BroadcastManager reference which will allow us to send and receive local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the action bar (toolbar in Material Design)
        setToolbarTitle(R.string.Audio504958_activity_title);

        // Set up the player bar
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The player bar comes from a ViewStub; if the layout has no stub, the controls are looked
        // up directly and each listener is only attached when its view exists.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated bar keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up as R.id.music_controls.
            viewStub.setInflatedId(-1);
            View playerBar = viewStub.inflate();
            if (playerBar == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached for updatePlayPauseButtons, which looks them up
        // again if they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id.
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

        // Get a handle to the RecyclerView
        recyclerView = findViewById(R.id.recycler);

        // Set the RecyclerView to its fixed size
        recyclerView.setHasFixedSize(true);

        // Hook up a vertical linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A vertical linear layout manager, also kept in a field so savePlaylistState and
        // refreshAdapter can read and restore the scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // Only filled when still unset, so a value assigned before onCreate is kept.
        if (listeningToTitle == -1) {
            listeningToTitle = AppInfo.getLabelResId(this);
        }

        // Restore the state from a stored bundle (null the first time the activity runs)
        boolean showTrackInfo = false;
        // The bundle keys read here match those written in onSaveInstanceState; a missing bundle
        // means a fresh start and all of this is skipped.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastRejectedHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pendingItem means a track info lookup was running when the state was
            // saved. The framework recreates the managed progress dialog 3, and its
            // onPrepareDialog starts the lookup again for this item; the local flag also makes
            // loadPlaylist below pass an age limit of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title view text from the saved status, so the controls do not flash
            // empty after rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores whether a refresh spinner must be shown once the menu item exists, whether
            // the refresh item is offered, and whether the playlist is expandable.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Find out if a track should be played right away
        Intent intent = getIntent();
        // Reading AutoPlayTrack only on a fresh start keeps a rotation from restarting the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No refresh is pending at creation; only an explicit setting elsewhere would make
        // onServiceConnected or refreshAdapter start track 0.
        pendingRefresh = false;

        // If not already loading, check if there is an expandable playlist and have it loaded
        if (!Audio504958_PlaylistManager.isLoading(this)) {
            // When the manager is not busy, the resource arrays decide whether the playlist has
            // entries that need expanding.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504958_track_types, R.array.Audio504958_track_files);
            if (playlistExpandable) {
                // The Playlist Manager loads or expands the playlist and sends a broadcast when
                // it's done so we can refresh the list
                refreshEnabled = true;
                // The age limit goes to the manager as MAX_AGE_MILLISECS: 0 while track info is
                // shown or pending, otherwise 86400000 ms, which is 24 hours. The result arrives
                // later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : 86400000L);
            } else {
                // The playlist does not need to be expanded, so build it here
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A fixed playlist is built here from four parallel resource arrays of files,
                // titles, descriptions and types.
                expander.path = "Audio504958/playlist_945686_833103_504958";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio504958_track_files, R.array.Audio504958_track_titles, R.array.Audio504958_track_descriptions, R.array.Audio504958_track_types);
                // The shuffle and repeat modes come from the saved preferences, so the new
                // playlist starts in the modes the user chose last.
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                // The built playlist is shown right away; the service receives it later in
                // onServiceConnected.
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is already loading, the flags are only recomputed on a fresh
            // start; after recreation the restored values stand.
            if (savedInstanceState == null) {
                refreshEnabled = playlistExpandable = Playlist.isExpandable(this, R.array.Audio504958_track_types, R.array.Audio504958_track_files);
            }
            // An expansion started before recreation keeps its spinner; showRefreshProgress
            // records the request if the menu does not exist yet.
            if (Audio504958_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure the adview
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the rotation of the default display
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set the toolbar and text colors to whatever they will be once the swatch has been retrieved
        applyToolbarTheme(-1);
    }

    /**
     * Stays -1 when no default display was found in onCreate.
     */
    private int lastRotation = -1;
    /**
     * activeColor tints the play, pause, previous and next buttons, the text views and any
     * indicator whose mode is on; inactiveColor tints shuffle and repeat when off. Both are
     * overwritten by applyToolbarTheme.
     */
    private int activeColor = 0xDFFFFFFF; // A default value
    private int inactiveColor = 0xDFFFFFFF; // A default value

    // Applies the toolbar and text colors corresponding to the given swatch color
    private void applyToolbarTheme(int lightColor) {
        // Get the normal and "muted" toolbar colors
        if (lightColor == -1) {
            // A lightColor of -1 means "use the toolbar theme's active color". If the
            // toolbar_theme attribute does not resolve (0), activeColor keeps its earlier value
            // and inactiveColor ends up equal to it. Any other lightColor becomes activeColor
            // directly.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                lightColor = ThemeUtils.getActiveColor(ThemeUtils.themedContext(this, theme));
                activeColor = lightColor;
            }
        } else {
            activeColor = lightColor;
        }
        // Starting inactiveColor from activeColor keeps it defined when the theme cannot be
        // resolved below.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // The inactive tint is derived by ThemeUtils from the themed context and the active
            // color.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, theme), activeColor);
        }

        // Tint the play and pause buttons in the music controls as well
        ImageView playButton = findViewById(R.id.play);
        // Views are looked up here instead of using the cached fields, because this also runs from
        // onCreate before some caches are filled.
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // We also need to deal with the prev, next, shuffle and repeat icons
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Called when a row has been clicked.
     *
     * @param position the position of the row that has been clicked
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, which an adapter may report for a row no longer bound, are ignored;
        // any other position goes straight to playTrackAt.
        if (position < 0) {
            // Invalid row position, so quit
            return;
        }

        // Start playing what the user tapped
        playTrackAt(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a row has been long-clicked to build the row's context menu.
     *
     * @param menu     the context menu that is being built
     * @param position the position of the row that has been clicked
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds a row's context menu. Each item's group id names the action and its item id
        // carries the row position, which onContextItemSelected decodes. Example: long-pressing
        // row 4 with sharing allowed adds an item with group 4 and id 4.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return; // Invalid row position
        }

        // The header uses the track title when the row resolves to an item, and only then is the
        // track info entry (group 6) added.
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a telephony-capable device; notification,
        // alarm and share depend on their flags alone.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles context menu choices. The item id is the row position and the group id the action,
     * as set when the menu was built; an id of -1 belongs to some other menu and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Example: choosing Share on row 4 arrives here as position 4 and group 4.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        String toastString;
        AudioItem audioItem;
        // Most branches return true directly; only groups 11, 14 and 15 break out of the switch to
        // the lines after it.
        switch (item.getGroupId()) {
            // Groups 1 to 3 share one pattern: with system settings writable, the ringtone flow
            // starts at once; otherwise the user is first sent to grant write settings, and the
            // ringtone flow resumes in onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneFlow(1, position);
                    } else {
                        startWriteSettingsFlow(1, position);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneFlow(2, position);
                    } else {
                        startWriteSettingsFlow(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneFlow(3, position);
                    } else {
                        startWriteSettingsFlow(3, position);
                    }
                }
                return true;

            // Sharing sends plain text through ACTION_SEND. When buildListeningText finds nothing
            // to say about the track, the text names the app instead.
            case 4: // Share
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            toastString = buildListeningText(audioItem);
                            // buildListeningText returns an empty string only when the item has
                            // neither a title nor a location.
                            if (toastString.length() == 0) {
                                toastString = getString(R.string.listening_to, AppInfo.getAppName(this, listeningToTitle));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, toastString);
                        } else {
                            toastString = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        toastString = getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        // Let the user decide what to do with this intent
                        startActivity(intent);
                    }
                }
                return true;

            // Track info sets pendingItem and shows the progress dialog 3; onPrepareDialog for
            // that dialog is what starts the metadata lookup.
            case 6: // Track Info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Download and Play builds a PendingIntent that asks AudioService to play this row,
            // and hands it to the cache service to be sent once the download completes.
            case 11: // Download and Play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Only download files, not playlists or live streams
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes from IdGenerator keep this PendingIntent and the
                        // playlist load one from matching older ones, since PendingIntent matching
                        // ignores extras and would otherwise reuse an earlier token.
                        int playRequestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.velrorio.raja_blmlih.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The manager's action prefix and a PendingIntent for reloading the saved
                        // playlist file travel with the play request, along with the playlist id
                        // and, when present, the track title.
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_MANAGER_PREFIX", Audio504958_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.velrorio.raja_blmlih.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio504958_PlaylistManager.createLoadIntent(this, "Audio504958_playlist.json");
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
                        // Without a PendingIntent the download would have nothing to fire on
                        // completion, so the user is told and nothing is started.
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request,
                        // with autoplay on and the play intent attached, goes to AudioCacheService
                        // as a DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingPlayIntent);
                        } else {
                            intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", true);
                            intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(intent);
                        }
                        // Breaking here, rather than returning, runs the shared lines after the
                        // switch before returning true.
                        break;
                    }
                }
                return true;

            // Caching uses the same checks as Download and Play but requests the download without
            // any playback afterwards.
            case 12: // Cache
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Only download files, not playlists or live streams
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Ask the cache service to cache this item, not playing it afterwards
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        // Without a bound cache service the request goes as a DOWNLOAD intent with
                        // autoplay set to false.
                        intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 13: // Cancel
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if ((playlist != null) && (audioCacheService != null)) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case 19: // Delete
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting a cached file goes to the bound service when there is one,
                        // otherwise as a DELETE intent naming the item's URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row, then leave the switch so the shared lines run.
            case 14:
            case 15:
                // Start playing what the user tapped
                playTrackAt(position);
                break;

            case 16: // Pause
                // Pause and stop only act when the service holds this playlist and the row is its
                // current track, so the menu of another row cannot pause unrelated playback.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Only pause if this is the track now playing
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The action string comes from the service object, and the intent targets the
                    // service's own class.
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17: // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Only stop if this is the track now playing
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 18: // Restart
                if ((audioService != null) && (playlist != null)) {
                    boolean shouldRefresh = false;
                    // Restart on the current track also seeks the player to 0; on any other row
                    // only the saved progress in the cache service is reset, which needs the cache
                    // service bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        shouldRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        shouldRefresh = true;
                    }

                    // Rows are redrawn so any progress they show reflects the reset.
                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Groups this screen does not know go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        // Only reached by Download and Play and by the play groups 14 and 15.
        getEventAction();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Checks if the app may write system settings on the running version of Android
     */
    private boolean canWriteSettings() {
        // From API 23 writing system settings is a special permission checked with
        // Settings.System.canWrite; earlier versions grant it at install, so the check returns
        // true there.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks if the device has a telephony service.
     */
    private boolean hasTelephony() {
        // A device without a TelephonyManager is treated as having telephony, so the ringtone
        // entry is still offered. Example: a Wi-Fi-only tablet that reports PHONE_TYPE_NONE
        // returns false and loses the entry.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Called to start the flow that leads to setting the ringtone itself
     */
    private void startRingtoneFlow(int requestCode, int rowId) {
        // Remember what needs to get done once the permission has been given
        pendingPermissionRequest = requestCode;
        // Both values are stored before any permission check because the result comes back later,
        // in onRequestPermissionsResult, which reads pendingPermissionType as the row to use. With
        // storage permission already granted, the ringtone is set at once and both fields are
        // reset here.
        pendingPermissionType = rowId;

        // Check if we have permission to write the file first
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first sees a confirm
            // dialog; only OK goes on to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored group (1 to 3), which
                                        // onRequestPermissionsResult maps back to the ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Audio504958.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    // Any button other than OK, and cancelling the dialog below,
                                    // clears the pending flow so a later result cannot act on
                                    // stale values.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No explanation needed; simply request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code
            // sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(rowId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(rowId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(rowId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset the flow parameters, it will restart if it's needed again
            pendingPermissionRequest = -1;
            // Resetting after the call means a new context menu choice starts the flow from
            // scratch.
            pendingPermissionType = -1;
        }
    }

    /**
     * Shows a dialog with OK and Cancel buttons
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button id; the cancel
        // listener covers dismissal by the back key or by touching outside.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Gets a string containing the ringtone type
     */
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types have names; any other type throws
        // IllegalArgumentException, so callers must pass one of those three.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Called to start the flow that leads to asking for the WRITE_SETTINGS permission and then
     * setting the ringtone itself
     */
    private void startWriteSettingsFlow(int requestCode, int rowId) {
        // Remember what needs to get done once the WRITE_SETTINGS permission has been given
        pendingPermissionRequest = requestCode;
        // The group and row are kept until the user comes back from the system settings screen;
        // onActivityResult reads them under request code 50.
        pendingPermissionType = rowId;

        // The user is asked first, and only OK opens the settings screen.
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Let the user grant the permission in the system settings
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write settings page of this app
                                // itself, not the general list.
                                intent.setData(Uri.parse("package:com.velrorio.raja_blmlih"));
                                // Request code 50 is the one onActivityResult checks before
                                // resuming the ringtone flow.
                                startActivityForResult(intent, 50); // The result will end up in onActivityResult()
                                break;

                            // Declining here clears the pending values, so the flow ends without a
                            // ringtone being set.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Updates the repeat mode of the playlist and the audio service, shows it and saves it in the
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode is applied to the service, the local playlist, the indicator and the
        // preferences, so it holds for current playback and the next start alike.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The indicator is redrawn from the given mode, not from the preferences.
        updateRepeatIndicator(repeatMode);

        // Save the new mode as a preference
        SharedPreferences prefs = getPreferences3();
        // Stored by enum name under REPEAT_MODE; getRepeatMode reads it back with valueOf, so the
        // name must stay a RepeatMode constant.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before returning, so a later getRepeatMode in the
                // same call chain reads the new value.
                editor.commit();
            }
        }

        // Let the user know what's going on
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    // Updates the indicator for the repeat mode using the given mode
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in
        // the active tint, and ALL_TRACKS the plain icon in the active tint. Any other value draws
        // the plain icon inactive and returns early.
        ImageView indicatorView = findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                // Each case sets an icon and picks a tint; the SRC_IN filter set after the switch
                // is the one the view ends up with.
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                // The default case returns early, so the tint after the switch does not run for
                // it.
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Applied once for the three named modes with the color chosen in the switch.
            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Polls the playback position and reschedules itself every 1000 ms while the service is
     * playing, so the loop stops by itself on pause or stop. refreshControls starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // onStop nulls seekBar, which ends the loop while the screen is hidden.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            // Update the play time indication
            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has no position to report, and the time shows
            // 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                String timeString = TimeFormatter.format(position);
                setCurrentTime(timeString);
            } else {
                // The seek bar still receives -1 here, while the text reads 0:00.
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Keep updating the indication until we stop playing
            if (audioService.isPlaying()) {
                // Posting on the seek bar ties the callback to the view's thread, the main thread.
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    private void setCurrentTime(String timeString) {
        // The time view is looked up lazily, so this works before and after views are cached.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    // Blinks the current time while the playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick of the BlinkTimer flips the current time between visible and invisible;
        // nothing happens until the time view has been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is toggled after the visibility is set, so the next tick does the
                // opposite.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void resetBlink() {
        // Stopping the timer and forcing the view visible means the time is never left hidden
        // after playback resumes or stops.
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and holds this playlist; in
        // every other case the play button shows. Example: with another screen's playlist playing,
        // this screen shows play.
        boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped; callers add their own state checks.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    volatile String lastRejectedHtml; // The HTML (if any) that was recently checked but failed the 7-row test
    boolean showingTrackInfo; // If we should display the track info screen or not the next time
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast; // Stream status and listener information
    String trackInfoDescription;
    private View trackInfoView; // The view used when displaying the track info
    AudioItem pendingItem; // The item that we're supposed to show track info for
    /**
     * Cleared when the lookup finishes, is cancelled or fails, and cancelled in onDestroy.
     */
    MetadataTask metadataTask; // Task for getting the track metadata (only one allowed at a time)
    int trackInfoScrollY; // Remembers recent scroll position for the track info dialog

    // Checks whether the given HTML differs from the last rejected one
    private boolean isNewHtml(String html) {
        // True for any non-null string that differs from lastRejectedHtml, so while nothing has
        // been rejected yet, every non-null value counts as new. Dialog 3 uses it to decide
        // between fetching stream metadata and showing empty info.
        return (html != null) && !html.equals(lastRejectedHtml);
    }

    // Fills in the track info and shows the track info dialog
    void showTrackInfo(final AudioItem audioItem, final StreamInfo icyMetadata) {
        // May be called from a metadata callback off the main thread. The lookup state is cleared
        // first so onSaveInstanceState stops saving it, and the dialog work is posted to the main
        // thread handler.
        metadataTask = null; // This object is done
        pendingItem = null; // No longer asking for the information
        // The handler is created with the activity and is not nulled anywhere shown.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not only dismissed, so the next
                    // showDialog(3) runs onCreateDialog again.
                    removeDialog(3);
                    trackInfoTitle = audioItem.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Compared by reference, so only the exact object returned by
                    // StreamInfo.empty() counts as having no stream metadata.
                    if ((icyMetadata != null) && (icyMetadata != StreamInfo.empty())) {
                        // The platform line separator joins the lines of the title and status
                        // text.
                        String line = System.getProperty("line.separator");
                        if (icyMetadata.getSongTitle().length() > 0) {
                            // Example: a stream titled "Live" playing "Track A" gives the title
                            // "Live", a blank line, then "Track A".
                            trackInfoTitle = audioItem.title + line + line + icyMetadata.getSongTitle();
                        }
                        // Status 0 shows as offline, any other value as online, followed by the
                        // current and unique listener counts, the peak and maximum listeners, and
                        // the bitrate.
                        trackInfoShoutcast =
                                getString((icyMetadata.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + line +
                                        getString(R.string.metadata_current_listeners, icyMetadata.currentListeners, icyMetadata.uniqueListeners) + line +
                                        getString(R.string.metadata_peak_listeners, icyMetadata.peakListeners) + line +
                                        getString(R.string.metadata_max_listeners, icyMetadata.maxListeners) + line +
                                        getString(R.string.metadata_bitrate, icyMetadata.bitrate);
                    } else {
                        trackInfoShoutcast = "";
                    }
                    trackInfoDescription = audioItem.description;
                    // New information opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 once through onCreateDialog and runs
                    // onPrepareDialog on every show, which copies these fields into the view.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Ends the track info lookup, so onSaveInstanceState stops saving "GettingTrackInfo"
    void resetTrackInfoState() {
        metadataTask = null;
        pendingItem = null;
    }

    // Runs once the track info fields are set. New info opens scrolled to the top; showDialog(2)
    // then runs onPrepareDialog, which copies the fields into trackInfoView.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Closes the progress dialog (3) and ends the lookup; it reads none of the track info fields
    void dismissTrackInfoProgress() {
        metadataTask = null;
        pendingItem = null;
        removeDialog(3);
    }

    // Builds a string describing what the user is now listening to
    private String buildListeningText(AudioItem item) {
        // Builds "title (artist, album, year)", leaving out whatever is empty, and appends the URI
        // for remote items. Example: title "Song", artist "A", no album, year "1999" gives "Song
        // (A, 1999)".
        String result = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                result = item.title;
                // The parentheses only appear when at least one of artist, album or year is set.
                if (hasArtist || hasAlbum || hasYear) {
                    result = result + " (";
                    if (hasArtist) {
                        result = result + artist;
                        if (hasAlbum) {
                            result = result + ", " + album;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasAlbum) {
                        result = result + album;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }
                    result = result + ")";
                }
                // Remote items carry their URI so that whoever receives the shared text can open
                // the stream.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            } else {
                // Fall back to the location of the item
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    // An item with no title is described by its location alone, without any URI
                    // being appended twice.
                    result = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string; an empty result stays empty so callers
        // can choose their own fallback.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    // Shows a short toast, reusing the same toast object
    private void showToast(String message) {
        // Empty or null messages are ignored, which lets callers pass null when no toast is
        // wanted.
        if ((message != null) && (message.length() > 0)) {
            // One toast is created lazily and reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Inflates the menu, and adds items to the action bar if it is present.
     *
     * @param menu Menu to inflate
     * @return Returns super.onCreateOptionsMenu value
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, places or removes the share item, and keeps the refresh item
        // only for playlists that can be refreshed.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Place the share item into the toolbar if possible
        if (shareInToolbar) {
            // Share is forced into the toolbar with its own icon when shareInToolbar is set.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removed entirely when share is not placed in the toolbar.
            menu.removeItem(R.id.share);
        }

        // Only display the refresh option if the playlist can be refreshed
        if (refreshEnabled) {
            // Kept for the spinner methods; the menu may be recreated, so this is refreshed every
            // time.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Is there an active progress indicator, like when an activity restarts while still expanding?
            if (refreshInProgress) {
                // Replays a spinner request made before the menu existed, such as an expansion
                // still running after rotation.
                showRefreshProgress();
            }
        } else {
            // Clearing the field stops showRefreshProgress from touching a stale item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries always come from
     * the saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat off is checked unless the mode is ONE_TRACK or ALL_TRACKS.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Start the animation inside the refresh button
    private void showRefreshProgress() {
        // Expands the refresh item's action view to show progress; if the item does not exist yet
        // the request is stored in refreshInProgress for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Stored for later, and also saved across recreation.
            refreshInProgress = true;
        }
    }

    // Stops the refresh animation inside the refresh button
    private void hideRefreshProgress() {
        // Collapses the action view if there is one, and always clears the stored request so a
        // later menu creation does not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Handles action bar item clicks.
     *
     * @param item The menu item that was selected
     * @return Returns false if the user selects a menu and we didn't handle it, true if we did handle it
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle entries, and for repeat entries while there is no
        // playlist, so those items also reach the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Get the string representing what we're listening to
                String shareText = "";
                // A prepared service gives the best text: its now-playing text, unless it is the
                // no_track placeholder, followed by the URI of a remote current item.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder text is excluded so a share never says the user is listening
                    // to "no track".
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                // With nothing else to say, the share text names the app.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, listeningToTitle));
                }

                // Send the text to any app that the user chooses
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // Save the current scroll position
                savePlaylistState();

                // Expansion replaces the playlist when PLAYLIST_EXPANDED arrives; the scroll
                // position saved just before is restored by refreshAdapter.
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shuffle entries update the mode but leave handled false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries only act while a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Unhandled items go to the superclass.
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    // Sets the mode (sequential or shuffle) that the current playlist and the audio service
    // should use from now on (and which will be restored the next time the player starts)
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        // Update the playlist and the indicator
        if (playlist != null) {
            // The local playlist gets the mode, and switching to SHUFFLE reshuffles it so every
            // switch starts with a new order.
            playlist.shuffleMode = playlistMode;

            // If we're going into shuffle playback mode, start with a fresh shuffle
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold its own playlist object, which needs the mode as well.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffle the service's playlist unless it has the same tracks as this one
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    // With no local playlist the service list is always reshuffled; otherwise only
                    // when hasSameOrder reports that it differs from the local one.
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator follows the requested mode straight away, even when neither playlist
        // exists.
        updateShuffleIndicator(playlistMode);

        // Save the new mode as a preference
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // Is there a message explicitly supplied for letting the user know what's going on?
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    // Updates the indicator for the shuffle mode using the given mode
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL sets the shuffle icon in the inactive tint; SHUFFLE keeps the current icon
        // and only applies the active tint.
        ImageButton indicatorButton = findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                // No icon is set for SHUFFLE; the drawable from the layout or an earlier
                // SEQUENTIAL call stays.
                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Shows the current shuffle and repeat modes
    private void updateModeIndicators() {
        // Both indicators are drawn from the saved modes, so they match the menu checks.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Returns the saved repeat mode, falling back to the playlist's or the audio service's mode
    private Playlist.RepeatMode getRepeatMode() {
        // With a preferences file present, the stored name, or OFF as the default, decides the
        // mode. valueOf never returns null, so the playlist and service fallbacks only run when
        // prefs is null; a stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = getPreferences3();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        // The fallback order is the local playlist, then the service, then OFF.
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

    // Returns the saved shuffle mode, falling back to the playlist's or the audio service's mode
    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode, with SEQUENTIAL as both the default and the final
        // fallback.
        SharedPreferences prefs = getPreferences3();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    // Creates a dialog of some sort
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while its data
        // loads; any other id goes to the superclass.
        switch (id) {
            case 2:
                // The track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not treat the dialog as still open.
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

            case 3:
                // While the user waits for the track info to load, display a progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Indeterminate, since the lookup reports no progress.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears the pending
                // item, so no result can open dialog 2 afterwards.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only dismisses the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    // Prepares the given dialog ID for display
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the track info view on every show of dialog 2 and starts the lookup on every show
        // of dialog 3.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The view is only filled while showingTrackInfo is set; otherwise it keeps
                // whatever it showed before.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Show or hide the Artist part
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream status, description) follows the
                    // same rule: with text, its heading, divider line and text are shown; without,
                    // all three are hidden.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the Album part
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the Year part
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the Shoutcast part
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream status section only has text for live streams with stream
                    // metadata, since showTrackInfo sets it empty otherwise.
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the Description part
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position of the dialog
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would be limited to the old content
                            // height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Dialog 3 drives the fetch. Live streams get stream metadata, assets and files
                // get file metadata through the screen's own Audio504958_* helpers.
                if (pendingItem != null) {
                    // The item is copied to a local so the callbacks keep it even after
                    // pendingItem is cleared.
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A stream URL that matches lastRejectedHtml skips the fetch and shows the
                        // dialog with no stream metadata.
                        if (isNewHtml(item.uri)) {
                            // Start loading the stream metadata
                            pendingItem = item;
                            // The callback receives this activity and the item, so the fetched
                            // result can reach showTrackInfo.
                            MetadataFetchTask.LoadCallback callback = new Audio504958_StreamInfoCallback(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            // StreamInfo.empty() is the exact object that showTrackInfo treats as
                            // "no stream metadata".
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Files and assets share one callback; only the task that reads the tags
                        // differs.
                        TrackInfoCallback callback = new Audio504958_TagsCallback(this, item);

                        // Find out what kind of asset we're dealing with
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                // Assets are opened relative to the playlist's folder when it has
                                // one. Example: folder "music" and URI "a.mp3" open "music/a.mp3";
                                // with no folder the URI is used as is.
                                String filename = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    filename = assetFolder + "/" + filename;
                                }

                                // openFd throws IOException for a missing asset, and also for an
                                // asset stored compressed.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The lookup state is cleared before the title-only result is
                                // posted, so a save in between does not restart the lookup.
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio504958_TitleOnlyRunnable(this, item));
                                }
                            }
                        } else {
                            // Anything that is neither a live stream nor an asset is read as a
                            // file path or URI by FileInfoTask.
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Dialog 3 can be prepared again after recreation with nothing pending; it is
                    // then removed, with a toast, from a post, since this runs during preparation.
                    if (handler != null) {
                        handler.post(new Audio504958_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Marks a configuration change such as rotation; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Runs once when the activity goes away
    @Override
    protected void onDestroy() {
        // Cancel the metadata task if it's active
        if (metadataTask != null) {
            // The running lookup is cancelled so its callback does not reach an activity that is
            // going away.
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Clearing pendingItem here stops the lookup from being restarted for this instance.
        pendingItem = null;

        // Drop the audio service reference
        audioService = null;
        // The service reference is dropped before the superclass finishes destroying.
        super.onDestroy();
    }

    /**
     * Called to save the state of the instance so that it can be recreated.
     *
     * @param savedInstanceState object which we should save to
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys that onCreate reads back; the comment there lists how each is used.
        super.onSaveInstanceState(savedInstanceState);

        // Only a running lookup saves the item, which is how onCreate knows to restart it.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastRejectedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the last stored value is saved as is.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags are saved so the spinner and refresh item survive rotation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshEnabled);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title text is saved so onCreate can restore it without waiting for the service.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * All restoring happens in onCreate; this only calls through.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Processes any results from the most recently started activity.
     *
     * @param requestCode the request code supplied to startActivityForResult
     * @param resultCode  the result code of the second activity
     * @param data        an Intent with result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write settings screen. If the permission is now
        // granted and a flow is pending, the ringtone flow resumes with the stored group and row;
        // otherwise the pending values are cleared.
        switch (requestCode) {
            case 50:
                // Came back from the settings, see if we have permissions, take whatever action
                if (canWriteSettings()) {
                    // Both values must be set; a flow cleared while the settings screen was open
                    // does nothing.
                    if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                        startRingtoneFlow(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    // Declining in the system settings ends the flow.
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Called with the user's answer to a permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 match the context menu groups. An empty grantResults array, which a
        // cancelled request yields, counts as a denial, and the row comes from
        // pendingPermissionType.
        switch (requestCode) {
            case 1: {
                // Only the first result is checked, since a single permission is requested each
                // time.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted, set ringtone
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted, set notification
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted, set alarm sound
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Other request codes belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the flow parameters, it will restart if it's needed again
        pendingPermissionRequest = -1;
        // Reset for every request code, including unrelated ones.
        pendingPermissionType = -1;
    }

    // Sets a media file from the playlist as a ringtone for the phone, a notification or an alarm
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Check if the external storage space is available and ready for writing
        String state = Environment.getExternalStorageState();
        // Checks run in this order: external storage mounted, playlist present, valid row, not a
        // live stream, and for the ringtone type a telephony-capable device. Each failure shows a
        // long toast and returns without starting the service.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            String text = getString(R.string.error_no_playlist);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the track item corresponding to the specified index
        AudioItem item = null;
        // An invalid index leaves the item null and ends with the same error as an empty row.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            String text = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream can't be set as a ringtone
        if (item.type.isLiveStream()) {
            // The toast names the kind of sound, using getRingtoneTypeName.
            String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone can't be set without telephony
        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            // Only the phone ringtone needs telephony; notification and alarm sounds are still
            // allowed.
            String text = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist folder and the ringtone type go as extras; SetRingtoneService
        // reports back with RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);

        // Send over the audio item and the assets folder
        intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_ITEM", item);
        // The folder lets the service resolve asset items the same way dialog 3 does.
        intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        // startService returns at once; the work happens in the service.
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad once the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Save the playlist and its order
    private void savePlaylist() {
        // The playlist is handed over through Audio504958_PlaylistManager.setCurrentPlaylist, not
        // through the intent; only the file name travels as an extra.
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504958.PlaylistManager.action.SAVE", null, this, Audio504958_PlaylistManager.class);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504958_playlist.json");

        // Set before startService so the manager finds it when handling SAVE.
        Audio504958_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Saves the list position and player state so that the app can return to them the next time
    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. Example: with row 3 partly visible and row 4
            // fully visible, 4 is stored; if no row is fully visible, 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                // No items fit on the screen, simply start with top
                index = 0;
            }

            // Kept in this activity's own preferences, separate from the shared file
            // getPreferences3 uses for the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Also remember what the player is doing
                    if (playlist != null) {
                        // The player state name and the current index are saved next to the list
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // Returns the shared preferences object used for the audio settings
    private SharedPreferences getPreferences3() {
        // One named file for the audio settings; the shuffle and repeat modes are read and written
        // here.
        return getSharedPreferences("com.velrorio.raja_blmlih.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause, so rotation and leaving the screen both restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the index of the completely visible item so we can return there the next time
        savePlaylistState();

        // Cleared after saving; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change follows.
        configChanging = false;
    }

    /**
     * Saves an expandable playlist, cancels the cache sync task, unbinds the audio service,
     * unregisters the three receivers and drops cached views; onStart undoes these in reverse.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist in case it's been changed or reordered
        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding, so two writes to the same
            // file do not overlap.
            if (!Audio504958_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the cache sync task if it's currently running
        if (cacheTask != null) {
            // cancel(true) makes isCancelled true, which ends the sync loops in doInBackground
            // early.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Shut down the audio service connection if it exists
        if (serviceBound || serviceBinding) {
            // A bind still in progress must be unbound too; unbindService cancels it, and clearing
            // serviceBinding lets onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is nulled after unregistering so registerReceivers creates and registers
        // it again in onStart.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove cached references to views
        titleView = null;
        // These caches are looked up again by setTrackTitle and refreshControls; clearing seekBar
        // also stops progressRunnable's loop.
        seekBar = null;

        // The spinner stops and the blinking ends while the screen is hidden.
        hideRefreshProgress();
        resetBlink();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Only expandable playlists reset the ads and reload here; fixed playlists keep what
            // onCreate built.
            AdManager.reset();

            // Expand or load the playlist depending on its status
            PlaylistStatus status = Audio504958_PlaylistManager.getStatus(this);
            // An expanded playlist is expanded again, and a saved one is loaded if no older than
            // 86400000 ms (24 hours); other statuses leave the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // Start expanding the playlist in the manager
    private void expandPlaylist() {
        // Builds an empty expander with the current modes as the manager's current playlist, then
        // sends the four resource array ids so the manager can fill it. SAVE_AFTER_EXPANDING asks
        // it to write the result to the file; PLAYLIST_EXPANDED hides the spinner again.
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504958.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504958_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio504958/playlist_945686_833103_504958";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager reads this playlist from its static slot, so it must be set before the
        // intent is sent.
        Audio504958_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504958_track_files);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504958_track_titles);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504958_track_descriptions);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504958_track_types);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504958_playlist.json");
        // Saving after expanding is requested here, which is why PLAYLIST_EXPANDED does not call
        // savePlaylist.
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh progress indication
        showRefreshProgress();
    }

    // Start loading the playlist in the manager
    private void loadPlaylist(long ageLimit) {
        // The answer comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
        // expand the playlist instead.
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504958.PlaylistManager.action.LOAD", null, this, Audio504958_PlaylistManager.class);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504958_playlist.json");
        // The age limit travels as MAX_AGE_MILLISECS.
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    // Add the playlist contents to the RecyclerView adapter
    private void refreshAdapter() {
        // Creates the adapter on first use and swaps the playlist in afterwards, restores the
        // saved scroll position, and consumes a pending auto-play request if the service is
        // connected.
        if (recyclerView == null) {
            return;
        }

        // Creating the adapter once keeps its listeners and view holders; later calls only replace
        // the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio504958));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved row defaults to 0, the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service the auto-play request stays pending for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play only starts when the service is stopped, or paused on a different
                // playlist, so it never interrupts something already playing. Example: with
                // another playlist playing, the request is simply dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is cleared whether or not it played.
                autoPlayTrack = -1;
            } else {
                // Returning early leaves pendingRefresh untouched.
                if (!pendingRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Reached after either branch, so a handled refresh request is not repeated.
            pendingRefresh = false;
        }
    }

    // Starts playing the track at the given position
    private void playTrackAt(int position) {
        // The index is set on the local playlist first, so even without a service the selection
        // moves.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, so nothing plays while the adapter is missing or the
        // row has no item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        // The service gets the whole playlist, with the start position reset and auto-play off,
        // before it is told which index to play.
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // startService with the play action and TRACK_INDEX is what starts playback.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", position);
            startService(intent); // This is what starts the audio playback

            // Forces setTrackTitle to look the title view up again.
            titleView = null;

            // An unbound service is bound here with the same intent; a bound one only needs the
            // controls refreshed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update controls that might be linked to the status of the audio service
                refreshControls();
            }
        }
    }

    /**
     * Receives state, position, now-playing text, track change and error broadcasts from the audio
     * service; registerReceivers registers it and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this screen's playlist.
            String action = intent.getAction();

            // Only react to broadcasts while this activity's playlist is being played
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the state name, which valueOf turns back into a PlaybackState.
            if ("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velrorio.raja_blmlih.extra.STATE");
                intent.getIntExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                // valueOf throws if the name is missing or not a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the title being prepared, shows the pause button, stops the
                    // blink and resets the seek bar and time to zero.
                    case Preparing:
                        // When preparing, show the title of the track that we're trying to prepare
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up here because it may be null after onStop.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Clear the title unless it already shows that there's no track
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes all controls, which also restarts the progress loop.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused swaps to the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the adapter to refresh the rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so row-level playing indicators
                // follow.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velrorio.raja_blmlih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.velrorio.raja_blmlih.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // This keeps a late text broadcast from bringing back a title after playback
                    // stopped.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // Clear the now playing text if the service has stopped playing
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.velrorio.raja_blmlih.broadcast.ERROR".equals(action)) {
                // The audio service has sent out an error message
                String errorMessage = intent.getStringExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE");
                // Errors replace the title text; a null message is ignored.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Set the text in the now playing view
    private void setTrackTitle(String titleStr) {
        // statusText is kept even when the view cannot be found, so onSaveInstanceState and
        // refreshControls still see the last text.
        statusText = titleStr;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleStr);
        }
    }

    private void setTotalTime(String timeString) {
        // Looked up lazily like the other time view.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private boolean serviceBinding; // Whether we're trying to bind the audio service

    /**
     * Binds the audio service if neither bound nor binding, registers the receivers and refreshes
     * the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Start binding to the audio service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so a second onStart or playTrackAt does not
            // bind twice.
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.velrorio.raja_blmlih.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Until onServiceConnected runs, refreshControls shows the disabled state unless
        // audioService still refers to a service from an earlier binding.
        registerReceivers();

        // Let the controls be updated so that the right icon gets displayed
        refreshControls();
    }

    /**
     * Registers any still unregistered receivers
     */
    private void registerReceivers() {
        // Each receiver is created only when its field is null, so calling this again while
        // started registers nothing twice.
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.velrorio.raja_blmlih.broadcast.ERROR");
            // The default category is added to each filter so broadcasts that carry it still
            // match.
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        statusIntentFilter);
            }
        }

        // The ringtone service reports success or failure through these two actions.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.velrorio.raja_blmlih.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        setRingtoneFilter);
            }
        }

        // All five playlist manager actions use the action names of this screen's manager.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.velrorio.raja_blmlih.Audio504958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velrorio.raja_blmlih.Audio504958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velrorio.raja_blmlih.Audio504958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velrorio.raja_blmlih.Audio504958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velrorio.raja_blmlih.Audio504958.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        playlistFilter);
            }
        }
    }

    // Updates the seek bar, the time views, the title and the play/pause buttons
    private void refreshControls() {
        // Shows live controls when the service holds this playlist, and a disabled bar with 0:00
        // times and the no_track title otherwise.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A service holding another screen's playlist counts as "not ours" here.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Before the player is prepared, only the progress is reset; duration and position
                // are not asked for.
                if (audioService.isPrepared()) {
                    // The seek bar's range is the track duration, in the same units as the
                    // positions that TimeFormatter formats.
                    seekBar.setMax(audioService.getDuration());

                    // If there's no title yet, show the service's text
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        // The service text replaces the title only when there is no title view, no
                        // status yet, or the placeholder; a title set by a broadcast is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the time fields
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows as 0:00, as in progressRunnable.
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    // A duration of -1 shows as 0:00 as well.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Keep updating the seek bar while we're playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // An unprepared player shows zero progress.
                    seekBar.setProgress(0);
                }

                // Let the user change the position by moving the SeekBar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only changes made by the user seek the player, and only while this playlist
                    // is in the service; programmatic setProgress calls report fromUser false and
                    // do not seek.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The time text follows the thumb while dragging.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The listener and the play/pause state are set on each refresh, then the disabled
                // branch is skipped.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // The audio service isn't playing this playlist, so present disabled controls
            seekBar.setEnabled(false);
            // Clearing progress, times and title keeps the bar from showing another playlist's
            // state.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            // Rows are redrawn so none of them still looks as if playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping its current track. If the
        // service holds no playlist the new one is simply set; if it holds an unrelated one,
        // nothing changes.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // matches compares the service list with the playlist field; callers pass that
                // same field, so a matching list only gets the player state copied below.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different playlist keeps it; returning here skips
                    // setPlaylist entirely.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's index still points at its current item, that index is
                    // reused as is. Example: index 5 holding the playing track gives the new
                    // playlist index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched in the new playlist, first as an item
                    // and then by URI alone.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the playing track in the new playlist
                        AudioItem controlTrack = audioService.getCurrentItem();
                        if (controlTrack != null) {
                            index = newPlaylist.indexOf(controlTrack);
                            // Example: the playing track moved to row 7 in the new list, so
                            // indexOf returns 7; if both searches fail the index stays -1.
                            if (index == -1) {
                                // Try again, using just the URI to identify it
                                index = newPlaylist.indexOfUri(controlTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state, so rows draw it
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // The start position is reset so the handover does not seek.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Checks if the cached file with the given name exists
    private boolean cachedFileExists(String filename) {
        // False without a bound cache service or with an empty name; otherwise the file at the
        // service's cache path must exist.
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velrorio.raja_blmlih.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a missing one triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velrorio.raja_blmlih.Audio504958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the one about to be replaced, so it should follow the new one.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Use the app's modes for the loaded playlist
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newPlaylistMode = getShuffleMode();

                // The manager delivers the loaded playlist through its static slot; a null slot
                // leaves the screen unchanged.
                Playlist newPlaylist = Audio504958_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlaylistMode;

                    // Make the playlist adapter and the audio service see the same playlist
                    syncServicePlaylist(playlist);
                    // The adapter is refreshed after the service sync, so both see the same
                    // object.
                    refreshAdapter();
                    updateModeIndicators();

                    // Save the playlist right away so that it exists for the next session
                    savePlaylist();

                    // samePlaylist implies audioService was non-null when it was computed, which
                    // guards the calls below.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls refresh after the handover so they reflect the new playlist.
                    refreshControls();

                    // Start blinking if the playback is paused
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.velrorio.raja_blmlih.Audio504958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // What we tried to load does not exist, so create it
                expandPlaylist();
            } else if ("com.velrorio.raja_blmlih.Audio504958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, except that no save is sent here,
                // because expansion was requested with SAVE_AFTER_EXPANDING.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newPlaylistMode = getShuffleMode();

                Playlist newPlaylist = Audio504958_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlaylistMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    // The service follows the new playlist when it held the old one or none.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide the progress indicator
                hideRefreshProgress();
            } else if ("com.velrorio.raja_blmlih.Audio504958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist has been saved
            } else if ("com.velrorio.raja_blmlih.Audio504958.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into a PlaylistStatus; only an expansion error
                // changes the screen, by stopping the spinner.
                String statusString = intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Loading and saving errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background task that brings each tracked item's cache state in line with the files on
     * storage and with the service's playback, then redraws the rows if anything changed. onStop
     * cancels it.
     */
    final class SyncCacheTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads.
         */
        Audio504958 audio;

        // Brings the cache states of the playlist's items in line with the cached files and the playback state
        @Override
        protected final Object doInBackground(Object[] args) {
            // The task needs both a playlist and a bound cache service; otherwise it returns
            // false.
            Playlist currentPlaylist = audio.playlist;
            boolean modified = false;
            if ((currentPlaylist != null) && (audio.audioCacheService != null)) {
                // Both preference flags are read once per run: whether caching is enabled and
                // whether downloads are allowed.
                boolean storageReady = CachePreferences.isCacheEnabled();
                boolean downloadQueueActive = CachePreferences.isDownloadAllowed();

                // With a service, playback states are also updated; without one, only the file
                // checks run.
                if (audio.audioService != null) {
                    boolean serviceActive = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // playing track.
                    AudioItem trackPlaying = serviceActive ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = audio.playlist.size();
                    // isCancelled is checked on each pass so a cancel from onStop ends the loop
                    // between items.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Marks the one row whose item matches the service's current track.
                            boolean isPlaying = audioItem.matches(trackPlaying);

                            // Items the cache service does not track are skipped by the file
                            // checks but can still get a playback state below.
                            if (audio.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                // A complete item whose file is gone, or whose caching is
                                // disabled, is marked incomplete.
                                if (cacheItem.complete) {
                                    if (!(storageReady && audio.cachedFileExists(cacheItem.fileName))) {
                                        // The file is gone
                                        audio.audioCacheService.setComplete(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && audio.cachedFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setComplete(uri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // The state comes from the CacheItem read before any setStatus
                                // call above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed, with
                                // the same downloadable, not-live check the context menu uses.
                                if (downloadQueueActive && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audio.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!serviceActive || !isPlaying)) {
                                    // A row still marked as playing or streaming that is no longer
                                    // the service's current track is set to STOPPED.
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // Update the cache state of the track now being played
                            if (serviceActive && isPlaying) {
                                // The current track becomes STREAMING or PLAYING while the service
                                // plays, PAUSED while paused; in any other state nothing is
                                // written for it.
                                CacheItem.CacheState newState;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused skips the item with no change.
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audio.audioCacheService.setStatus(uri, newState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, with the same rules as above.
                    int count = audio.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audio.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                // A complete item with its file present and caching enabled is
                                // left alone.
                                if (cacheItem.complete) {
                                    if (storageReady && audio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setComplete(uri, false);
                                } else {
                                    // Only DOWNLOADED items are checked when not complete.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && audio.cachedFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setComplete(uri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a state was written.
                                modified = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            // The boxed result goes to onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            // Update the adapter to reveal any changes made by the sync task
            if (!isCancelled() && modified && (audio.recyclerView != null)) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Performs the action of the clicked player control.
     */
    @Override
    public void onClick(View v) {
        // Handles the player bar buttons, telling them apart by view id.
        if (v != null) {
            switch (v.getId()) {
                // Play hands the whole playlist to the service and plays its current index.
                case R.id.play:
                    if (audioService != null) {
                        // The start position is reset so playback starts from the beginning of the
                        // track.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist, index 0 is sent.
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", index);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the rows redraw, so nothing starts
                // playing.
                case R.id.prev:
                    // With neither the service nor a playlist, the user gets an error toast.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Move the cursor to the previous item when we're not playing
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String toastString = getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Next uses AdvanceReason.MANUAL, as a user step rather than an end-of-track
                // advance.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Move the cursor to the next item when we're not playing
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String toastString = getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The toggle reads the saved mode, so it stays consistent with the menu and
                    // indicator.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycle the repeat mode from off to one track to all tracks
                    switch (getRepeatMode()) {
                        // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS
                        // back to OFF, with a toast for the new mode.
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Called when the toolbar swatch is known. A background color of -1 leaves the music controls
     * as they are; the primary text color goes to applyToolbarTheme, where -1 falls back to the
     * theme's active color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;

            // Apply the swatch color to the music controls
            LinearLayout musicControls = findViewById(R.id.music_controls);
            // The controls bar is looked up by the id its inflated layout carries.
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        // Use the accompanying primary text color everywhere
        applyToolbarTheme(primaryTextColor);
    }

}
