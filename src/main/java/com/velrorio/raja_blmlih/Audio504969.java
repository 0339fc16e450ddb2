/*
 * Runs one audio playlist screen. It shows the playlist in a RecyclerView, mirrors a bound
 * AudioService in a control bar (seek bar, times, title, play/pause, shuffle and repeat
 * indicators), and sends user actions to that service as intents. The playlist is built straight
 * from resource arrays, or, when expandable, it comes from Audio504969_PlaylistManager, which is
 * asked by intent to load, expand or save it and answers with local broadcasts that replace the
 * playlist field and redraw the list. onStart binds the player service and registers three
 * broadcast receivers, and onStop unregisters them and unbinds, so receiver callbacks arrive only
 * between those two. Most handlers use isSameAs to compare the playlist field with the service's
 * playlist and decide whether the controls belong to this screen. Context-menu actions set a track
 * as ringtone, notification or alarm sound through chained permission steps, share it, manage its
 * cached download, or fetch its metadata into a track-info dialog.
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
import android.widget.AdapterView;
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
 * Acts as the click listener for every control-bar button and as the adapter's item-click and
 * context-menu listener, so taps on rows and on controls all end up working on the same playlist
 * and audioService fields.
 */
public class Audio504969 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean featureEnabled = true;
    /**
     * Static, so every instance of this screen shares one lookup; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();
    
    /**
     * Background colour taken from the toolbar swatch and painted on the music controls bar; it
     * stays unset when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state, and several handlers compare it with the no_track string
     * to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * Null until playerConnection connects and again after onDestroy; every use checks it first or
     * sits inside a branch that already did.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; the task checks isCancelled between playlist items, so
     * cancelling ends it early.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated again each time onCreateDialog builds dialog 2; onPrepareDialog,
     * refreshTrackInfoViews and onSaveInstanceState read their views from it.
     */
    private View trackInfoView;
    /**
     * These fields hold the texts of the track-info dialog. They are saved under the TrackInfo*
     * keys in onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt with the
     * same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata lookup is wanted or running. onSaveInstanceState stores it as
     * GettingTrackInfo, and onCreate treats a restored item as a lookup to resume.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch; cancelling the progress dialog and onDestroy both cancel it with
     * interruption.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of a stream whose metadata fetch should be skipped; volatile, so a write from any thread
     * is seen by isNotLastBadHtml on the UI thread. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * It then decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the service and the playlist are ready plays track 0,
     * unless autoPlayTrack names a track first; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found. It survives recreation through the
     * StartProgressWhenActionReady key.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
     * fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. After playerConnection or a manager broadcast it can be the very object
     * the service plays, so changes to its index or order show up in both.
     */
    private Playlist playlist;
    private CacheStateHolder cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate fills it once, and the share fallbacks use it to name
     * the app.
     */
    int appLabelResId = -1;
    /**
     * Carry a ringtone, notification or alarm request (codes 1 to 3, and the track index) across
     * the write-settings screen and the permission dialog; -1 means nothing is pending, and every
     * ending path of that flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the toast on
     * screen.
     */
    private Toast toast = null;
    /**
     * Default tints, used until applyToolbarTheme replaces them from the swatch font colour or the
     * toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only while the connection is live; serviceStarted is set as soon as
     * bindService is requested. onStart tests both so it does not bind twice, and onStop unbinds
     * if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Feature switches: each context-menu entry, and the share menu item, is offered and acted on
     * only while its flag is true.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it runs posted work on the main thread; showTrackInfo and the
     * track-info error paths post to it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. Either
     * updatePlaylistView or the service connection consumes it and resets it to -1, so it plays at
     * most once.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Receives the bound AudioService, refreshes the controls, settles which Playlist object the
     * two sides share, and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // serviceRef.get() supplies the service instance; the audioService null checks that
            // follow cover a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handoff below, so at this point isPlayingCurrentPlaylist
            // compares this screen's playlist with whatever the service already holds.
            refreshPlaybackUi();
            
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // make the time blink to indicate paused state
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when isSameAs says it is this
                // screen's playlist; a different non-empty one is left alone on both sides. A null
                // or empty service playlist is replaced by the activity's own.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // adopt the service's copy of this playlist
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // From here the activity and the service hold one Playlist object, so
                        // index and order changes made by the service are what the adapter draws.
                        playlist = servicePlaylist;
                        // Resets the service's start offset and turns its autoplay off before any
                        // play request that follows.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
                
                // autoPlayTrack takes priority over refreshPending, and both are cleared so a
                // later reconnection plays nothing. Unlike updatePlaylistView, this path plays
                // without checking whether the service is stopped or paused. With AutoPlayTrack=2
                // in the launch intent, track 2 plays once the service connects and the field
                // returns to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            
            // Both indicators are painted from the stored preferences read by getShuffleMode and
            // getRepeatMode, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    
    /**
     * Connection for the audio cache service; the download, delete and cancel actions use
     * audioCacheService directly while it is bound and fall back to intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // switchToFile runs before loadAndMerge, and the two calls name different data files,
            // so the merge works on the file just selected.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio504969_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache listener goes away with the connection.
            cacheStatusListener = null;
        }
    };
    
    /**
     * Each run flips currentTimeView between visible and invisible: starting from blinkVisible
     * false, successive runs give INVISIBLE, VISIBLE, INVISIBLE. It is started when playback
     * pauses; stopTimeBlink stops it and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                int visibility;
                if (blinkVisible)
                {
                    visibility = View.VISIBLE;
                }
                else
                {
                    visibility = View.INVISIBLE;
                }
                
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Updates the seek bar and current-time text from the service, then reposts itself after 1000
     * ms only while the service reports isPlaying. The chain therefore ends by itself on pause or
     * stop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // update progress
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 is the service's value for no known position; the time text then falls
                    // back to 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        
                        // format the time text and display it
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        // continue updating the UI
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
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
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio504969_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    /**
     * Delegates to the shared static lookup with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * "Audio".toLowerCase() gives "audio", so this returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Called with the toolbar swatch colours; -1 for swatchColor means no colour, and the control
     * bar keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fontColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
        
        // fontColor is passed on as is; -1 there makes applyToolbarTheme take its colours from the
        // toolbar theme.
        applyToolbarTheme(fontColor);
    }
    
    /**
     * Sets activeColor and inactiveColor, then tints the control bar: play, pause, previous, next,
     * title and both times get the active colour, and the shuffle and repeat indicators start
     * inactive until their update methods tint them for the current mode.
     */
    private void applyToolbarTheme(int fontColor)
    {
        // With fontColor -1 and no toolbar theme attribute, activeColor keeps its previous value,
        // the field default on the first call.
        if (fontColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.themedContext(this, toolbarThemeId));
            }
        }
        else
        {
            activeColor = fontColor;
        }
        
        // inactiveColor starts equal to activeColor, so without a toolbar theme the indicators
        // look the same as the other controls.
        inactiveColor = activeColor;
        
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarThemeId), activeColor);
        }
        
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }
    
    /**
     * Makes position the current index, then, if the adapter has an item there and the service is
     * known, hands the playlist to the service and sends it a play intent with TRACK_INDEX. With
     * no adapter item, or no service, only the index moves and nothing plays.
     */
    private void playTrack(int position)
    {
        // set the position in the playlist
        if (playlist != null)
        {
            // The index is set before the adapter lookup, so the list can show the new selection
            // even when nothing plays.
            playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            // The adapter is read without a recyclerView null check; onCreate assigns recyclerView
            // before any caller can reach this.
            item = adapter.getItem(position);
        }
        
        if (item != null)
        {
            if (audioService != null)
            {
                // start playing the selected track
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                
                // The action and target class come from the running service itself, so the intent
                // goes to that service class.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", position);
                
                startService(playIntent);
                
                // Clearing the cached title view makes the next refreshPlaybackUi set the title
                // from the service's now-playing text, because it rewrites the title whenever
                // trackTitleView is null.
                trackTitleView = null;
                
                // When not yet bound, the same intent is used to bind, and onServiceConnected
                // refreshes the controls; when already bound, the refresh happens here.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // restart the progress updater
                    refreshPlaybackUi();
                }
            }
        }
    }
    
    /**
     * Records the text in statusText even when no title view exists, so onSaveInstanceState and
     * the comparisons with no_track see it; the view lookup is cached until onStop or playTrack
     * clears it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Caches the time view on first use; if the layout has no such view, the text is silently
     * dropped. setTotalTimeText below works the same way.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }
    
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }
    
    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, scrolls
     * to the saved list position, and then consumes any pending auto-play. It returns at once if
     * the recycler view is missing.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        
        // A null adapter marks the first population; later calls keep the adapter and only replace
        // its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504969));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        // scroll to the last spot the list was scrolled to
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        // listIndex is written by savePlaybackState into this activity's own getPreferences store,
        // not the named store that holds the shuffle and repeat modes.
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        // Pending auto-play is consumed only once the service is known; before that,
        // onServiceConnected handles it.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylistTest = audioService.getPlaylist();
                boolean playingPlaylistTest = playlist.isSameAs(servicePlaylistTest);
                
                // Plays only if the service is stopped, or paused on a different playlist. A track
                // of this playlist that is playing or paused is left alone, yet the request is
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylistTest))
                {
                    playTrack(autoPlayTrack);
                }
                
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending)
            {
                Playlist servicePlaylistTest = audioService.getPlaylist();
                boolean playingPlaylistTest = playlist.isSameAs(servicePlaylistTest);
                
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylistTest))
                {
                    playTrack(0);
                }
                
                refreshPending = false;
            }
        }
    }
    
    /**
     * Named store holding the REPEAT_MODE and PLAYLIST_MODE keys; it is separate from the
     * getPreferences store that holds the list position.
     */
    private SharedPreferences getActivityPreferences()
    {
        return this.getSharedPreferences("com.velrorio.raja_blmlih.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file, passing the largest acceptable
     * age in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to playlistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        // launch the playlist manager to load the playlist
        Intent loadIntent = new Intent("com.velrorio.raja_blmlih.Audio504969.PlaylistManager.action.LOAD", null, this, Audio504969_PlaylistManager.class);
        loadIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504969_playlist.json");
        loadIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }
    
    /**
     * From API 23, writing system settings needs the user-granted permission that
     * Settings.System.canWrite reports; on older releases this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Builds the row menu. The group id picks the action and the item id carries the track index,
     * and onContextItemSelected reads both back. Nothing is added for an index the playlist
     * rejects.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int selectedItem)
    {
        if (playlist != null && playlist.isValidIndex(selectedItem))
        {
            AudioItem item = playlist.getItem(selectedItem);
            // The track-info entry (group 6) is offered only for a real item; a null item still
            // gets the sound and share entries under a generic header.
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                
                contextMenu.add(6, selectedItem, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also needs telephony; notification and alarm entries depend only
            // on their flags.
            if (contextRingtoneEnabled)
            {
                if (isPhoneCapable())
                {
                    contextMenu.add(1, selectedItem, 0, R.string.audio_context_menu_ringtone);
                }
            }
            
            if (contextNotificationEnabled)
            {
                contextMenu.add(2, selectedItem, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (contextAlarmEnabled)
            {
                contextMenu.add(3, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (contextShareEnabled)
            {
                contextMenu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Counts the device as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; without
     * a TelephonyManager it stays true.
     */
    private boolean isPhoneCapable()
    {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                phoneCapable = false;
            }
        }
        
        return phoneCapable;
    }
    
    /**
     * False for a null or empty file name, or with no cache service bound; otherwise checks that
     * the file exists at the path the cache service gives for that name.
     */
    private boolean hasCacheFile(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }
    
    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the player's current state for every playlist item. It returns whether any record changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads it with no null check.
         */
        Audio504969 activity;
        
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Stays false unless some record is rewritten; only a change triggers the list redraw.
            boolean anyItemChanges = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both switches are read once per run. cacheEnabled decides whether a cached file
                // counts as present; queueEnabled allows queued downloads to start.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isDownloadAllowed();
                
                if (activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    
                    AudioItem currentItem;
                    // When the service plays another playlist, an empty item is used. current is
                    // read only together with playingPlaylist, so whatever the empty item matches
                    // has no effect.
                    if (playingPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop stops
                    // the pass between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String source = playlistItem.uri;
                            boolean current = playlistItem.matches(currentItem);
                            
                            if (activity.audioCacheService.isTracked(source))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(source);
                                // A record marked complete whose file is missing, or whose cache
                                // is disabled, is marked incomplete again so a later download can
                                // replace it.
                                if (cacheItem.complete)
                                {
                                    if (!(cacheEnabled && activity.hasCacheFile(cacheItem.fileName)))
                                    {
                                        // downloaded file wasn't found, so clear status and restart download
                                        activity.audioCacheService.setComplete(source, false);
                                        anyItemChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.hasCacheFile(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setComplete(source, true);
                                    }
                                    else
                                    {
                                        // downloaded file wasn't found, so clear status and let a download restart later
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    
                                    anyItemChanges = true;
                                }
                                
                                // status comes from the record fetched at the top of this item.
                                CacheItem.CacheState status = cacheItem.state;
                                
                                // A queued record starts downloading only when downloads are
                                // allowed and the item is downloadable and not a live stream;
                                // otherwise it stays queued.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        // start the queued download
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !current))
                                {
                                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                    anyItemChanges = true;
                                }
                            }
                            
                            // update the cache with the current state if this is the current item
                            if (playingPlaylist && current)
                            {
                                CacheItem.CacheState status = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                
                                if (status != CacheItem.CacheState.NONE)
                                {
                                    activity.audioCacheService.setStatus(source, status);
                                    anyItemChanges = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // loop through the playlist updating downloads in the cache
                    int itemCount = activity.playlist.size();
                    // Without a service there is no current track to record, so this loop only
                    // fixes the complete and DOWNLOADED records, and skips untracked items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String source = playlistItem.uri;
                            if (!activity.audioCacheService.isTracked(source))
                            {
                                continue;
                            }
                            
                            CacheItem cacheItem = activity.audioCacheService.getItem(source);
                            if (cacheItem.complete)
                            {
                                if (cacheEnabled && activity.hasCacheFile(cacheItem.fileName))
                                {
                                    continue;
                                }
                                
                                activity.audioCacheService.setComplete(source, false);
                                anyItemChanges = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.hasCacheFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setComplete(source, true);
                                }
                                else
                                {
                                    // downloaded file wasn't found, so clear status and let a download restart later
                                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                }
                                
                                anyItemChanges = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            
            // The boolean is boxed into the Object result and unboxed again in onPostExecute.
            return anyItemChanges;
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean anyItemChanges = (boolean) result;
            // No redraw after cancellation, when nothing changed, or once the recycler view is
            // gone.
            if (!isCancelled() && anyItemChanges && activity.recyclerView != null)
            {
                // redraw the list with the updated state
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled()
        {
        }
    }
    
    /**
     * Maps a RingtoneManager type to its label for toasts. Any value other than the ringtone,
     * notification or alarm type throws IllegalArgumentException, so callers must pass one of
     * those three.
     */
    private String getSoundTypeName(int soundType)
    {
        int stringId;
        
        switch (soundType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        
        return getString(stringId);
    }
    
    /**
     * Builds the share text for an item. With a title, any album, artist and year are added in
     * that order inside parentheses; a remote item also gets its uri after a space. Without a
     * title only the uri is used. The result is wrapped in the listening_to string, or is empty
     * when nothing was found.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String trackName = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            trackName = item.title;
            
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            
            // Worked example: title "Song", empty album, artist "Band", year "1999" gives "Song
            // (Band, 1999)"; with only the year it gives "Song (1999)"; with no tags the title
            // stays "Song".
            if (hasAlbum || hasArtist || hasYear)
            {
                // include any tag metadata that is there
                String title = trackName;
                title += " (";
                if (hasAlbum)
                {
                    title += album;
                    
                    if (hasArtist)
                    {
                        title += ", ";
                        title += artist;
                    }
                    
                    if (hasYear)
                    {
                        title += ", ";
                        title += year;
                    }
                }
                else if (hasArtist)
                {
                    title += artist;
                    
                    if (hasYear)
                    {
                        title += ", ";
                        title += year;
                    }
                }
                else if (hasYear)
                {
                    title += year;
                }
                
                title += ")";
                trackName = title;
            }
            
            // The uri is appended after the tags, separated by a space.
            if (item.isRemote())
            {
                // include the source address
                String dash = "";
                if (trackName.length() > 0)
                {
                    dash = " ";
                }
                trackName += dash;
                trackName += item.uri;
            }
        }
        else
        {
            // A titleless item falls back to its uri alone; tags and the remote uri suffix are not
            // used on this path.
            if (item != null)
            {
                String source = item.uri;
                if (source != null && source.length() > 0)
                {
                    trackName = item.uri;
                }
            }
        }
        
        // An empty result is not wrapped, so callers can test for length 0 and substitute the app
        // name.
        String text = trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
        return text;
    }
    
    /**
     * Handles the row menu: the group id selects the action and the item id is the track index.
     * Each known group returns true even when its guards let nothing happen; unknown groups and
     * INVALID_POSITION go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu actions
        int audioItemId = item.getItemId();
        if (audioItemId != AdapterView.INVALID_POSITION)
        {
            switch (item.getGroupId())
            {
                // Track info: the item is stored and the progress dialog 3 is shown, and
                // onPrepareDialog for id 3 starts the metadata fetch from trackInfoItem.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(audioItemId);
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            
                            trackInfoItem = trackItem;
                            
                            showDialog(3);
                        }
                    }
                    
                    return true;
                }
                // Groups 1 to 3 share one flow. If system settings are writable, the
                // storage-permission step runs next; otherwise the user is first sent to the
                // write-settings screen, and onActivityResult resumes with the storage step. The
                // group number travels through both steps as the request code that selects the
                // sound type.
                case 1:
                {
                    if (contextRingtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(1, audioItemId);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(1, audioItemId);
                        }
                    }
                    
                    return true;
                }
                case 2:
                {
                    if (contextNotificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(2, audioItemId);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(2, audioItemId);
                        }
                    }
                    
                    return true;
                }
                case 3:
                {
                    if (contextAlarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(3, audioItemId);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(3, audioItemId);
                        }
                    }
                    
                    return true;
                }
                // Share: the text comes from getNowPlayingText for the selected row, or, when that
                // is empty, names the app; a missing playlist or item shows a toast instead.
                case 4:
                {
                    if (contextShareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem playlistItem = playlist.getItem(audioItemId);
                            if (playlistItem != null)
                            {
                                String message = getNowPlayingText(playlistItem);
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                    
                    return true;
                }
                // Both groups simply play the track, like a row tap.
                case 14:
                case 15:
                {
                    playTrack(audioItemId);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    return true;
                }
                // Download only: handled by the bound cache service, or by a DOWNLOAD intent to
                // AudioCacheService with AUTOPLAY false when it is not bound. Live streams and
                // items that are not downloadable are ignored.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(audioItemId);
                        if (playlistItem != null)
                        {
                            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(playlistItem.uri);
                                }
                                else
                                {
                                    boolean doAutoPlay = false;
                                    Intent downloadIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", playlistItem.uri);
                                    downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", doAutoPlay);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    
                    return true;
                }
                // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent
                // and handed to the cache service as its completion callback, so playback starts
                // only after the file is ready.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(audioItemId);
                        if (playlistItem != null)
                        {
                            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                            {
                                // PendingIntent.getService returns an existing token when both the
                                // request code and an equal Intent match one already issued, so
                                // these IdGenerator codes decide whether earlier callbacks are
                                // reused.
                                int requestCode = IdGenerator.next();
                                
                                Playlist servicePlaylist = playlist;
                                String title = playlistItem.title;
                                
                                // download the file and play it when ready
                                Intent playIntent = new Intent("com.velrorio.raja_blmlih.audio.action.PLAY", null, this, AudioService.class);
                                // The intent names the playlist by id and manager prefix, and the
                                // track by index, and carries the title for display.
                                playIntent.putExtra("com.velrorio.raja_blmlih.extra.TRACK_INDEX", audioItemId);
                                playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                                
                                if (servicePlaylist != null)
                                {
                                    playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_ID", servicePlaylist.id);
                                }
                                
                                playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_MANAGER_PREFIX", Audio504969_PlaylistManager.getActionPrefix());
                                
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.velrorio.raja_blmlih.extra.TITLE", title);
                                }
                                
                                // A nested PendingIntent that reloads this screen's playlist file
                                // is sent along, for use by whoever receives the play intent.
                                Intent loadIntent = Audio504969_PlaylistManager.createLoadIntent(this, "Audio504969_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                
                                // A null token means no callback could be built, so nothing is
                                // downloaded and a toast reports the failure.
                                if (pendingIntent != null)
                                {
                                    // download and call back to play the track
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.downloadWithOptions(playlistItem.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        boolean doPlay = true;
                                        PendingIntent finalIntent = pendingIntent;
                                        Intent downloadIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", playlistItem.uri);
                                        downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", doPlay);
                                        downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT", finalIntent);
                                        startService(downloadIntent);
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    
                    return true;
                }
                // Cancelling a download needs the bound cache service; with no service this group
                // does nothing.
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem playlistItem = playlist.getItem(audioItemId);
                        if (playlistItem != null)
                        {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    
                    return true;
                }
                // Restart from the beginning: the current track of the service's playlist is also
                // seeked to 0 in the player; for any other track only the stored progress is
                // reset, and only when the cache service is bound. The list is redrawn only if
                // something changed.
                case 18:
                {
                    boolean modified = false;
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // isSameAs checks that the service plays this playlist, and isCurrentIndex
                        // checks that the row is its current track.
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(audioItemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            
                            audioService.seekTo(0);
                            
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(audioItemId), 0);
                            }
                            
                            modified = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(audioItemId), 0);
                            modified = true;
                        }
                        
                        if (modified)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    
                    return true;
                }
                // Delete the cached file: direct call when the cache service is bound, otherwise a
                // DELETE intent to AudioCacheService.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(audioItemId);
                        if (playlistItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(playlistItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.velrorio.raja_blmlih.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", playlistItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    
                    return true;
                }
                // Pause applies only to the row that is the current track of the service's
                // playlist; on any other row nothing happens.
                case 16:
                {
                    boolean pause = false;
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            if (playlist.isCurrentIndex(audioItemId))
                            {
                                pause = true;
                            }
                        }
                    }
                    
                    if (pause)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    
                    return true;
                }
                // Stop follows the same rule as pause: it acts only on the service's current track
                // of this playlist.
                case 17:
                {
                    boolean stop = false;
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            if (playlist.isCurrentIndex(audioItemId))
                            {
                                stop = true;
                            }
                        }
                    }
                    
                    if (stop)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    
                    return true;
                }
                default:
                    break;
            }
        }
        
        return super.onContextItemSelected(item);
    }
    
    /**
     * Negative positions are ignored; any other position goes to playTrack, which checks the
     * adapter itself.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Registered in onStart for the two SetRingtoneService results; both branches currently take
     * no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velrorio.raja_blmlih.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Asks SetRingtoneService to set the item as the given sound type after these checks in order:
     * external storage mounted, playlist present, valid index, not a live stream, and telephony
     * available when the type is ringtone. Each failed check shows its own toast instead.
     */
    private void setAudioAsSound(int itemId, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId))
                {
                    item = playlist.getItem(itemId);
                }
                
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed on a device without telephony;
                        // only the ringtone needs it.
                        if (isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder and the sound type are passed to the
                            // service; its result arrives as a broadcast to SetRingtoneReceiver.
                            setIntent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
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
        }
        else
        {
            String typeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * First step for a device without write-settings access. It stores the request, asks for
     * confirmation, and on OK opens the system write-settings screen, whose return lands in
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int itemId)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int id)
                              {
                                  switch (id)
                                  {
                                      case Dialog.BUTTON_POSITIVE:
                                      {
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package uri opens the settings entry of this app
                                          // rather than a general list.
                                          Uri packageUri = Uri.parse("package:com.velrorio.raja_blmlih");
                                          intent.setData(packageUri);
                                          startActivityForResult(intent, 50);
                                          break;
                                      }
                                      case Dialog.BUTTON_NEGATIVE:
                                      default:
                                      {
                                          // Cancel, back, and any other button all drop the
                                          // pending request, so onActivityResult never resumes it.
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }
    
    /**
     * The same click listener serves both buttons and tells them apart by the button id it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener);
        builder.create().show();
    }
    
    /**
     * Second step: with storage permission already granted, it sets the sound at once and clears
     * the pending request. Otherwise it asks for the permission, with a rationale dialog when the
     * platform advises one, using requestCode so that onRequestPermissionsResult can map the grant
     * back to the sound type.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int itemId)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;
        
        int permissionCheckWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int id)
                                      {
                                          switch (id)
                                          {
                                              case Dialog.BUTTON_POSITIVE:
                                              {
                                                  // pendingRequestCode equals requestCode here, set at
                                                  // the top of this method.
                                                  ActivityCompat.requestPermissions(Audio504969.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                  break;
                                              }
                                              case Dialog.BUTTON_NEGATIVE:
                                              default:
                                              {
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing but still clears the pending state.
            switch (requestCode)
            {
                case 1:
                    setAudioAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Completes the storage-permission step for codes 1 to 3, using the track index saved in
     * pendingTrackIndex. An empty grantResults array counts as denied. The pending state is
     * cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Shows dialog 2 for item with optional stream details. The lookup state is cleared at once,
     * so a finished lookup is not saved as in progress. The text fields are set on the handler's
     * thread just before showDialog(2), whose onPrepareDialog copies them into the views.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        
        // show the info in the UI thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the progress dialog 3 before the info dialog opens.
                    removeDialog(3);
                    
                    String album = "";
                    String artist = "";
                    String year = "";
                    String shoutcast = "";
                    
                    // != compares references, so only the very object returned by
                    // StreamInfo.empty() counts as no stream info.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        // With a song title from the stream, the dialog title is the item title, a
                        // blank line and the song: "Radio" and "Tune" give "Radio", an empty line,
                        // then "Tune". An empty song title leaves just the item title.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
                        
                        // A non-zero status reads as online, 0 as offline; the listener counts and
                        // bitrate follow on separate lines.
                        int statusId = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        
                        shoutcast = getString(statusId) + newline +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    
                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those sections; only the stream-status text and the item description
                    // can appear.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    // A new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    
                    showDialog(2);
                    
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * A null url returns false, so a live stream with no uri never starts a metadata fetch.
     */
    private boolean isNotLastBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * Track-info step that ends the lookup: with the task and the item cleared, a finished lookup
     * is no longer saved as GettingTrackInfo.
     */
    void resetTrackInfoState()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }
    
    /**
     * Track-info step run once the six fields are set: a new info dialog starts scrolled to the
     * top, and a dialog view that already exists gets the new texts as onPrepareDialog(2) shows
     * them.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
        // With no dialog view yet, only the fields change, and onPrepareDialog uses them when
        // dialog 2 is next shown.
        if (trackInfoView != null)
        {
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        }
    }
    
    /**
     * Shows the heading, divider line and text of one section together, or hides all three with
     * GONE when the text is null or empty so the section takes no space. Requires trackInfoView to
     * be non-null.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text)
    {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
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
        TextView textView = trackInfoView.findViewById(textId);
        if (textView != null)
        {
            textView.setText(text);
            textView.setVisibility(visibility);
        }
    }
    
    /**
     * Track-info step that prepares dialog 2 without reading the fields, which may still hold the
     * previous track: it ends the lookup again and closes the spinner.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoTask = null;
        trackInfoItem = null;
        removeDialog(3);
    }
    
    /**
     * Expands the refresh item's action view if the menu exists; otherwise it records the request
     * in progressPending so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation()
    {
        boolean pending = true;
        
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            
            pending = false;
        }
        
        progressPending = pending;
    }
    
    /**
     * Clears progressPending even when there is no menu item, so a later menu creation does not
     * restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        progressPending = false;
    }
    
    /**
     * Mirrors AudioService broadcasts in the control bar. It is registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback from another playlist never changes these controls.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            
            if ("com.velrorio.raja_blmlih.broadcast.STATE_CHANGED".equals(intentAction))
            {
                String stateName = intent.getStringExtra("com.velrorio.raja_blmlih.extra.STATE");
                intent.getIntExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must name a PlaybackState constant; valueOf throws for an
                // unknown or missing name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // A new track is loading: its title is shown, the pause button appears, any
                    // blink stops, and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                        
                    case Stopped:
                    {
                        // The seek bar is looked up again because onStop clears the reference.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        
                        // A status other than no_track is blanked; a null status or the no_track
                        // text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    
                    // refreshPlaybackUi restarts the once-a-second progress updater that stopped
                    // when playback last paused or stopped.
                    case Playing:
                        // update the progress and timer
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                        
                    // Pausing shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                        
                    default:
                        break;
                }
                
                // Every state change redraws the list so the rows show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velrorio.raja_blmlih.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.velrorio.raja_blmlih.extra.SEEK_POSITION", 0);
                    
                    // format the time text and display it
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.velrorio.raja_blmlih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                String nowPlayingText = intent.getStringExtra("com.velrorio.raja_blmlih.extra.NOW_PLAYING_TEXT");
                String nowPlayingStatus;
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    nowPlayingStatus = nowPlayingText;
                    
                    // Example: with the service stopped and "Error" showing, a new text "Song"
                    // sets the title to an empty string; with no_track showing, "Song" is shown.
                    // An empty or missing text always shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        // keep the current status message when playback has stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingStatus = "";
                        }
                    }
                }
                else
                {
                    nowPlayingStatus = getString(R.string.no_track);
                }
                
                setTrackTitle(nowPlayingStatus);
            }
            else if ("com.velrorio.raja_blmlih.broadcast.TRACK_CHANGED".equals(intentAction))
            {
            }
            else if ("com.velrorio.raja_blmlih.broadcast.ERROR".equals(intentAction))
            {
                // display the error message
                String errorMessage = intent.getStringExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE");
                // Errors reuse the title line; a null message leaves the title unchanged.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Its onReceive has no body, so it reacts to nothing it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Passes a freshly loaded playlist to the service while keeping the service's current track
     * selected in it. If the service holds some other playlist, it returns early and leaves the
     * service untouched; with a null service playlist, the loaded one is handed over directly.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.sync() is a static call made before the comparisons below.
                Playlist.sync();
                if (!servicePlaylist.matches(playlist))
                {
                    // When the service's playlist does not match, it must still be the same
                    // playlist by isSameAs as the loaded one; otherwise the service keeps playing
                    // its own and nothing is handed over.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }
                    
                    // keep the track the service is playing selected in the loaded playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is searched in the loaded
                    // playlist, first as an item and then by uri, giving -1 if neither finds it.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    
                    // An index that is not valid leaves the loaded playlist's own current index in
                    // place.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                
                // The loaded playlist takes over the service's playback state before the handoff.
                loadedPlaylist.playerState = audioService.getState();
            }
            
            // update the audioService playlist
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Applies playlist-manager results. A loaded or expanded playlist replaces the playlist field,
     * gets the stored shuffle and repeat modes, is synced into the service and shown. A failed
     * load triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.velrorio.raja_blmlih.Audio504969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // playingPlaylist is decided against the old playlist, before it is replaced: true
                // when the service exists and either has no playlist or has this one.
                boolean playingPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    playingPlaylist = false;
                }
                
                // use the existing repeat mode as the load mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist loadedPlaylist = Audio504969_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist and UI as they are.
                if (loadedPlaylist != null)
                {
                    // The stored modes overwrite whatever modes the loaded file carried, so the
                    // indicators and the playlist agree.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    // populate the playlist
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    
                    // update the audioService with the loaded playlist
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    // refresh the UI showing the state of playback right now
                    refreshPlaybackUi();
                    
                    // After the UI refresh, a paused service playing this playlist starts the time
                    // blink again.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // make the time blink to indicate paused state
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.velrorio.raja_blmlih.Audio504969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // populate the playlist
                expandPlaylist();
            }
            else if ("com.velrorio.raja_blmlih.Audio504969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Same steps as PLAYLIST_LOADED, except that the manager saves after expanding and
                // the playback UI is not refreshed here.
                boolean playingPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    playingPlaylist = false;
                }
                
                // use the existing repeat mode as the load mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist loadedPlaylist = Audio504969_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    // populate the playlist
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // update the audioService with the loaded playlist
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // Runs even when no playlist arrived, so the animation started by expandPlaylist
                // always ends on this broadcast.
                stopRefreshAnimation();
            }
            else if ("com.velrorio.raja_blmlih.Audio504969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else if ("com.velrorio.raja_blmlih.Audio504969.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusName = intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws if the STATUS extra names no PlaylistStatus constant; only
                    // ERROR_EXPANDING stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * Acts only once currentTimeView has been looked up; then it stops the timer and leaves the
     * time visible.
     */
    private void stopTimeBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Rebuilds the playlist from the resource arrays through the manager: an expander set up with
     * this screen's path and stored modes becomes the manager's current playlist, then an EXPAND
     * intent names the arrays to read. The manager answers with PLAYLIST_EXPANDED or ERROR, and
     * the refresh animation runs until then.
     */
    void expandPlaylist()
    {
        Intent loadIntent = new Intent("com.velrorio.raja_blmlih.Audio504969.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504969_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio504969/playlist_945686_833103_504969";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        
        // Stored in the manager's static slot before the EXPAND intent goes out; the
        // PLAYLIST_EXPANDED handler later reads the result back through getCurrentPlaylist.
        Audio504969_PlaylistManager.setCurrentPlaylist(expander.build());
        
        // The four arrays give each track's file, title, description and type, and should be read
        // index for index.
        loadIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504969_track_files);
        loadIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504969_track_titles);
        loadIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504969_track_descriptions);
        loadIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504969_track_types);
        
        loadIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504969_playlist.json");
        // The manager saves the expanded playlist under the file name above, so PLAYLIST_EXPANDED
        // does not save it again.
        loadIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        
        startRefreshAnimation();
    }
    
    /**
     * Brings the whole control bar in line with the service. When it plays this playlist, the bar
     * is enabled, the duration, position and title are shown, user seeks are wired up and the
     * updater is scheduled if playing. Otherwise the bar is disabled and reset to 0:00 with the
     * no_track title.
     */
    private void refreshPlaybackUi()
    {
        // Looked up again on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                
                // Before the player is prepared, duration and position are not read, so the bar
                // only resets to 0.
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    
                    // The title is rewritten only when no title view is cached, no status text
                    // exists yet, or the status shows no_track; an error message set earlier stays
                    // visible otherwise.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        
                        currentTimeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        
                        currentTimeText = "0:00";
                    }
                    
                    setCurrentTimeText(currentTimeText);
                    
                    int totalTime = audioService.getDuration();
                    String totalTimeText;
                    if (totalTime != -1)
                    {
                        totalTimeText = TimeFormatter.format(totalTime);
                    }
                    else
                    {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);
                    
                    // Schedules the first tick of progressUpdater, which keeps itself going while
                    // playback lasts.
                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // track not playing
                    seekBar.setProgress(0);
                }
                
                // register the callback
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the player, and only while the service plays this
                        // playlist; the time label still follows the thumb otherwise.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                String progressText = TimeFormatter.format(progress);
                                setCurrentTimeText(progressText);
                            }
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                
                // show the pause button only if it's actually playing
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Without a service, or with the service on another playlist, the bar is cleared
                // and the list is redrawn so no row looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                
                updatePlayPauseButtons(false);
                
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String noTrack = getString(R.string.no_track);
                setTrackTitle(noTrack);
                
                stopTimeBlink();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Exactly one of play and pause is visible; pause shows only when playing is requested and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing && isPlayingCurrentPlaylist())
        {
            playing = true;
        }
        else
        {
            playing = false;
        }
        
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            if (playing)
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
     * False with no service, no playlist, or a service holding another playlist; most UI decisions
     * in this class go through it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Publishes the current playlist to the manager's static slot and asks it to save it to the
     * playlist file; the PLAYLIST_SAVED broadcast that follows is ignored.
     */
    private void savePlaylist()
    {
        // save the expanded playlist
        Intent saveIntent = new Intent("com.velrorio.raja_blmlih.Audio504969.PlaylistManager.action.SAVE", null, this, Audio504969_PlaylistManager.class);
        saveIntent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME", "Audio504969_playlist.json");
        
        Audio504969_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(saveIntent);
    }
    
    /**
     * Reads REPEAT_MODE from the named store with OFF as default. The playlist, service and OFF
     * fallbacks apply only when no preferences object is returned, since a found store always
     * yields a mode. An unknown stored name makes valueOf throw.
     */
    Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences settings = getActivityPreferences();
        
        Playlist.RepeatMode mode = null;
        if (settings != null)
        {
            String repeatModePreference = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModePreference);
        }
        
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    /**
     * Same as getRepeatMode for the PLAYLIST_MODE key with SEQUENTIAL as default and fallback.
     */
    Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences settings = getActivityPreferences();
        
        Playlist.ShuffleMode mode = null;
        if (settings != null)
        {
            String shuffleModePreference = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModePreference);
        }
        
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional toast. Choosing
     * SHUFFLE shuffles the playlists again.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is reshuffled only when hasSameOrder reports that its
                // order differs from the activity's, so a playlist the two fields share is
                // shuffled once.
                boolean reShuffle = true;
                if (playlist != null)
                {
                    if (servicePlaylist.hasSameOrder(playlist))
                    {
                        reShuffle = false;
                    }
                }
                if (reShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null)
        {
            SharedPreferences.Editor editor = activityPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the mode synchronously, so getShuffleMode reads the new value
                // right away.
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    /**
     * Null or empty messages are ignored; the reused toast takes each new text, so quick taps
     * replace one message instead of queueing several.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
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
    
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                // SHUFFLE only re-tints the current image; the other modes also restore the plain
                // shuffle drawable before tinting it inactive.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator, stores the
     * mode under REPEAT_MODE with commit and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        
        SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null)
        {
            SharedPreferences.Editor editor = activityPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode that uses the repeat-one drawable; ALL_TRACKS and
                // ONE_TRACK are tinted active, and OFF and unknown modes inactive.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Saves the first fully visible row as listIndex, read back by updatePlaylistView, plus the
     * playlist's player state and current index, in this activity's own preferences. Nothing is
     * saved without a layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // save the current scroll position of the list
            int currentItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list; the top row is saved
            // instead.
            if (currentItem == -1)
            {
                currentItem = 0;
            }
            
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentItem);
                    
                    // save the player state and the track position
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Sets up the screen in order: inflated controls, button listeners, list, restored dialog and
     * status state, auto-play request, playlist source, volume stream and toolbar colours. The
     * playlist is built here only when it is not expandable; otherwise it arrives later through a
     * manager broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Needed before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio504969_activity_title);
        
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to NO_ID, the inflated layout keeps the id from its own
            // layout file.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            
            if (inflatedView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        
        // assign the play button listener
        if (playButton == null)
        {
            // Each control button sends its clicks to onClick, which dispatches on the view id.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        // assign the pause button listener
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // assign the previous button listener
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        // assign the next button listener
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        // assign the shuffle indicator listener
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }
        
        // set up the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Looked up once; the share fallbacks pass it to AppInfo.getAppName.
        if (appLabelResId == -1)
        {
            appLabelResId = AppInfo.getLabelResId(this);
        }
        
        boolean restoringTrackInfo;
        // restoringTrackInfo ends up true when the info dialog was showing or a lookup was in
        // progress, and then decides below how old a loaded playlist may be.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved GettingTrackInfo item means the lookup was still running when the state was
            // saved.
            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Restores the refresh animation request and the expandable flags, so the menu comes
            // back the same without asking the manager again.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreation after rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            // if present, it indicates to auto-play the numbered track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        refreshPending = false;
        // When the manager is not busy, an expandable playlist is requested from it, and a plain
        // one is built here from the resource arrays and shown at once. When the manager is
        // already loading or expanding, no new request is sent and its broadcast delivers the
        // playlist.
        if (!Audio504969_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504969_track_types, R.array.Audio504969_track_files);
            
            // 86400000 ms is 24 x 60 x 60 x 1000, one day; 0 asks for a reload at once.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                
                // reload at once when track info is being shown or fetched, otherwise accept a day-old playlist
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Built synchronously from the four resource arrays, with the same path, expand
                // mode and stored modes that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio504969/playlist_945686_833103_504969";
                
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio504969_track_files, R.array.Audio504969_track_titles, R.array.Audio504969_track_descriptions, R.array.Audio504969_track_types);
                
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                
                playlist = trackExpander.build();
                
                updatePlaylistView();
            }
        }
        else
        {
            // After recreation the restored flags are kept; a fresh launch works them out again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio504969_track_types, R.array.Audio504969_track_files);
                
                needRefreshAction = playlistExpandable;
            }
            
            // A running expansion gets its animation back; the request is kept in progressPending
            // until the menu exists.
            if (Audio504969_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        
        // tell the volume controls to operate the music channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // The default display's rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        
        // Colours come from the toolbar theme until onToolbarSwatchReady supplies swatch colours.
        applyToolbarTheme(-1);
    }
    
    /**
     * Dialog 2 is the track-info dialog built on a fresh trackInfoView, and dialog 3 is the
     * indeterminate progress dialog shown during a metadata lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel end the showing state, so it is not restored
                                // after recreation.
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
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back on the spinner cancels the running fetch with interruption, ends the lookup
                // so it is not saved, and discards the dialog. With no task set, cancelling leaves
                // those fields alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * For dialog 2, copies the saved texts into trackInfoView each time it is shown; for dialog 3,
     * starts the metadata fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Nothing is filled when the dialog is shown without showingTrackInfo set or before
            // its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream-status and description sections each follow one
                // pattern: with text, heading, line and text are made visible; with null or empty
                // text, all three are set to GONE.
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
                // Only a non-empty description with its text view present restores the saved
                // scroll offset, then returns.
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
                        
                        // restore the scroll position once the text is laid out
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        }
        else if (id == 3)
        {
            // Starts the fetch for trackInfoItem: stream info for live streams that have not
            // failed before, tags from the asset file for bundled tracks, and tags read from the
            // URL for everything else. Each result ends in showDialog(2). With no item the spinner
            // is removed and a toast says so.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    // get metadata from the stream unless it failed before
                    if (isNotLastBadHtml(trackItem.uri))
                    {
                        // Kept set while the fetch runs, so onSaveInstanceState still records the
                        // lookup.
                        trackInfoItem = trackItem;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio504969_StreamInfoCallback(this, trackItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    
                    showTrackInfo(trackItem, StreamInfo.empty());
                    return;
                }
                
                // Other items read their tags: bundled assets through an asset file descriptor,
                // anything else through the uri.
                trackInfoItem = trackItem;
                TrackInfoCallback metadataListener = new Audio504969_TagsCallback(this, trackItem);
                
                if (trackItem.isAsset())
                {
                    // read the tags from the bundled asset
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String source = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the uri: folder "music"
                        // with uri "a.mp3" gives "music/a.mp3"; a null or empty folder leaves
                        // "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the lookup is ended and a runnable that
                        // shows the title only is posted instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio504969_TitleOnlyRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                
                FileInfoTask urlTask = new FileInfoTask(metadataListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
                return;
            }
            
            // With no item to look up, an error runnable is posted.
            if (handler != null)
            {
                handler.post(new Audio504969_TrackInfoErrorRunnable(this));
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Binds the player service unless already bound or requested, registers the three local
     * receivers, and refreshes the control bar. onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Read again at each start, so a preference change made while stopped is picked up.
        streamType = PodcastPreferences.getPlayerType(this);
        
        // bind to the service if not bound
        if (!serviceBound && !serviceStarted)
        {
            // Marked before bindService so that playTrack and later onStart calls do not bind a
            // second time while the connection is still pending.
            serviceStarted = true;
            // The START action with PLAYER_TYPE 0 goes to AudioService; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playIntent = new Intent("com.velrorio.raja_blmlih.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.velrorio.raja_blmlih.extra.PLAYER_TYPE", 0);
            
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receivers are created only while their field is null, and onStop nulls each one after
        // unregistering it, so every start registers each receiver once.
        if (audioServiceReceiver == null)
        {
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
        
        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrorio.raja_blmlih.SetRingtoneService.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        // Listens for every playlist-manager result; ERROR covers load, save and expand failures.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velrorio.raja_blmlih.Audio504969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrorio.raja_blmlih.Audio504969.PlaylistManager.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // make sure the seek bar and button are correct
        refreshPlaybackUi();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // save the current scroll position of the list
        savePlaybackState();
        
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change is under way.
        retainingInstance = false;
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds the player, unregisters all three receivers, and drops the cached views
     * so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable)
        {
            if (!Audio504969_PlaylistManager.isSavingOrExpanding(this))
            {
                // save the expanded playlist
                savePlaylist();
            }
        }
        
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // unbindService is also called when a bind was only requested, and both flags are reset so
        // onStart binds again.
        if (serviceBound || serviceStarted)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Clearing these makes setTrackTitle, the Stopped handler and refreshPlaybackUi look the
        // views up again after the next start.
        trackTitleView = null;
        seekBar = null;
        
        // Stops the refresh animation and the time blink that depend on views this stop leaves
        // behind.
        stopRefreshAnimation();
        stopTimeBlink();
    }
    
    /**
     * Cancels any metadata fetch and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * When returning from the stopped state with an expandable playlist, it reads the manager's
     * saved status: EXPANDED expands again from the resource arrays, and SAVED reloads the saved
     * file, accepting one up to 24 x 60 x 60 x 1000 = 86,400,000 ms (one day) old. Any other
     * status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.reset();
            
            PlaylistStatus status = Audio504969_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
        }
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
    
    /**
     * Writes the keys that onCreate reads back. The lookup item is stored only while a lookup is
     * in progress, and the dialog's scroll offset only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The offset is read from the live scroll view, so a reopened dialog returns to the same
        // spot; without it onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    /**
     * Request code 50 returns from the write-settings screen. The result code is not used;
     * permission is checked again, and when granted the pending request moves on to the
     * storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case (50):
            {
                boolean hasPermission = canWriteSettings();
                if (hasPermission)
                {
                    // Both pending values must still be set; a cancel path in between leaves them
                    // at -1 and the flow ends here.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                
                break;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Loads the content ad again once the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Dispatches control-bar taps by view id: play, pause and stop go to the service; previous and
     * next go to the service when it plays this playlist and otherwise only move the list's
     * selection; the shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            // Play hands the playlist to the service and starts the playlist's current index, or 0
            // with no playlist, without changing the service's autoplay setting.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // start playing the selected track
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
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Without the service on this playlist, previous only moves the playlist's current
                // index and redraws the list; nothing plays.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    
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
            else if (viewId == R.id.next)
            {
                // Next follows the same rule, marking the move as MANUAL for the playlist.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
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
            else if (viewId == R.id.indicator_shuffle)
            {
                // toggle between shuffling and sequential mode
                Playlist.ShuffleMode currentMode = getShuffleMode();
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any mode other
                // than SEQUENTIAL switches to SEQUENTIAL.
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                }
                else
                {
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // toggle between repeat modes
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                switch (currentMode)
                {
                    case OFF:
                    {
                        String toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        String toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        String toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Inflates the options menu, keeps the share item visible on the bar when sharing is enabled,
     * and keeps the refresh item only while needRefreshAction is set. The base-class overload
     * receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            // A refresh requested before the menu existed starts now that refreshMenuItem is set.
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int currentShuffleIndex;
                
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    currentShuffleIndex = R.id.shuffle_mode_off;
                }
                else
                {
                    currentShuffleIndex = R.id.shuffle_mode_on;
                }
                
                MenuItem currentShuffleMode = shuffleSubMenu.findItem(currentShuffleIndex);
                if (currentShuffleMode != null)
                {
                    currentShuffleMode.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        
        // check the current repeat mode
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                // OFF, and any mode not listed below, checks the repeat-off entry.
                int currentRepeatItem = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        currentRepeatItem = R.id.repeat_mode_single;
                        break;
                        
                    case ALL_TRACKS:
                        currentRepeatItem = R.id.repeat_mode_all;
                        break;
                        
                    default:
                        break;
                }
                
                MenuItem currentRepeatMode = repeatSubMenu.findItem(currentRepeatItem);
                if (currentRepeatMode != null)
                {
                    currentRepeatMode.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the options menu. The repeat entries need a playlist and otherwise fall through to
     * the base class; the shuffle entries leave handled false, so the base class also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
            {
                String message = "";
                // With a prepared player, the text comes from the service's now-playing title,
                // unless it is empty or no_track, followed by the uri of a remote item; for
                // example, title "Song" and a remote item give the listening_to text for "Song", a
                // space, then the uri.
                if (audioService != null && audioService.isPrepared())
                {
                    // get the status text
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a prepared player, the playlist's current item is described instead,
                    // when there is one.
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                
                // With nothing found, the share text names the app instead of a track.
                if (message.length() == 0)
                {
                    String activityName = AppInfo.getAppName(this, appLabelResId);
                    message = getString(R.string.listening_to, activityName);
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                
                startActivity(shareIntent);
                handled = true;
                
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                
                handled = true;
                
                break;
            case R.id.refresh:
                // The list position is saved before the expansion so updatePlaylistView can scroll
                // back to it when the rebuilt playlist arrives.
                savePlaybackState();
                
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
                
                break;
        }
        
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }
        
        return handled;
    }
}
