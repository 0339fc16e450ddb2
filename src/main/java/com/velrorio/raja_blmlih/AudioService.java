/*
 * Plays one item at a time from the playlist it holds, through a single MediaPlayer that is
 * created on first use and reset for every later track. Requests arrive as start commands or as
 * calls from bound screens, and playlist managers reach the running instance through two static
 * hooks that post to the main thread. A PLAY for a playlist it does not hold records the wanted id
 * and index, fires that playlist's load intent, and resumes in playlistLoaded when the manager
 * reports the load. Every change of state, track, text, position or error goes out as a local
 * broadcast, and setState keeps the foreground notification in step.
 */
package com.velrorio.raja_blmlih;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of the playlist handed to it with a MediaPlayer: an asset under the
 * playlist's folder, a file path or an http URL. The screens bind to it, send it the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions, and follow it through its local broadcasts. While a track plays
 * it stays in the foreground with a notification that reopens the playlist's screen.
 */
public class AudioService extends Service {

    /**
     * Each state set through setState is mirrored into the held playlist's playerState.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.velrorio.raja_blmlih.";
    private static final String ACTION_START = P + "audio.action.START";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = P + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = P + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = P + "broadcast.ERROR";

    /**
     * AudioCacheUpdater uses foreground id 2, so the two notifications do not replace each other.
     */
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hooks. */
    private static volatile AudioService running;

