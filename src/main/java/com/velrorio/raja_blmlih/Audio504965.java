/*
 * Runs a screen for one audio playlist. It builds the playlist from resources or loads it, lists
 * it in a RecyclerView, and drives playback through a bound AudioService: commands go out as
 * action intents and state comes back as local broadcasts. Loading, expanding and saving the
 * playlist are handed to Audio504965_PlaylistManager as started-service intents, and
 * PlaylistManagerReceiver adopts the result and syncs it into the service. Context-menu actions
 * set a track as a system sound after a write-settings and storage permission chain, share a text,
 * open a track-info dialog filled by background lookups, or drive AudioCacheService downloads.
 * onStart binds the service and registers three receivers once each, and onStop undoes all of
 * them.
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
 * Acts as its own click listener for the control buttons, and as the item-click and context-menu
 * callback for PlaylistAdapter, which receives this activity three times when refreshList creates
 * it.
 */
public class Audio504965 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One lookup instance is shared by every instance of this activity and is used only by
     * isParentReachable with the key "material".
     */
    private static AndromoActivity.ParentLookup parentChecker = new AndromoActivity.ParentLookup();
    /**
     * Set only when onToolbarSwatchReady gets a background other than -1; it then paints the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so it can be
     * saved as "StatusText" and compared with R.string.no_track to decide whether a new
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * Comes from the binder in onServiceConnected and is cleared in onDestroy, so nearly every use
     * checks it for null first; onServiceDisconnected does not clear it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache connection connects. Download, cancel and delete actions fall back to
     * startService intents when it is null, and CacheSyncTask does nothing without it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so its onPostExecute does not touch the list after the
     * screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog, updateTrackInfoView and
     * onSaveInstanceState; null until the info dialog has been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog: captured in onSaveInstanceState, reset to 0 for each new
     * info result, and applied in onPrepareDialog only when a description is shown.
     */
    int trackInfoScrollY;
    /**
     * These six texts are the content of dialog 2. fillTrackInfo writes them and onPrepareDialog
     * reads them, and they go through the saved bundle so a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is running; saved as "GettingTrackInfo" so a recreated
     * activity knows a lookup was in progress and onCreate then loads the playlist with a max age
     * of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup, cancelled with interruption when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri for which onPrepareDialog(3) skips the stream metadata fetch and shows empty info
     * instead; volatile so a value written on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources have to go through the playlist manager; it decides whether
     * onCreate loads through the manager, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both playlist and service are present;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while refreshNeeded is true; showRefreshIndicator and
     * hideRefreshIndicator expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh request made before the menu existed: onCreateOptionsMenu shows the
     * indicator when this is true, and the flag is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshVisible;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment the info dialog is shown until it is dismissed with OK or cancelled;
     * saved so a recreation shows it again.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when both describe the same list, so both then share one object.
     */
    private Playlist playlist;
    private CacheStateHolder playlistLoadTask;
    /**
     * The seek bar and title view are looked up lazily and dropped in onStop; the play, pause and
     * time views are looked up lazily and kept.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Label resource used for the share fallback text; -1 until onCreate resolves it through
     * AppInfo.
     */
    int appLabelResId;
    /**
     * Request code 1, 2 or 3 of a running ringtone, notification or alarm request; -1 when none is
     * running.
     */
    private int pendingRequestCode;
    /**
     * Despite its name, this holds the playlist index of the chosen row; it is passed on as
     * setAsRingtone's first argument, and -1 when no request is running.
     */
    private int pendingRingtoneType;
    private PlayerType playerType;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast;
    /**
     * Tint for enabled controls and text; applyThemeColors replaces both colors.
     */
    private int activeColor;
    /**
     * Tint for the shuffle and repeat indicators when the mode is off.
     */
    private int inactiveColor;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * True from a bindService call until onStop, so onStart and playTrackAt do not bind twice and
     * onStop knows there is a connection to unbind.
     */
    private boolean serviceBindRequested;
    /**
     * These five flags gate the context-menu entries and the share toolbar action; all start true
     * and nothing shown changes them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareButtonEnabled;
    /**
     * Visibility the blinking time text takes on the next tick.
     */
    private boolean timeBlinkState;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built the activity;
     * dialog work from lookup callbacks is posted through it.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means
     * none, and it is cleared after one use.
     */
    private int autoPlayTrack;
    /**
     * Adopts or hands over the playlist, runs any pending autoplay and refreshes the controls once
     * the service is connected.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Drives the paused-time blinking; started on pause and stopped by resetTimeBlink.
     */
    private BlinkTimer timeBlinker;
    /**
     * Moves the seek bar and time text once a second while the service plays.
     */
    private Runnable progressUpdater;

    /**
     * Only assigns defaults and builds the callbacks; nothing here needs a Context, and the
     * no-argument Handler takes the Looper of the constructing thread.
     */
    public Audio504965() {
        // -1 marks "not set" for appLabelResId, the pending ringtone request, autoPlayTrack and
        // displayRotation.
        appLabelResId = -1;
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
        // Default until onStart reads the player type from PodcastPreferences.
        playerType = PlayerType.STREAM;
        toast = null;
        // Both colors start with the same fixed value and are replaced by applyThemeColors from
        // onCreate and onToolbarSwatchReady.
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareButtonEnabled = true;
        timeBlinkState = false;
        // Each callback below captures this activity, so they all share its fields.
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The cast assumes the binder is a ServiceBinder; the reference it returns may
                // still be null, which the checks below allow for.
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                // The controls are refreshed before the playlist sync below, so they first reflect
                // whatever the service already plays.
                updatePlayerUi();
                // A service already paused on this playlist gets the blinking time straight away,
                // since no Paused broadcast will come for it.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && timeBlinker != null) {
                    timeBlinker.start();
                }
                // The playlist is synced only when both sides exist; a playlist that is still
                // loading is synced later by PlaylistManagerReceiver.
                if (Audio504965.this.playlist != null && audioService != null) {
                    final Playlist playlist = audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        // When the service already holds an equivalent list, the activity adopts
                        // the service's instance so both share the current index and state, and
                        // autoplay in the service is switched off.
                        if (Audio504965.this.playlist.isSameAs(playlist)) {
                            Audio504965.this.playlist = playlist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(Audio504965.this.playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the launch intent wins over autoPlayPending. For
                    // example, autoPlayTrack 3 plays index 3 and clears both flags; with -1 and
                    // autoPlayPending true, index 0 plays.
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
                // The indicators are redrawn from the stored modes, because applyThemeColors may
                // have tinted both as inactive.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // Same binder pattern as the audio connection, but audioCacheService is used
                // without a null check on the next line.
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheServiceBound = true;
                // switchToFile runs before loadAndMerge, so the merge of "Audio504965_cache.dat"
                // happens after the service has been pointed at "audio_cache.dat".
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio504965_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                cacheServiceBound = false;
                // The load task reference is dropped together with the connection.
                playlistLoadTask = null;
            }
        };
        // Each tick flips the time text between VISIBLE and INVISIBLE; resetTimeBlink stops the
        // timer and forces VISIBLE, so the text never stays hidden.
        timeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // INVISIBLE keeps the text's layout space, so the controls row does not shift
                    // while the paused time blinks.
                    currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkState = !timeBlinkState;
                }
            }
        });
        // Re-posts itself every 1000 ms only while the service reports playing, so a pause or stop
        // ends the loop; updatePlayerUi starts it again.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    final int currentPosition = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known; the text then shows
                    // "0:00" instead of a formatted position.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // If the service is paused, no new post is queued and the bar stays where it
                    // was.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text as title, then the non-empty parts among album, artist and year, in
     * parentheses and joined by ", ". For example, title "Song", album "A", year "C" gives "Song
     * (A, C)". Remote items also get " " and the url appended. Without a title only the url is
     * used. The result is always wrapped in R.string.listening_to, even when the inner text is
     * empty.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                // Kept as an int flag, 1 for a non-empty album and 0 otherwise; the branches below
                // test it against 0.
                int hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                }
                else {
                    hasAlbum = 0;
                }
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String titleText = title;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays unadorned.
                if (hasAlbum != 0 || hasArtist || hasYear) {
                    titleText = title + " (";
                    if (hasAlbum != 0) {
                        final String withAlbum = titleText + album;
                        String withAlbumArtist;
                        if (hasArtist) {
                            withAlbumArtist = withAlbum + ", " + artist;
                        }
                        else {
                            withAlbumArtist = withAlbum;
                        }
                        if (hasYear) {
                            titleText = new StringBuilder().append(withAlbumArtist).append(", ").append(year).toString();
                        }
                        else {
                            titleText = withAlbumArtist;
                        }
                    }
                    else if (hasArtist) {
                        final String withArtist = titleText + artist;
                        if (hasYear) {
                            titleText = new StringBuilder().append(withArtist).append(", ").append(year).toString();
                        }
                        else {
                            titleText = withArtist;
                        }
                    }
                    else {
                        if (hasYear) {
                            titleText = new StringBuilder().append(titleText).append(year).toString();
                        }
                    }
                    // Every branch above leaves an open parenthesis, which this line closes.
                    titleText = titleText + ")";
                }
                String fullText = titleText;
                // For a remote item the uri follows after one space; for example, "Song (A)" with
                // uri U becomes "Song (A) U".
                if (audioItem.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    fullText = titleText + audioItem.uri;
                }
                text = fullText;
            }
            else {
                final String url = audioItem.uri;
                if (url != null) {
                    if (url.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        // An empty inner text returns "" and is not wrapped; callers test for length 0 and fall
        // back to the app name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * First step after write-settings access is known: stores the request code and the row index,
     * then asks for storage access or, when it is already granted, sets the sound at once. Request
     * codes 1, 2 and 3 map to sound types 1, 2 and 4, the same codes getSoundTypeName uses. A
     * request that is asked for continues in onRequestPermissionsResult under the same code.
     */
    private void checkPermissionAndSetRingtone(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        // A result other than 0 (PERMISSION_GRANTED) means storage access is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog appears only when the platform says an explanation is due;
            // otherwise the system prompt is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // -1 is the positive button and -2 the negative one. OK asks the
                            // system, reusing the request code still stored in the field.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio504965.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio504965.this.pendingRequestCode);
                                return;
                            }
                            // Any other choice clears both pending values, so a later permission
                            // result finds no request and does nothing.
                            case -2: {
                                Audio504965.this.pendingRequestCode = -1;
                                Audio504965.this.pendingRingtoneType = -1;
                                return;
                            }
                            default: {
                                Audio504965.this.pendingRequestCode = -1;
                                Audio504965.this.pendingRingtoneType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio504965.this.pendingRequestCode = -1;
                        Audio504965.this.pendingRingtoneType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Access is already granted. For example, request 3 for row 5 calls setAsRingtone(5,
            // 4), an alarm sound.
            switch (pendingRequestCode) {
                case 2: {
                    this.setAsRingtone(pendingRingtoneType, 2);
                    break;
                }
                case 1: {
                    this.setAsRingtone(pendingRingtoneType, 1);
                    break;
                }
                case 3: {
                    this.setAsRingtone(pendingRingtoneType, 4);
                    break;
                }
            }
            // The request is finished here, so the pending values go back to -1.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Audio504965_playlist.json". onCreate passes
     * 86400000 ms, one day, and 0 when track info is pending; onRestart passes one day. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504965.PlaylistManager.action.LOAD", (Uri)null, this, (Class)Audio504965_PlaylistManager.class);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504965_playlist.json");
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Only title, stream status and description can get
     * content; artist, album and year are always blank here.
     */
    private void fillTrackInfo(final AudioItem item, final StreamInfo result) {
        String shoutcastText;
        // StreamInfo.empty() is compared by identity, as the marker for no data; the same object
        // is passed when the fetch is skipped.
        if (result != null && result != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // A known song title goes under the item title after two line separators; for example,
            // item "Station" and song "X" give "Station", a blank line, then "X".
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Result entry point of the lookups. The task and pending item are cleared at once, so a save
     * in the meantime no longer records a lookup; the dialog work is posted through handler so it
     * runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog goes first, the fields are filled before
                    // showDialog(2), and onPrepareDialog then reads the fields while
                    // showingTrackInfo is already true.
                    Audio504965.this.removeDialog(3);
                    Audio504965.this.fillTrackInfo(item, result);
                    Audio504965.this.trackInfoScrollY = 0;
                    Audio504965.this.showingTrackInfo = true;
                    Audio504965.this.showDialog(2);
                    Audio504965.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * First track-info step of the helpers: ends the lookup, so onSaveInstanceState stops saving
     * GettingTrackInfo.
     */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /**
     * Track-info step run once the six fields are set: a new info dialog starts scrolled to the
     * top, and a dialog view that already exists gets the new texts as onPrepareDialog(2) shows
     * them.
     */
    void updateTrackInfoView() {
        this.trackInfoScrollY = 0;
        if (this.trackInfoView != null) {
            final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            this.showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
            this.showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
            this.showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
            this.showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
            this.showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
        }
    }

    /**
     * Shows heading, divider and text of one info section together, or hides all three with GONE
     * when the text is null or empty, so empty sections take no space. For example, a blank year
     * hides the year heading and line.
     */
    private void showTrackInfoSection(final int headingId, final int lineId, final int textId, final String text) {
        final int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView textView = this.trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Prepares dialog 2 without reading the fields, which may still hold the previous track: the
     * lookup ends and the progress dialog closes.
     */
    void prepareTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        this.removeDialog(3);
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon with
     * the active tint; any other value gets the inactive look and returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffles each for
     * SHUFFLE, stores the name under "PLAYLIST_MODE", and toasts only a non-empty message, so menu
     * calls with null stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        // The service list is reshuffled only when its order differs from the local one. When both
        // are the same instance, or already share the order, it is not shuffled a second time, so
        // their orders stay alike.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode, which reads the preference, sees
                // the new mode right after this call.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, ALL_TRACKS the plain icon with the active tint; any other value gets the
     * inactive look and returns early.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local playlist, the indicator and the
     * "REPEAT_MODE" preference; as with shuffle, only a non-empty message is toasted.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code; cancelling goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only while playing and the service is on this playlist; play shows in every
     * other case, so exactly one of the two takes space.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks that
     * the cache path for the name exists on disk.
     */
    private boolean hasCachedFile(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise; onPrepareDialog(3) fetches
     * stream metadata only when this is true.
     */
    private boolean isDifferentFromLastHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Entry of the permission chain when settings may not be written: stores the request, and on
     * OK opens the system page for this package with request code 50. onActivityResult then checks
     * the access again and continues with checkPermissionAndSetRingtone, or drops the request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velrorio.raja_blmlih"));
                        Audio504965.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        Audio504965.this.pendingRequestCode = -1;
                        Audio504965.this.pendingRingtoneType = -1;
                        return;
                    }
                    default: {
                        Audio504965.this.pendingRequestCode = -1;
                        Audio504965.this.pendingRingtoneType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio504965.this.pendingRequestCode = -1;
                Audio504965.this.pendingRingtoneType = -1;
            }
        });
    }

    // Keeps the playing position when the service already plays an equivalent playlist.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service. If the service's list matches the old
        // local one, only the player state is copied. If it matches neither the old nor the new
        // list, the method returns and the service is left alone.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches((Object)this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item is the one the service
                    // reports as current. Otherwise the current item is searched in the new list,
                    // first by item and then by uri.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, a track at index 4 in the old list and at index 2 in
                            // the new one gives 2, and the new list continues from there.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index the new list cannot hold, such as -1 when nothing was found, leaves
                    // the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // A service with no playlist at all skips all of this and simply receives the new
                // list.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast instance is reused, so quick repeated taps replace the text instead of queueing
     * toasts.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was given: the active color then comes from the toolbar theme, and
     * stays as it was if no theme is found. The inactive color is derived from the active one.
     * Shuffle and repeat are always tinted inactive here until the indicator updates tint them
     * again.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.themedContext(this, themeId));
                this.activeColor = color;
            }
        }
        else {
            this.activeColor = color;
        }
        // If no toolbar theme resolves, the inactive color simply equals the active one.
        this.inactiveColor = this.activeColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeId), this.activeColor);
        }
        final ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        final ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and phone support for type 1. It then starts SetRingtoneService with the item, the playlist
     * folder and the type; each failed check shows a long toast instead.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 needs telephony; notification and alarm sounds work on devices
                    // without a phone.
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, (Class)SetRingtoneService.class);
                    intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time views are found once and kept; onStop does not drop them, unlike the seek bar and
     * title view.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index, then starts the track only if the adapter has an item at that
     * index and the service exists. The service gets the playlist first, so the TRACK_INDEX in the
     * play intent refers to this list.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, (Class)this.audioService.getClass());
            intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // When not yet bound, the UI refresh happens in onServiceConnected rather than
                // here.
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name and throws IllegalArgumentException for any
     * other value; the shown callers pass only these three.
     */
    private String getSoundTypeName(final int type) {
        String string;
        switch (type) {
            case 1: {
                string = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                string = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                string = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return string;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * saved bundle.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Gives the manager an empty playlist shell carrying path, expand mode, current shuffle and
     * repeat modes and owner class. The EXPAND intent carries the four track resource arrays, the
     * file name and SAVE_AFTER_EXPANDING. The refresh indicator stays on until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504965.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), (Class)Audio504965_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio504965/playlist_945686_833103_504965";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio504965_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504965_track_files);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504965_track_titles);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504965_track_descriptions);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504965_track_types);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504965_playlist.json");
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshIndicator();
    }

    /**
     * Creates the adapter on first use and only swaps the playlist afterwards, then scrolls back
     * to the "listIndex" saved by savePlaybackState. Does nothing while recyclerView is null.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio504965));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's private file, separate from the named file getPrefs
        // uses for the modes.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Autoplay runs only when the service is stopped, or is paused on a different
            // playlist, so a list already playing or paused on the same playlist is not
            // restarted. The requested track is cleared either way.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With nothing pending the method returns here; autoPlayPending is already false
                // in that case.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.velrorio.raja_blmlih.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, and a missing key gives OFF; for example, "ALL_TRACKS" returns
     * ALL_TRACKS. The playlist, service and OFF fallbacks run only when getSharedPreferences
     * returns null. Enum.valueOf throws IllegalArgumentException for a stored name that is not a
     * constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        Playlist.RepeatMode repeatMode2;
        if ((repeatMode2 = repeatMode) == null) {
            if (this.playlist != null) {
                repeatMode2 = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode2 = this.audioService.getRepeatMode();
            }
            else {
                repeatMode2 = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode2;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default for a
     * missing key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        Playlist.ShuffleMode shuffleMode2;
        if ((shuffleMode2 = shuffleMode) == null) {
            if (this.playlist != null) {
                shuffleMode2 = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode2 = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode2;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, plus the player
     * state name and current index when a playlist exists. Runs only once the layout manager
     * exists, and commits synchronously because it is called from onPause.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Gate for almost all UI reactions to the service: true only when both exist and the service's
     * playlist counts as the same as the local one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * From API 23, changing system sounds needs write-settings access granted by the user; earlier
     * versions are treated as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having telephony; phone type 0, which is PHONE_TYPE_NONE,
     * does not. For example, a device without a phone radio returns false, which hides the
     * ringtone menu entry and refuses type 1.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the menu item present, its action view is expanded and the flag cleared. Without it,
     * the flag stays true so onCreateOptionsMenu shows the indicator once the menu is built.
     */
    private void showRefreshIndicator() {
        boolean refreshVisible = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshVisible = false;
        }
        this.refreshVisible = refreshVisible;
    }

    private void hideRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshVisible = false;
    }

    /**
     * Looks up the seek bar afresh on every call. When the service plays this playlist, it enables
     * seeking, sets max, position and times, may update the title, starts progressUpdater while
     * playing and sets the play and pause buttons. Otherwise it resets all controls to idle and
     * redraws the list.
     */
    private void updatePlayerUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Before the service is prepared there is no duration, so the bar just sits at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // With a cached title view and a known status, the title is replaced only
                    // while it still shows R.string.no_track; in every other case the service's
                    // now-playing text is set.
                    if (this.trackTitleView != null && this.statusText != null) {
                        if (this.statusText.equals(this.getString(R.string.no_track))) {
                            this.setTrackTitle(this.audioService.getNowPlayingText());
                        }
                    }
                    else {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    String totalTimeText;
                    // A duration of -1 means unknown and shows "0:00".
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    else {
                        totalTimeText = "0:00";
                    }
                    this.setTotalTimeText(totalTimeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call. Only user drags act, and
                // the service is sought only while it still plays this playlist; the time text
                // follows the drag in both cases.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio504965.this.audioService != null) {
                            if (Audio504965.this.isPlayingThisPlaylist()) {
                                Audio504965.this.audioService.seekTo(progress);
                            }
                            Audio504965.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetTimeBlink();
            // Redraws rows so no row keeps a playing mark after the service left this playlist.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the local playlist as the manager's current playlist before the SAVE intent, so
     * the manager saves this instance to "Audio504965_playlist.json".
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504965.PlaylistManager.action.SAVE", (Uri)null, this, (Class)Audio504965_PlaylistManager.class);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504965_playlist.json");
        Audio504965_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Does nothing unless both the timer and the view exist; otherwise stops the blinking and
     * leaves the time visible.
     */
    private void resetTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as -1 for a row without a position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int headerTitle) {
        if (this.playlist != null && this.playlist.isValidIndex(headerTitle)) {
            final AudioItem item = this.playlist.getItem(headerTitle);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, headerTitle, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, headerTitle, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, headerTitle, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, headerTitle, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, headerTitle, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio504965_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static lookup with the key "material".
        return Audio504965.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 comes back from the write-settings page. resultCode is not used; the access
        // is checked again instead, and on success the chain continues to the storage permission.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.checkPermissionAndSetRingtone(this.pendingRequestCode, this.pendingRingtoneType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and plays its current index,
     * or index 0 without a playlist; pause and stop send their actions. Prev and next go to the
     * service only when it plays this list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play and the other service commands do nothing until the service is bound.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, (Class)this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", index);
                    intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the playlist index and the group id selects the action. Groups 1 to 4 and 6
     * come from onCreateItemContextMenu, groups 11 to 19 are handled here too, and -1 ids and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Stores the item and shows progress dialog 3; its onPrepareDialog reads
            // pendingTrackInfoItem and starts the lookup.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingTrackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Groups 1 to 3 need write-settings access first and then storage. For example, group
            // 3 on row 5 with access allowed calls checkPermissionAndSetRingtone(3, 5), which ends
            // in setAsRingtone(5, 4).
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetRingtone(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetRingtone(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetRingtone(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlayingText;
                            // When buildNowPlayingText returns "", the app name is shared instead.
                            if ((nowPlayingText = this.buildNowPlayingText(item)).length() == 0) {
                                nowPlayingText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelResId));
                            }
                            final Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            shareIntent = intent;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Downloads a track and plays it afterwards. The play PendingIntent carries track
            // index, playlist id, manager prefix, title and a nested PendingIntent that reloads
            // the playlist. Each PendingIntent gets its own IdGenerator request code, so they are
            // not merged with one another. Live streams and items that cannot be downloaded are
            // ignored.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final int next = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent intent = new Intent("com.velrorio.raja_blmlih.audio.action.PLAY", (Uri)null, this, (Class)AudioService.class);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_MANAGER_PREFIX", Audio504965_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.velrorio.raja_blmlih.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio504965_PlaylistManager.createLoadIntent(this, "Audio504965_playlist.json");
                        intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, next, intent, 0);
                        if (service != null) {
                            // A bound cache service takes the PendingIntent directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries it.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadWithOptions(item.uri, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Download only, no autoplay; a bound service is called directly, otherwise a DOWNLOAD
            // intent with AUTOPLAY false is sent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                        downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling works only through a bound cache service; without one the entry does
            // nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop apply only when this row is the current track of the service's
            // playlist, so other rows cannot pause unrelated playback.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                }
                return true;
            }
            // Restarts a track from zero. For the current track, the service seeks to 0 and the
            // cached progress is reset; for any other row, only the cached progress is reset. Rows
            // are redrawn only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy, directly through a bound service or with a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                        deleteIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Order: inflate the controls stub, wire the buttons, set up the list, restore saved state,
     * read the autoplay extra on a fresh start only, then get the playlist, and finally set the
     * volume stream, ad, rotation and theme colors.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio504965_activity_title);
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons only exist after the stub above has been inflated, so they are looked up
        // after it.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelResId == -1) {
            this.appLabelResId = AppInfo.getLabelResId(this);
        }
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or a lookup was running before
        // recreation.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshVisible = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        // Only a fresh start reads the extra, so a rotation does not start the requested track a
        // second time.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is still loading, a request is already running and its broadcast fills
        // the playlist; otherwise the list is loaded through the manager when expandable, or built
        // directly from the resource arrays.
        if (!Audio504965_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio504965_track_types, R.array.Audio504965_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A plain start asks for a playlist up to 86400000 ms (one day) old; with track
                // info pending, 0 is passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio504965/playlist_945686_833103_504965";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio504965_track_files, R.array.Audio504965_track_titles, R.array.Audio504965_track_descriptions, R.array.Audio504965_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                // A playlist from resources needs no manager round trip, so the list is filled at
                // once.
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            // On recreation the saved flags are kept; only a fresh start computes them here.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio504965_track_types, R.array.Audio504965_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio504965_PlaylistManager.isExpanding(this)) {
                this.showRefreshIndicator();
            }
        }
        // Hardware volume keys control audio stream 3 while this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info, dialog 3 the indeterminate progress of a lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView, so the prepare and update methods
                // fill the same view the dialog shows.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio504965.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio504965.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and clears it; with no
                // task running, the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio504965.this.trackInfoTask != null) {
                            Audio504965.this.trackInfoTask.cancel(true);
                            Audio504965.this.trackInfoTask = null;
                            Audio504965.this.pendingTrackInfoItem = null;
                            Audio504965.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned with an icon when enabled and removed from the menu
        // otherwise.
        if (this.shareButtonEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set only when the refresh item is kept, so the indicator methods see
        // null otherwise; a refresh requested earlier is shown now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshVisible) {
                this.showRefreshIndicator();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the lookup and the service reference are cleared here; the unbinding and receiver
     * cleanup already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options that return false still reach the superclass; the shuffle items do so after setting
     * the mode.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always only shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position and player state are stored before the expansion replaces
                // the list.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // A prepared service supplies the text unless it equals R.string.no_track, and a
                // remote current item appends its uri. Otherwise the local current item is
                // formatted with buildNowPlayingText.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText;
                // An empty result falls back to the listening-to text with the app name.
                if (nowPlayingText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelResId));
                }
                else {
                    shareText = nowPlayingText;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 fills its sections from the stored fields. Dialog 3 starts the lookup for
     * pendingTrackInfoItem, or posts its own removal when no item is pending.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills only while the dialog counts as showing; each section is shown with its text,
            // or hidden with heading and divider when the text is empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; it is restored only when a
                        // description is shown.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio504965.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless the uri equals lastBadHtml; in that
                // case the info is shown at once with the empty StreamInfo.
                if (item.type.isLiveStream()) {
                    if (this.isDifferentFromLastHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        final MetadataFetchTask shoutcastTask = new MetadataFetchTask(new ShowTrackInfoCallback(this, item));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // Non-stream items use OnTrackInfoLoaded as the callback; assets are read through
                // a file descriptor and other items by uri.
                this.pendingTrackInfoItem = item;
                final TrackInfoCallback listener = new OnTrackInfoLoaded(this, item);
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String url = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when there is one;
                        // for example, folder "music" and uri "a.mp3" give "music/a.mp3", and an
                        // empty folder gives "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                final FileInfoTask fileTask = new FileInfoTask(listener);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }
            // No item is pending, for example after the lookup was cleared; removing the dialog is
            // posted so it happens after the current prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio504965.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat entries that match the stored modes, so the menu reflects the
     * preferences each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem selectedShuffleItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem selectedRepeatItem = repeatSubMenu.findItem(repeatItemId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 set type 1, 2 and 4 only when the first result is 0, PERMISSION_GRANTED; an
     * empty result array, as for an interrupted request, does nothing. The pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 2);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 1);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists on returning to the screen: EXPANDED status expands again, SAVED
     * reloads with a max age of one day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio504965_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The lookup item is saved only while one runs, and the scroll only while dialog 2 shows;
     * everything else is saved on every call, and onCreate reads these keys back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshVisible);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service once per start; BIND_AUTO_CREATE creates it if needed. The three local
     * receivers are registered only when not already present, and the controls are refreshed last.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.velrorio.raja_blmlih.audio.action.START", (Uri)null, this, (Class)AudioService.class);
            intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velrorio.raja_blmlih.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.velrorio.raja_blmlih.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.velrorio.raja_blmlih.Audio504965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.velrorio.raja_blmlih.Audio504965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.velrorio.raja_blmlih.Audio504965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.velrorio.raja_blmlih.Audio504965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.velrorio.raja_blmlih.Audio504965.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist while the manager is idle, cancels cache syncing, unbinds when
     * bound or bind-requested, unregisters all three receivers and drops views, and stops the
     * refresh indicator and blinking.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio504965_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBindRequested alone is enough to unbind, because the connection was already
        // passed to bindService.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshIndicator();
        this.resetTimeBlink();
    }

    /**
     * A background of -1 leaves the control bar color unchanged; the foreground goes to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velrorio.raja_blmlih.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results: load and expand replace the local playlist and sync
     * it into the service, PLAYLIST_NOT_LOADED starts an expansion, and an ERROR_EXPANDING status
     * hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.velrorio.raja_blmlih.Audio504965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service follows
                // when it has no playlist or plays the list being replaced.
                final boolean serviceFollowsPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio504965_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio504965.this.playlist = currentPlaylist;
                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back right away through savePlaylist.
                    savePlaylist();
                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // Resumes the blinking when the service is already paused on the adopted list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
                return;
            }
            if ("com.velrorio.raja_blmlih.Audio504965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same steps as a load, without saving, because the expand request asked the manager
            // to save after expanding; the indicator is hidden even when no playlist came back.
            if ("com.velrorio.raja_blmlih.Audio504965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceFollowsPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio504965_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio504965.this.playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshIndicator();
                return;
            }
            if (!"com.velrorio.raja_blmlih.Audio504965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.velrorio.raja_blmlih.Audio504965.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS");
                // PlaylistStatus.valueOf throws for a name that is not a constant; other error
                // statuses leave the indicator as it is.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    hideRefreshIndicator();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist, then updates controls by
     * state, position, now-playing text or error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.velrorio.raja_blmlih.extra.STATE");
                intent.getIntExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; after the switch the rows are
                // redrawn for every state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and resets position and time, so
                    // the controls react before playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // A stopped service resets the controls and blanks any title other than
                    // R.string.no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    // Pause switches the buttons and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.velrorio.raja_blmlih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;
                // An empty or missing text shows R.string.no_track. While stopped, a new text is
                // blanked when the current title differs from R.string.no_track; for example, a
                // stopped player showing "Song" gets "" instead of the new text.
                if ((text = intent.getStringExtra("com.velrorio.raja_blmlih.extra.NOW_PLAYING_TEXT")) == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if (!"com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED".equals(action) && "com.velrorio.raja_blmlih.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio504965 activity;

        /**
         * Walks the items and corrects cache states. A complete entry whose file is gone, or whose
         * caching is disabled, becomes incomplete; a DOWNLOADED entry becomes complete when its
         * file exists, or NONE when not. With the service present, queued entries start
         * downloading when allowed, and playing marks move to the current item. Returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageReady = CachePreferences.isCacheEnabled();
                final boolean downloadAllowed = CachePreferences.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in, so no item
                    // counts as current.
                    final AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (this.activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.complete) {
                                    if (!(storageReady && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setComplete(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; when stopped, the loop continues with its state
                            // unchanged.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the file-consistency rules run; the loop stops
                    // early once the task is cancelled.
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.complete) {
                                    if (storageReady && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setComplete(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setComplete(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
