/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to AudioService for
 * playback, and mirrors the service's state in a control bar and a RecyclerView list. Playlist
 * data comes from resource arrays or a saved JSON file through Audio504967_PlaylistManager, and
 * results return as local broadcasts to PlaylistManagerReceiver, which hands them to the service
 * through syncServicePlaylist. Playback state comes back three ways: through the service
 * connection, through AudioServiceReceiver broadcasts and through a once-a-second progress poll.
 * Context menu entries lead to track-info lookups shown in two managed dialogs, to ringtone
 * setting behind two permission steps, to sharing and to cache downloads, while onStart binds and
 * registers receivers and onStop undoes both.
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
 * Acts as its own click listener for the control bar and as the PlaylistAdapter item-click and
 * context-menu listener, so all user input on this screen arrives at methods of this class.
 */
public class Audio504967 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; it is saved as
     * StatusText and compared with R.string.no_track to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; playback actions check
     * it for null first, since it stays null until the first connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio504967.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog: read from the live ScrollView in
     * onSaveInstanceState, restored in onCreate, applied by onPrepareDialog and reset to 0 when a
     * new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo texts hold what dialog 2 shows; each is saved and restored under its own
     * key, and a null or empty text hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running or about to start; non-null is saved as GettingTrackInfo,
     * which onCreate treats as a restored lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, held so the progress dialog's cancel handler and onDestroy can stop
     * it.
     */
    MetadataTask trackInfoTask;
    /**
     * A URI for which isNewHtml returns false; it is kept across recreation under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need expanding; such a playlist is
     * loaded, saved and expanded through the manager, while a false value makes onCreate build the
     * list directly.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry whose action view shows loading; null before the menu exists or when
     * needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a loading indicator that could not be shown yet because there was no refresh item;
     * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh entry; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be up: set by showTrackInfo, cleared by the dialog's OK and
     * cancel, and saved so a recreated activity asks for its playlist load with max age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStateHolder cacheStateHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppInfo.getLabelResId; share texts use it for the app name
     * when there is no track text.
     */
    int listeningToTextResId = -1;
    /**
     * Ringtone request (1 ringtone, 2 notification, 3 alarm) and list position waiting on a
     * permission step, -1 meaning nothing pending; they must outlive the settings screen and the
     * permission prompt, and the dialogs' decline paths and onRequestPermissionsResult reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType podcastPreference = PlayerType.STREAM;
    /**
     * Created lazily by showMessage and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; both start at the same constant until applyColors
     * replaces them.
     */
    private int colorOn = -536870913;
    private int colorOff = -536870913;
    /**
     * serviceBound is set by the player connection, while bindingInProgress marks a bind request
     * whose connection may not have arrived; onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * The four menu flags gate both the context menu entries and their handlers;
     * shareActionEnabled gates the toolbar share action instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick applies, flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so its posts run on the main thread; dialog updates from
     * lookup callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation, or -1 when there is no display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played once
     * playlist and service are both ready and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService, bound by onStart and by playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService; any
            // other binder type fails here with a ClassCastException.
            Audio504967.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio504967.this.serviceBound = true;
            Audio504967.this.updateControls();
            Audio504967.isDebugLoggingEnabled();
            // A service paused on this playlist makes the current time blink, as the Paused
            // broadcast does.
            if (Audio504967.this.audioService != null && Audio504967.this.isPlayingThisPlaylist()
                    && Audio504967.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio504967.this.blinkCurrentTime();
            }
            if (Audio504967.this.playlist != null && Audio504967.this.audioService != null) {
                Playlist servicePlaylist = Audio504967.this.audioService.getPlaylist();
                // A service holding a non-empty playlist that isSameAs the activity's wins: the
                // activity adopts the service's object so both share one current index and state,
                // and the adapter is pointed at it. A non-empty playlist of another screen is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio504967.this.playlist.isSameAs(servicePlaylist)) {
                        Audio504967.this.playlist = servicePlaylist;
                        Audio504967.this.audioService.startPosition = 0;
                        Audio504967.this.audioService.setAutoPlay(Audio504967.isAudioCacheEnabled());
                        Audio504967.isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio504967.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one gets the activity's list;
                    // setAutoPlay receives false because isAudioCacheEnabled always returns false.
                    Audio504967.this.audioService.setPlaylist(Audio504967.this.playlist);
                    Audio504967.this.audioService.startPosition = 0;
                    Audio504967.this.audioService.setAutoPlay(Audio504967.isAudioCacheEnabled());
                }
                Audio504967.isAudioCacheEnabled();
                // A launch-time track wins over autoPlayPending, and both requests are cleared
                // after one attempt so a later reconnect does not start playback again.
                if (Audio504967.this.autoPlayTrack >= 0) {
                    Audio504967.this.playTrack(Audio504967.this.autoPlayTrack);
                    Audio504967.this.autoPlayTrack = -1;
                    Audio504967.this.autoPlayPending = false;
                } else if (Audio504967.this.autoPlayPending) {
                    Audio504967.this.playTrack(0);
                    Audio504967.this.autoPlayPending = false;
                }
            }
            Audio504967.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio504967.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder contract as the player connection: a ServiceBinder whose serviceRef
            // holds the cache service.
            Audio504967.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio504967.this.cacheBound = true;
            // switchToFile runs before loadAndMerge, so the merge of this screen's own cache file
            // happens after the service has moved to audio_cache.dat.
            Audio504967.this.audioCacheService.switchToFile("audio_cache.dat");
            Audio504967.this.audioCacheService.loadAndMerge("Audio504967_cache.dat");
            Audio504967.isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio504967.this.cacheBound = false;
            // The cached state holder belongs to the lost connection, so it is dropped with it.
            Audio504967.this.cacheStateHolder = null;
            Audio504967.isAudioCacheEnabled();
        }
    };
    // Toggles the current time view on and off while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick does nothing until setCurrentTime has looked up the time view.
            if (Audio504967.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // With blinkVisible true the tick shows the time, otherwise it hides it, then the
                // flag flips; starting from false, ticks go hidden, shown, hidden.
                if (Audio504967.this.blinkVisible) {
                    view = Audio504967.this.currentTimeView;
                    // INVISIBLE keeps its space, so the layout does not shift while the time
                    // blinks.
                    visibility = View.VISIBLE;
                } else {
                    view = Audio504967.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audio504967.this.blinkVisible = !Audio504967.this.blinkVisible;
            }
        }
    });
    /**
     * Each run copies the service position to the seek bar and time label and reposts itself after
     * 1000 ms only while isPlaying is true, so the chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio504967.this.audioService != null) {
                if (Audio504967.this.seekBar != null) {
                    int position = Audio504967.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        Audio504967.this.seekBar.setProgress(position);
                        Audio504967.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio504967.this.seekBar.setProgress(position);
                        Audio504967.this.setCurrentTime("0:00");
                    }
                    if (Audio504967.this.audioService.isPlaying()) {
                        Audio504967.this.seekBar.postDelayed(Audio504967.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio504967.isDebugLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share text for one item from its title, artist, album, year and URI.
     */
    private String getListeningToText(AudioItem item) {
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
                // Any of artist, album and year are added in parentheses, comma separated: title
                // Song, artist A and album B give Song (A, B); album B alone gives Song (B); year
                // alone appears by itself in the parentheses.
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
                    title = details + ")";
                }
                // A remote item gets one space and its URI after the title; without a title the
                // URI alone is used.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped in R.string.listening_to; an empty result tells callers
        // to fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second permission step for setting a sound: stores the request and position, starts the job
     * at once when write-external-storage is already granted (0 is PERMISSION_GRANTED), and
     * otherwise asks for it, with a rationale dialog first when Android says one should be shown.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 and -1 are the negative and positive button ids; only the positive
                        // button goes on to the system prompt, whose answer arrives at
                        // onRequestPermissionsResult with the same request code.
                        switch (which) {
                            case -2:
                                Audio504967.this.pendingRequestCode = -1;
                                Audio504967.this.pendingItemIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio504967.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio504967.this.pendingRequestCode);
                                return;
                            default:
                                Audio504967.this.pendingRequestCode = -1;
                                Audio504967.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio504967.this.pendingRequestCode = -1;
                        Audio504967.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to the type codes getRingtoneTypeName accepts: 1 stays 1, 2 stays 2
        // and 3 becomes 4 for the alarm sound; any other code starts nothing.
        switch (requestCode) {
            case 1:
                startSetRingtone(itemIndex, 1);
                break;
            case 2:
                startSetRingtone(itemIndex, 2);
                break;
            case 3:
                startSetRingtone(itemIndex, 4);
                break;
            default:
                break;
        }
        // Cleared here because no permission callback follows on this path.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * maxAge is in milliseconds. This loads Audio504967_playlist.json, the same file that
     * savePlaylist and expandPlaylist write.
     */
    private void startPlaylistLoad(long maxAge) {
        // Runs in Audio504967_PlaylistManager as a started service; the outcome comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter leads
        // to expandPlaylist.
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504967.PlaylistManager.action.LOAD", null, this,
                Audio504967_PlaylistManager.class);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504967_playlist.json");
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the six dialog texts for a live stream. Real info, checked by reference against
     * StreamInfo.empty(), puts the song title under the station title after two line breaks, so
     * Radio and Tune give Radio, a blank line, then Tune, and lists status, listeners, peak,
     * maximum and bitrate one per line in trackInfoShoutcast. Otherwise only the item title shows;
     * artist, album and year are cleared so nothing of an earlier track remains.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        String details;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            details = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Result path for stream lookups: ends the lookup state at once and posts the dialog switch to
     * the handler, whose run closes progress dialog 3, fills the texts, resets the scroll and
     * shows dialog 2 for onPrepareDialog to fill.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog destroys the managed progress dialog, so the next showDialog(3)
                    // builds it again.
                    Audio504967.this.removeDialog(3);
                    Audio504967.this.fillStreamTrackInfo(item, info);
                    Audio504967.this.trackInfoScrollY = 0;
                    Audio504967.this.showingTrackInfo = true;
                    Audio504967.this.showDialog(2);
                    Audio504967.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * First track-info step of the helpers: ends the lookup, so onSaveInstanceState stops saving
     * GettingTrackInfo.
     */
    void resetTrackInfoState() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /**
     * Track-info step run once the six fields are set: a new info dialog starts scrolled to the
     * top, and a dialog view that already exists gets the new texts as onPrepareDialog(2) shows
     * them.
     */
    void refreshTrackInfoViews() {
        this.trackInfoScrollY = 0;
        if (this.trackInfoView != null) {
            // Same title fallback as onPrepareDialog(2): a null or empty title shows
            // R.string.track_has_no_title.
            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    this.trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    this.trackInfoDescription);
        }
    }

    /**
     * Shows heading, line and text together for a non-empty text, or hides all three with GONE so
     * they take no space; callers must make sure trackInfoView is set and holds all three ids.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = this.trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Prepares dialog 2 without reading the fields, which may still hold the previous track: the
     * lookup ends and the progress dialog closes.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        removeDialog(3);
    }

    /**
     * Tints the shuffle button: SHUFFLE gets colorOn and keeps the current drawable, SEQUENTIAL
     * resets the drawable and gets colorOff; a layout without the button is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = colorOff;
                    break;
                case SHUFFLE:
                    color = colorOn;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, to the service's playlist, to the
     * indicator and to the PLAYLIST_MODE preference, then shows the message if one is given;
     * choosing SHUFFLE reshuffles the local list each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when there is no local list or hasSameOrder
            // reports a different order, so a list already in the local order keeps it.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // getPreferences2 is a named store separate from the activity-private one that keeps the
        // list position; commit writes synchronously.
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * OFF shows the plain repeat icon, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain
     * icon; the last setColorFilter gives OFF colorOff and the other two colorOn.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = colorOff;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = colorOn;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = colorOn;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service directly and to the local playlist, then to the indicator and
     * the REPEAT_MODE preference; unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * One listener serves both buttons, so it must branch on the button id; back or a touch
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only while playing and while the service plays
     * this activity's playlist, so another screen's playback leaves play visible here; both
     * buttons are looked up once and cached.
     */
    private void updatePlayPause(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks for the file at
     * the path the service builds for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than lastBadHtml; null never counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First permission step: explains the need and, on OK, opens the system screen for modifying
     * settings for this package with request code 50; onActivityResult(50) checks again and goes
     * on to requestStoragePermission with the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio504967.this.pendingRequestCode = -1;
                        Audio504967.this.pendingItemIndex = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velrorio.raja_blmlih"));
                        Audio504967.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio504967.this.pendingRequestCode = -1;
                        Audio504967.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio504967.this.pendingRequestCode = -1;
                Audio504967.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list; a service without a playlist is handed
        // the new list as is.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list does not match the activity's old list, the new list is
                // only handed over if it isSameAs the service's, so another screen's playlist is
                // left untouched.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The current position carries over: the service list's index is kept if its
                    // item is the one the service plays; otherwise the playing item is looked up
                    // in the new list with indexOf, then with indexOfUri. If it moved from index 2
                    // to 5, the new list's index becomes 5; -1 or an invalid index leaves the new
                    // list's own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it replaces the old one
                // in the service.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeats replace the text instead of queueing.
     */
    private void showMessage(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean isDebugLoggingEnabled() {
        return false;
    }

    /**
     * -1 means no color was given: the active color then comes from the toolbar theme, and without
     * such a theme colorOn keeps its previous value. The inactive color is derived from the active
     * one through the same theme, or equals it without a theme.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.themedContext(this, themeId));
                this.colorOn = color;
            }
        } else {
            this.colorOn = color;
        }
        this.colorOff = this.colorOn;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.colorOff = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeId), this.colorOn);
        }
        // Transport buttons, title and times take colorOn; shuffle and repeat start in colorOff
        // until their indicators are updated.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.colorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.colorOn, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.colorOn);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.colorOn);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.colorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.colorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.colorOff, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.colorOff, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.colorOn);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for type 1; the first failure shows a long toast and stops. On success
     * SetRingtoneService gets the item, the playlist folder and the type code (1 ringtone, 2
     * notification, 4 alarm).
     */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs a phone; notification and alarm sounds are allowed
                    // without telephony.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    /**
     * Sets the list's current index first so the service receives it with the list, then sends the
     * play action with TRACK_INDEX and autoplay off. Nothing is sent unless the adapter has an
     * item at index and a service reference exists.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateControls rewrite the title, since it
            // replaces it whenever trackTitleView is null.
            this.trackTitleView = null;
            // If not yet bound, the service is bound with the same intent and onServiceConnected
            // refreshes the controls.
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a type code to its display name: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // statusText changes even when no title view exists yet, so the text still reaches
        // onSaveInstanceState.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in Audio504967_PlaylistManager: a playlist
     * with path and current modes is set as the manager's current playlist before the service
     * starts, and the four arrays, the JSON file name and SAVE_AFTER_EXPANDING travel as extras.
     * The refresh indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
     * until onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504967.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio504967_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio504967/playlist_945686_833103_504967";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio504967_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504967_track_files);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504967_track_titles);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio504967_track_descriptions);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio504967_track_types);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504967_playlist.json");
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * saved listIndex, 0 by default.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio504967));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending launch track or autoPlayPending starts only when the service is stopped or
        // paused on another playlist, so playing audio, or a pause on this same list, is not
        // interrupted.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // The launch track is consumed even when playback did not start.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.velrorio.raja_blmlih.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as the default when none is stored; the playlist and service
     * are only asked when the preferences object is null. A stored string that is not a RepeatMode
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPreferences2();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPreferences2();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores in the activity-private preferences the first fully visible row, 0 when none is fully
     * visible, and with a playlist its player state name and current index; nothing is saved
     * without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for most UI updates: true only with a service reference and a playlist that isSameAs
     * the service's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE (0).
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view now when the menu exists; otherwise sets
     * refreshInProgress so onCreateOptionsMenu does it once the item is there.
     */
    private void showRefreshItem() {
        boolean startWhenReady;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.refreshInProgress = startWhenReady;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Redraws the control bar from the service after binding, on start, after a playlist arrives
     * and when playing starts; the seek bar is looked up on each call because onStop drops it.
     */
    private void updateControls() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Before the player is prepared there is no duration, so only the progress is
                // reset.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when the view was
                    // dropped or still shows the placeholder, so a text set by a broadcast, such
                    // as an error message, is kept.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = this.audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progressUpdater chain.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Seeking needs this playlist to be the one playing at the moment of the
                        // drag, but the label follows the thumb either way.
                        if (fromUser && Audio504967.this.audioService != null) {
                            if (Audio504967.this.isPlayingThisPlaylist()) {
                                Audio504967.this.audioService.seekTo(progress);
                            }
                            Audio504967.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPause(this.audioService.isPlaying());
                return;
            }
            // Without the service playing this playlist everything resets: seek bar disabled,
            // times 0:00, title no_track, blinking off, list redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The playlist is set as the manager's current playlist before the SAVE request starts, so
        // the request for Audio504967_playlist.json finds this object.
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504967.PlaylistManager.action.SAVE", null, this,
                Audio504967_PlaylistManager.class);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504967_playlist.json");
        Audio504967_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void blinkCurrentTime() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time visible, since a stop between ticks could leave it hidden.
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        // Both indicators follow the stored preferences, not the playlist fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored; any other row tap plays that row.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids carry the list position: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected reads both back. Track
        // info needs a real item, and the ringtone entry also needs telephony.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504967_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the modify-settings screen: with the grant present the stored
        // request moves on to the storage step, without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service first, so pressing play here
                // switches the service to this list and starts at its current index, 0 without a
                // list.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this list is playing, previous goes to the service; otherwise only the
                // local list's current index moves and the list is redrawn, so a later play starts
                // there.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // Same split as previous: the service moves while this list plays, otherwise only
                // the local index moves.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items without an id go to the superclass; handled groups return true even when their
        // conditions fail and nothing is done.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The item becomes pendingTrackInfoItem and showDialog(3) shows the progress dialog, whose
        // onPrepareDialog(3) starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    this.pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 run the two permission steps in order, modify-settings first if it is
            // missing, then storage; the group number becomes the request code.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                // The share text comes from the track, or the app name when it yields none; a
                // missing playlist or item only shows a toast.
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String text = getListeningToText(track);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, this.listeningToTextResId))
                                    : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Group 11 downloads a track and plays it when done; the play request is wrapped in a
            // PendingIntent with a fresh code from IdGenerator, since PendingIntents with the same
            // code and an intent equal apart from extras are shared and would carry another
            // track's extras.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.velrorio.raja_blmlih.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio504967_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velrorio.raja_blmlih.extra.TITLE", title);
                        }
                        // The play request also carries a PendingIntent for the manager's load of
                        // Audio504967_playlist.json.
                        Intent loadIntent = Audio504967_PlaylistManager.createLoadIntent(this, "Audio504967_playlist.json");
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the download directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the play PendingIntent starts the cache
                        // service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadWithOptions(track.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Group 12 only downloads, with AUTOPLAY false; live streams and non-downloadable
            // tracks are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", track.uri);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) act only when the chosen row is the current track of
                // the playlist the service is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            // Group 18 rewinds: the playing current track seeks to 0 and its stored cache progress
            // is reset, while any other track only has its stored progress reset, which needs the
            // cache service; the list is redrawn when anything changed.
            case 18:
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
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Group 19 deletes a cached file, directly through a bound cache service or with a
                // DELETE intent.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio504967_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // R.id.recycler must exist in audio_main, since it is used without a null check.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.listeningToTextResId == -1) {
            this.listeningToTextResId = AppInfo.getLabelResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item counts as restoring track info even when the dialog was not
            // showing yet, which changes the load age below.
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay the
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio504967_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio504967_track_types,
                    R.array.Audio504967_track_files);
            if (this.playlistIsExpandable) {
                this.needRefresh = true;
                // 86400000 ms is one day; while track info is shown or being restored the max age
                // is 0.
                startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio504967/playlist_945686_833103_504967";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio504967_track_files,
                        R.array.Audio504967_track_titles, R.array.Audio504967_track_descriptions,
                        R.array.Audio504967_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading or expanding no new job starts; a fresh start
            // only works out expandability, and a running expansion shows the refresh indicator.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio504967_track_types, R.array.Audio504967_track_files);
            }
            if (Audio504967_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyColors for the toolbar theme colors.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info view, inflated here and kept in trackInfoView for
        // onPrepareDialog and refreshTrackInfoViews; dialog 3 is an indeterminate progress dialog
        // shown while a lookup runs.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio504967.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio504967.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel stops a running lookup and removes the dialog so the next request
                        // builds it anew; with no task set, cancelling changes nothing.
                        if (Audio504967.this.trackInfoTask != null) {
                            Audio504967.this.trackInfoTask.cancel(true);
                            Audio504967.this.trackInfoTask = null;
                            Audio504967.this.pendingTrackInfoItem = null;
                            Audio504967.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar with its icon.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only when needRefresh is set, and a loading indicator requested
        // before the menu existed is replayed here.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A lookup still running would call back into a destroyed activity, so it is cancelled and
        // the pending item dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // List position and state are saved before the expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a prepared service, text comes from its now-playing text, unless that is
                // the placeholder, plus a space and the URI for a remote item; otherwise from the
                // playlist's current item; the app name is the last fallback.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.listeningToTextResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle entries apply the mode but leave handled false, so the superclass also
                // sees the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here means the list position and player state survive even when the activity is
        // stopped or killed afterwards.
        savePlaybackState();
        this.configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs only while showingTrackInfo is set; otherwise the view keeps whatever it held
            // before.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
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
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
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
                        // Scrolling is posted so it runs after the new texts are laid out, and
                        // only when the description is shown.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio504967.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here skips nothing.
                        return;
                    }
                } else {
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
        } else if (id == 3) {
            // Picks the lookup for the pending item. A live stream goes to MetadataFetchTask only
            // while isNewHtml(uri) holds, that is, while the URI is not lastBadHtml; otherwise
            // it is shown with empty info. An asset is read through a file descriptor, and
            // anything else goes through FileInfoTask. A stream result arrives at showTrackInfo
            // through Audio504967_StreamInfoCallback, tags at Audio504967_TagsCallback.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio504967_StreamInfoCallback(this, item));
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // Files and assets go through a tag-reading task whose results reach
                // Audio504967_TagsCallback.
                this.pendingTrackInfoItem = item;
                TrackInfoCallback sink = new Audio504967_TagsCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(sink);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths get the playlist folder in front: folder songs and URI a.mp3
                        // open songs/a.mp3, and a null or empty folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio504967_TitleOnlyRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(sink);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item the error runnable is posted.
            if (this.handler != null) {
                this.handler.post(new Audio504967_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries matching the stored modes each time the
        // menu is prepared.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 start the sound job for the stored position with types 1, 2 and 4 when the
        // first result is 0, granted; an empty result array counts as denied, and other codes go
        // to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after any answer.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist, an EXPANDED status redoes the expansion and a SAVED
        // one reloads the file with a one-day max age; other statuses do nothing.
        if (this.playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio504967_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Marks a configuration change before the activity is recreated.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lookup item is saved only when one is pending; the scroll offset is read from the
        // live dialog only while it shows, so otherwise the key is left out and onCreate falls
        // back to 0.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds with the START action and player type 0, registers three local receivers once
        // each, and then redraws the controls; onStop reverses each step.
        this.podcastPreference = PodcastPreferences.getPlayerType(this);
        // bindingInProgress keeps a second bind from being issued while the first connection is
        // still pending.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            Intent intent = new Intent("com.velrorio.raja_blmlih.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrorio.raja_blmlih.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.velrorio.raja_blmlih.Audio504967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504967.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (this.playlistIsExpandable && !Audio504967_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A completed or pending binding is unbound, and both binding flags are reset with it.
        if (this.serviceBound || this.bindingInProgress) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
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
        // Dropping the cached views makes updateControls and setTrackTitle look them up again on
        // the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshItem();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the control bar's background alone; the foreground color goes
        // to applyColors, where -1 means use the toolbar theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * with the stored modes, sync it to the service and redraw; LOADED also saves it back, and
     * EXPANDED ends the refresh indicator. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.velrorio.raja_blmlih.Audio504967.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean syncService = true;
            if (loaded) {
                // Decided before this.playlist is replaced: the service gets the new list only if
                // it exists and either has no playlist or is playing the activity's old one.
                if (Audio504967.this.audioService == null
                        || Audio504967.this.audioService.getPlaylist() != null
                        && !Audio504967.this.audioService.getPlaylist().isSameAs(Audio504967.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio504967.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio504967.this.getShuffleMode();
                Playlist newPlaylist = Audio504967_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio504967.this.playlist = newPlaylist;
                    Audio504967.this.playlist.repeatMode = repeatMode;
                    Audio504967.this.playlist.shuffleMode = shuffleMode;
                    Audio504967.this.syncServicePlaylist(Audio504967.this.playlist);
                    Audio504967.this.refreshPlaylistView();
                    Audio504967.this.updateModeIndicators();
                    // Writes the loaded list back to its JSON file with the current modes.
                    Audio504967.this.savePlaylist();
                    if (syncService) {
                        Audio504967.this.audioService.setPlaylist(Audio504967.this.playlist);
                        Audio504967.this.audioService.startPosition = 0;
                    }
                    Audio504967.shouldRefreshOnPlay();
                    Audio504967.this.updateControls();
                    Audio504967.isDebugLoggingEnabled();
                    if (Audio504967.this.audioService != null && Audio504967.this.isPlayingThisPlaylist()
                            && Audio504967.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio504967.this.blinkCurrentTime();
                    }
                    Audio504967.isAudioCacheEnabled();
                }
                return;
            }
            if ("com.velrorio.raja_blmlih.Audio504967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio504967.this.expandPlaylist();
                return;
            }
            if ("com.velrorio.raja_blmlih.Audio504967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same push rule as for LOADED; no save follows, since the expand request already
                // passed SAVE_AFTER_EXPANDING.
                if (Audio504967.this.audioService == null
                        || Audio504967.this.audioService.getPlaylist() != null
                        && !Audio504967.this.audioService.getPlaylist().isSameAs(Audio504967.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio504967.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio504967.this.getShuffleMode();
                Playlist newPlaylist = Audio504967_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio504967.this.playlist = newPlaylist;
                    Audio504967.this.playlist.repeatMode = repeatMode;
                    Audio504967.this.playlist.shuffleMode = shuffleMode;
                    Audio504967.this.syncServicePlaylist(Audio504967.this.playlist);
                    Audio504967.this.refreshPlaylistView();
                    Audio504967.this.updateModeIndicators();
                    if (syncService) {
                        Audio504967.this.audioService.setPlaylist(Audio504967.this.playlist);
                        Audio504967.this.audioService.startPosition = 0;
                    }
                    Audio504967.isAudioCacheEnabled();
                }
                Audio504967.this.hideRefreshItem();
                return;
            }
            if (!"com.velrorio.raja_blmlih.Audio504967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velrorio.raja_blmlih.Audio504967.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The status extra must be a PlaylistStatus name, or valueOf throws; only
                    // ERROR_EXPANDING has an effect, ending the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio504967.this.hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio504967.isAudioCacheEnabled();
        }
    }

    /**
     * Mirrors service broadcasts in the controls while the service plays this activity's playlist,
     * and ignores them otherwise, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio504967.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.velrorio.raja_blmlih.extra.STATE");
                intent.getIntExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing one makes valueOf
                // throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00.
                    case Preparing:
                        if (Audio504967.this.audioService != null) {
                            Audio504967.this.setTrackTitle(Audio504967.this.audioService.getNowPlayingText());
                        }
                        Audio504967.this.updatePlayPause(true);
                        Audio504967.this.stopBlinking();
                        if (Audio504967.this.seekBar != null) {
                            Audio504967.this.seekBar.setProgress(0);
                        }
                        Audio504967.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar and blanks a real title, keeping the no_track
                    // placeholder.
                    case Stopped:
                        Audio504967.this.resetSeekBar();
                        Audio504967.this.updatePlayPause(false);
                        Audio504967.this.stopBlinking();
                        if (Audio504967.this.statusText != null
                                && !Audio504967.this.statusText.equals(Audio504967.this.getString(R.string.no_track))) {
                            Audio504967.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio504967.shouldRefreshOnPlay();
                        // updateControls restarts the progress chain, which ended when playback
                        // last stopped.
                        Audio504967.this.updateControls();
                        Audio504967.this.updatePlayPause(true);
                        Audio504967.this.stopBlinking();
                        break;
                    case Paused:
                        // Paused shows play and starts the time blinking.
                        Audio504967.this.updatePlayPause(false);
                        Audio504967.this.blinkCurrentTime();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = Audio504967.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio504967.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.velrorio.raja_blmlih.extra.SEEK_POSITION", 0);
                    Audio504967.this.seekBar.setProgress(position);
                    Audio504967.this.setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                Audio504967.isDebugLoggingEnabled();
                return;
            }
            if ("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio504967.shouldShowNowPlayingText();
                String text = intent.getStringExtra("com.velrorio.raja_blmlih.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; while the service is stopped a
                // real title is blanked instead, matching the Stopped case.
                if (text != null && text.length() != 0) {
                    if (Audio504967.this.audioService != null
                            && Audio504967.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio504967.this.statusText != null
                            && !Audio504967.this.statusText.equals(Audio504967.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio504967.this.getString(R.string.no_track);
                }
                Audio504967.this.setTrackTitle(text);
                return;
            }
            if (!"com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velrorio.raja_blmlih.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title when present.
                String errorMessage = intent.getStringExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio504967.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist, both services
         * and isCachedFilePresent through it on a background thread.
         */
        Audio504967 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Caching disabled makes every complete entry count as missing its file.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // current is the service's playing item only when the service plays this list;
                    // otherwise AudioItem.empty() makes no track count as current.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(current);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A complete entry whose file is gone, or any complete entry while
                                // caching is off, is marked incomplete; a DOWNLOADED entry not yet
                                // complete becomes complete if its file is there and caching is
                                // on, otherwise it is reset to NONE.
                                if (cacheItem.complete) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download allowed, QUEUED tracks that are downloadable
                                // and not live start downloading; a PLAYING or STREAMING mark on a
                                // track other than this list's current one becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // track is skipped without setting changed.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file reconciliation runs, and changed is set for
                    // each tracked entry that was updated.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed result for onPostExecute, true when any cache state was changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws the list only when something changed and the
            // task was not cancelled.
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