    /** Start offset in ms for the next start; 0 starts at the beginning. */
    public int startPosition;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    private int playerType;
    private MediaPlayer player;
    private boolean prepared;
    private AudioItem currentItem;
    private String nowPlayingText;
    /** A PLAY for a playlist the service does not hold waits here until its manager loads it. */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** A playlist manager loaded a playlist; called on its worker thread. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // A null load is dropped before any thread hop.
        if (playlist == null) {
            return;
        }
        // Posted to the main thread so that service fields are only touched there; running is read
        // when the post runs, so a service destroyed meanwhile gets nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null) {
                    service.playlistLoaded(playlist);
                }
            }
        });
    }

    /** A playlist manager expanded this playlist and is about to replace it; called on its worker thread. */
    static void onPlaylistExpanded(final Playlist old) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Only the very playlist object held, and only while Stopped or Paused, is
                // dropped; a track that is Preparing or Playing keeps its playlist.
                if (service != null && old != null && service.playlist == old
                        && (service.state == PlaybackState.Stopped || service.state == PlaybackState.Paused)) {
                    service.stop();
                    service.playlist = null;
                }
            }
        });
    }

    /** A loaded playlist waited for by PLAY starts playing; a reloaded copy of the held one replaces it. */
    private void playlistLoaded(Playlist loaded) {
        // The pending id is cleared before play so a second load of the same id does not restart
        // playback.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            startPosition = 0;
            play(pendingIndex);
        } else if (loaded.isSameAs(playlist) && loaded != playlist) {
            loaded.setCurrentIndex(playlist.getCurrentIndex());
            loaded.playerState = state;
            playlist = loaded;
            repeatMode = loaded.repeatMode;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points to this instance, so a newer instance's reference
        // survives.
        if (running == this) {
            running = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous player type when the bind intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands without an action, including a null intent, do nothing; START_NOT_STICKY means
        // the system does not recreate the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // stopSelf after stop; a still-bound screen keeps the service alive until it unbinds.
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS always replays whatever index previous() leaves, while NEXT plays only when
            // next() reports that it moved.
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the held playlist, or resumes it when that track is paused. A PLAY that
     * names another playlist sends that playlist's load intent and plays once the manager loads it.
     */
    private void onPlay(Intent intent) {
        // -1 when absent, which the index check below replaces.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null id means the held playlist.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                pendingPlaylistId = id;
                pendingIndex = index;
                // The title from the request is shown while the playlist loads.
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    // The playlist is loaded elsewhere and comes back through onPlaylistLoaded.
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves nothing pending and is reported as an error.
                    pendingPlaylistId = null;
                    sendError(e.toString());
                }
            }
            // Without a load intent the request for another playlist is dropped.
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 becomes the playlist's current index when that is valid, else
            // 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same track that is not stopped is not reopened: a paused one resumes and one that is
        // Preparing or Playing goes on, with only the current index updated.
        if (currentItem != null && AudioItem.areSame(currentItem, playlist.getItem(index))
                && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                // Paused is reached only from Playing, so the player exists here.
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        play(index);
    }

    /** Opens item index of the playlist and prepares it; it starts playing once prepared. */
    private void play(int index) {
        // A missing playlist or an item that getItem does not return leaves everything as it was.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Listeners are attached once, when the player is created; later tracks reuse the same
        // player.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    // The offset saved by seekTo before preparation is applied once and then
                    // cleared, so the next track starts at 0.
                    if (startPosition > 0) {
                        mp.seekTo(startPosition);
                    }
                    startPosition = 0;
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onTrackCompleted();
                }
            });
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                            .putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    stop();
                    sendError("Playback error " + what + " (" + extra + ")");
                    return true;
                }
            });
        } else {
            // reset returns the player to its idle state, which setDataSource needs.
            player.reset();
        }
        // Until onPrepared runs, position and duration report -1.
        prepared = false;
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // Falls back to the uri when the title is null or empty.
        setNowPlayingText(item.title != null && !item.title.isEmpty() ? item.title : item.uri);
        try {
            if (item.isAsset()) {
                // For example, folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; with
                // no folder the uri is used as it is.
                String path = playlist.folder == null || playlist.folder.isEmpty()
                        ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor may be closed once setDataSource returns, as MediaPlayer
                    // keeps its own reference.
                    afd.close();
                }
            } else {
                // A file path or an http(s) URL, passed to MediaPlayer unchanged.
                player.setDataSource(item.uri);
            }
            // Preparation runs asynchronously; the prepared listener starts playback.
            player.prepareAsync();
        } catch (IOException e) {
            // A data source that cannot be opened leaves the service Stopped and sends an error.
            stop();
            sendError(e.toString());
            return;
        }
        // Reached only when preparation began, so a failed open never reports Preparing.
        setState(PlaybackState.Preparing);
    }

    /** ONE_TRACK plays the track again; otherwise the next one in play order, which ALL_TRACKS wraps. */
    private void onTrackCompleted() {
        // ONE_TRACK replays the current index without asking the playlist to move.
        if (playlist != null && repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            // When next() reports no further track, playback stops.
            stop();
        }
    }

    private void pause() {
        // Only a playing track can pause; a Preparing one is not paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Stopping also abandons a PLAY waiting for a playlist load, so a later load will not
        // start it.
        pendingPlaylistId = null;
        if (player != null) {
            // The player is reset, not released; it is released only in onDestroy.
            player.reset();
        }
        prepared = false;
        currentItem = null;
        // A stop while already stopped sends no second STATE_CHANGED.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // The null text makes getNowPlayingText fall back to the no_track string.
        setNowPlayingText(null);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Playing keeps the service in the foreground; Paused leaves the foreground but keeps
            // the notification; Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        // Sends the getter's value, so listeners get the no_track string instead of null.
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** Local broadcast; the screens' filters ask for category DEFAULT. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Tapping it reopens the playlist's screen (the playlist id is its class name) at the track. */
    private android.app.Notification buildNotification() {
        // Channels exist only on API 26 and later; creating one that already exists leaves it in
        // place.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as the activity class name, and AutoPlayTrack carries the
            // index of the track that was playing.
            Intent open = new Intent().setClassName(this, playlist.id)
                    .putExtra("AutoPlayTrack", playlist.getCurrentIndex())
                    .putExtra("fromNotification", true);
            // UPDATE_CURRENT with the fixed request code 0 makes every notification's intent carry
            // the latest track index.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The modes of a handed-over playlist become the service's. */
    void setPlaylist(Playlist playlist) {
        // With autoPlay on and nothing playing, handing over a playlist starts its current index
        // at once.
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            if (autoPlay && state == PlaybackState.Stopped) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getState() {
        return state;
    }

    /** In ms; -1 when no track is loaded. */
    int getCurrentPosition() {
        // The prepared guard keeps the player from being queried before it is ready, or when it is
        // null.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A live stream: no seeking. */
    boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Before the track is prepared the offset is kept for its start. */
    void seekTo(int ms) {
        // Before preparation the offset waits in startPosition and onPrepared applies it.
        if (prepared) {
            player.seekTo(ms);
        } else {
            startPosition = ms;
        }
    }

    /**
     * The mode is also written into the held playlist, so a reloaded copy can hand it back in
     * playlistLoaded.
     */
    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens build their command intents from these action strings.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
