/*
 * Shows a list of audio tracks with transport controls, and drives a bound AudioService through
 * play, pause, stop and skip intents while reading its state directly. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio504959_PlaylistManager. The
 * manager reports back through local broadcasts to PlaylistManagerReceiver, and adoptPlaylist
 * reconciles each new list with the service's copy. Service state, position and now-playing text
 * arrive through AudioServiceReceiver and update the seek bar, time labels, title and play/pause
 * buttons; a one-second repost loop advances the bar while playing. Context menu entries set tones
 * through a settings-then-storage permission chain, share text, manage cached downloads, or open a
 * two-dialog track info lookup. The player binding and all receivers exist only between onStart
 * and onStop, and shuffle and repeat modes persist in shared preferences.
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

/**
 * Acts as its own listener three ways: the transport buttons call onClick, and refreshList passes
 * this activity to PlaylistAdapter so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu. Play, pause, stop and skip requests go to AudioService as intents,
 * while seeking, state reads and playlist hand-overs use the bound reference.
 */
public class Audio504959 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed-dialog API. Choosing track info sets pendingItem and shows
     * DIALOG_GET_TRACK_INFO, a progress dialog whose onPrepareDialog starts the lookup; when the
     * lookup ends, showTrackInfo removes it and shows DIALOG_SHOW_TRACK_INFO, which
     * onPrepareDialog fills from the trackTitle to trackDescription fields.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups.
    private static final int GROUP_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected and the menu item id carries the row
     * position, so one constant serves every row. The ringtone, notification and alarm groups
     * share the numbers 1, 2 and 3 with the request codes passed to requestStorageAndSet and
     * requestWriteSettings, but the two sets of values are read in different places.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_CACHE_AS_NEEDED = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_FILE = 19;

    private CacheStateHolder playlistLoader;
    /**
     * Set when cacheConnection connects. Where it is null, the download, download-and-play and
     * delete actions start AudioCacheService with an intent instead; cancel-download then does
     * nothing, and reset-position skips its cache step.
     */
    private AudioCacheService cacheService;
    private boolean cacheConnected;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * replaced or blanked.
     */
    private String statusText;
    /**
     * Toggled on each BlinkTimer tick; the value before the flip decides visibility, so the
     * current-time label alternates between shown and hidden.
     */
    private boolean blinkState = false;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Background pass that reconciles cache states with files on disk and with the player; onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * True when the resource arrays describe a playlist the manager must expand. It chooses
     * between the synchronous build in onCreate and the manager's load, expand and save services,
     * and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the service and the playlist are both ready; onCreate
     * clears it, so only a later assignment can trigger that start.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers that refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu can replay it once refreshItem is found. Saved across recreation.
     */
    private boolean progressActive;
    /**
     * Display rotation read at the end of onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Permission flow state: pendingRequest holds request code 1, 2 or 3 (ringtone, notification,
     * alarm) and pendingType the playlist position it applies to, kept across the system dialogs
     * and the settings screen. -1 in either means nothing is pending, and each exit path resets
     * both.
     */
    private int pendingRequest = -1;
    private int pendingType = -1;
    /**
     * -1 until onCreate fills it from AppInfo.getLabelResId; it is later passed to
     * AppInfo.getAppName for the share fallback text.
     */
    int themeColor = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on a
     * fresh start and reset to -1 once onServiceConnected or refreshList has acted on it.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message updates its text instead of creating another
     * toast.
     */
    private Toast toast = null;
    /**
     * Tint for active controls, and the seed for inactiveColor. The start value stays only when no
     * toolbar item color is supplied and no toolbar theme resolves in applyToolbarColors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Each flag gates both adding its entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected; the ringtone entry also needs telephony when the menu is built.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    /**
     * Keeps the share action in the options menu, pinned as an always-shown action with the share
     * icon; when false the item is removed.
     */
    private boolean showShareOption = true;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Refresh item found in onCreateOptionsMenu, or null before the menu exists or when refresh
     * was removed; showRefreshProgress and hideRefreshProgress expand or collapse its action view
     * through it.
     */
    private MenuItem refreshItem;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one lookup object; used only by
     * isParentReachable.
     */
    private static ParentLookup parentChecker = new ParentLookup();

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog,
     * sendTrackNotification and onSaveInstanceState look up its children, and each checks it for
     * null first.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. It gates filling
     * the dialog and saving its scroll offset, and when restored true it makes onCreate load the
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog; saved in onSaveInstanceState, reset to 0 for each new
     * track, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private boolean configChanging;

    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO) and
     * read by onPrepareDialog, cleared when the lookup ends or is cancelled, and saved so a
     * recreated activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    MetadataTask infoTask;
    /**
     * Compared with a stream URI in isNewHtml: a live stream whose URI equals it is shown with
     * empty stream info instead of being fetched. Volatile, so a read on any thread sees the
     * latest write.
     */
    volatile String lastBadHtml;
    /**
     * Texts shown by the track info dialog, set by fillTrackInfo or by the lookup helpers and
     * saved across recreation; a null or empty value hides that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Created with the activity, so it posts to the main thread; lookup results use it to reach
     * dialog and view code.
     */
    private final Handler handler = new Handler();

    /**
     * bindPending marks a bindService call that has not been undone, serviceBound a live
     * connection. onStart binds only when both are false and onStop unbinds when either is true,
     * which keeps each bind paired with one unbind.
     */
    private boolean bindPending,
            serviceBound;

    /**
     * Player binding. On connect it refreshes the controls, restarts the pause blink, reconciles
     * the playlists, runs any pending auto-play and redraws the mode indicators, in that order.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; a null result is treated as no
            // service by the checks below, while serviceBound is set either way.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist blinks the current-time label, the same
            // cue the Paused broadcast starts.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();

                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // Three cases: the service holds a non-empty list that isSameAs this one, so the
            // activity adopts the service's object and both then share index and state; the
            // service holds none or an empty one, so it is given this list; or it holds a
            // different non-empty list, which is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of the playlist.
                        playlist = servicePlaylist;
                        // Start position 0 and auto-play off are set before any play request, both
                        // when the service's list is adopted and when it is given this one.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist yet, so send it this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play waits for the service and is honored here: a specific AutoPlayTrack
                // index wins over autoPlayPending, which plays track 0. Clearing both keeps
                // refreshList from starting the same track a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read before any playlist or service value.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; bindPending stays set, so onStart will not bind again
            // until onStop has unbound and reset it.
            serviceBound = false;
        }
    };

    /**
     * Cache service binding: on connect the service reference is kept and its cache data files are
     * set up; on disconnect cacheConnected and playlistLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheConnected = true;
            // Selects the shared audio_cache.dat file first, then loads this screen's own cache
            // file and merges it in.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio504959_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            playlistLoader = null;
        }
    };

    /**
     * Tick action for BlinkTimer. It runs while playback is paused and is ended by stopBlink,
     * which also leaves the label visible; with no label found, a tick changes nothing.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Show or hide the current position field.
                int visibility;

                // The value before the flip decides: true shows the label and false hides it, so
                // successive ticks alternate.
                if (blinkState) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);

                // Flip the state.
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Position loop started by refreshPlaybackUi. Each run copies the service position to the bar
     * and label, then reposts itself one second later through the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 means no position is available, and the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The repost happens only while the service reports playing, so the loop ends
                    // by itself on pause or stop and must be restarted by refreshPlaybackUi.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the type word and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase()  + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels for error messages; any other value
     * throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are non-empty, keeping that order
     * and dropping the brackets when none are present. For title "Song", no album, artist "Band"
     * and year "1999" the text is "Song (Band, 1999)". A null item gives an empty result.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";

                    if (hasAlbum) {
                        description += album;

                        if (hasArtist) {
                            description += ", " + artist;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        description += artist;

                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }
                else {
                    description = title;
                }

                // Remote items get their URI after a space, so the example above becomes "Song
                // (Band, 1999)", a space and the URI.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            }
            else {
                // Without a title only the URI is used, remote or not; an item with neither title
                // nor URI gives an empty result.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string; an empty result lets the share
        // callers substitute the app name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Final step of the tone flow, reached once both permissions are in place; pos is the playlist
     * position. The checks run in order: storage mounted, playlist present, valid index, not a
     * live stream, telephony for ringtones. The first failing check gives one long toast and
     * nothing is started.
     */
    private void setAsRingtone(int pos, int type) {
        String state = Environment.getExternalStorageState();
        String message = null;
        AudioItem item = null;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }

                if (item != null) {
                    // Live streams have no file to copy, so every tone type is refused for them.
                    if (item.type.isLiveStream()) {
                        // It's a live stream
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                    else {
                        // SetRingtoneService receives the item, the playlist folder and the tone
                        // type; its RINGTONE_SET and ERROR results arrive at SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    message = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                message = getString(R.string.error_no_playlist);
            }
        }
        else {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
        }

        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * False only when the manager reports PHONE_TYPE_NONE; a missing TelephonyManager is treated
     * as having telephony, so the ringtone entry stays available.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Second step of the tone flow. Callers pass the request code (1 ringtone, 2 notification, 3
     * alarm) and, in the parameter named type, the playlist position; both are stored first
     * because the permission answer arrives later in onRequestPermissionsResult. Without storage
     * permission it asks, via a rationale dialog when the platform wants one; with it, the tone is
     * set at once.
     */
    private void requestStorageAndSet(int requestCode, int type) {
        pendingRequest = requestCode;
        pendingType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Confirming requests the permission with pendingRequest as the code; the negative
                // button, any other button and a cancel all clear the pending values, so a later
                // answer cannot act on a stale position.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio504959.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequest = -1;
                                        pendingType = -1;
                                        break;

                                    default:
                                        pendingRequest = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequest = -1;
                                pendingType = -1;
                            }
                        });
            }
            else {
                // Direct request without a rationale; the system dialog's answer comes back with
                // the same request code.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Already granted: the code chooses the tone type and the stored position goes first.
            // For example, requestStorageAndSet(2, 5) calls setAsRingtone(5, TYPE_NOTIFICATION).
            switch (requestCode) {
                case 1:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared here because no further callback will read them on this path.
            pendingRequest = -1;
            pendingType = -1;
        }
    }

    /**
     * WRITE_SETTINGS is a special grant only from API 23 on; earlier versions are treated as
     * always allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * First step when WRITE_SETTINGS is missing. After confirmation it opens the system screen for
     * this package with request code 50, and onActivityResult resumes with requestStorageAndSet if
     * the grant was made there.
     */
    private void requestWriteSettings(int requestCode, int type) {
        pendingRequest = requestCode;
        pendingType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.velrorio.raja_blmlih"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingType = -1;
                                break;

                            default:
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingType = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Null or empty messages are ignored; the first call creates the shared toast and later calls
     * update its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Hands a freshly loaded or expanded list to the service while keeping the track the service
     * is on. If the service already has a list, the argument takes its current index and player
     * state; then the argument is given to the service, also when the service had no list.
     */
    private void adoptPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                // Compares against the field; the receivers assign the new list to the field
                // before calling, so there the field and the argument are the same object.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // The service is on an unrelated playlist, so it keeps its own list and is
                        // not given this one.
                        return;
                    }

                    // Keep the track the service is on as the current track.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = playlist.indexOf(current);

                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or outside the new list leaves the new list's own current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's playback state, which savePlaybackState
                // later persists.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Attaches the playlist to the list view, creating the adapter on first use, restores the
     * saved scroll position, and runs a pending auto-play. Without the RecyclerView it does
     * nothing.
     */
    private void refreshList() {
        RecyclerView.Adapter adapter;
        int position;

        if (recyclerView == null) {
            return;
        }

        adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio504959);
            recyclerView.setAdapter(adapter);
        }
        else {
            ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }

        // getPreferences is this activity's private file, separate from the named file of
        // getPrefs; listIndex is written by savePlaybackState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playingThisPlaylist;

            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so it never interrupts this list or another list that is playing. The
            // request is dropped either way.
            if (autoPlayTrack >= 0) {
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences come first, then the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Enum valueOf never returns null and throws on an unknown stored name, so the
            // fallbacks below are reached only when no preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same order as getShuffleMode: preferences, playlist, service, then OFF; a stored name that
     * is not a RepeatMode throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; any code opening the same name
     * shares these values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velrorio.raja_blmlih.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the list scroll position and, with a playlist, its player state and current index. It
     * runs in onPause and before a refresh, and does nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example when no row is fully visible, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes to the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon and takes the inactive tint; SHUFFLE keeps the
     * current icon and takes the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list and the preferences, then
     * redraws the indicator and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Choosing SHUFFLE reorders the local list at once; SEQUENTIAL only changes the mode
            // field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service list is reshuffled only when its order differs from the local one, or
            // there is no local list, so two lists already in the same order are not reordered
            // again.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Persisted under PLAYLIST_MODE, which getShuffleMode reads first from then on.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = findViewById(R.id.indicator_repeat);

        if (image != null) {
            int color;

            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, persists it under REPEAT_MODE,
     * redraws the indicator and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of the two buttons ends up visible: pause when active is true and the service
     * holds this playlist, play otherwise. The buttons are looked up lazily because onCreate may
     * not have found them.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean playingThis = false;

        if (active && isPlayingThisPlaylist()) {
            playingThis = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the label up lazily, so calls made before the view exists are silently skipped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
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
     * statusText is updated even when the title view is missing, so the text survives for saving
     * and for the no_track comparisons.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Fills the dialog fields for a live stream. With stream info the title gains the current song
     * and a block of listener and bitrate statistics is built; with none, only the item title is
     * used.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;

        // StreamInfo.empty() is compared by identity, so only that shared instance counts as no
        // data.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");

            // For item title "Morning" and song title "Live Set", trackTitle is "Morning", two
            // line separators, then "Live Set".
            trackTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            // Five lines: online or offline (status 0 means offline), current and unique
            // listeners, peak listeners, maximum listeners, then bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            trackTitle = item.title;
            shoutcast = "";
        }

        // Artist, album and year are blank for streams, so the dialog hides those sections.
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Ends a live-stream lookup: clears the task state at once, then on the main thread swaps the
     * progress dialog for the filled info dialog, starting at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog object, so the next showDialog
                    // creates a new one.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Track-info step run by the helpers before the fields are set: the lookup has ended, so the
     * task and the pending item are cleared and onSaveInstanceState no longer saves a running
     * request. The name is the helpers'; it sends nothing.
     */
    void sendPlayerHeartbeat() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Track-info step run by the helpers once the six fields are set: a new info dialog starts
     * scrolled to the top, and a dialog view that already exists gets the new texts as
     * onPrepareDialog shows them. The name is the helpers'; it sends nothing.
     */
    void sendTrackNotification() {
        trackInfoScrollY = 0;

        if (trackInfoView != null) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                textView.setText(trackTitle != null && trackTitle.length() > 0
                        ? trackTitle : getString(R.string.track_has_no_title));
            }

            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    trackShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line,
                    R.id.description_text, trackDescription);
        }
    }

    /**
     * Shows heading, divider and text of one section only for non-empty text and hides all three
     * otherwise. trackInfoView must be non-null, which sendTrackNotification checks before
     * calling.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = trackInfoView.findViewById(textId);

        if (heading != null) {
            heading.setVisibility(visibility);
        }

        if (line != null) {
            line.setVisibility(visibility);
        }

        if (textView != null) {
            textView.setText(text);
            textView.setVisibility(visibility);
        }
    }

    /**
     * Track-info step that prepares dialog 2 without reading the fields (in AudioItemRunnable they
     * still hold the previous track): it ends the lookup and closes the progress dialog. The name
     * is the helpers'; it clears nothing of the player.
     */
    void clearPlayerDetails() {
        infoTask = null;
        pendingItem = null;
        removeDialog(DIALOG_GET_TRACK_INFO);
    }

    /**
     * Makes pos the current track, hands this playlist to the service and sends a play intent for
     * that index. It needs the RecyclerView from onCreate, and does nothing beyond moving the
     * index when the adapter has no item at pos or no service is connected.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        // The item comes from the adapter rather than the playlist, so pos is the row index as
        // shown.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(pos);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Pass the request down to the AudioService.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", pos);
            startService(intent);

            // Dropping the cached view makes refreshPlaybackUi's trackTitleView == null test pass,
            // so the title is rewritten with the new now-playing text.
            trackTitleView = null;

            // Unbound, the play intent itself is used to bind, and onServiceConnected then
            // refreshes the controls.
            if (serviceBound) {
                refreshPlaybackUi();
            }
            else {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Rebuilds the controls from the service. When the service holds this playlist the bar is
     * enabled and, once prepared, sized to the duration with current time, total time and title;
     * otherwise everything is reset to 0:00 and no_track. Without the seek bar view nothing
     * happens.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean playingThisPlaylist = false;

            if (audioService != null && isPlayingThisPlaylist()) {
                playingThisPlaylist = true;
            }

            if (playingThisPlaylist) {
                seekBar.setEnabled(true);

                // Before preparation no duration exists, so only the progress is reset.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached, no text was set, or
                    // it still shows no_track, so text already set by broadcasts is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second position loop; progressUpdater keeps it going while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Installed on each refresh. User drags seek the service only when it holds this
                // playlist, but the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Change the timer string during the seek/drag operation.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

   /**
    * Routes the transport and indicator buttons by view id.
    */
   @Override
    public void onClick(View view) {
       if (view != null) {
           int viewId = view.getId();

           // Play hands this playlist to the service whatever it held before and starts the
           // playlist's current track; without a playlist the index sent is 0.
           if (viewId == R.id.play) {
               if (audioService != null) {
                   // Pass the request down to the AudioService.
                   audioService.setPlaylist(playlist);
                   audioService.startPosition = 0;
                   Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                   int index = 0;

                   if (playlist != null) {
                       index = playlist.getCurrentIndex();
                   }

                   intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", index);
                   intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                   startService(intent);
                   getAnalyticsEventName();
                   getActivityTitleForAnalytics();
               }
           }
           else if (viewId == R.id.pause) {
               if (audioService != null) {
                   // Pass the request down to the AudioService.
                   Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                   startService(intent);
               }
           }
           else if (viewId == R.id.stop) {
               if (audioService != null) {
                   // Pass the request down to the AudioService.
                   Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                   startService(intent);
               }
           }
           else if (viewId == R.id.prev) {
               // When the service holds this list the request goes to it; otherwise only the local
               // cursor moves and the rows are redrawn, so the choice takes effect at the next
               // play.
               if (isPlayingThisPlaylist()) {
                   // Pass the request down to the AudioService.
                   Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                   startService(intent);
               }
               else {
                   if (playlist != null) {
                       playlist.previous();

                       RecyclerView.Adapter adapter = recyclerView.getAdapter();

                       if (adapter != null) {
                           adapter.notifyDataSetChanged();
                       }
                   }
                   else {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                   }
               }
           }
           else if (viewId == R.id.next) {
               // Mirrors prev: service skip when it holds this list, else a MANUAL advance of the
               // local cursor only.
               if (isPlayingThisPlaylist()) {
                   // Pass the request down to the AudioService.
                   Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                   startService(intent);
               }
               else {
                   if (playlist != null) {
                       playlist.next(Playlist.AdvanceReason.MANUAL);

                       RecyclerView.Adapter adapter = recyclerView.getAdapter();

                       if (adapter != null) {
                           adapter.notifyDataSetChanged();
                       }
                   }
                   else {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                   }
               }
           }
           else if (viewId == R.id.indicator_shuffle) {
               // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
               if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                   setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               }
               else {
                   setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
           }
           else if (viewId == R.id.indicator_repeat) {
               // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode each
               // time.
               Playlist.RepeatMode mode = getRepeatMode();

               switch (mode) {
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

                   default:
                       break;
               }
           }
       }
   }

    /**
     * Row tap: plays the tapped track.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; each entry's item id is the row position and its
     * group id the action, both read back in onContextItemSelected. Invalid positions or a missing
     * playlist give an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and telephony, matching the check
            // setAsRingtone makes later.
            if (showRingtoneItem && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationItem) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmItem) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareItem) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores dialog and title state, then
     * either builds the playlist at once or asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The receivers registered in onStart and removed in onStop go through this manager,
            // so only broadcasts sent inside this app reach them.
            broadcastManager = LocalBroadcastManager.getInstance(this);
            setToolbarTitle(R.string.Audio504959_activity_title);

        	// The controls are inflated from a stub; NO_ID keeps the id given in the inflated
        	// layout instead of overriding it.
        	ViewStub stub = findViewById(R.id.music_controls);

        	if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
            }
		}

            // Lookups are guarded because onCreate may run with views already cached from earlier
            // calls.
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

            ImageButton button = findViewById(R.id.prev);

            if (button != null) {
        	    button.setOnClickListener(this);
            }

            button = findViewById(R.id.next);

            if (button != null) {
        	    button.setOnClickListener(this);
            }

            button = findViewById(R.id.indicator_shuffle);

            if (button != null) {
            button.setOnClickListener(this);
            }

            button = findViewById(R.id.indicator_repeat);

            if (button != null) {
            button.setOnClickListener(this);
            }

            // The list is required by refreshList, playTrackAt and the receivers; fixed size lets
            // item changes skip relayout of the RecyclerView itself.
            recyclerView = findViewById(R.id.recycler);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getLabelResId(this);
        }

        // Set when a track info lookup was under way before recreation; it and an open info dialog
        // make the playlist load use a max age of 0.
        boolean deferStreamChange = false;

        // Restore the saved state, if any.
        if (savedInstanceState != null) {
            // Key names here must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                deferStreamChange = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown at once, before the service reconnects and may replace
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored flags let a deferred refresh progress and the refresh menu item reappear in
            // the new menu.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The auto-play request is read only on a fresh start, so recreation after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; only a later assignment would request playing track 0.
        autoPlayPending = false;

        // A load or expand already under way is not repeated; its result arrives as a broadcast to
        // PlaylistManagerReceiver.
        if (!Audio504959_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504959_track_types,
                    R.array.Audio504959_track_files);

            // Expandable lists come from the manager's saved file; PLAYLIST_LOADED installs it and
            // PLAYLIST_NOT_LOADED starts an expansion.
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAge = 0;

                if (!showingTrackInfo && !deferStreamChange) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                    maxAge = 24 * 60 * 60 * 1000;
                }

                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable lists are built here from the four resource arrays and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio504959/playlist_945686_833103_504959";
                expander = expander.addTracks(this, R.array.Audio504959_track_files,
                  R.array.Audio504959_track_titles, R.array.Audio504959_track_descriptions,
                  R.array.Audio504959_track_types);

                // The playlist is created right away, without a background task.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Stored modes are applied to the new list so it starts with the user's last
                // choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Playlist already loading/expanding.

            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; a restored state already carries the saved
                // values.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio504959_track_types,
                        R.array.Audio504959_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Progress is shown at once, or deferred through progressActive when the menu does not
            // exist yet.
            if (Audio504959_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

            // Volume keys then adjust the music stream while this screen is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

            // The display's current rotation is kept in the rotation field.
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            if (display != null) {
                rotation = display.getRotation();
            }

            // -1 makes applyToolbarColors derive the item color from the toolbar theme.
            applyToolbarColors(-1);
        }

    /**
     * Type and title reported to the base activity's analytics hooks.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504959_activity_title);
    }

    /**
     * Receives toolbar colors computed by the base activity; -1 means no color, which keeps the
     * controls' background and lets applyToolbarColors resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarActivityColor, int toolbarItemColor) {
        if (toolbarActivityColor != -1) {
            toolbarColor = toolbarActivityColor;

            LinearLayout controls = findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(toolbarItemColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static lookup with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. The grant is
     * read with canWriteSettings rather than from resultCode, and a successful grant resumes the
     * flow at the storage step with the stored code and position.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingType != -1) {
                    requestStorageAndSet(pendingRequest, pendingType);
                }
            }
            else {
                pendingRequest = -1;
                pendingType = -1;
            }
        }

        // Every result, including code 50, also reaches the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Derives active and inactive tints and applies them: transport buttons and time and title
     * labels take the active color, the shuffle and repeat indicators the inactive one until their
     * update methods redraw them.
     */
    private void applyToolbarColors(int toolbarItemColor) {
        ImageView image;
        TextView label;

        // -1 asks for the toolbar theme's active color; when no theme resolves, activeColor keeps
        // its previous value.
        if (toolbarItemColor == -1) {
            int toolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbar != 0) {
                toolbarItemColor = ThemeUtils.getActiveColor(ThemeUtils.themedContext(this, toolbar));
                activeColor = toolbarItemColor;
            }
        }
        else {
            activeColor = toolbarItemColor;
        }

        // Inactive starts equal to active and is replaced by the theme's inactive color when the
        // toolbar theme resolves.
        inactiveColor = activeColor;

        int toolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbar != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbar), activeColor);
        }

        image = findViewById(R.id.play);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        label = findViewById(R.id.track_title);

        if (label != null) {
            label.setTextColor(activeColor);
        }

        label = findViewById(R.id.time_current);

        if (label != null) {
            label.setTextColor(activeColor);
        }

        image = findViewById(R.id.prev);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.next);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_shuffle);

        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_repeat);

        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        label = findViewById(R.id.time_total);

        if (label != null) {
            label.setTextColor(activeColor);
        }
    }

    /**
     * Expands the refresh item's action view as a progress sign, or remembers the request in
     * progressActive until onCreateOptionsMenu can replay it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        }
        else {
            progressActive = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and always clears the deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressActive = false;
    }

    /**
     * Codes 1 to 3 come from requestStorageAndSet and map to ringtone, notification and alarm;
     * pendingType holds the playlist position. A denial or an empty result, which the platform
     * gives when the request is cancelled, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every code, including ones passed to the base activity.
        pendingRequest = -1;
        pendingType = -1;
    }

    /**
     * Pins or removes the share action, keeps the refresh item only for expandable playlists, and
     * replays deferred progress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem must be captured before showRefreshProgress, which expands it.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches each stored mode, each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int selectedMenuId;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedMenuId = R.id.shuffle_mode_off;
                }
                else {
                    selectedMenuId = R.id.shuffle_mode_on;
                }

                MenuItem subitem = submenu.findItem(selectedMenuId);

                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode not listed below, leave the "off" entry selected.
                int selectedMenuId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        // Do nothing, and default to "Off".
                        break;

                    case ONE_TRACK:
                        selectedMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedMenuId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subitem = submenu.findItem(selectedMenuId);

                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; success false passes the item on to the base activity's handler as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        switch (item.getItemId()) {
            // Only a toast is shown for this entry.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Shuffle entries apply without a toast and still reach the base handler.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;

            // Repeat entries need a playlist; without one the item goes to the base handler
            // instead.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    success = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    success = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    success = false;
                }

                break;

            // The list position is saved before the playlist is rebuilt from the resource arrays.
            case R.id.refresh: {
                // Save the state here.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Pass the request down to the AudioService.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;

            // Shares a text line about what is playing; with no track information the app name is
            // used.
            case R.id.share: {
                Intent intent;
                String encodedDescription,
                        decodedDescription = "";

                // A prepared service supplies the now-playing text, skipped when it is empty or
                // the no_track placeholder; a remote current item adds its URI after a space.
                if (audioService != null && audioService.isPrepared()) {
                    encodedDescription = audioService.getNowPlayingText();

                    if (encodedDescription != null && encodedDescription.length() > 0 &&
                            !encodedDescription.equals(getString(R.string.no_track))) {
                        decodedDescription = getString(R.string.listening_to, encodedDescription);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (decodedDescription.length() > 0) {
                            decodedDescription += " ";
                        }

                        decodedDescription += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    decodedDescription = describeTrack(playlist.getCurrentItem());
                }

                // Both paths may give an empty text, so the app name fills in.
                if (decodedDescription.length() == 0) {
                    decodedDescription = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, decodedDescription);
                startActivity(intent);
            }
            break;

            default:
                success = false;
                break;
        }

        if (!success) {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * Handles the long-press entries; the item id is the row position and the group id the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        String action = null;

        // -1 is not a row position from this screen's menu, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Starts the two-dialog info flow; onPrepareDialog reads pendingItem to begin the
            // lookup.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);

                    if (playItem != null) {
                        playItem.type.isLiveStream();
                        pendingItem = playItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // WRITE_SETTINGS is checked first; either path ends in setAsRingtone with this
            // position once both grants are in place.
            case GROUP_RINGTONE:
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case GROUP_ALARM_SOUND:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            // Shares the text describeTrack builds for the chosen row, falling back to the app
            // name; a missing playlist or item gives an error toast instead.
            case GROUP_SHARE:
                if (showShareItem) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        String decodedDescription = "";

                        if (audioItem != null) {
                            decodedDescription = describeTrack(audioItem);

                            if (decodedDescription.length() == 0) {
                                decodedDescription = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, decodedDescription);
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

            // Downloads a downloadable, non-live track and attaches a pending play request for it.
            // The play intent carries the track index, player type 0, playlist id, manager prefix
            // and title, plus a pending intent that loads Audio504959_playlist.json.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem playItem = this.playlist.getItem(position);

                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        Intent actionIntent;
                        Intent loadIntent;
                        // Separate request codes from IdGenerator keep the play and load
                        // PendingIntents from matching, and so replacing, each other.
                        int requestId = IdGenerator.next();
                        boolean autoPlay = true;
                        Playlist playlist = this.playlist;
                        String title = playItem.title;

                        actionIntent = new Intent("com.velrorio.raja_blmlih.audio.action.PLAY", null, this, AudioService.class);
                        actionIntent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", position);
                        actionIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            actionIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_ID", playlist.id);
                        }

                        actionIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_MANAGER_PREFIX", Audio504959_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            actionIntent.putExtra("com.velrorio.raja_blmlih.extra.TITLE", title);
                        }

                        loadIntent = Audio504959_PlaylistManager.createLoadIntent(this,
                                "Audio504959_playlist.json");
                        actionIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Wraps the play request so the cache service can fire it later, when this
                        // activity may be gone.
                        PendingIntent playIntent =
                                PendingIntent.getService(this, requestId, actionIntent, 0);

                        if (playIntent != null) {
                            // A bound cache service receives the call directly; otherwise the same
                            // data goes in a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(playItem.uri, false, autoPlay, playIntent);
                            }
                            else {
                                // Queue the download; the pending intent plays the track once it is ready.
                                Intent cacheIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", playItem.uri);
                                cacheIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", autoPlay);
                                cacheIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(cacheIntent);
                            }

                            action = getAnalyticsEventName();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without auto-play, only for downloadable, non-live items.
            case GROUP_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem playItem = this.playlist.getItem(position);

                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(playItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", playItem.uri);
                            intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case GROUP_CANCEL_DOWNLOAD:
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both entries simply play the chosen row.
            case GROUP_CACHE_AS_NEEDED:
            case GROUP_PLAY: {
                playTrackAt(position);
                action = getAnalyticsEventName();
            }
                break;

            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; other rows are ignored.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean matched = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        matched = true;
                    }

                    if (matched) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Pass the request down to the AudioService.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean matched = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        matched = true;
                    }

                    if (matched) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Pass the request down to the AudioService.
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            // For the current track in the service, playback seeks to 0 and any cached progress is
            // cleared; for other rows only the cached progress is cleared, which needs the bound
            // cache service. Rows are redrawn when either happened.
            case GROUP_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean matched = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }

                        matched = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        matched = true;
                    }

                    if (matched) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Removes the cached file for the row, through the bound service or a DELETE intent.
            case GROUP_DELETE_FILE:
                if (this.playlist != null) {
                    AudioItem playItem = this.playlist.getItem(position);

                    if (playItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(playItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", playItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (action != null) {
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Mirrors AudioService broadcasts into the controls and the row states.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback leaves these controls unchanged.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.velrorio.raja_blmlih.extra.STATE");
                    intent.getIntExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; valueOf throws on any other
                    // value.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                    switch (playbackState) {
                        // Preparing: now-playing title, pause button, no blink, bar and time reset
                        // to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Playing: a full refresh, which sets duration and restarts the position
                        // loop.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;

                        // Paused: the play button returns and the time label starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;

                        // Stopped: the bar is looked up if needed and reset, and the title is
                        // blanked unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                // Rows are redrawn after every state change so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts move the bar and label directly, without waiting for the
                // one-second loop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.velrorio.raja_blmlih.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a non-empty one is blanked while the service is
                // stopped and the title shows something other than no_track.
                String text = intent.getStringExtra("com.velrorio.raja_blmlih.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            }
            else if ("com.velrorio.raja_blmlih.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a null message changes nothing.
                String errorMessage = intent.getStringExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.velrorio.raja_blmlih.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: installs a loaded or expanded list, starts an
     * expansion when nothing could be loaded, and ends refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded: the saved list replaces the current one, keeping the stored modes, and is
            // reconciled with the service.
            if ("com.velrorio.raja_blmlih.Audio504959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisList = true;

                // Decided before the list is swapped: false with no service or when the service
                // holds a different list, true when it holds this list or none at all.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThisList = false;
                }

                // Keep the current modes, to apply them to the newly supplied playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio504959_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    // The assignment targets the field; the local variable has the same name.
                    Audio504959.this.playlist = playlist;
                    Audio504959.this.playlist.repeatMode = repeatMode;
                    Audio504959.this.playlist.shuffleMode = shuffleMode;

                    // adoptPlaylist must run before refreshList so the list shows the service's
                    // current track.
                    adoptPlaylist(Audio504959.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The playlist's settings were changed, so save it again.
                    savePlaylist();

                    // playingThisList is true only with a service, so audioService is non-null
                    // here.
                    if (playingThisList) {
                        // Update the service's copy of the playlist.
                        audioService.setPlaylist(Audio504959.this.playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are rebuilt against the new list, and a paused service restarts the
                    // blink.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.velrorio.raja_blmlih.Audio504959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list is usable, so one is expanded from the resource arrays.
                expandPlaylist();
            }
            else if ("com.velrorio.raja_blmlih.Audio504959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            }
            else if ("com.velrorio.raja_blmlih.Audio504959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: the same install as for a loaded list, without saving or rebuilding
                // the controls; progress ends even when the manager supplies no list.
                boolean playingThisList = true;

                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThisList = false;
                }

                // Keep the current modes, to apply them to the newly supplied playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio504959_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio504959.this.playlist = playlist;
                    Audio504959.this.playlist.repeatMode = repeatMode;
                    Audio504959.this.playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(Audio504959.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisList) {
                        // Update the service's copy of the playlist.
                        audioService.setPlaylist(Audio504959.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.velrorio.raja_blmlih.Audio504959.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only an expansion error changes
                // the screen, by ending the progress.
                String statusName = intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Binds the player, registers the three local receivers and refreshes the controls; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0 go
        // with the bind intent.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.velrorio.raja_blmlih.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, so repeated starts
        // register it once; onStop unregisters it and nulls the field.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velrorio.raja_blmlih.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.velrorio.raja_blmlih.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velrorio.raja_blmlih.Audio504959.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.velrorio.raja_blmlih.Audio504959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velrorio.raja_blmlih.Audio504959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velrorio.raja_blmlih.Audio504959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velrorio.raja_blmlih.Audio504959.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes from whatever service reference is held; the fresh binding refreshes again
        // when it connects.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable list, cancels background work, unbinds, unregisters receivers and drops
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save already in progress is not repeated.
        if (playlistExpandable && !Audio504959_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was issued, connected or not, and resets both flags so onStart
        // can bind again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The next lookups find views afresh after the screen returns.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        stopBlink();
    }

    /**
     * The intent carries only the file name, so the list is handed to the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504959.PlaylistManager.action.SAVE", null, this, Audio504959_PlaylistManager.class);

        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504959_playlist.json");
        Audio504959_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read Audio504959_playlist.json, passing the max age in milliseconds;
     * PlaylistManagerReceiver handles the resulting broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504959.PlaylistManager.action.LOAD", null, this, Audio504959_PlaylistManager.class);

        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504959_playlist.json");
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the manager an empty list carrying path, modes and owner, then the resource array ids
     * to fill it; the result is saved to the playlist file after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504959.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio504959_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio504959/playlist_945686_833103_504959";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The skeleton must be set before startService, since the intent carries only resource ids
        // and options.
        Audio504959_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504959_track_files);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504959_track_titles);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio504959_track_descriptions);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504959_track_types);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504959_playlist.json");
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshProgress();
    }

    /**
     * True whenever the service holds a list that isSameAs this one, including when it is paused
     * or stopped; false without a service or playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean sameList;

        if (audioService == null || playlist == null) {
            sameList = false;
        }
        else {
            sameList = playlist.isSameAs(audioService.getPlaylist());
        }

        return sameList;
    }

    /**
     * Does nothing until the time label has been looked up; otherwise stops the timer and leaves
     * the label visible, whatever the last tick did.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the lookup, dialog and title state that onCreate restores under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A lookup still under way is saved so onCreate can load the playlist with a max age of 0.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is shown.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        // Refresh progress and expandability are saved so the new menu and playlist logic pick up
        // where they stopped.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, coming back re-runs the manager step matching its status: an
     * expanded list is expanded again, a saved one is loaded with a one-day max age of 86,400,000
     * ms, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio504959_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * The list position is saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as kept across a configuration change; the next onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        final Object instance;

        configChanging = true;
        instance = super.onRetainCustomNonConfigurationInstance();
        return instance;
    }

    /**
     * Cancels a running lookup so its result does not reach a destroyed activity; the service
     * binding itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs on every showDialog: the info dialog is refilled from the fields, and the progress
     * dialog starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_SHOW_TRACK_INFO) {
            // Filled only while showingTrackInfo is true and the view exists; each section below
            // uses the rule of showTrackInfoSection, hiding heading, divider and text when its
            // value is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackYear == null || trackYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after layout; it sits in the description
                        // branch, so it runs only when a description is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Restore the saved scroll position.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (dialogId == DIALOG_GET_TRACK_INFO) {
            // Chooses the lookup by item kind: live streams query the stream, assets and plain
            // files read the file's metadata.
            AudioItem item = pendingItem;

            // With no pending item, a TrackInfoErrorRunnable is posted instead of starting a fetch.
            if (item == null) {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
            else if (item.type.isLiveStream()) {
                // For live streams, the track info is fetched from the stream's server.
                if (isNewHtml(item.uri)) {
                    // A URI that is new is fetched in the background; MetadataFetchTask reports
                    // through AudioItemListener.
                    pendingItem = item;

                    AudioItemListener listener = new AudioItemListener(this, item);
                    MetadataFetchTask bgStreamInfoTask = new MetadataFetchTask(listener);

                    infoTask = bgStreamInfoTask;
                    bgStreamInfoTask.execute(new String[] { item.uri });
                }
                else {
                    // A URI equal to lastBadHtml skips the fetch and opens the dialog with empty
                    // stream info.
                    showTrackInfo(item, StreamInfo.empty());
                }
            }
            else {
                // Assets and plain files share AudioItemDialogCallback, which fills the fields and
                // shows the info dialog.
                pendingItem = item;
                AudioItemDialogCallback callback = new AudioItemDialogCallback(this, item);

                if (item.isAsset()) {
                    AssetFileDescriptor descriptor = null;
                    AssetMetadataTask bgAssetInfoTask = new AssetMetadataTask(callback);

                    infoTask = bgAssetInfoTask;

                    try {
                        String retrieverFileName = item.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        String fileName;

                        // The playlist folder prefixes the asset name; for folder "tracks" and URI
                        // "a.mp3" the opened name is "tracks/a.mp3".
                        if (folderName == null || "".equals(folderName)) {
                            fileName = retrieverFileName;
                        } else {
                            fileName = folderName + "/" + retrieverFileName;
                        }

                        descriptor = getAssets().openFd(fileName);
                        bgAssetInfoTask.execute(new AssetFileDescriptor[] { descriptor });
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            AudioItemRunnable runnable = new AudioItemRunnable(this,
                                    item);

                            handler.post(runnable);
                        }
                    }
                }
                else {
                    // Non-asset items pass their URI to FileInfoTask.
                    FileInfoTask bgFileInfoTask = new FileInfoTask(callback);

                    infoTask = bgFileInfoTask;
                    bgFileInfoTask.execute(new String[] { item.uri });
                }
            }
        }
    }

    /**
     * Creates the track info dialog, or the progress dialog shown while the track info is retrieved.
     *
     * @param dialogId The dialog to create.
     *
     * @return The new dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept in trackInfoView because onPrepareDialog, sendTrackNotification
                // and onSaveInstanceState read its children later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder comboBuilder = new AlertDialog.Builder(this);

                comboBuilder.setTitle(R.string.track_info_dialog_title);
                comboBuilder.setView(trackInfoView);
                comboBuilder
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so later saves skip the
                            // scroll offset and onPrepareDialog stops filling the view.
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = comboBuilder.create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back on the progress dialog cancels the lookup only when a task exists; removing
                // the dialog makes the next request build a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Make it possible to stop retrieving track info.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list are read; both doInBackground and
         * onPostExecute dereference it, so it must be set before execute.
         */
        Audio504959 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // The two cache preferences are read once per pass and used for every track.
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in for the current
                    // one, and isCurrent is true only for an item that matches it.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            // Only URIs the cache service tracks get completeness and queue
                            // checks.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A complete entry is downgraded when the cache is disabled or its
                                // file is missing.
                                if (cacheItem.complete) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are started only when downloading is allowed,
                                // and only for downloadable, non-live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on a track that is not
                                    // current in the service is reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // Neither playing nor paused, for example stopped or
                                    // preparing: the track's state is left as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No player is bound, so only the completeness rules run, with the same
                    // outcomes as above.
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Example: a complete entry whose file has been deleted is marked
                                // incomplete and changed becomes true, so onPostExecute redraws
                                // the rows.
                                if (cacheItem.complete) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setComplete(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is boxed to fit the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
