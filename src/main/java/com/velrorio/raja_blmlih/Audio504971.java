/*
 * Runs one audio player screen: it lists a playlist in a RecyclerView, binds to AudioService for
 * playback, and starts the playlist manager service to load, expand or save the playlist as JSON.
 * Local broadcast receivers are registered in onStart and unregistered in onStop. They carry
 * playback state, playlist load and expand results, and ringtone results back into the UI. Shuffle
 * and repeat modes are stored in a named SharedPreferences file and pushed into both this screen's
 * playlist and the service's playlist. Row context menus walk a chain of settings and storage
 * permissions to set a track as a system sound, share text, drive the audio cache, or open the
 * track-info dialogs (progress dialog 3 leads to info dialog 2). Track-info fields and
 * refresh-spinner state survive recreation through the saved-instance Bundle.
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

public class Audio504971 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentLookup reachabilityChecker = new AndromoActivity.ParentLookup();

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is the normal maximum playlist age passed to
     * loadPlaylist from onCreate and onRestart.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    /**
     * Passed to loadPlaylist as the maximum age instead of a day when onCreate is restoring
     * track-info state.
     */
    private static final long IMMEDIATELY = 0;

    // Remember our context menu choices.
    private boolean showRingtoneOption = true;
    /**
     * Each of these flags is checked twice: once when the row context menu is built, and again
     * when the matching item is chosen.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    // Remember our options menu settings.
    private boolean showShareMenu = true;

    // These are the Views we track to update the player buttons.
    private ImageButton playButton;
    /**
     * Cached lazily by updatePlayPauseButtons and onCreate. These views are looked up with
     * findViewById only while they are still null.
     */
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Colors to use for playlist status.
    private int activeColor = 0xdfffffff;
    /**
     * Placeholder tints; applyThemeColors replaces them from the toolbar swatch or the toolbar
     * theme before they are applied to the controls.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Kept once onToolbarSwatchReady reports a real colour, meaning any value other than -1.
     */
    private int toolbarColor;

    // Services
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection exists. This stops onStart from
     * binding a second time, and it lets onStop unbind a bind that never connected.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder in audioConnection. It is null until the first connection and is
     * cleared again in onDestroy; a disconnect alone leaves it set.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When audioCacheService is null, the download and delete menu actions
     * fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStateHolder cacheServiceRef;

    // Receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are created and registered together in onStart and unregistered and
     * nulled in onStop. The null checks keep them from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * -1 means the app label resource has not been looked up yet; onCreate fills it once.
     */
    int appLabelId = -1;

    /**
     * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
     * onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // If the time view has not been looked up yet, the tick does nothing and does not flip
            // blinkVisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starting at false means the first tick hides the time and the second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * The audio_main layout must provide the music_controls stub, the recycler view and the ad
     * container that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504971_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means there is no swatch, and the controls bar keeps its background. twin is
     * passed on as is, and -1 there makes applyThemeColors resolve colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int twin) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Whether we have a custom Toolbar color or not, apply custom color set.
        applyThemeColors(twin);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker, so every instance answers the same way for the
     * "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // **********
    // Audio-related variables.
    // **********

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * This screen's copy of the playlist. It is replaced when the playlist manager broadcasts a
     * loaded or expanded playlist, and it adopts the service's instance in onServiceConnected when
     * the two are the same.
     */
    private Playlist playlist;
    /**
     * Row index to start playing once both the playlist and the service exist, or -1 for none. It
     * is read from the launch intent only on a fresh create, and it is cleared after one use in
     * refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * These two fields remember which sound to set (1 ringtone, 2 notification, 3 alarm) and for
     * which row. They carry that choice across the rationale dialog, the system settings screen
     * and the permission result. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Toast instance to avoid multiples
    private Toast toast = null;

    // **********
    // Track info-related variables.
    // **********

    private View trackInfoView;
    /**
     * Last text given to setTrackTitle. It is saved and restored, and several paths compare it
     * with the no_track string before overwriting the title.
     */
    private String statusText;

    /**
     * True while the track-info dialog is meant to be open. The dialog's OK and cancel clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * These fields hold the track-info dialog content between showTrackInfo and onPrepareDialog.
     * They are saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;

    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Task currently fetching metadata for progress dialog 3. It is cancelled when that dialog is
     * cancelled and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Stream address that hasNewHtml compares against. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * Item whose info is being fetched. While it is non-null it is saved as "GettingTrackInfo",
     * and after recreation it makes onCreate treat the start as a restore.
     */
    AudioItem pendingItem;

    // **********
    // Playlist-related variables.
    // **********

    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;

    /**
     * When true and no explicit track is pending, refreshList and onServiceConnected start row 0.
     * onCreate resets it to false.
     */
    private boolean refreshPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // **********
    // Progress and Refresh action-related variables.
    // **********

    private boolean refreshSpinning;
    /**
     * The refresh action from the options menu. It is null before the menu exists or when the menu
     * removed that item; startRefreshAnimation relies on this.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh action. It is set when the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefresh;

    // Cache sync task - updates cache entries after a change in cache behavior.
    private CacheSyncTask cacheSyncTask;

    /**
     * Works out activeColor, then inactiveColor from it, and tints the controls. With twin == -1,
     * the active colour comes from the toolbar_theme attribute. If that attribute does not resolve
     * (id 0), activeColor keeps its previous value, which at first is 0xdfffffff.
     */
    private void applyThemeColors(int twin) {
        if (twin == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                twin = ThemeUtils.getActiveColor(ThemeUtils.themedContext(this, themeId));
                activeColor = twin;
            }
        } else {
            activeColor = twin;
        }

        // Determine the inactive color to use.
        inactiveColor = activeColor;
        // inactiveColor starts equal to activeColor and changes only if the toolbar theme
        // resolves. With no theme, both toggles look the same as the active controls.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor =
                ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeId), activeColor);
        }

        // Play, pause, prev, next and both time texts take the active colour. The shuffle and
        // repeat toggles start inactive until updateShuffleIcon and updateRepeatIcon are called.
        ImageView view = null;
        view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * SEQUENTIAL resets the icon and dims it. SHUFFLE keeps the current drawable and tints it
     * active. Any other value resets and dims the icon and returns early, before the shared tint
     * line.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tint;
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = inactiveColor;
                break;
            case SHUFFLE:
                tint = activeColor;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed. ONE_TRACK switches to the repeat-one icon tinted
     * active. ALL_TRACKS shows the plain icon tinted active. The tint applied after the switch is
     * the one that is finally shown.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tint = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            // Set the icon based on for active or not for repeat mode.
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
     * persists the mode name under PLAYLIST_MODE, and shows the toast only when its text is
     * non-empty. The menu paths pass null so they stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different playlist object from ours; it is null if the service is
        // not bound yet.
        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no local playlist or
                // hasSameOrder reports that its order differs from the local one.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so loadShuffleMode sees the new value straight away, for
        // example in onPrepareOptionsMenu.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null &&  toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same pattern as setShuffleMode. The service gets the mode through its setter, the local
     * playlist gets the field, the icon is updated, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null &&  toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reads the stored enum name, with OFF as the default when nothing is stored. Enum.valueOf
     * either returns a constant or throws, so when prefs exist the result is never null. The
     * fallback to the playlist, then the service, then OFF runs only when prefs is null. For
     * example, a stored "ONE_TRACK" returns ONE_TRACK.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Mirrors loadRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL. A stored name that is
     * not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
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

    /**
     * The blinker may have stopped while the time was hidden, so the view is forced visible again
     * after stopping it.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows pause only when the service reports playing and it holds this screen's playlist.
        // Playing a different playlist still shows the play button here. Exactly one of the two
        // buttons is visible afterwards.
        boolean showPlaying = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the whole control bar from the service. The seek bar is looked up on every call
     * because onStop nulls the cached reference.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // No service, or the service is on another playlist: disable seeking, zero the times,
            // show no_track, and redraw the rows so no row stays marked as current.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            // The duration and position are only read once the player is prepared. Before that,
            // the bar stays at 0 and no progress updates are scheduled.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // Set the track title view
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // playTrack and onStop null titleView so that this branch replaces the title
                    // with the service text. A title set from an error message survives when the
                    // view is still cached.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from the service means the position is unknown, and it is shown as 0:00. For
                // example, 75000 ms is shown through TimeFormatter.
                int seekPos = audioService.getCurrentPosition();
                String curTime;
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    curTime = TimeFormatter.format(seekPos);
                } else {
                    seekBar.setProgress(0);
                    curTime = "0:00";
                }
                setCurrentTimeText(curTime);

                int duration = audioService.getDuration();
                String totalTime;
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                } else {
                    totalTime = "0:00";
                }
                setTotalTimeText(totalTime);

                // Starts the one-second progress loop; progressUpdater re-posts itself while
                // playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every refresh. Only user drags act: they seek the
            // service when it holds this playlist, and they update the time text in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Runs on the prepared and unprepared paths alike, so the buttons follow the service's
            // playing flag even before duration is known.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Called with the result of a metadata lookup. Clearing metadataTask and pendingItem first
     * ends the "getting info" state, so onSaveInstanceState no longer saves the item.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;

        // The dialog work is posted to the main-thread handler; it closes progress dialog 3 before
        // showing info dialog 2.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Make sure we ditch the progress dialog first.
                    removeDialog(3);

                    // StreamInfo.empty() is compared by reference, so only that exact sentinel
                    // means there is no stream data.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // separators, then the song. For example, "Radio" and "Song" give "Radio",
                        // a blank line, then "Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineBreak + lineBreak + streamInfo.getSongTitle() : audioItem.title;
                        // A nonzero stream status counts as online. The block that follows is five
                        // lines: status, current and unique listeners, peak, max, then bitrate.
                        String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast =
                            status + lineBreak + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineBreak +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineBreak +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineBreak +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        // Without stream data, the shoutcast section is left empty, and
                        // onPrepareDialog then hides its heading, rule and text.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so those dialog rows are
                    // hidden for every item shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // New info opens scrolled to the top; the saved scroll offset is used only
                    // when the dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog once created and calls onPrepareDialog, which
                    // copies these fields into trackInfoView.
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Runs once the track info fields are set. New info opens scrolled to the top; showDialog(2)
    // then runs onPrepareDialog, which copies the fields into trackInfoView.
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    // Ends the track info lookup, so onSaveInstanceState stops saving "GettingTrackInfo"
    void resetTrackInfoState() {
        metadataTask = null;
        pendingItem = null;
    }

    // Whether the given stream address differs from the last one remembered.
    private boolean hasNewHtml(String text) {
        // Null never counts as new. With lastHtml null, any non-null address counts as new; an
        // address equal to lastHtml does not.
        return (text != null && !text.equals(lastHtml));
    }

    /**
     * All three conditions are required: a bound cache service, a non-empty file name, and a file
     * that exists at the path the service maps that name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Puts the playlist into the adapter, restores the scroll position, and consumes any pending
     * autoplay request. It returns at once before onCreate has set up the recycler view.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity passed three times, along with the
        // playlist and row layout; later calls only swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504971));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, separate from getPlayerPrefs. It holds
        // "listIndex", which savePlaybackState writes as the first fully visible row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start playing only if a track was requested or a refresh is pending
        // and the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            // Playback starts only if the service is stopped, or paused on a different playlist,
            // so a track already playing from this list is not restarted. The request is cleared
            // either way, which makes it one-shot.
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // When the service is still null this block is skipped and autoPlayTrack survives,
                // so onServiceConnected can act on it instead.
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Moves the playlist cursor to index, then asks the service to play that row.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        // The cursor has already moved when this returns early, so the row highlight can change
        // without playback starting.
        if (audioItem == null || audioService == null) {
            return;
        }

        // Tell the audio service to start playing.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        // The play command goes through startService so the service keeps running beyond the
        // binding. The track index travels as an extra.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached title view makes the next refreshPlayerUi replace the title with the
        // service's now-playing text.
        titleView = null;
        // If not bound yet, the same play intent is used to bind. Otherwise the controls are
        // refreshed at once.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * Writes the scroll row, and the playlist's player state and current track, into this
     * activity's private preferences. Nothing is written if the layout manager does not exist yet.
     */
    private void savePlaybackState() {
        int index = 0;
        if (layoutManager != null) {
            // NO_POSITION (-1) occurs when no row is fully visible, and it is stored as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    }

    /**
     * Starts the playlist manager on the EXPAND action and begins the refresh spinner. The reply
     * is PLAYLIST_EXPANDED or ERROR, and PlaylistManagerReceiver stops the spinner on either.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504971_PlaylistManager.class);
        // The empty playlist shell, carrying path, modes and owner, is handed over through the
        // manager's static setter, while the track resource ids travel in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio504971/playlist_945686_833103_504971";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio504971_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504971_track_files);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504971_track_titles);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504971_track_descriptions);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504971_track_types);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504971_playlist.json");
        // Asks the manager to save the expanded result to the same JSON file that loadPlaylist
        // reads. This is why the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Store the fact that we are now refreshing so if the user rotates
        // the screen this action can be displayed.
        startRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static setter; only the file name goes in
     * the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.action.SAVE", null, this, Audio504971_PlaylistManager.class);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504971_playlist.json");
        Audio504971_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the JSON file if it is no older than maxAgeMillis. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.action.LOAD", null, this, Audio504971_PlaylistManager.class);
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504971_playlist.json");
        intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * If the refresh menu item does not exist yet, refreshSpinning stays true, and
     * onCreateOptionsMenu calls this again once the item exists. The flag is also saved across
     * recreation.
     */
    private void startRefreshAnimation() {
        refreshSpinning = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later menu creation does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * True whenever the service holds a playlist that isSameAs ours, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Polls the service position once a second while it plays. The loop ends when playback stops,
     * the service is gone, or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                // A -1 position is passed straight to the bar, but the text shows 0:00.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * statusText is updated even when the view is missing, so the saved instance state still keeps
     * the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is looked up lazily and kept, so the blinker and the progress updater can use the
     * same reference.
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
     * Builds the share text for an item. The title is followed by the parts that are present out
     * of album, artist and year, in brackets. A remote item also gets its uri appended. The result
     * is wrapped in the listening_to string; an empty result returns "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            // With no title, the uri stands in by itself, and the album, artist, year and remote
            // suffix are all skipped.
            if (audioItem.title == null || audioItem.title.length() <= 0) {
                nowPlayingText = audioItem.uri != null && audioItem.uri.length() > 0 ? audioItem.uri : "";
            } else {
                nowPlayingText = audioItem.title;
                String album = audioItem.album;
                boolean haveAlbum = album != null && album.length() > 0;
                String artist = audioItem.artist;
                boolean haveArtist = artist != null && artist.length() > 0;
                String year = audioItem.year;
                boolean haveYear = year != null && year.length() > 0;

                // For example, title "Song", album "A", artist "B" and no year give "Song (A, B)".
                // Artist "B" and year "2001" alone give "Song (B, 2001)".
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";

                    if (haveAlbum) {
                        nowPlayingText += album;

                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // Remote items get a space and their uri after the text, so a shared link can be
                // followed.
                if (audioItem.isRemote()) {
                    nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText) + audioItem.uri;
                }
            }
        }

        // An empty result lets callers substitute the app-name fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * From API 23, changing system sounds needs the separately granted write-settings permission.
     * Earlier versions treat it as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as a phone. PHONE_TYPE_NONE hides and blocks the ringtone
     * option.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Entry to the storage-permission step for setting a sound. The pending code and row are
     * stored first, because the rationale dialog and onRequestPermissionsResult continue the
     * request later.
     */
    private void requestStoragePermission(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Three outcomes: explain first if the system asks for a rationale, request directly
        // otherwise, or act at once when the permission is already held.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is used as the permission request
                                // code, so onRequestPermissionsResult receives 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio504971.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User doesn't want to provide permission.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // User doesn't want to provide permission.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }

        // We already have permission.
        switch (requestCode) {
        // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
        // other code does nothing.
        case 1:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Prepare for the next resource request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to grant write-settings in system settings. A positive answer opens that
     * screen with request code 50. onActivityResult then continues with requestStoragePermission,
     * using the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen is opened for this app's own package URI.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velrorio.raja_blmlih"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User doesn't want to provide permission.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // User doesn't want to provide permission.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Reuses one Toast, so repeated shuffle or repeat taps replace the text instead of stacking.
     * Empty or null text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file used for the scroll position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.velrorio.raja_blmlih.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is only set on a phone. Each failure shows its own
     * toast. SetRingtoneService then does the work and reports back to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * OK and Cancel share one listener and are told apart by the which argument. Back or touching
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Handles the control bar. Play, pause and stop send service actions. Prev and next move
     * either the service or just the local cursor. The shuffle and repeat toggles step through
     * their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands our playlist to the service, so tapping play while another playlist is loaded
        // switches the service to this one.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Tell the audio service to start playing.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current row, or row 0 with no playlist.
                intent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track
            // itself. Otherwise only the local cursor moves, and the rows are redrawn so the
            // highlight follows.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                    audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                    audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles against the stored mode rather than the playlist field, so the stored
            // preference decides the next state.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId ==  R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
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

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row index, which onContextItemSelected reads back. An invalid index
     * produces an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; a null item keeps the sound
                // and share options under a generic header.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option is also hidden on devices with no phone radio.
            if (showRingtoneOption && isPhoneDevice()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(showShareOption){
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id; the item id is the row index. Handled groups return true;
     * anything else falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        // -1 is not a row index, so the item is left to the superclass.
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shortcutIntent = null; // Used to share recommendations.
        AudioItem selectedAudioItem = null;

        switch (item.getGroupId()) {
        // Write-settings is checked first. If it is missing, the dialog route ends in
        // onActivityResult, which then runs the same storage-permission step.
        case 1:
            if (showRingtoneOption) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, menuItemIndex);
                } else {
                    requestStoragePermission(1, menuItemIndex);
                }
            }
            break;
        case 2:
            if (showNotificationOption) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, menuItemIndex);
                } else {
                    requestStoragePermission(2, menuItemIndex);
                }
            }
            break;
        case 3:
            if (showAlarmOption) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, menuItemIndex);
                } else {
                    requestStoragePermission(3, menuItemIndex);
                }
            }
            break;
        // Shares the item's now-playing text as plain text, falling back to the app name when the
        // item yields no text.
        case 4:
            if (showShareOption) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                        }

                        shortcutIntent = new Intent(Intent.ACTION_SEND);
                        shortcutIntent.setType("text/plain");
                        shortcutIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shortcutIntent != null) {
                    startActivity(shortcutIntent);
                }
            }

            break;
        // Stores the item and opens progress dialog 3. Its onPrepareDialog starts the metadata
        // fetch, and the result ends in showTrackInfo and dialog 2.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuItemIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        // Builds a PendingIntent that makes AudioService play this row once the cache service has
        // downloaded it. Downloadable items only, no live streams.
        case 11: // Download and Play
            if (playlist != null) {
                selectedAudioItem = playlist.getItem(menuItemIndex);
                if (selectedAudioItem != null && selectedAudioItem.isDownloadable() && !selectedAudioItem.type.isLiveStream()) {

                    // The play intent is handed to the cache service, which
                    // starts playback once the download is complete.
                    int sendIntentRequestCode = IdGenerator.next();
                    // Each PendingIntent gets a fresh IdGenerator request code, so the play and
                    // load intents do not match and replace one another.
                    String title = selectedAudioItem.title;
                    Intent sendIntent = new Intent("com.velrorio.raja_blmlih.audio.action.PLAY", null, this, AudioService.class);
                    sendIntent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", menuItemIndex);
                    sendIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        sendIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_ID", playlist.id);
                    }
                    sendIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_MANAGER_PREFIX", Audio504971_PlaylistManager.getPrefsName());

                    // Include the track title so a notification can display it.
                    if (title != null && !title.isEmpty()) {
                        sendIntent.putExtra("com.velrorio.raja_blmlih.extra.TITLE", title);
                    }

                    // Supply PlaylistManager with the filename to use to load.
                    Intent playlistLoadIntent = Audio504971_PlaylistManager.createLoadIntent(this, "Audio504971_playlist.json");
                    // Nests a PendingIntent that loads the playlist file, so the player can
                    // rebuild the playlist when it acts on the download.
                    sendIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, sendIntentRequestCode, sendIntent, 0);

                    // Without the PendingIntent nothing can start playback later, so the download
                    // is not started.
                    if (autoPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Download item and play.
                    if (audioCacheService != null) {
                        // A bound cache service is called directly. Otherwise the same request is
                        // sent as a DOWNLOAD intent with autoplay on.
                        audioCacheService.downloadWithOptions(selectedAudioItem.uri, false, true, autoPlayIntent);
                    } else {
                        Intent intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", selectedAudioItem.uri);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", true);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        // Same download request without autoplay; the intent fallback marks AUTOPLAY false.
        case 12: // Download
            if (playlist != null) {
                selectedAudioItem = playlist.getItem(menuItemIndex);
                if (selectedAudioItem != null && selectedAudioItem.isDownloadable() && !selectedAudioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(selectedAudioItem.uri);
                    } else {
                        Intent intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", selectedAudioItem.uri);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13: // Remove
            // Cancelling requires a bound cache service; there is no intent fallback here.
            if (playlist != null && audioCacheService != null) {
                selectedAudioItem = playlist.getItem(menuItemIndex);
                if (selectedAudioItem != null) {
                    audioCacheService.cancelDownload(selectedAudioItem.uri);
                }
            }
            break;
        // Both groups play the row.
        case 14:
        case 15:
            playTrack(menuItemIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the row is the service's current track on this playlist;
        // otherwise the choice is ignored.
        case 16: // Pause
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17: // Stop
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // On the current track, the service seeks to 0 and the cached progress is zeroed. On other
        // rows, only the cached progress is zeroed, which needs the cache service. The rows are
        // redrawn when something changed.
        case 18: // Reset Playback
            if (audioService != null && playlist != null) {
                boolean shouldRefresh = false;

                // This order keeps the current-track case first, so it seeks even without a cache
                // service.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(menuItemIndex), 0);
                    }

                    // Indicate we need a refresh.
                    shouldRefresh = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(menuItemIndex), 0);

                    // Indicate we need a refresh.
                    shouldRefresh = true;
                }

                if (shouldRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached copy, directly or through a DELETE intent when the cache service is
        // not bound.
        case 19: // Delete
            if (playlist != null) {
                selectedAudioItem = playlist.getItem(menuItemIndex);
                if (selectedAudioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(selectedAudioItem.uri);
                    } else {
                        Intent intent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", selectedAudioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Receives the two SetRingtoneService outcomes; neither branch takes any action, so no result
     * is shown from here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velrorio.raja_blmlih.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playback broadcasts to the control bar. Every action is ignored unless the service
     * holds this screen's playlist, so another playlist's playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // We ignore all actions if we don't have a current playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state extra is an AudioService.PlaybackState name. After the switch, the rows
            // are redrawn so the current-row marker follows the state.
            if ("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velrorio.raja_blmlih.extra.STATE");
                intent.getIntExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the pause button early and resets position to 0:00 before
                // duration is known.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Playing does a full refresh, which also restarts the one-second progress loop.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused starts the blinking time; the Playing, Preparing and Stopped states stop
                // it.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // Stopped resets the bar and blanks the title. A no_track title is left as it is.
                case Stopped:
                    if (seekBar == null) {
                        seekBar =
                            (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    // Disable Pause button, enable Play button.
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds and defaults to 0.
                    int seekPos = intent.getIntExtra("com.velrorio.raja_blmlih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.velrorio.raja_blmlih.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text is
                // blanked, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If the audio service is stopped, blank the title unless it
                    // already shows 'no track'.
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velrorio.raja_blmlih.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies playlist manager replies. A loaded or expanded playlist replaces ours and is pushed
     * to the service. A failed load starts an expansion. An expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying = false;

            String action = intent.getAction();
            if ("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds one matching our old one, which decides whether the service is
                // handed the new playlist at the end.
                isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) ? true : false;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio504971_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored shuffle and repeat modes override whatever the loaded file
                    // carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServiceIfNecessary(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded playlist is written back, keeping the JSON in step with the modes
                    // just applied.
                    savePlaylist();
                    // syncAudioServiceIfNecessary has already set the playlist on the service in
                    // most cases. This repeats it for the case computed before the swap.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // The blinker restarts when the service is paused on this playlist, since
                    // refreshPlayerUi leaves blinking alone.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built afresh from the resources through
                // the manager.
                expandPlaylist();
            } else if ("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but there is no savePlaylist call; the expansion itself
                // was asked to save.
                isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) ? true : false;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio504971_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServiceIfNecessary(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Remove the pending refresh icon if it exists.
                stopRefreshAnimation();
            } else if ("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name. Only ERROR_EXPANDING stops the
                // spinner; other errors leave it.
                String status = intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache entries for every playlist row with the cache
     * preferences and the current playback. It returns a Boolean telling onPostExecute whether
     * rows need redrawing. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the activity's playlist and both
         * services through it.
         */
        Audio504971 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The null checks use this local, but the loops read owner.playlist again.
            Playlist currentPlaylist = owner.playlist;
            boolean modified = false;

            if (currentPlaylist != null && owner.audioCacheService != null) {
                // Get cache preferences.
                boolean keepFilesInCache = CachePreferences.isCacheEnabled();
                boolean prefetchOnWiFi = CachePreferences.isDownloadAllowed();

                // With the audio service available, playing, streaming and paused statuses are
                // corrected as well. Without it, only the completion flags are fixed.
                if (owner.audioService != null) {
                    boolean isPlayingCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in, so no
                    // row matches as current.
                    AudioItem currentAudioItem =
                        (isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int cnt = owner.playlist.size();
                    for (int i = 0; i < cnt; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        boolean isCurrentAudioItem = audioItem.matches(currentAudioItem);

                        // Only rows the cache service tracks are touched; untracked rows are
                        // skipped apart from the current-track update below.
                        if (owner.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                            // A complete entry loses its complete flag if files are no longer kept
                            // or the file is gone.
                            if (cacheItem.complete) {
                                // Drop the backup file if files are no longer kept
                                // or the backup file no longer exists.
                                if (!(keepFilesInCache && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.audioCacheService.setComplete(fromUri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // For example, with keep on, the file present and state
                                // DOWNLOADED, the entry is marked complete. With keep off, it is
                                // reset to NONE.
                                if (keepFilesInCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setComplete(fromUri, true);
                                } else {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // Deal with effects of change in 'Pre-fetch on WiFi' setting.
                            CacheItem.CacheState state = cacheItem.state;

                            // With prefetch allowed, queued downloadable rows start downloading.
                            // Rows marked playing or streaming that are not the service's current
                            // track are set to STOPPED.
                            if (prefetchOnWiFi && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrentPlaylist || !isCurrentAudioItem)) {
                                owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // Reflect the state of the current track.
                        if (isPlayingCurrentPlaylist && isCurrentAudioItem) {
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Any other state leaves the status
                            // as it was.
                            CacheItem.CacheState playState;
                            if (owner.audioService.isPlaying()) {
                                playState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            owner.audioCacheService.setStatus(fromUri, playState);
                            modified = true;
                        }
                    }
                } else {
                    // Without the audio service, only the completion flags are corrected, and play
                    // states are left alone.
                    int cnt = owner.playlist.size();
                    for (int i = 0; i < cnt; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        if (owner.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                            // A complete entry with caching on and the file present is left
                            // unchanged and does not count as a modification.
                            if (cacheItem.complete) {
                                if (keepFilesInCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setComplete(fromUri, false);
                            } else {
                                // Incomplete entries are only touched when DOWNLOADED: they are
                                // marked complete when the file is kept and present, and reset to
                                // NONE otherwise.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepFilesInCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setComplete(fromUri, true);
                                } else {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled meanwhile.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection for AudioService, bound in onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object itself.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are reconciled, so the controls show the
            // service's current state straight away.
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If we have a playlist already, sync it with the service.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist is given ours. A service whose playlist
                // isSameAs ours has its instance adopted, so both share one cursor and state.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // No one has assigned a playlist to the audio service yet, so
                    // we do so now.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopt the audio service playlist if it matches ours.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // After adopting, the adapter is pointed at the same instance so the rows
                        // show the service's current row.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Unlike refreshList, a pending track here is played without checking whether the
                // service is already busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons are reloaded from preferences on every connection.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it switches to the shared cache file, then
     * merges this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio504971_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService itself is left set.
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Hands newPlaylist to the service, keeping the service's current track where the service
     * already plays this playlist. Returns without changes when the service is on an unrelated
     * playlist.
     */
    private void syncAudioServiceIfNecessary(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service with no playlist skips straight to being given newPlaylist.
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.sync();
                // matches compares against the old local playlist. When they match, only the
                // player state is copied before the hand-over.
                if (!audioServicePlaylist.matches((Object) playlist)) {
                    // The service is on another list entirely, so it is left alone.
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted unless it is -1 or points at an item
                    // other than the one playing. In that case, the playing item is looked up in
                    // newPlaylist by item, then by uri.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // For example, if the playing item is found at row 5, newPlaylist's cursor
                    // moves to 5. If it is not found (-1), the cursor is left as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's play state, so saved state and row
                // markers agree with it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen that
     * requestWriteSettingsPermission opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            // The result code is not consulted; permission is checked again. On success the stored
            // sound request moves on to the storage-permission step; otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Prepare for the next resource request.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the views and list, restores saved state, takes any autoplay row from the launch
     * intent, and then gets the playlist. Unless the manager is already busy, it either loads the
     * playlist through the manager or builds it directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio504971_activity_title);

        // The music_controls id names the stub here; inflating replaces it with the controls
        // layout.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout. This
            // lets onToolbarSwatchReady find music_controls later.
            viewStub.setInflatedId(-1);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton imageButton = null;
        imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        // Because we are using a RecyclerView, we must set a LayoutManager.
        layoutManager = new LinearLayoutManager(this);
        // Recycler setup happens before any playlist arrives, because refreshList returns early
        // without it.
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; the share fallbacks use it.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelResId(this);
        }

        boolean restoringFromBackup;
        if (savedInstanceState != null) {

            // Retrieve the values of interest from the saved state.
            restoringFromBackup = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restoringFromBackup is true when the info dialog was open or an info fetch was
            // pending.
            showingTrackInfo = restoringFromBackup;
            // Restores the address hasNewHtml compares against.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A pending item makes the progress dialog resume its fetch when it is re-prepared.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringFromBackup = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is put back on screen straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Various button states.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The refresh flags come back so the restored menu keeps its refresh action and
            // spinner.
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringFromBackup = false;
        }
        Intent intent = getIntent();
        // The autoplay row is read only on a fresh start, so recreation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // refreshPending starts false on every create, restored or fresh.
        refreshPending = false;

        // Update the list.
        if (!Audio504971_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager's JSON file. Fixed ones are built in
            // place from the resource arrays and shown at once.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio504971_track_types, R.array.Audio504971_track_files);
            if (playlistExpandable) {

                // Set refresh action.
                needRefresh = true;

                // A fresh start accepts a file up to a day old. Restoring track-info state passes
                // 0.
                long maxAgeMillis = !showingTrackInfo && !restoringFromBackup ? MILLISECS_PER_DAY : IMMEDIATELY;
                loadPlaylist(maxAgeMillis);
            } else {
                // The builder reads the file, title, description and type arrays itself; the
                // playlist then gets the stored modes and this class as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio504971/playlist_945686_833103_504971";
                Playlist.PlaylistExpander arrays = builder.addTracks(
                    this,
                    R.array.Audio504971_track_files,
                    R.array.Audio504971_track_titles,
                    R.array.Audio504971_track_descriptions,
                    R.array.Audio504971_track_types);
                arrays.expandMode = Playlist.ExpandMode.AUTOMATIC;
                arrays.shuffleMode = loadShuffleMode();
                arrays.repeatMode = loadRepeatMode();
                arrays.ownerClassName = getClass().getName();
                playlist = arrays.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start still works out whether refresh applies; a
            // restore keeps its saved flags.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio504971_track_types, R.array.Audio504971_track_files);

                // Set refresh action.
                needRefresh = playlistExpandable;
            }

            // An expansion still running from before gets its spinner back.
            if (Audio504971_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is taken from the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initialize colors.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the progress dialog shown while that info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
        // request creates a new one.
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // With no running task, the cancel leaves pendingItem and the dialog as they
                    // are.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Binds the audio service once, registers the three receivers, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // playerType is refreshed from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action binds without asking for playback; both flags guard against a second
        // bind while one is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent =
                new Intent("com.velrorio.raja_blmlih.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each filter lists every action its receiver's onReceive handles.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrorio.raja_blmlih.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrorio.raja_blmlih.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Registering here catches replies to the load started in onCreate, which runs before
        // onStart.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504971.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This may show the no_track state until the service connects and refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves scroll and playback position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        // Resets the retain marker set in onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    /**
     * Tears down what onStart and the session set up. The playlist is saved if it is expandable.
     * The sync task is cancelled, the service unbound, the receivers removed, cached views
     * dropped, and the animations stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio504971_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled so the task does not keep working against services that are about to be
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bind that onStart or playTrack requested is released whether or not it has
        // connected. Clearing bindRequested lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            // Disconnect service.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Once unregistered, broadcasts sent while stopped are not applied; onStart's
        // refreshPlayerUi catches up instead.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Make sure we restart without our seek bar.
        titleView = null;
        seekBar = null;

        // Clears the pending-spinner flag as well, so a recreated menu starts without it.
        stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The running metadata fetch is cancelled and the item cleared, so nothing finishes into a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the track-info fields, the refresh flags and the title under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Only a pending fetch is saved; its presence makes the restored create count as
        // restoring.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the open dialog; otherwise the last known value is
        // kept and not written.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // Lets a spinner that could not start before the menu existed start after recreation.
        savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * On return from the background, an expandable playlist is refreshed. An EXPANDED status
     * starts a new expansion, and a SAVED status loads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed playlists are rebuilt in onCreate and need nothing here.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio504971_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = MILLISECS_PER_DAY;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Share is always shown as an action. Refresh is kept only when needRefresh is set, and
     * refreshItem is captured so a pending spinner can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the options menu for this activity.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // The spinner flag may come from saved state or from an expansion started before the
            // menu existed.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses a three-argument superclass overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the shuffle and repeat submenu entries to match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure the current shuffle setting is selected.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Make sure the current repeat setting is selected.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // OFF and any unknown mode both tick the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = null;
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Only branches that set handled skip the superclass; the two
     * shuffle entries fall through to it after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        int id = menuItem.getItemId();
        // This entry reports that there is no current track.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat entries do nothing without a playlist, and those taps are then passed to
            // the superclass.
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.refresh) {

            // Save the playback state so on refresh we properly restart the playlist.
            savePlaybackState();

            // Expand the playlist.
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            // Share text comes from the service when it is prepared, otherwise from the playlist's
            // current item, and otherwise from the app name.
            String nowPlayingText = "";
            // The service text is used unless it is empty or the no_track placeholder.
            if (audioService != null && audioService.isPrepared()) {
                String audioServiceNowPlayingText = audioService.getNowPlayingText();
                if (audioServiceNowPlayingText != null &&
                   (audioServiceNowPlayingText.length() > 0 &&
                    !audioServiceNowPlayingText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = getString(R.string.listening_to, audioServiceNowPlayingText);
                }

                // A remote item also gets its uri after the text, with a space only when text
                // exists.
                AudioItem audioServiceAudioItem = audioService.getCurrentItem();
                if (audioServiceAudioItem != null && audioServiceAudioItem.isRemote()) {
                    nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + audioServiceAudioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // buildNowPlayingText already appends the uri for remote items on this path.
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        return handled ? handled : super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission. On a grant, the sound is set for
     * the row stored in pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            // An empty result array means the request was interrupted, and it is treated as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Prepare for the next resource request.
        pendingRequestCode = -1;
        // The pending request is cleared for every code, including ones passed to the superclass.
        pendingTrackIndex = -1;
    }

    /**
     * Tapping a row plays it.
     */
    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Fills dialog 2 from the stored track-info fields. For dialog 3, it starts the right metadata
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2: { // track info

                // Skips filling when the dialog is not meant to be showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // An empty title falls back to track_has_no_title.
                TextView titleTV = trackInfoView.findViewById(R.id.title_text);
                if (titleTV != null) {
                    titleTV.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading, artistLine;
                TextView artistTV;
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistTV = trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, rule and text only when its field is non-empty,
                // and hides all three otherwise. The album, year, shoutcast and description blocks
                // follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTV != null) {
                        artistTV.setText(trackInfoArtist);
                        artistTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTV != null) {
                        artistTV.setVisibility(View.GONE);
                    }
                }

                View albumHeading, albumLine;
                TextView albumTV;
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumTV = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTV != null) {
                        albumTV.setText(trackInfoAlbum);
                        albumTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTV != null) {
                        albumTV.setVisibility(View.GONE);
                    }
                }

                View yearHeading, yearLine;
                TextView yearTV;
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearTV = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTV != null) {
                        yearTV.setText(trackInfoYear);
                        yearTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTV != null) {
                        yearTV.setVisibility(View.GONE);
                    }
                }


                View shoutcastHeading, shoutcastLine;
                TextView shoutcastTV;
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastTV = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTV != null) {
                        shoutcastTV.setText(trackInfoShoutcast);
                        shoutcastTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTV != null) {
                        shoutcastTV.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading, descriptionLine;
                TextView descriptionTV;
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionTV = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTV != null) {
                        descriptionTV.setText(trackInfoDescription);
                        descriptionTV.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when a description is shown.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog lays out its content;
                            // scrolling earlier would be clamped to the unmeasured height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTV != null) {
                        descriptionTV.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Starts fetching info for pendingItem while the progress dialog shows.
        case 3: { // fetching info

                final AudioItem audioItem = pendingItem;
                // Nothing to fetch, so the dialog is removed in a posted call after this prepare
                // returns.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live streams fetch stream stats only when the address differs from lastHtml;
                // otherwise the info is shown at once with empty stream data.
                if (audioItem.type.isLiveStream()) {
                    // Fetch Shoutcast info.
                    if (hasNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio504971_StreamInfoCallback(this, audioItem));
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[] { audioItem.uri });
                        return;
                    }
                    // showTrackInfo clears pendingItem and closes this dialog.
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                // pendingItem is kept set while the fetch runs, so a recreation can restart it.
                pendingItem = audioItem;
                TrackInfoCallback listener = new TrackInfoLoadCallback(this, audioItem);
                // Assets are read through a file descriptor. Other items are read by uri with
                // FileInfoTask. Both report to TrackInfoLoadCallback.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        String assetItem = audioItem.uri;
                        // While the playlist is still loading there is no folder, and the uri is
                        // used as it is.
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // While the playlist is still loading there is no folder, and the uri is
                        // used as it is.
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            // For example, folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3".
                            assetItem = audioFolder + "/" + assetItem;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetItem) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the asset cannot be opened, the fetch state is cleared and the info
                        // is shown directly without metadata.
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoDirectRunnable(this, audioItem));
                        }
                    }
                } else {
                    // Non-asset items are read from their uri in the background.
                    FileInfoTask fileTask = new FileInfoTask(listener);
                    metadataTask = fileTask;
                    fileTask.execute(new String[] { audioItem.uri });
                }
            }
            break;
        default:
            break;
        }
    }
}
