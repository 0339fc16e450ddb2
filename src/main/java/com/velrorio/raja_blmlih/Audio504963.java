/*
 * Runs a playlist screen for audio: it binds to a player service, shows the playlist in a
 * RecyclerView whose rows can be played, shared, set as a phone sound or downloaded, and mirrors
 * playback in a seek bar, time labels, title and play/pause buttons. The playlist is either built
 * directly from resource arrays or, when those arrays are expandable, loaded or expanded by a
 * separate playlist manager service that replies with local broadcasts. onStart binds the player
 * and registers receivers for player, ringtone and playlist broadcasts, and onStop saves, unbinds
 * and unregisters them, so service-driven updates arrive between those calls. Shuffle and repeat
 * modes live in shared preferences and are pushed to both the local and the service playlist.
 * Track metadata is fetched by showing a wait dialog whose preparation starts a background task,
 * and the result dialog's texts survive recreation through saved instance state.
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
import android.support.v4.view.MenuItemCompat;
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
 * Screen activity that also serves as the click listener of its control buttons and as the
 * row-click and row-context-menu listener of the playlist adapter; updatePlaylistAdapter passes
 * this instance for all three when it builds the adapter.
 */
public class Audio504963

        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    private static boolean verbose = true;

    // used to lookup possibly reachable parent activities
    private static AndromoActivity.ParentLookup parentChecker = new AndromoActivity.ParentLookup();

    /**
     * Managed-dialog id for the metadata result dialog: onCreateDialog inflates its view into
     * trackInfoView and onPrepareDialog fills it each time showDialog runs. It must differ from
     * DIALOG_PROGRESS since both pass through the same switch statements.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed-dialog id for the indeterminate wait dialog; preparing it is what starts the
     * metadata task for pendingItem, so showDialog with this id doubles as the fetch trigger.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Key under which applyRepeatMode stores the enum constant's name in the shared store;
     * getRepeatMode parses it back with valueOf, so a renamed constant would no longer parse from
     * older stored values.
     */
    private static final String PREF_REPEAT = "REPEAT_MODE";

    /**
     * Same scheme for the shuffle mode: the stored name of a Playlist.ShuffleMode constant, read
     * back by getShuffleMode with SEQUENTIAL as the default when nothing is stored.
     */
    static final String PREF_SHUFFLE = "PLAYLIST_MODE";

    /**
     * -1 marks the app label resource as not looked up yet; onCreate resolves it once, and the
     * share paths use it to name the app when no track text exists.
     */
    int appLabelResId = -1;
    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Sound kind awaiting a permission answer: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. It doubles as the request code of the storage permission request, so
     * onRequestPermissionsResult switches on the same numbers.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending sound request applies to, -1 when nothing is pending; each denial,
     * cancel or completed request puts both pending fields back to -1.
     */
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Player service instance received in onServiceConnected; null before the first connection and
     * after onDestroy, so each use is guarded by a null check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;

    /**
     * Cache service instance from cacheConnection; while it is null the download and delete
     * actions fall back to starting the cache service with an intent, and cachedFileExists reports
     * false.
     */
    private AudioCacheService audioCacheService;

    /**
     * Receivers are null whenever they are not registered: onStart registers each only while its
     * field is null and onStop unregisters and nulls it, so repeated starts do not register a
     * receiver twice.
     */
    private AudioServiceReceiver audioStateReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    private CacheStateHolder pendingConnection;

    /**
     * Single toast reused by showToast, so quick repeated mode changes replace the message instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next buttons, the time and title texts and active mode
     * indicators; applyThemeColors overwrites it from the toolbar theme or from the swatch text
     * colour.
     */
    private int activeColor = -0x20000001;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors starts
     * it equal to activeColor and lets the toolbar theme derive another value from it.
     */
    private int inactiveColor = -0x20000001;

    /// <summary>
    /// True if the service is connected to the activity.
    /// </summary>
    private boolean serviceBound = false;

    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheServiceBound;

    /**
     * True from the bindService call until onStop; it keeps onStart from binding again while a
     * connection is still on its way, and makes onStop unbind even when onServiceConnected never
     * ran.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches for the context menu entries; each is checked both when the menu is built
     * and again when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept as an always-visible action
     * or removed.
     */
    private boolean shareVisible = true;

    /// <summary>
    /// True if the current time components should be blinked as the playing is paused.
    /// </summary>
    private boolean blinkVisible = false;

    /**
     * Row list; findViewById in onCreate must find it, since setHasFixedSize is called on it
     * without a null check, and several handlers later read its adapter directly.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /// <summary>
    /// The UI components that change.
    /// </summary>
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refresh entry of the options menu, or null while the menu is not built yet or the list is
     * not expandable; the refresh animation methods touch it only when present.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
     * starts the animation once the item is found, and the flag is saved with the instance state.
     */
    private boolean refreshInProgress;
    /**
     * True for an expandable playlist, which keeps the refresh entry in the options menu.
     */
    private boolean refreshNeeded;
    /**
     * Whether the track arrays describe a playlist that the playlist manager expands; it decides
     * between loading and building the list directly, and onStop and onRestart act only when it is
     * true.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next connection or adapter update with a known playlist plays track 0 and
     * clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The activity's current playlist. It can be replaced by the service's list in
     * onServiceConnected, by the manager's loaded or expanded list in PlaylistManagerReceiver, or
     * built directly in onCreate.
     */
    private Playlist playlist;

    /**
     * Created on the thread that constructs the activity, so the runnables posted from metadata
     * callbacks run on that thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate, -1 when no display was available.
     */
    private int rotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected or updatePlaylistAdapter first sees both a playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Running metadata task, kept so that cancelling the wait dialog or destroying the activity
     * can cancel it; each result path sets it back to null.
     */
    MetadataTask infoTask;
    /**
     * Item whose metadata is being fetched; onSaveInstanceState stores it as GettingTrackInfo, and
     * on restore its presence tells onCreate that a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * Value isNewTrackHtml compares against, carried across recreation under LastBad7Html;
     * volatile so a read on another thread sees the latest write.
     */
    volatile String lastHtml;

    /**
     * True while the metadata result dialog should be open; its OK and cancel handlers clear it,
     * and onPrepareDialog refills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the metadata dialog, written by showTrackInfo or showFileInfo and saved and
     * restored with the instance state so the dialog reopens with the same content after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's text, captured in onSaveInstanceState and applied
     * after layout in onPrepareDialog; each new result resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Inflated content of the metadata dialog, replaced each time onCreateDialog builds that
     * dialog.
     */
    private View trackInfoView;

    /**
     * Connection to the player service. On connect it refreshes the controls, reconciles the
     * activity's playlist with the service's, then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // called when the connection to the player service succeeds
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Setting the flag before the reconciliation lets later onStart calls skip binding;
            // onStop clears it together with bindRequested.
            serviceBound = true;

            // Controls are refreshed before the playlist reconciliation so the seek bar and times
            // already reflect whatever the service is doing.
            updatePlaybackUi();

            // A service left paused on this same playlist starts the blinking time label right
            // away, matching the Paused branch of AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // update the playlist if needed
            if (playlist != null && audioService != null)
            {
                // Three outcomes: a non-empty service list that isSameAs the local one replaces
                // it, so the service's current index and state carry over; a null or empty service
                // list is given the activity's list; a non-empty but different list is left alone,
                // so its playback continues.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // use the service playlist to update the activity
                        playlist = servicePlaylist;

                        // Handing over the list resets the start offset and turns autoplay off,
                        // leaving the play decision to the autoplay step below.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted list so the rows show the
                        // service's current track.
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The launch-intent index wins over autoPlayPending; both are cleared after use so
                // a later reconnect does not restart playback. For AutoPlayTrack=3, playTrack(3)
                // runs and autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode icons come last because getShuffleMode and getRepeatMode may fall back on the
            // playlist or the service set up above.
            updateModeIcons();
        }

        // called when the connection to the player service is lost
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; while connected, the download, delete, cancel and rewind
     * actions call the instance directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // called when the connection to the cache service succeeds
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            // Selects the shared cache file first, then loads and merges this screen's own cache
            // file through the same service.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio504963_cache.dat");
        }

        // called when the connection to the cache service is lost
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Losing the cache connection also drops pendingConnection.
            cacheServiceBound = false;
            pendingConnection = null;
        }
    };

    /// <summary>
    /// Used for blinking the current time while the playback is paused.
    /// </summary>
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick shows or hides the current time label in turn, so a paused track's time
        // flashes; stopBlinking makes it visible again.
        @Override
        public void run()
        {
            // The label is looked up lazily by setCurrentTime, so ticks before that lookup do
            // nothing.
            if (currentTimeView != null)
            {
                // The flag picks this tick's visibility and is then flipped: false hides the label
                // now, true shows it now.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /// <summary>
    /// Refresh UI in a repeating runnable every second to show the current position.
    /// </summary>
    private Runnable progressRunnable = new Runnable()
    {
        // Runs once per second while playing: it pushes the service position into the seek bar and
        // label, then reposts itself only if the service still plays, so pausing or stopping ends
        // the loop until updatePlaybackUi posts it again.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means unknown and shows as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Builds the share text for an item: the title with artist, album and year in parentheses,
     * then the address for remote items, wrapped in the listening_to string. Title T, no artist,
     * album A, year Y gives T (A, Y); no parts at all gives plain T. An item with neither title
     * nor address yields an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String ret = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                boolean hasAny = (hasArtist || hasAlbum || hasYear);

                // Parentheses appear only when at least one of artist, album or year is present,
                // so a bare title gets no empty brackets.
                if (hasAny)
                {
                    title += " (";

                    // With an artist, album and year follow it comma-separated; without one, the
                    // album leads, or the year stands alone.
                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            title += year;
                        }
                    }
                    else
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }

                    title += ")";
                }

                // append the track address
                if (item.isRemote())
                {
                    // Remote items get their address appended after a space, so T (A, Y) becomes T
                    // (A, Y) followed by item.uri.
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                ret = title;
            }
            else
            {
                // show the track address as the now playing text
                String uri = item.uri;
                // Without a title the address alone is used, with no metadata or parentheses.
                if (uri != null && uri.length() > 0)
                {
                    ret = item.uri;
                }
            }
        }

        // Empty text stays empty rather than being wrapped, which lets the share paths substitute
        // the app name.
        return ret.length() > 0 ? getString(R.string.listening_to, ret) : "";
    }


    /**
     * Receiver for the ringtone service's result broadcasts, registered in onStart and
     * unregistered in onStop; neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        // called when the ringtone service reports its result
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to update
            }
            else if ("com.velrorio.raja_blmlih.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to update
            }
        }

    }


    /// <summary>
    /// Request the storage permission if needed, then set the ringtone.
    /// </summary>
    private void setRingtoneWithPermission(int ringtoneType, int position)
    {
        // Stored first because the permission dialog, onRequestPermissionsResult and
        // onActivityResult read the request back from these fields rather than from arguments.
        this.pendingRequestCode = ringtoneType;
        this.pendingPosition = position;

        // Three outcomes: with the permission already held the sound is set now; after an earlier
        // refusal an explanation comes before asking; otherwise the system prompt is shown
        // directly with the sound kind as request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the user
            // first sees why storage access is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // if the user denied the request previously show a dialog to explain why the
                // permission is needed to perform the action

                String message = getString(R.string.file_save_permission_request);

                // One listener for both buttons: OK asks for the permission with
                // pendingRequestCode as request code so the answer reaches the matching case in
                // onRequestPermissionsResult; Cancel or any other button drops the request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask for permission
                                ActivityCompat.requestPermissions(Audio504963.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // permission denied
                                Audio504963.this.pendingRequestCode = -1;
                                Audio504963.this.pendingPosition = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or a tap outside counts as a refusal.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // permission denied
                        Audio504963.this.pendingRequestCode = -1;
                        Audio504963.this.pendingPosition = -1;
                    }
                };

                // Returning here leaves the pending fields set until a button or cancel decides.
                showConfirmDialog(message, listener, cancelListener);
                return;
            }

            // make the permission request
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            // The pending fields stay set so onRequestPermissionsResult can use pendingPosition.
            return;
        }

        // Codes 1, 2 and 3 map to ringtone, notification and alarm; other codes set nothing but
        // still clear the pending state below.
        switch (ringtoneType)
        {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }


    /// <summary>
    /// Ask the user to allow this app to modify the system settings.
    /// </summary>
    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        // From API 23 writing system settings needs the user's approval on a system screen. OK
        // opens that screen for this package with request code 50; onActivityResult then checks
        // the setting and, if granted, continues with the storage step.
        this.pendingRequestCode = ringtoneType;
        this.pendingPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data limits the settings screen to this app.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // Request code 50 is what onActivityResult tests for.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // permission denied
                        Audio504963.this.pendingRequestCode = -1;
                        Audio504963.this.pendingPosition = -1;
                        break;
                }
            }
        };

        // A cancelled dialog drops the pending request just like the Cancel button.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // permission denied
                Audio504963.this.pendingRequestCode = -1;
                Audio504963.this.pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }


    /**
     * The request code is the sound kind from setRingtoneWithPermission, and the row comes from
     * pendingPosition. An empty grantResults array means the prompt was dismissed, which sets
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // ringtone

                // If the request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: // unknown
                // Other request codes belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared in every case, granted or not.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }


    /**
     * Result of the write-settings screen opened with request code 50. If settings are now
     * writable and a request is still pending, the flow re-enters setRingtoneWithPermission, which
     * may still ask for storage; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both fields must be set; a request cleared in the meantime is not resumed.
                if (pendingRequestCode != -1 && pendingPosition != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // The base class also sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /// <summary>
    /// Ask the playlist manager to load the saved playlist.
    /// </summary>
    private void loadPlaylist(long oldestAllowed)
    {
        // Asks the playlist manager service to load the saved list from Audio504963_playlist.json,
        // passing oldestAllowed in milliseconds as the maximum age; the answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver
        // expand the list from resources instead.
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504963.PlaylistManager.action.LOAD", null, this, Audio504963_PlaylistManager.class);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME",
                "Audio504963_playlist.json");
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", oldestAllowed);

        startService(intent);
    }


    private boolean isNewTrackHtml(String html)
    {
        // True when html is non-null and differs from lastHtml; null gives false. With lastHtml
        // null, any non-null address counts as new. onPrepareDialog uses it to decide whether a
        // live stream's metadata is fetched again.
        boolean okay = html != null && !html.equals(lastHtml);

        return okay;
    }


    private boolean cachedFileExists(String fileName)
    {
        // False without a cache service or with a null or empty name; otherwise checks for a file
        // at the path the cache service derives from the name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }


    /// <summary>
    /// Show the Dialog containing the stream metadata.
    /// </summary>
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Called with a stream's metadata result. The request state is cleared at once, then the
        // dialog work is posted to handler so removeDialog and showDialog run on the handler's
        // thread.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast;

                    // The info counts as data only when it is non-null and not the same instance
                    // StreamInfo.empty() returns; otherwise only the item title is shown and the
                    // stream status section stays empty.
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                        String newline = System.getProperty("line.separator");

                        // The song title is appended after a blank line when present: item Radio
                        // and song Tune give Radio, an empty line, then Tune.
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? (item.title + newline + newline + info.getSongTitle())
                                : item.title;

                        // Stream status text of five lines: online or offline from a non-zero
                        // status, current and unique listeners, peak, maximum and bitrate, each
                        // formatted from its string resource.
                        shoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;

                    // Stream results carry no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }


    /// <summary>
    /// Show the Dialog containing the metadata read from a file.
    /// </summary>
    private void showFileInfo(final AudioItem item, final TrackInfo info)
    {
        // Same posting scheme as showTrackInfo, for tag data read from an asset or file; a null
        // result leaves artist, album and year empty so their sections hide.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";

                    if (info != null)
                    {
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                    }
                    else
                    {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }


    /**
     * First track-info step of the helpers: ends the lookup, so onSaveInstanceState stops saving
     * GettingTrackInfo.
     */
    void resetTrackInfoState()
    {
        infoTask = null;
        pendingItem = null;
    }


    /**
     * Track-info step run once the six fields are set: a new info dialog starts scrolled to the
     * top, and a dialog view that already exists gets the new texts as onPrepareDialog shows them.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;

        if (trackInfoView != null)
        {
            TextView trackTitle = trackInfoView.findViewById(R.id.title_text);
            if (trackTitle != null)
            {
                trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Each section is shown or hidden as a whole by its text, through
            // showTrackInfoSection.
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        }
    }


    private void showTrackInfoSection(int headingId, int lineId, int textId, String text)
    {
        // Gives a section's heading, divider and text one visibility: VISIBLE for non-empty text,
        // GONE for null or empty. Missing views are skipped, but trackInfoView itself must be
        // non-null, which the caller checks. The text is set even when the section is hidden.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = trackInfoView.findViewById(textId);
        if (heading != null)
        {
            heading.setVisibility(visibility);
        }
        if (line != null)
        {
            line.setVisibility(visibility);
        }
        if (textView != null)
        {
            textView.setText(text);
            textView.setVisibility(visibility);
        }
    }


    /**
     * Prepares dialog 2 without reading the fields, which may still hold the previous track: the
     * lookup ends and the progress dialog closes.
     */
    void prepareTrackInfoDialog()
    {
        infoTask = null;
        pendingItem = null;
        removeDialog(DIALOG_PROGRESS);
    }


    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Tints the shuffle indicator: SEQUENTIAL resets the shuffle drawable and uses
        // inactiveColor, SHUFFLE keeps the drawable and uses activeColor; the chosen tint is
        // applied once below the switch.
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                // Any other mode restores the drawable and inactive tint and returns early.
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /// <summary>
    /// Change the shuffle mode, modify the shuffle icon and store the mode.
    /// </summary>
    private void applyShuffleMode(Playlist.ShuffleMode mode, String hint)
    {
        // update the playlist and service shuffle mode
        if (playlist != null)
        {
            // The local list takes the mode first and is reshuffled when switching to SHUFFLE.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        // The service copy gets the mode too, but is reshuffled only when there is no local list
        // or hasSameOrder(playlist) is false; when the two lists already agree, one shuffle is
        // enough.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        // The icon follows the new mode immediately.
        updateShuffleIcon(mode);

        // update the stored shuffle mode
        SharedPreferences prefs = getPreferencesStore();
        // The stored value is what getShuffleMode reads first, so the button toggle and the menu
        // checkmarks depend on this write; commit writes synchronously before the next read.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE, mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and get no toast.
        if (hint != null && hint.length() > 0)
        {
            showToast(hint);
        }
    }


    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // Sets the repeat drawable and tint: OFF uses the plain drawable with inactiveColor,
        // ONE_TRACK the repeat-one drawable with activeColor, ALL_TRACKS the plain drawable with
        // activeColor as the final tint.
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                // Unknown modes fall back to the plain drawable and inactive tint and return
                // early.
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /// <summary>
    /// Change the repeat mode, modify the repeat icon and store the mode.
    /// </summary>
    private void applyRepeatMode(Playlist.RepeatMode mode, String hint)
    {
        // The service gets the mode through setRepeatMode, the local list through its field, and
        // the stored preference makes getRepeatMode return it later.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // update the stored repeat mode
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT, mode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0)
        {
            showToast(hint);
        }
    }


    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel both go to listener, which tells them apart by its which argument; back or
        // outside taps go to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    private void updatePlayPauseVisibility(boolean visible)
    {
        // Shows exactly one of play and pause. Pause is shown only when asked and the service is
        // playing this screen's playlist; for example, visible=true while another playlist plays
        // still shows play.
        visible = visible && isPlayingThisPlaylist();

        // Buttons are looked up once and then cached in their fields.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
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
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /// <summary>
    /// Handle the broadcast messages sent by the PlaylistManager service.
    /// </summary>
    public class PlaylistManagerReceiver

            extends BroadcastReceiver
    {

        /**
         * Handles the playlist manager's broadcasts: a loaded list replaces the current one and is
         * saved, a missing saved list triggers expansion, an expanded list replaces the current
         * one and stops the refresh animation, and errors are sorted by status.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, since it compares the service's list
                // with the old one: the service adopts the new list only if it had none or was
                // playing the old list.
                boolean updatePlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                // The loaded list's modes are overridden by the stored ones, so the user's last
                // choice wins over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio504963_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // update playlist with the loaded list
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and player state into the new list
                    // before the adapter shows it.
                    synchronizePlaylists(playlist);

                    // update views that rely on the playlist
                    updatePlaylistAdapter();
                    updateModeIcons();

                    // save the resolved list
                    savePlaylist();

                    if (updatePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are refreshed after the hand-over so the seek bar follows the
                    // adopted list.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as the loaded case, without saving here, since expandPlaylist
                // already asks the manager to save after expanding.
                boolean updatePlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio504963_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // update playlist with the expanded list
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylists(playlist);

                    // update views that rely on the playlist
                    updatePlaylistAdapter();
                    updateModeIcons();

                    if (updatePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no expanded list is available.
                stopRefreshAnimation();
            }
            else if ("com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to update
            }
            else if ("com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing status ends handling; a status name that PlaylistStatus does not
                // define makes valueOf throw.
                String recvStatus = intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS");

                if (recvStatus == null)
                {
                    return;
                }

                PlaylistStatus status =
                        PlaylistStatus.valueOf(recvStatus);

                switch (status)
                {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    // Only a failed expansion changes the screen, by stopping the refresh
                    // animation that expandPlaylist started.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                }
            }
        }

    }


    private void synchronizePlaylists(Playlist targetList)
    {
        // Aligns targetList with the service and hands it over. When the service holds a list that
        // does not match the playlist field but isSameAs targetList, the target takes the
        // service's current index; a service list unrelated to targetList makes the method return
        // without a hand-over. Player state is copied whenever the service has a list; with none,
        // targetList is handed over directly.
        if (audioService == null || targetList == null)
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // The static sync call runs before the comparisons below.
            Playlist.sync();

            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSameAs(targetList))
                {
                    return;
                }

                // the service playlist matches the target list, update the target index
                int targetIndex = servicePlaylist.getCurrentIndex();

                // The service list's own index is trusted only if it points at the item the
                // service reports as current; otherwise the item is searched in targetList, first
                // as an object and then by address. Example: index 2 holds item A while B is
                // current and sits at row 5 of targetList, giving 5.
                if (targetIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(targetIndex), audioService.getCurrentItem()))
                {
                    AudioItem serviceAudioItem = audioService.getCurrentItem();

                    if (serviceAudioItem != null)
                    {
                        targetIndex = targetList.indexOf(serviceAudioItem);

                        if (targetIndex == -1)
                        {
                            targetIndex = targetList.indexOfUri(serviceAudioItem.uri);
                        }
                    }
                    else
                    {
                        targetIndex = -1;
                    }
                }

                // An index that stays -1 or falls outside targetList leaves its current index
                // unchanged.
                if (targetList.isValidIndex(targetIndex))
                {
                    targetList.setCurrentIndex(targetIndex);
                }
            }

            targetList.playerState = audioService.getState();
        }

        // Start offset 0 goes with every hand-over from this method.
        audioService.setPlaylist(targetList);

        audioService.startPosition = 0;
    }


    /// <summary>
    /// Get the name of the event for logging to analytics.
    /// </summary>
    private static String getEventName()
    {
        // Lower-cases the type word and adds a suffix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }


    // called when the activity starts, or after restoring saved instance state
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores dialog and refresh state, and obtains the
        // playlist: loaded or expanded through the playlist manager when the track arrays are
        // expandable, built directly otherwise, or left to a manager already at work.
        super.onCreate(savedInstanceState);

        // save the local broadcast manager
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the title
        setToolbarTitle(R.string.Audio504963_activity_title);

        // The controls layout is inflated into the stub; setInflatedId(-1), the value of
        // View.NO_ID, keeps the inflated view's own id.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            // Hides the stub if inflation produced no view.
            if (inflated == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // add a listeners to the UI buttons
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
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

        // Prev, next, shuffle and repeat are wired but not cached, since only play and pause
        // change visibility later.
        ImageButton button = null;

        button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // playlist setup
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelResId == -1)
        {
            appLabelResId = AppInfo.getLabelResId(this);
        }

        // True when the restored state holds a metadata request in progress; it selects the
        // maximum age for loading below.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Key spellings here must match onSaveInstanceState exactly.
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is shown again right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Refresh flags are restored so a manager still expanding after recreation keeps the
            // spinner and refresh entry.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get info from launch intent
        Intent launchIntent = getIntent();

        // Launch extras are read only on a fresh start; after recreation the saved state applies
        // instead, so rotating does not autoplay again.
        if (launchIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);

            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Track-0 autoplay starts off; only the launch index can start playback from here.
        autoPlayPending = false;

        // When the manager is idle the list is obtained here; when it is already loading or
        // expanding, its broadcast will deliver the list to PlaylistManagerReceiver.
        if (!Audio504963_PlaylistManager.isLoadingOrExpanding(this))
        {
            // check whether the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504963_track_types,
                    R.array.Audio504963_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // A metadata dialog shown or being fetched before recreation passes 0 as the age
                // limit; otherwise a saved list up to one day old, 24*60*60*1000 = 86,400,000 ms,
                // is accepted.
                long oldestAllowed = (showingTrackInfo || gettingTrackInfo)
                        ? 0L
                        : (24L * 60L * 60L * 1000L); // 1 day

                loadPlaylist(oldestAllowed);
            }
            else
            {
                // Not expandable, just create from items
                Playlist.PlaylistExpander pb
                        = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built directly from the files, titles, descriptions and
                // types arrays, with the stored shuffle and repeat modes and this class's name as
                // owner, then handed to the adapter.
                pb.path = "Audio504963/playlist_945686_833103_504963";

                Playlist.PlaylistExpander pb2 =
                        pb.addTracks(this, R.array.Audio504963_track_files,
                                R.array.Audio504963_track_titles, R.array.Audio504963_track_descriptions,
                                R.array.Audio504963_track_types);

                pb2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // read stored shuffle mode
                pb2.shuffleMode = getShuffleMode();
                // read stored repeat mode
                pb2.repeatMode = getRepeatMode();
                // set permanent reference to this activity
                pb2.ownerClassName = getClass().getName();

                playlist = pb2.build();

                updatePlaylistAdapter();
            }
        }
        else
        {
            // With the manager busy, a fresh start computes the expandable flags itself; after
            // recreation the restored values stand.
            if (savedInstanceState == null)
            {
                // check whether the playlist is expandable
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio504963_track_types,
                                R.array.Audio504963_track_files);
            }

            // An expansion in progress restarts the spinner, deferred until the menu exists if
            // needed.
            if (Audio504963_PlaylistManager.isExpanding(this))
            {
                // the playlist is being expanded, start the progress circle
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 means no custom colour, so tints come from the toolbar theme.
        applyThemeColors(-1);
    }


    /**
     * Attaches the playlist to the row list, creating the adapter on first use with this activity
     * as its three listeners, restores the saved scroll row, and runs a pending autoplay once the
     * service is known.
     */
    private void updatePlaylistAdapter()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio504963));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position comes from the activity's own preferences under listIndex, written by
        // savePlaylistPosition; 0 by default.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the list and the service; otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on a different list,
                // so a track already playing or paused here is not interrupted. The index is
                // consumed either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing pending, so the method returns before touching autoPlayPending.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }


    @Override
    public final void onItemClick(int position)
    {
        // Negative row positions are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds a row's context menu. The group id selects the action and the item id carries the
        // row index, which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share. An invalid row adds nothing, and a null item gets a generic header and
        // no info entry.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    private SharedPreferences getPreferencesStore()
    {
        // Named store holding the shuffle and repeat modes, separate from the per-activity
        // getPreferences store that holds the scroll row and playback snapshot.
        SharedPreferences prefs = getSharedPreferences("com.velrorio.raja_blmlih.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null)
        {
            // Reads the stored repeat mode, OFF when none is stored. valueOf returns a constant or
            // throws, so the fallbacks to the playlist, the service and OFF below are reached only
            // when the store is null.
            String repeatName = prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null)
        {
            // Same lookup for the shuffle mode, defaulting to SEQUENTIAL.
            String shuffleName = prefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void playTrack(int index)
    {
        // Selects row index locally, then, when the adapter has an item there and the service is
        // known, hands the list over and starts it with a play intent carrying the index. Without
        // the service only the local index changes.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)
                playlistView.getAdapter();

        // start the player service
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", index);

            startService(intent);

            // The title view is looked up again on the next setTrackTitle.
            titleView = null;

            // If not bound yet, binding with the same intent follows and the UI update waits for
            // onServiceConnected.
            if (!serviceBound)
            {
                bindRequested = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio504963_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view)
    {
        // Handles the control buttons. Play starts the current row, or 0 without a list; prev and
        // next go to the service while it plays this list, otherwise they move the local selection
        // and redraw the rows; shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The list is handed over before the play intent so the service plays this
                // screen's list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While this list plays, the service moves to the previous track; otherwise only the
            // local selection moves.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode rather than the list's field, so it follows
            // whatever was last saved.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }

            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index set in onCreateItemContextMenu; -1 marks an item without a
        // row.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if (groupId == 6)
        {
            // track info
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    selected.type.isLiveStream();
                    // pendingItem must be set before showDialog, since preparing the wait dialog
                    // reads it to start the metadata task.
                    pendingItem = selected;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                // Each sound kind first needs system-settings access; with it, the storage
                // permission step follows, otherwise the settings screen is requested.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;

            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            String text = buildNowPlayingText(selected);
                            // Without any item text the share names the app.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId))
                                    : text;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            // Download then play: a PendingIntent for the player's play action goes to the cache
            // service, carrying the row, the playlist id, the manager's action prefix, the title
            // when present, and a PendingIntent that starts the playlist load.
            case 11:
                // download and play
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        // Separate request codes from IdGenerator keep the two PendingIntents from
                        // being matched to each other or to earlier ones, since the system treats
                        // equal intents with equal request codes as the same PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = selected.title;

                        Intent playIntent = new Intent("com.velrorio.raja_blmlih.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                        if (currentList != null)
                        {
                            playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio504963_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.velrorio.raja_blmlih.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio504963_PlaylistManager.createLoadIntent(this,
                                "Audio504963_playlist.json");
                        playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null)
                        {
                            // A connected cache service gets the request directly; otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the same
                            // autoplay PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadWithOptions(selected.uri, false, true, pendingPlay);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // getService returned null, so playback cannot be scheduled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 12:
                // download
                if (playlist != null)
                {
                    // Plain download with the same downloadable and non-live checks, without
                    // autoplay.
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selected.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null)
                {
                    // Cancelling needs the connected cache service; otherwise nothing happens.
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        audioCacheService.cancelDownload(selected.uri);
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
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    // Pause and stop act only on the row that is current in the list the service
                    // is playing.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            case 18:
                // rewind to the start
                if (audioService != null && playlist != null)
                {
                    // Rewind: the current row of the playing list seeks to 0 and its cached
                    // progress is reset; any other row only has its cached progress reset, which
                    // needs the cache service. Rows are redrawn only when something changed.
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // delete the cached file
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        // A connected cache service deletes directly; otherwise a DELETE intent
                        // starts it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(selected.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                    }
                }
                return true;

            default:
                // Unknown groups go to the base class.
                return super.onContextItemSelected(item);
        }
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates the two managed dialogs. A managed dialog is created once and reused until
        // removeDialog, and onPrepareDialog runs before each showing, so content is filled there
        // rather than here.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory;
                factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog, refreshTrackInfoViews and
                // onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing the dialog clears the flag so recreation does not reopen
                                // it.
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
                        })
                        .create();
            }

            case DIALOG_PROGRESS:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait dialog cancels a running task with interruption and drops
                // the request; removeDialog discards the instance so the next showDialog builds a
                // new one and prepares a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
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
        MenuInflater menuInflater = getMenuInflater();
        // Inflates the options menu; share is kept as an always-visible action or removed, refresh
        // is kept only for expandable lists, and a refresh animation requested earlier starts now
        // that its item exists.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu with the inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // A delayed ad load refills the content ad area.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    // called when the activity is finishing or being destroyed by the system
    @Override
    protected void onDestroy()
    {
        // A running metadata task is cancelled and references dropped before the base teardown.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Options menu actions. Shuffle entries return false so the base class also handles them
        // after the mode is applied; repeat entries need a playlist and otherwise fall through to
        // the base class.
        boolean handled;

        switch (item.getItemId())
        {
            // Shows only a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before the refresh starts.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";

                // Share text prefers the service's now-playing text when a track is prepared,
                // skipping the no_track placeholder and adding the address of a remote item;
                // otherwise the local current item is described; with nothing at all, the app name
                // is used.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId))
                        : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving the scroll row here lets updatePlaylistAdapter return to it later.
        savePlaylistPosition();

        retainingInstance = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills dialogs before each showing. For the info dialog each section is shown with its
        // text or hidden when empty; for the wait dialog the metadata fetch for pendingItem starts
        // here.
        super.onPrepareDialog(id, dialog);

        // bind item info to dialog views
        switch (id)
        {
            default:
                break;

            case DIALOG_TRACK_INFO:
                // With the flag clear the view keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView trackTitle
                            = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null)
                    {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        {
                            trackTitle.setText(R.string.track_has_no_title);
                        }
                        else
                        {
                            trackTitle.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description follow one rule: heading,
                    // divider and text visible with the text set when non-empty, all GONE
                    // otherwise.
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
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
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
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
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
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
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
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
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
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Only the description branch restores the scroll offset, posted so it
                            // runs after the dialog's views are laid out.
                            final ScrollView scroll = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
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
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_PROGRESS:
            {
                // Snapshot of the requested item, so the branches below use one value even if the
                // field changes.
                final AudioItem pending = pendingItem;

                if (pending != null)
                {
                    // Live streams: a new address starts a MetadataFetchTask whose callback
                    // reports to the activity; the same address as before shows the dialog with
                    // empty stream info.
                    if (pending.type.isLiveStream())
                    {
                        if (isNewTrackHtml(pending.uri))
                        {
                            pendingItem = pending;

                            MetadataFetchTask.LoadCallback callback = new Audio504963_StreamInfoCallback(this, pending);

                            MetadataFetchTask task = new MetadataFetchTask(callback);

                            // Stored so cancelling the wait dialog or onDestroy can cancel it.
                            infoTask = task;

                            // retrieve the stream information
                            task.execute(pending.uri);
                            return;
                        }

                        // reuse the last item
                        showTrackInfo(pending, StreamInfo.empty());
                        return;
                    }

                    pendingItem = pending;

                    // Non-stream items read their tags through Audio504963_TagsCallback.
                    TrackInfoCallback callback = new Audio504963_TagsCallback(this, pending);

                    // Assets are opened by path inside the playlist folder when one is set: folder
                    // f and address a.mp3 give f/a.mp3.
                    if (pending.isAsset())
                    {
                        // asset track
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        infoTask = task;

                        try
                        {
                            String assetFile = pending.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                assetFile = assetFolder + "/" + assetFile;
                            }

                            AssetFileDescriptor assetDescriptor
                                    = getAssets().openFd(assetFile);

                            task.execute(assetDescriptor);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // On failure the request state is cleared and the dialog opens with
                            // the item's title and description, so no stale request survives.
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio504963_TitleOnlyRunnable(this, pending));
                            }
                        }
                        return;
                    }

                    // not asset track, use regular URI
                    FileInfoTask task = new FileInfoTask(callback);
                    // Other items are read from their address by FileInfoTask.
                    infoTask = task;

                    task.execute(pending.uri);
                    return;
                }

                // With nothing pending, as after a restore without a running fetch, the progress
                // dialog is removed and a toast says so.
                if (handler != null)
                {
                    handler.post(new Audio504963_TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the stored modes each time the menu is shown:
        // shuffle off or on, and repeat single, all, or off by default.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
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
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists react: an EXPANDED status expands again, SAVED reloads a list up
        // to one day old, and any other status changes nothing.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio504963_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60L * 60L * 1000L); // 1 day
            }
        }
    }


    // called after onStart() when the activity is being re-initialized from a previously saved state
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
        // Marks that a configuration change is retaining the instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    // invoked when the Activity may be temporarily destroyed, save the instance state here
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Key spellings must match those read in onCreate.
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending, so its presence on restore means a lookup was
        // running.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only from a shown dialog whose view exists; otherwise
        // onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    /// <summary>
    /// Save the current playlist position for later.
    /// </summary>
    private void savePlaylistPosition()
    {
        // Saves the first fully visible row as listIndex, 0 when none is fully visible and the
        // lookup gives -1, plus the player state name and current row when a list exists.
        if (layoutManager != null)
        {
            // get the current scroll position
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver
    {

        // called when a local broadcast is received from the service
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles player broadcasts only while the service plays this screen's list; events
            // about other lists are dropped. State changes set buttons, blinking and seek bar,
            // then redraw the rows; position, now-playing text and errors update their labels.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.velrorio.raja_blmlih.extra.STATE");
                intent.getIntExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows pause, stops blinking and zeroes the bar and time.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar, shows play and clears the title unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED".equals(action))
            {
                // update the seek bar
                if (seekBar != null)
                {
                    int eventPosition = intent.getIntExtra("com.velrorio.raja_blmlih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(eventPosition);
                    setCurrentTime(TimeFormatter.format(eventPosition));
                }
            }
            else if ("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.velrorio.raja_blmlih.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder; real text is blanked while the service is
                // stopped and a non-placeholder title is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to update
            }
            else if ("com.velrorio.raja_blmlih.broadcast.ERROR".equals(action))
            {
                String recvError = intent.getStringExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE");

                if (recvError != null)
                {
                    setTrackTitle(recvError);
                }
            }
        }

    }


    private void setTrackTitle(String title)
    {
        // The text is kept even if the view is missing, and saved with the instance state.
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private String getRingtoneTypeName(int type)
    {
        // Names a RingtoneManager type for error toasts; any other type throws
        // IllegalArgumentException.
        int resId = -1;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // Created once and reused for later messages.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int custom)
    {
        // Sets activeColor and inactiveColor and applies them: -1 derives activeColor from the
        // toolbar theme when there is one, any other value is used as is. inactiveColor starts
        // equal to activeColor and is derived from it when a toolbar theme exists.
        if (custom == -1) // not using custom text color
        {
            // get the text color for the current toolbar theme, if any
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                custom = ThemeUtils.getActiveColor(ThemeUtils.themedContext(this, toolbarTheme));
                activeColor = custom;
            }
        }
        else
        {
            activeColor = custom;
        }

        // set the inactive color
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
        }

        // Buttons and texts take the active colour, the shuffle and repeat indicators the inactive
        // one until updateShuffleIcon and updateRepeatIcon recolour them by mode.
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(activeColor);
        }

        TextView curTimeText = findViewById(R.id.time_current);
        if (curTimeText != null)
        {
            curTimeText.setTextColor(activeColor);
        }

        ImageView imagePrev = findViewById(R.id.prev);
        if (imagePrev != null)
        {
            imagePrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageNext = findViewById(R.id.next);
        if (imageNext != null)
        {
            imageNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /// <summary>
    /// Ask the playlist manager to save the current playlist to file.
    /// </summary>
    private void savePlaylist()
    {
        // Asks the playlist manager to save to Audio504963_playlist.json; the list is published
        // through setCurrentPlaylist before the service starts so the manager can read it.
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504963.PlaylistManager.action.SAVE",
                null, this, Audio504963_PlaylistManager.class);

        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME",
                "Audio504963_playlist.json");

        Audio504963_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    private void setRingtone(int position, final int type)
    {
        // quit if external storage is not available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // get the selected item from the playlist
            AudioItem selected = null;

            // Hands a playlist row to SetRingtoneService as the given RingtoneManager type. It
            // refuses with a toast when external storage is not mounted, when there is no playlist
            // or the row is invalid, for live streams, and for ringtones on devices without
            // telephony.
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    selected = playlist.getItem(position);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();

                return;
            }

            if (selected != null)
            {
                // live streams can't be used as ringtones
                if (selected.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    // don't allow setting ringtone on devices without telephony
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // start the ringtone service
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                serviceIntent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_ITEM", selected);

                serviceIntent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_TYPE", type);

                startService(serviceIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // no external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    private boolean canWriteSettings()
    {
        // Before API 23 no approval is needed, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= 23)
        {
            boolean canWrite = (Settings.System.canWrite(this));

            return canWrite;
        }
        else
        {
            return true;
        }
    }


    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE means none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /// <summary>
    /// Start the refresh animation, or remember to start it once the menu item exists.
    /// </summary>
    private void startRefreshAnimation()
    {
        // Without a menu item the request is remembered and onCreateOptionsMenu starts it later.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }


    /// <summary>
    /// Stop the refresh animation.
    /// </summary>
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Clearing the flag also cancels a deferred start.
        refreshInProgress = false;
    }


    /// <summary>
    /// Ask the playlist manager to expand the playlist items.
    /// </summary>
    private void expandPlaylist()
    {
        // Asks the playlist manager to expand the resource arrays into a full list. A list built
        // with the playlist path, stored modes and owner class name is published through
        // setCurrentPlaylist; the four array ids, the file name and the save-after-expanding flag
        // go in the intent; the answer is a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504963.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio504963_PlaylistManager.class);

        Playlist.PlaylistExpander pb =
                new Playlist.PlaylistExpander(this);
        pb.path = "Audio504963/playlist_945686_833103_504963";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();

        // set the current playlist for retrieval by the service
        Audio504963_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio504963_track_files);

        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio504963_track_titles);

        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio504963_track_descriptions);

        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio504963_track_types);

        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME",
                "Audio504963_playlist.json");

        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PlaylistManagerReceiver stops it on expansion or error.
        startRefreshAnimation();
    }


    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // The label is made visible again so a stop during a hidden tick leaves it shown.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service and the playlist both exist and the playlist isSameAs the
        // service's.
        boolean playingThisPlaylist = (audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));

        return playingThisPlaylist;
    }


    private void updatePlaybackUi()
    {
        // Looked up again on each call, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With this list playing the bar is enabled; a prepared track sets the bar range to
            // its duration, shows position and total time, and starts the one-second ticker while
            // playing. Otherwise the controls reset to zero, the title shows no_track and the rows
            // are redrawn.
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is set, the view is not cached yet or
                    // the placeholder shows, so an error text set by the receiver stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String text;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTime(text);

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        text = TimeFormatter.format(duration);
                    }
                    else
                    {
                        text = "0:00";
                    }

                    setTotalTime(text);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // seek to the user selected position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // called when the progress changes
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this list plays; the time label
                        // follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    // called when the user starts tracking the seek bar
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    // called when the user stops tracking the seek bar
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    // called when the activity becomes visible to the user
    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshes the player type, binds once, registers the three receivers and refreshes the
        // controls.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the player service if it is not running, and bindRequested
            // prevents a second bind before the connection arrives.
            Intent intent = new Intent("com.velrorio.raja_blmlih.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioStateReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.ERROR");
            // Local broadcasts stay within the app process.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioStateReceiver, filter);
            }
        }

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

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504963.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }


    // called when the activity is no longer visible to the user
    @Override
    protected void onStop()
    {
        // Saves an expandable list unless the manager is already saving or expanding, cancels
        // cache sync, unbinds, unregisters the three receivers, and stops the animations.
        super.onStop();

        if (playlistExpandable && !Audio504963_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when only a bind request is pending, then clears both flags so onStart
        // binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioStateReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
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

        // Cached views are dropped; the next updatePlaybackUi and setTrackTitle find them again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlinking();
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch, so the controls background keeps its colour.
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // The text colour then re-tints the controls through applyThemeColors.
        applyThemeColors(textColor);
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void setContentView()
    {
        // Layout set for the base class.
        setContentView(R.layout.audio_main);
    }


    /**
     * Background pass reconciling cache records with the playlist rows; owner must be set before
     * execute because every step reads through it. It returns whether any record changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {

        Audio504963 owner;

        @Override
        protected final Object doInBackground(Object[] param)
        {
            Playlist currentList = owner.playlist;
            boolean changed = false;

            if (currentList != null && owner.audioCacheService != null)
            {
                // With checkExists false a complete record is always treated as missing: complete
                // and not (false and exists) marks it incomplete, and a DOWNLOADED record becomes
                // NONE.
                boolean checkExists = CachePreferences.isCacheEnabled();
                boolean resumeRequests = CachePreferences.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // The service's current item counts only when it plays this list; otherwise
                    // AudioItem.empty() is what rows are compared with.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean same = item.matches(currentItem);

                        // Tracked rows: a complete record whose file is gone becomes incomplete; a
                        // DOWNLOADED but incomplete record becomes complete if the file exists,
                        // otherwise NONE.
                        if (owner.audioCacheService.isTracked(uri))
                        {
                            CacheItem cache = owner.audioCacheService.getItem(uri);

                            if (cache.complete)
                            {
                                if (!(checkExists && owner.cachedFileExists(cache.fileName)))
                                {
                                    // the cached file is gone
                                    owner.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (checkExists && owner.cachedFileExists(cache.fileName))
                                {
                                    owner.audioCacheService.setComplete(uri, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cache.state;

                            // Queued downloads restart when downloads are allowed; a row marked
                            // PLAYING or STREAMING that is not the service's current item becomes
                            // STOPPED.
                            if (resumeRequests && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    owner.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !same))
                            {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row takes STREAMING or PLAYING while the service plays,
                        // PAUSED while it is paused; in any other state it is left unchanged.
                        if (samePlaylist && same)
                        {
                            AudioCacheService service;
                            CacheItem.CacheState cacheState;

                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    service = owner.audioCacheService;
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    service = owner.audioCacheService;
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!owner.audioService.isPaused())
                                {
                                    continue;
                                }
                                service = owner.audioCacheService;
                                cacheState = CacheItem.CacheState.PAUSED;
                            }

                            service.setStatus(uri, cacheState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a player service only file existence is reconciled.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;

                        if (owner.audioCacheService.isTracked(uri))
                        {
                            CacheItem cache = owner.audioCacheService.getItem(uri);

                            if (cache.complete)
                            {
                                if (checkExists && owner.cachedFileExists(cache.fileName))
                                {
                                    continue;
                                }

                                // the cached file is gone
                                owner.audioCacheService.setComplete(uri, false);
                            }
                            else
                            {
                                if (cache.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (checkExists && owner.cachedFileExists(cache.fileName))
                                {
                                    // set downloaded status
                                    owner.audioCacheService.setComplete(uri, true);
                                }
                                else
                                {
                                    // reset downloaded status
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object bool)
        {
            boolean changed = ((Boolean) bool).booleanValue();

            // Rows are redrawn only if the task was not cancelled and a record changed.
            if (!isCancelled() && changed && owner.playlistView != null)
            {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
