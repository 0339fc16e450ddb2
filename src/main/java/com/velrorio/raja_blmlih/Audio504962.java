/*
 * Shows one playlist's tracks, drives a separately running AudioService through intents and a
 * bound connection, and mirrors that service's state in a seek bar, time labels, play/pause
 * buttons and shuffle/repeat indicators. The playlist is either built on the spot from resource
 * arrays or, when expandable, loaded, expanded and saved by Audio504962_PlaylistManager, which
 * hands its result back through its static current playlist plus local broadcasts caught by
 * PlaylistManagerReceiver. onStart binds the audio service and registers the local receivers,
 * onStop undoes both, and audioService stays null until the binding first connects. Row context
 * menus set ringtones through a two-stage permission flow, share, download or uncache tracks, and
 * open a track-info dialog whose text is fetched by a background task and kept across recreation
 * in saved state. Shuffle and repeat modes are persisted in a named preferences file and pushed
 * into the activity's playlist and the service.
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
import android.content.res.Resources;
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

/**
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * row-context-menu listener, so row taps arrive in onItemClick and menu building in
 * onCreateItemContextMenu, each with the adapter position.
 */
public class Audio504962
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes 1 to 3 are passed to ActivityCompat.requestPermissions as the request code, so
     * onRequestPermissionsResult can map them back to a ringtone type; 50 is the
     * startActivityForResult code for the write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * IDs of the managed dialogs built in onCreateDialog: 3 is the spinner shown while metadata
     * loads, 2 the finished info dialog. Dialog IDs and request codes are separate namespaces, so
     * the shared value 2 does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PENDING = 3;
    /**
     * Group IDs for row context-menu items; onCreateItemContextMenu stores the row position as the
     * item ID, so onContextItemSelected switches on the group to pick the action and uses the item
     * ID as the playlist index.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_TRACK_WITH_INTERNAL_PLAYER = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK_WITH_DEFAULT_PLAYER = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_UNCACHE = 19;

    private static boolean featureEnabled = true;
    private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();
    /**
     * Last toolbar background from onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Text last put in the title view by setTrackTitleText, kept even when the view is missing; it
     * is saved as StatusText and compared with the no_track string to decide whether the title may
     * be overwritten.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared only in onDestroy; null before the first
     * connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection; while it is null, the download, delete and autoplay menu
     * actions fall back to starting AudioCacheService with an intent, and isCachedFileAvailable
     * reports every file as missing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; the task's loops check isCancelled, so a cancel stops it
     * between items.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the info dialog, kept so onPrepareDialog, updateTrackInfoText and
     * onSaveInstanceState can reach its text views and scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved on recreation and restored by onPrepareDialog; reset
     * to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog's sections; a null or empty value hides that section. All of them
     * are saved and restored with the instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is running. It is saved as
     * GettingTrackInfo, and on restore it makes onCreate pass a max age of 0 to loadPlaylist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task; the spinner's cancel listener and onDestroy cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a stream URI by hasNewHtml, which lets a stream metadata fetch start only when
     * they differ; saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand; it turns on loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are available;
     * cleared after use.
     */
    private boolean autoPlayPending;
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator while the playlist
     * expands; null before the menu is created or when refresh is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction ran before the menu existed, so onCreateOptionsMenu shows the
     * progress once the item is found; saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is open; its OK and cancel listeners clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStateHolder cacheConnectionState;
    /**
     * These views are found lazily and cached; onStop clears titleView and seekBar so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through AppInfo; used for the app-name fallback in share
     * texts.
     */
    int appLabelResId = -1;
    /**
     * Ringtone request in flight: pendingRequestCode holds one of the REQUEST_SET_* codes and
     * pendingRingtoneType holds the playlist index the request is for. Both are -1 when nothing is
     * pending and are reset on every exit from the permission flow.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors replaces both colors in onCreate and again when
     * the toolbar swatch arrives. secondaryColor is the tint for the inactive shuffle and repeat
     * states.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when neither is set, and onStop unbinds when either is, so a
     * binding still in progress is neither doubled nor left open.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the row context-menu entries and the toolbar share action; the handlers check
     * them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink callback applies next; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is played and cleared once the service and the playlist are both ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reconciles playlists: if the service already holds
     * a non-empty playlist that isSameAs this one, the activity adopts the service's object so
     * both work on one instance; if the service holds none or an empty one, the activity's
     * playlist is handed over; a different non-empty service playlist is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                final ComponentName name, final IBinder service) {
            // The binder exposes the service through its serviceRef field.
            Audio504962.this.audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio504962.this.serviceBound = true;
            // Refreshing first lets the seek bar, times and buttons show a track the service was
            // already playing before this activity started.
            Audio504962.this.updatePlaybackUi();
            // A track paused in this same playlist makes the current time blink, the same cue the
            // Paused broadcast gives.
            if (Audio504962.this.audioService != null &&
                    Audio504962.this.isPlayingPlaylist() &&
                    Audio504962.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio504962.this.startBlinking();
            }
            if (Audio504962.this.playlist != null &&
                    Audio504962.this.audioService != null) {
                final Playlist servicePlaylist =
                        Audio504962.this.audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    if (Audio504962.this.playlist.isSameAs(servicePlaylist)) {
                        Audio504962.this.playlist = servicePlaylist;
                        Audio504962.this.audioService.startPosition = 0;
                        Audio504962.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) Audio504962.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio504962.this.audioService.setPlaylist(Audio504962.this.playlist);
                    Audio504962.this.audioService.startPosition = 0;
                    Audio504962.this.audioService.setAutoPlay(false);
                }
                // autoPlayTrack wins over autoPlayPending, and either is consumed here so a later
                // reconnect does not replay. Example: launched with AutoPlayTrack 3, index 3 plays
                // and the field returns to -1. Without a playlist yet, both stay set and
                // refreshPlaylistAdapter consumes them later.
                if (Audio504962.this.autoPlayTrack >= 0) {
                    Audio504962.this.playTrack(Audio504962.this.autoPlayTrack);
                    Audio504962.this.autoPlayTrack = -1;
                    Audio504962.this.autoPlayPending = false;
                } else if (Audio504962.this.autoPlayPending) {
                    Audio504962.this.playTrack(0);
                    Audio504962.this.autoPlayPending = false;
                }
            }
            // Icons follow the stored preferences, not the service, so they show the persisted
            // mode even when the service's playlist differs.
            Playlist.ShuffleMode sm =
                    Audio504962.this.getPlaylistMode();
            Audio504962.this.updateShuffleIcon(sm);
            Playlist.RepeatMode rm =
                    Audio504962.this.getRepeatMode();
            Audio504962.this.updateRepeatIcon(rm);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio504962.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; on connect it calls switchToFile with the shared file name
     * and then loadAndMerge with this screen's file name, in that order. The menu handlers and
     * isCachedFileAvailable read cacheService afterwards.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                final ComponentName name, final IBinder service) {
            Audio504962.this.cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio504962.this.cacheBound = true;
            Audio504962.this.cacheService.switchToFile("audio_cache.dat");
            Audio504962.this.cacheService.loadAndMerge("Audio504962_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio504962.this.cacheBound = false;
            Audio504962.this.cacheConnectionState = null;
        }
    };
    // Toggles the current time text on each tick while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick; the null check covers ticks that come before the time view
        // was first looked up.
        @Override
        public final void run() {
            if (Audio504962.this.currentTimeView != null) {
                Audio504962.this.currentTimeView.setVisibility(
                        Audio504962.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio504962.this.blinkVisible = !Audio504962.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: each run updates the bar and the time text
     * and re-posts itself only if isPlaying is still true, so the chain ends on pause or stop and
     * updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio504962.this.audioService != null) {
                if (Audio504962.this.seekBar != null) {
                    int pos = Audio504962.this.audioService.getCurrentPosition();
                    // A position of -1 is handled apart: the label shows 0:00 instead of a
                    // formatted time.
                    if (pos != -1) {
                        Audio504962.this.seekBar.setProgress(pos);
                        String time = TimeFormatter.format(pos);
                        Audio504962.this.setCurrentTimeText(time);
                    } else {
                        Audio504962.this.seekBar.setProgress(pos);
                        Audio504962.this.setCurrentTimeText("0:00");
                    }
                    if (Audio504962.this.audioService.isPlaying()) {
                        Audio504962.this.seekBar.postDelayed(Audio504962.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text title (album, artist, year), leaving out empty parts and dropping the
     * parentheses when all three are empty, and uses the bare URI when there is no title. Example:
     * title Song, empty album, artist Band, year 1999 gives Song (Band, 1999); an item without a
     * title gives just its URI. The result is wrapped in the listening_to string, or is empty when
     * nothing was found so callers can substitute the app name.
     */
    private String describeTrack(AudioItem item) {
        String trackState = "";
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
                    trackState += title + " (";
                    if (hasAlbum) {
                        trackState += album;
                        if (hasArtist) trackState += ", " + artist;
                        if (hasYear) trackState += ", " + year;
                    } else {
                        if (hasArtist) {
                            trackState += artist;
                            if (hasYear) trackState += ", " + year;
                        } else {
                            if (hasYear) trackState += year;
                        }
                    }
                    trackState += ")";
                } else {
                    trackState = title;
                }
                // For remote items with a title, the URI follows after one space, e.g. Song
                // (Band), a space, then the URI.
                if (item.isRemote()) {
                    if (trackState.length() > 0) trackState += " ";
                    trackState += item.uri;
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    trackState = item.uri;
                }
            }
        }
        return trackState.length() > 0 ? getString(R.string.listening_to, trackState) : "";
    }

    /**
     * Second stage of setting a sound, reached once write-settings access is confirmed: it checks
     * the storage permission. The pending fields are stored first because the answer arrives later
     * in onRequestPermissionsResult, which reads the index from pendingRingtoneType; the request
     * code is the REQUEST_SET_* type itself so that callback can tell the kinds apart. With the
     * permission already granted, setRingtone runs at once and the pending state is cleared.
     */
    private void requestRingtonePermission(final int type, final int playlistIndex) {
        int hasWriteSettingsPerm;
        pendingRequestCode = type;
        pendingRingtoneType = playlistIndex;
        hasWriteSettingsPerm = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteSettingsPerm != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the request is made only after the user confirms
            // the explanation dialog; declining or cancelling clears the pending state so a later
            // result is not applied to a stale index.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Audio504962.this,
                                                        new String[]{
                                                                Manifest.permission
                                                                        .WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }
        } else {
            // REQUEST_SET_* codes map one-to-one onto RingtoneManager types; any other value does
            // nothing but clear the pending state.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks Audio504962_PlaylistManager to load the saved JSON playlist, passing how old it may be;
     * onCreate passes one day or 0, onRestart one day. PlaylistManagerReceiver handles the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts with these action names, the latter
     * leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.velrorio.raja_blmlih.Audio504962.PlaylistManager.action.LOAD",
                null,
                this,
                Audio504962_PlaylistManager.class);
        intent.putExtra(
                "com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME",
                "Audio504962_playlist.json");
        intent.putExtra(
                "com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Finishes a stream lookup: clears the request, then on the handler's thread drops the
     * spinner, fills the info fields and opens dialog 2, whose onPrepareDialog copies the fields
     * into the views. Artist, album and year are always blanked here, so those sections stay
     * hidden for this path.
     */
    void showTrackInfo(
            final AudioItem item,
            final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the spinner, so the next request builds a fresh one
                    // through onCreateDialog.
                    Audio504962.this
                            .removeDialog(DIALOG_TRACK_INFO_PENDING);
                    String all = "";
                    // The object from StreamInfo.empty() is compared by reference and means no
                    // metadata; then only the item title is shown.
                    if (result != null &&
                            result != StreamInfo.empty()) {
                        String newLine =
                                System.getProperty("line.separator");
                        // Example: item title Radio and song title Tune give Radio, an empty line,
                        // then Tune; without a song title only Radio is shown.
                        if (result.getSongTitle().length() > 0) {
                            Audio504962.this.trackInfoTitle =
                                    item.title + newLine + newLine +
                                    result.getSongTitle();
                        } else {
                            Audio504962.this.trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online; the five
                        // lines are joined with the platform line separator into the Shoutcast
                        // section.
                        String status = result.status != 0 ?
                                Audio504962.this.getString(
                                        R.string.metadata_status_online) :
                                Audio504962.this.getString(
                                        R.string.metadata_status_offline);
                        String current = Audio504962.this.getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners);
                        String peak = Audio504962.this.getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners);
                        String max = Audio504962.this.getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners);
                        String bitrate = Audio504962.this.getString(
                                R.string.metadata_bitrate, result.bitrate);
                        all = status +
                              newLine + current +
                              newLine + peak +
                              newLine + max +
                              newLine + bitrate;
                    } else {
                        Audio504962.this.trackInfoTitle = item.title;
                    }
                    Audio504962.this.trackInfoShoutcast = all;
                    Audio504962.this.trackInfoArtist = "";
                    Audio504962.this.trackInfoAlbum = "";
                    Audio504962.this.trackInfoYear = "";
                    Audio504962.this.trackInfoDescription = item.description;
                    Audio504962.this.trackInfoScrollY = 0;
                    Audio504962.this.showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the fields set above into the
                    // dialog views.
                    Audio504962.this.showDialog(DIALOG_TRACK_INFO);
                    Audio504962.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * First track-info step of the helpers: ends the lookup, so onSaveInstanceState stops saving
     * GettingTrackInfo.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Track-info step run once the six fields are set: a new info dialog starts scrolled to the
     * top, and a dialog view that already exists gets the new texts as onPrepareDialog shows them.
     */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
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
     * Shows the heading, divider and text of one section when text is non-empty and sets all three
     * to GONE, taking no space, otherwise; the text is set only when visible, so a hidden view
     * keeps its old text. Any of the three views may be absent from the layout. Needs
     * trackInfoView to be non-null, which its caller checks.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        boolean visible = text != null && text.length() > 0;
        int visibility = visible ? View.VISIBLE : View.GONE;
        View header = trackInfoView.findViewById(headingId);
        if (header != null) {
            header.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView tv = trackInfoView.findViewById(textId);
        if (tv != null) {
            if (visible) {
                tv.setText(text);
            }
            tv.setVisibility(visibility);
        }
    }

    /**
     * Prepares dialog 2 without reading the fields, which may still hold the previous track: the
     * lookup ends and the progress dialog closes.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        removeDialog(DIALOG_TRACK_INFO_PENDING);
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable in secondaryColor, SHUFFLE keeps the current
     * drawable and tints it primaryColor, and any other value gets the plain drawable in
     * secondaryColor, so the tint is what tells the two modes apart.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        int color;
        final ImageButton ib = (ImageButton)
                this.findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    ib.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a mode to both the activity's playlist and the service's, persists it as
     * PLAYLIST_MODE, updates the icon and shows the toast when it is non-empty. The activity
     * playlist is shuffled whenever SHUFFLE is chosen; the service playlist only when hasSameOrder
     * says its order differs from the activity playlist's, or when the activity has no playlist.
     */
    private void setShuffleMode(
            final Playlist.ShuffleMode mode,
            final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = playlist != null ?
                        !p.hasSameOrder(playlist) : true;
                if (shuffle) p.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Persisted in the shared mode file that getPlaylistMode reads, so the choice outlives
        // this activity and is applied to playlists loaded later.
        SharedPreferences sp = getModePreferences();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", mode.name());
                spe.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * OFF and ALL_TRACKS both use the plain repeat drawable and differ only in tint,
     * secondaryColor versus primaryColor; ONE_TRACK switches to the repeat-one drawable in
     * primaryColor. Any other value gets the plain drawable in secondaryColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView iv = this.findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    iv.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity playlist, then persists REPEAT_MODE the
     * same way setShuffleMode persists its mode; the options menu passes a null toast to stay
     * silent.
     */
    private void setRepeatMode(
            final Playlist.RepeatMode mode,
            final String toast) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences sp = getModePreferences();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * One listener serves both buttons and receives BUTTON_POSITIVE or BUTTON_NEGATIVE as which;
     * the separate cancel listener covers dismissal by back or an outside touch, so callers clear
     * their pending state in both.
     */
    private void showConfirmDialog(
            final String msg,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dlgBuilder
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this activity's playlist, so playback started from another screen still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pp = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pp) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pp) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's cache path exists on disk; with no service every cached file counts as missing.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True when loc is non-null and differs from lastBadHtml; a null loc gives false.
     * onPrepareDialog fetches stream metadata only on true and otherwise shows the dialog with the
     * title alone.
     */
    private boolean hasNewHtml(final String loc) {
        final String lh = lastBadHtml;
        return loc != null &&
                !loc.equals(lh);
    }

    /**
     * First stage, used when canWriteSettings is false: stores the pending request, explains the
     * need, and on OK opens the system write-settings screen. onActivityResult then checks access
     * again and moves on to requestRingtonePermission with the stored values.
     */
    private void requestWriteSettingsPermission(int writeSettingsRequestId, int playlistIndex) {
        pendingRequestCode = writeSettingsRequestId;
        pendingRingtoneType = playlistIndex;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                String pkg = getPackageName();
                                // The package: URI opens the settings entry of this app instead of
                                // the general list.
                                Uri uri = Uri.parse("package:" + pkg);
                                intent.setData(uri);
                                Audio504962.this.startActivityForResult(
                                        intent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service's
     * playlist does not match the activity's current one, the new list is used only if it isSameAs
     * the service's; its current index comes from the service, or, when that index is -1 or no
     * longer points at the service's current item, from looking the playing item up in the new
     * list by item and then by URI. The service's player state is then copied across and the
     * service receives the new list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service busy with an unrelated playlist is left untouched: no index
                        // copy and no setPlaylist.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service reports index 4, but item 4 is not the one it is
                    // playing; the playing item is found at 6 in the new list, so 6 becomes
                    // current. If it is not found, -1 fails isValidIndex and the new list keeps
                    // its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when the lists already match, so the new list carries the service's
                // current state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so a quick series of messages replaces the text on screen instead of
     * queueing a toast each; null or empty text shows nothing.
     */
    private void showToast(final String msg) {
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
     * A color of -1 means take the active color of the toolbar theme; any other value is used as
     * is. secondaryColor is the theme's inactive variant of the primary, or equal to it when the
     * theme attribute does not resolve, and in that case -1 also leaves primaryColor at its
     * earlier value. Primary tints play, pause, prev, next and the three text views; secondary
     * tints shuffle and repeat until updateShuffleIcon or updateRepeatIcon retints them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int tbThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbThemeId != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.themedContext(this, tbThemeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int tbThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbThemeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, tbThemeId), primaryColor);
        }
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for TYPE_RINGTONE a device with telephony; each failure shows its own long toast.
     * Notification and alarm sounds skip the telephony check. On success SetRingtoneService is
     * started with the item, the playlist folder and the type; SetRingtoneReceiver is registered
     * for its RINGTONE_SET and ERROR action names.
     */
    private void setRingtone(final int listIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            Playlist p = playlist;
            if (p != null) {
                AudioItem item = null;
                if (p.isValidIndex(listIndex)) {
                    item = p.getItem(listIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() ||
                            ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_FOLDER",
                                p.folder);
                        intent.putExtra(
                                "com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the activity playlist to index, hands the playlist to the service and starts its play
     * action with that index. The item is looked up through the adapter, so without an adapter or
     * with an out-of-range index nothing is sent. titleView is cleared so updatePlaybackUi treats
     * the title as missing and replaces it with the service's now-playing text. If the service is
     * not bound yet, the same intent is used to bind, and the connection refreshes the UI.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(
                    "com.velrorio.raja_blmlih.extra.TRACK_INDEX",
                    index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        final String name = "Audio".toLowerCase();
        return name + "_event";
    }

    /**
     * Localized name of the three RingtoneManager types used here; any other type throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is stored before the view lookup, so the value survives even when the controls
     * are not inflated and is still saved under StatusText.
     */
    private void setTrackTitleText(String track) {
        this.statusText = track;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(track);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An expander
     * playlist carrying the path, the stored shuffle and repeat modes and the owner class is set
     * as the manager's current playlist, then the EXPAND action is sent with the four array
     * resource IDs, the JSON file name and a request to save afterwards. The refresh progress runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent pmIntent = new Intent(
                "com.velrorio.raja_blmlih.Audio504962.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio504962_PlaylistManager.class);
        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(Audio504962.this);
        expander.path = "Audio504962/playlist_945686_833103_504962";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode =
                getPlaylistMode();
        expander.repeatMode =
                getRepeatMode();
        expander.ownerClassName =
                Audio504962.this.getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Audio504962_PlaylistManager.setCurrentPlaylist(
                expandingPlaylist);
        pmIntent.putExtra(
                "com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio504962_track_files);
        pmIntent.putExtra(
                "com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio504962_track_titles);
        pmIntent.putExtra(
                "com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio504962_track_descriptions);
        pmIntent.putExtra(
                "com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio504962_track_types);
        pmIntent.putExtra(
                "com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME",
                "Audio504962_playlist.json");
        pmIntent.putExtra(
                "com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(pmIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the listIndex saved by savePlaylistState. With a playlist and a bound service it consumes
     * the autoplay request: the track plays only when the service is stopped, or paused on a
     * different playlist, so current playback is never interrupted. autoPlayTrack is always
     * cleared here; autoPlayPending only when it was the request being handled.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    Audio504962.this,
                    playlist,
                    R.layout.audio_list_row_audio504962));
        } else {
            ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored first visible row; 0 on a first run.
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean present = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !present)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean present = playlist.isSameAs(
                            audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !present)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the per-activity file that getPreferences returns
     * and that holds the list position; it stores PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getModePreferences() {
        SharedPreferences sp = getSharedPreferences(
                "com.velrorio.raja_blmlih.AudioActivity",
                Context.MODE_PRIVATE);
        return sp;
    }

    /**
     * Reads REPEAT_MODE, OFF when absent. valueOf never returns null, so the fallback to the
     * playlist, the service or OFF runs only when no preferences object is returned; a stored name
     * that is no enum constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sp = getModePreferences();
        Playlist.RepeatMode mode = null;
        if (sp != null) {
            String modeName = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme with PLAYLIST_MODE, SEQUENTIAL when absent.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences sp = getModePreferences();
        Playlist.ShuffleMode mode = null;
        if (sp != null) {
            String modeName = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, turning -1 (no row fully visible) into 0,
     * plus the playlist's player state name and current index, in this activity's own preferences
     * file. Runs in onPause and before a manual refresh so the list returns to the same place.
     */
    private void savePlaylistState() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service is bound and its playlist isSameAs the activity's; the playback state
     * is not checked, so a paused or stopped service on the same playlist also gives true.
     */
    private boolean isPlayingPlaylist() {
        final AudioService service = audioService;
        boolean samePlaylist = service != null &&
                playlist != null;
        samePlaylist = samePlaylist && playlist.isSameAs(service.getPlaylist());
        return samePlaylist;
    }

    /**
     * Below API 23 (M) write-settings access counts as granted, so the first permission stage is
     * skipped there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE,
     * such as a tablet without telephony, loses the ringtone option.
     */
    private boolean isPhoneDevice() {
        boolean phone;
        TelephonyManager tm =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        phone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phone;
    }

    /**
     * Expands the refresh item's action view as a progress indicator when the menu exists;
     * otherwise sets progressActive so onCreateOptionsMenu expands it later. progressActive ends
     * false once the view is shown.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressActive = pending;
    }

    /**
     * Collapses the indicator if the item exists and always clears the deferred flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up afresh because onStop
     * drops it; without one nothing happens. When the service is absent or on another playlist,
     * the controls reset to 0:00, no_track and play, blinking stops and the list redraws.
     * Otherwise a prepared player sets the bar range to the duration, fills both times and, when
     * playing, starts the once-a-second poll; the title is replaced only when it is missing or
     * reads no_track, so text set by broadcasts is kept.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean enable = audioService != null;
        if (enable) {
            enable = isPlayingPlaylist();
        }
        seekBar.setEnabled(enable);
        if (!enable) {
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        boolean prepared = audioService.isPrepared();
        if (prepared) {
            seekBar.setMax(audioService.getDuration());
            boolean hasTitle = titleView != null &&
                    statusText != null;
            if (!hasTitle ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            String s;
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                s = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                s = "0:00";
            }
            setCurrentTimeText(s);
            pos = audioService.getDuration();
            s = pos != -1 ? TimeFormatter.format(pos) : "0:00";
            setTotalTimeText(s);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // The listener is set whether or not the player is prepared. Only user drags act: they
        // seek only when the service is on this playlist, but the time label follows the thumb
        // either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(
                    final SeekBar seekBar,
                    final int progress,
                    final boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String s = TimeFormatter.format(progress);
                        setCurrentTimeText(s);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {

            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Passes the playlist to the manager through its static current-playlist slot, since the SAVE
     * intent carries only the file name, then asks it to write the JSON file. onStop calls this
     * for expandable playlists unless a save is already running, and PLAYLIST_LOADED calls it
     * after each load.
     */
    private void savePlaylist() {
        final Intent pmIntent = new Intent(
                "com.velrorio.raja_blmlih.Audio504962.PlaylistManager.action.SAVE",
                null,
                this,
                Audio504962_PlaylistManager.class);
        pmIntent.putExtra(
                "com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME",
                "Audio504962_playlist.json");
        Audio504962_PlaylistManager.setCurrentPlaylist(
                playlist);
        startService(pmIntent);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops the timer only once the time view has been found, and forces the view visible because
     * a tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tap plays that
     * row.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
            final String eventName = getEventName();
            final String activity = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu with the row position as every item's ID, which onContextItemSelected
     * reads back as the playlist index. Track info needs an item at that position, the ringtone
     * entry also needs isPhoneDevice, and notification, alarm and share depend only on their
     * flags. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled &&
                    isPhoneDevice()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
return getString(R.string.Audio504962_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources res = getResources();
        final String[] arr = res.getStringArray(R.array.activity_000_classes);
        return arr;
    }

    @Override
    protected boolean isDetailActivity() {
return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
return true;
    }

    /**
     * Only the write-settings request is handled here. The result code is not consulted; access is
     * checked again with canWriteSettings, and when granted the stored request moves on to the
     * storage-permission stage. The superclass is called for every request code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    // Both pending values must still be set; a dialog dismissed in the meantime
                    // has reset them.
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons. Play always hands the activity playlist to the service
     * and starts at its current index, 0 without a playlist; pause and stop only send the service
     * action. Prev and next go to the service when it plays this playlist and otherwise only move
     * the activity playlist's current index and redraw the list, without starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    final String eventName = getEventName();
                    final String activity = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // playlist's field.
                Playlist.ShuffleMode mode =
                        getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode =
                        getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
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
                }
            }
        }
    }

    /**
     * The item ID is the playlist index and the group ID the action. An ID of -1 and unknown
     * groups go to the superclass; every known group reports handled even when a check stops it
     * from acting.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id != -1) {
            boolean handled;
            Intent intent;
            switch (item.getGroupId()) {
                // Starts a lookup by storing the item and showing the spinner dialog;
                // onPrepareDialog for that dialog then picks and starts the fetch task.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            this.showDialog(DIALOG_TRACK_INFO_PENDING);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Where write-settings access is missing, that stage comes first, and its
                        // result path leads back to requestRingtonePermission with the same type
                        // and index.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, id);
                        }
                    }
                    handled = true;
                    break;
                // The share text comes from describeTrack, or listening_to with the app name when
                // the item yields nothing.
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String desc = describeTrack(audioItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_PLAY_TRACK:
                case MENU_GROUP_PLAY_TRACK_WITH_DEFAULT_PLAYER:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Downloads the track with autoplay. The play intent handed to the cache service
                // is wrapped in a PendingIntent with a fresh IdGenerator request code, so it does
                // not reuse an earlier PendingIntent for the same action; it carries the index,
                // playlist ID, manager prefix, title and a second PendingIntent that reloads the
                // saved playlist file. With the cache service bound the download is requested
                // directly, otherwise through a DOWNLOAD intent with AUTOPLAY true.
                case MENU_GROUP_PLAY_TRACK_WITH_INTERNAL_PLAYER:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestId = IdGenerator.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.velrorio.raja_blmlih.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", id);
                            intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                            if (p != null) intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_ID", p.id);
                            intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_MANAGER_PREFIX", Audio504962_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) intent.putExtra("com.velrorio.raja_blmlih.extra.TITLE", title);
                            Intent loadIntent = Audio504962_PlaylistManager.createLoadIntent(this, "Audio504962_playlist.json");
                            intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                            if (pendingIntent != null) {
                                AudioCacheService service = cacheService;
                                if (service != null) {
                                    service.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", true);
                                    intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Only downloadable, non-live items are downloaded; without a bound cache service
                // the request goes as a DOWNLOAD intent with AUTOPLAY false.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            boolean canDownload = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                            if (canDownload) {
                                AudioCacheService service = cacheService;
                                if (service != null) {
                                    service.download(audioItem.uri);
                                } else {
                                    intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", false);
                                    startService(intent);
                                }

                            }
                        }
                    }
                    handled = true;
                    break;
                // Needs the bound cache service; without it nothing happens.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Pause and stop act only on the row that is the current track of this playlist
                // while the service holds it; other rows are ignored.
                case MENU_GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            isPlaying = true;
                        } else {
                            isPlaying = false;
                        }
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            isPlaying = true;
                        } else {
                            isPlaying = false;
                        }
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // For the current track the player seeks to 0 and the cache progress is set to 0;
                // for any other row only the cache progress is reset, and only with a bound cache
                // service. The list redraws when something was reset.
                case MENU_GROUP_RESET_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean updateUi = false;
                        boolean isPlaying;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            isPlaying = true;
                        } else {
                            isPlaying = false;
                        }
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(id), 0);
                            }
                            updateUi = true;
                        } else if (cacheService != null) {
                            String loc = playlist.getUri(id);
                            cacheService.setProgress2(loc, 0);
                            updateUi = true;
                        }
                        if (updateUi) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                    handled = true;
                    break;
                // Deletes the cached copy directly or, without a bound cache service, through a
                // DELETE intent.
                case MENU_GROUP_UNCACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            AudioCacheService service = cacheService;
                            if (service != null) {
                                service.deleteCached(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.velrorio.raja_blmlih.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.velrorio.raja_blmlih.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
            return handled;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up views and listeners, restores the track-info and menu state, reads the autoplay
     * index on a fresh start only, and obtains the playlist: built at once from the resource
     * arrays when not expandable, requested from the playlist manager when expandable, or, when
     * the manager is already loading, left to arrive by broadcast. Colors are applied last, after
     * all views exist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio504962_activity_title);
        // The control bar is a ViewStub inflated here; setInflatedId(NO_ID) keeps the IDs of the
        // inflated layout, and a null result hides the stub.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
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
        ImageButton ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; it is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getLabelResId(this);
        }
        boolean showing = false;
        // On restore a pending lookup counts as showing info too, which later makes the playlist
        // load with a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent startIntent = getIntent();
        // The autoplay extra is read only without saved state, so recreating the activity, e.g. on
        // rotation, does not start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist goes through it and a
        // fixed one is built right away from the four arrays with the stored modes.
        if (!Audio504962_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio504962_track_types, R.array.Audio504962_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh start with no dialog gives 86400000 ms, one day; a restore with
                // the info dialog open or a lookup pending gives 0.
                long maxAge = !showingTrackInfo && !showing ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio504962/playlist_945686_833103_504962";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio504962_track_files,
                        R.array.Audio504962_track_titles,
                        R.array.Audio504962_track_descriptions,
                        R.array.Audio504962_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load already in flight is left to finish; on a fresh start the flags are
            // recomputed, and a running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio504962_track_types, R.array.Audio504962_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio504962_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)
                getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is an indeterminate spinner whose cancel stops the running fetch; dialog 2 inflates
     * the info layout, keeps it in trackInfoView and clears showingTrackInfo on OK or cancel so it
     * is not restored. Other IDs go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int dialog) {
        Dialog result = null;
        switch (dialog) {
            case DIALOG_TRACK_INFO_PENDING:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling with no task running leaves the dialog to the default cancel
                        // handling.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PENDING);
                        }
                    }
                });
                result = progress;
                break;
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                final View view = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = view;
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
        }
        if (result == null) {
            result = super.onCreateDialog(dialog);
        }
        return result;
    }

    /**
     * Share is kept and pinned with its icon when the share action is enabled, else removed.
     * Refresh is kept only for expandable playlists, and a progress requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem mi2 = menu.findItem(R.id.share);
            if (mi2 != null) {
                mi2.setShowAsAction(2);
            }
            if (mi2 != null) {
                mi2.setShowAsAction(2);
                mi2.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the pending item and the service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not marked consumed, including both shuffle choices and the repeat choices when there
     * is no playlist, are also passed to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The scroll position is saved first so the list can return to it once the expanded
            // playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Prefers the service's now-playing text, plus the URI for a remote item, when the
            // service is prepared; otherwise describes the activity playlist's current item; and
            // falls back to listening_to with the app name.
            case R.id.share: {
                String description = "";
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0) {
                        if (!status.equals(getString(R.string.no_track))) {
                            description = getString(
                                    R.string.listening_to, status);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = describeTrack(currentItem);
                }
                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                this.startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent pi = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pi);
                }
                consumed = true;
                break;
        }
        if (!consumed) {
            if (!super.onOptionsItemSelected(item)) return false;
            return true;
        } else {
            return true;
        }
    }

    /**
     * Saves the list position on every pause so the next adapter refresh scrolls back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        activityRetained = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the saved fields into the views the same
     * way showTrackInfoSection does and restores the description scroll; for dialog 3 it starts
     * the metadata fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(final int dlg, final Dialog dialog) {
        super.onPrepareDialog(dlg, dialog);
        if (dlg == DIALOG_TRACK_INFO) {
            boolean visible;
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String s = trackInfoTitle;
                        if (s != null && s.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            s = getString(R.string.track_has_no_title);
                            tv.setText(s);
                        }
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    String data = trackInfoArtist;
                    visible = data != null &&
                            data.length() > 0;
                    if (visible) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    String album = trackInfoAlbum;
                    visible = album != null &&
                            album.length() > 0;
                    if (visible) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    String year = trackInfoYear;
                    visible = year != null &&
                            year.length() > 0;
                    if (visible) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    String shoutcast = this.trackInfoShoutcast;
                    visible = shoutcast != null &&
                            shoutcast.length() > 0;
                    if (visible) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    String desc = trackInfoDescription;
                    visible = desc != null &&
                            desc.length() > 0;
                    if (visible) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs on a later main-thread pass instead
                            // of during preparation; it happens only when a description is shown.
                            final ScrollView sv = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                sv.post(runnable);
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dlg == DIALOG_TRACK_INFO_PENDING) {
            // Without a pending item the spinner is removed, with a toast, on the next main-thread
            // pass.
            final AudioItem ai = pendingTrackInfoItem;
            if (ai != null) {
                // Live streams are fetched by MetadataFetchTask only when hasNewHtml allows;
                // otherwise showTrackInfo receives StreamInfo.empty() and shows the title only.
                if (ai.type.isLiveStream()) {
                    if (hasNewHtml(ai.uri)) {
                        pendingTrackInfoItem = ai;
                        MetadataFetchTask.LoadCallback cb = new Audio504962_StreamInfoCallback(this, ai);
                        MetadataFetchTask task = new MetadataFetchTask(cb);
                        trackInfoTask = task;
                        String loc = ai.uri;
                        task.execute(new String[]{loc});
                    } else {
                        StreamInfo result = StreamInfo.empty();
                        showTrackInfo(ai, result);
                    }
                } else {
                    // Other items go through the tags callback: assets are opened with
                    // AssetManager.openFd under the playlist folder, and other URIs are read by
                    // FileInfoTask.
                    pendingTrackInfoItem = ai;
                    TrackInfoCallback cb = new Audio504962_TagsCallback(this, ai);
                    if (ai.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(cb);
                        trackInfoTask = task;
                        try {
                            String fileName = ai.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder tracks and file a.mp3 give tracks/a.mp3; a null or
                            // empty folder leaves a.mp3.
                            String loc = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(loc)});
                        } catch (IOException ioException) {
                            // An asset that cannot be opened ends the fetch and shows the info
                            // dialog with the item's title and description only.
                            ioException.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio504962_TitleOnlyRunnable(this, ai));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(cb);
                        trackInfoTask = task;
                        String path = ai.uri;
                        task.execute(new String[]{path});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio504962_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching the stored shuffle and repeat modes before each display;
     * repeat starts from the off entry and changes only for ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                mode = getPlaylistMode();
                int menuId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = sub.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to a ringtone type and calls setRingtone with the stored index
     * only when the first result is granted; an empty result array, as on an interrupted request,
     * counts as denied. The pending state is cleared for every code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            final int reqCode,
            final String[] permissions,
            final int[] grantResults) {
        boolean granted;
        switch (reqCode) {
            case REQUEST_SET_RINGTONE:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(reqCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, re-reads the manager's status when the screen returns: EXPANDED
     * triggers a new expansion and SAVED a load with a one-day maximum age; other states do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus manifestStatus
                    = Audio504962_PlaylistManager.readStatus(this);
            if (manifestStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (manifestStatus == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 = 86400000 ms, one day, the same value onCreate uses.
                final long age = 1000L * 60 * 60 * 24;
                loadPlaylist(age);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured from the live view only
     * while the info dialog is showing, and GettingTrackInfo only while a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View sv =
                        trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    int y = sv.getScrollY();
                    trackInfoScrollY = y;
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a binding exists or is in progress, registers
     * each of the three local receivers once, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType =
                PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.velrorio.raja_blmlih.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra(
                    "com.velrorio.raja_blmlih.extra.PLAYER_TYPE",
                    0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.velrorio.raja_blmlih.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.velrorio.raja_blmlih.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.velrorio.raja_blmlih.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.velrorio.raja_blmlih.Audio504962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velrorio.raja_blmlih.Audio504962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velrorio.raja_blmlih.Audio504962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velrorio.raja_blmlih.Audio504962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velrorio.raja_blmlih.Audio504962.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
     * task, unbinds when bound or when a bind was requested, unregisters the receivers and drops
     * cached views. The flags are reset so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            final boolean isSaving = Audio504962_PlaylistManager.isSaving(this);
            if (!isSaving) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
        stopBlinking();
    }

    /**
     * A background of -1 is ignored; the foreground color is always passed on, and -1 there makes
     * applyThemeColors use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgcolor, final int fgcolor) {
        if (bgcolor != -1) {
            toolbarColor = bgcolor;
            LinearLayout ll = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(fgcolor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ringtoneSet = "com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!ringtoneSet) {
                boolean error = "com.velrorio.raja_blmlih.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts the playlists the manager produces. Before replacing the field it notes whether the
     * bound service was on the old playlist or had none; after taking the new one it reapplies the
     * stored modes, syncs the service, rebinds the list and, in that case, hands the new playlist
     * to the service. Because playlist already refers to the new object when syncServicePlaylist
     * runs, its matches test compares the service's playlist with the new list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velrorio.raja_blmlih.Audio504962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasRestoringPlaylist = audioService != null;
                Playlist sp = null;
                if (wasRestoringPlaylist) {
                    sp = audioService.getPlaylist();
                    // A service on another non-empty playlist keeps it.
                    if (sp != null && !sp.isSameAs(playlist)) {
                        wasRestoringPlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                sp = Audio504962_PlaylistManager.getCurrentPlaylist();
                if (sp != null) {
                    playlist = sp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back right away; an expanded one relies on the
                    // SAVE_AFTER_EXPANDING extra sent with its request.
                    savePlaylist();
                    if (wasRestoringPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    boolean paused = audioService != null &&
                            isPlayingPlaylist();
                    paused = paused &&
                            audioService.getState() == AudioService.PlaybackState.Paused;
                    if (paused) {
                        startBlinking();
                    }
                }
            } else if ("com.velrorio.raja_blmlih.Audio504962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so one is built by expansion.
                expandPlaylist();
            } else if ("com.velrorio.raja_blmlih.Audio504962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasRestoringPlaylist = audioService != null;
                Playlist sp = null;
                if (wasRestoringPlaylist) {
                    sp = audioService.getPlaylist();
                    if (sp != null && !sp.isSameAs(playlist)) {
                        wasRestoringPlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                sp = Audio504962_PlaylistManager.getCurrentPlaylist();
                if (sp != null) {
                    playlist = sp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasRestoringPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.velrorio.raja_blmlih.Audio504962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.velrorio.raja_blmlih.Audio504962.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status string that names no PlaylistStatus makes valueOf throw; only an
                // expansion error needs action here, hiding the progress.
                final String status = intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service is on this activity's
     * playlist; anything else is dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist) {
                return;
            }
            final boolean stateChanged =
                    "com.velrorio.raja_blmlih.broadcast.STATE_CHANGED".equals(action);
            if (stateChanged) {
                final String state = intent.getStringExtra("com.velrorio.raja_blmlih.extra.STATE");
                intent.getIntExtra(
                        "com.velrorio.raja_blmlih.extra.PLAYER_TYPE",
                        0);
                // Preparing shows pause and resets the time; Stopped resets and blanks the title
                // unless it reads no_track; Playing does a full refresh; Paused shows play and
                // starts the blink. The list redraws after any state change so the rows follow.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        AudioService svc = audioService;
                        if (svc != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            boolean showNoTrack =
                                    statusText.equals(noTrack);
                            if (!showNoTrack) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                final boolean positionChanged =
                        "com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED".equals(action);
                if (positionChanged) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.velrorio.raja_blmlih.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String timeStr = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(timeStr);
                    }
                } else {
                    final boolean nowPlayingTextChanged =
                            "com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
                    if (nowPlayingTextChanged) {
                        // An empty text becomes no_track. A non-empty text arriving while stopped
                        // is blanked when the title does not already read no_track, matching the
                        // Stopped case.
                        String status = intent.getStringExtra("com.velrorio.raja_blmlih.extra.NOW_PLAYING_TEXT");
                        if (status != null && status.length() != 0) {
                            if (audioService != null) {
                                boolean isStopped =
                                        audioService.getState() == AudioService.PlaybackState.Stopped;
                                if (isStopped && statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    status = "";
                                }
                            }
                        } else {
                            status = getString(R.string.no_track);
                        }
                        setTrackTitleText(status);
                    } else {
                        final boolean trackChanged =
                                "com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED".equals(action);
                        if (!trackChanged) {
                            final boolean error =
                                    "com.velrorio.raja_blmlih.broadcast.ERROR".equals(action);
                            if (error) {
                                // Error messages are shown in the title line; TRACK_CHANGED needs
                                // nothing here.
                                final String msg = intent.getStringExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE");
                                if (msg != null) {
                                    setTrackTitleText(msg);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player, off the
     * main thread, for every playlist item the cache tracks. It works only with both a playlist
     * and a bound cache service, stops early when cancelled, and returns whether any record
     * changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio504962 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            boolean hasPlaylist = activity.playlist != null &&
                    activity.cacheService != null;
            if (hasPlaylist) {
                boolean cacheAvailable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isDownloadAllowed();
                boolean hasService = activity.audioService != null;
                if (hasService) {
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead, and the false isServicePlaying already rules out the playing-state
                    // updates below.
                    boolean isServicePlaying =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem servicePlayingItem = isServicePlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String loc = item.uri;
                            boolean isServicePlayingItem =
                                    item.matches(servicePlayingItem);
                            if (activity.cacheService.isTracked(loc)) {
                                CacheItem cacheItem = activity.cacheService.getItem(loc);
                                // Completeness is re-derived: a complete record whose file is gone
                                // or whose cache is disabled becomes incomplete, and a DOWNLOADED
                                // record becomes complete if its file exists or falls back to
                                // NONE. Example: cache disabled and record complete gives
                                // setComplete false and changed true.
                                if (cacheItem.complete) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(loc, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(loc, true);
                                    } else {
                                        activity.cacheService.setStatus(loc, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed, live
                                // or non-downloadable ones excepted; a PLAYING or STREAMING record
                                // that is not the service's current item is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaying || !isServicePlayingItem)) {
                                    activity.cacheService.setStatus(loc, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; other service states leave its record
                            // alone.
                            if (isServicePlaying && isServicePlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(loc, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(loc, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(loc, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only completeness is reconciled; records needing
                    // no change are skipped by continue so they do not set changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.complete) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService2 = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when the task was not cancelled and something changed; the result is
            // the Boolean that doInBackground returned.
            if (!isCancelled() && changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
