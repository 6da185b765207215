package com.solnorel.kenari.f1.id;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer. The screens bind it (action START) and start it
 * with its play, pause, stop, previous and next actions; PLAY carries the TRACK_INDEX to play.
 * A PLAY intent sent when a download finishes also carries the playlist id, the playlist
 * manager's prefix, the track title and the manager's load intent, so that the service can
 * reload that playlist and play the track once the manager hands it over.
 *
 * Reports changes via local broadcasts:
 *      - intent.action = "com.solnorel.kenari.f1.id.broadcast.*"
 *      - intent.category = "android.intent.category.DEFAULT"
 * While playing it is a foreground service whose notification opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Player state, copied onto a playlist so the screens can show its rows.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    static final String ACTION_START = "com.solnorel.kenari.f1.id.audio.action.START";
    static final String ACTION_PLAY = "com.solnorel.kenari.f1.id.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.solnorel.kenari.f1.id.audio.action.PAUSE";
    static final String ACTION_STOP = "com.solnorel.kenari.f1.id.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.solnorel.kenari.f1.id.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.solnorel.kenari.f1.id.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.solnorel.kenari.f1.id.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.solnorel.kenari.f1.id.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.solnorel.kenari.f1.id.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.solnorel.kenari.f1.id.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.solnorel.kenari.f1.id.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solnorel.kenari.f1.id.extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = "com.solnorel.kenari.f1.id.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.solnorel.kenari.f1.id.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.solnorel.kenari.f1.id.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.solnorel.kenari.f1.id.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.solnorel.kenari.f1.id.broadcast.ERROR";

    static final String EXTRA_STATE = "com.solnorel.kenari.f1.id.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.solnorel.kenari.f1.id.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.solnorel.kenari.f1.id.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.solnorel.kenari.f1.id.extra.ERROR_MESSAGE";

    // Launch extra of the screen opened from the notification
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // The cache index every screen selects; downloaded tracks are played from their files
    static final String CACHE_FILE = "audio_cache.dat";

    private static final int NOTIFICATION_ID = 298100;
    private static final String CHANNEL_ID = "playback";

    /**
     * The running instance, which the playlist managers' static calls reach. Only touched on
     * the main thread.
     */
    private static AudioService instance;

    /**
     * Errors since the screen last handed over a playlist or chose a track (or since a track
     * last prepared). After an error the next track is tried while fewer errors than tracks
     * have occurred, so a list of failing tracks is not looped for ever.
     */
    public int errorCount;

    // Set by a download's PLAY intent: play autoPlayIndex once the playlist autoPlayId arrives
    private boolean autoPlay;
    private int autoPlayIndex;
    private String autoPlayId;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    private int playerType;
    private boolean foreground;

    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver notLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            autoPlay = false;
            broadcastManager.unregisterReceiver(this);
        }
    };

    /**
     * Told by a playlist manager (on its worker thread) that a saved playlist was loaded.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        postNewerPlaylist(playlist);
    }

    /**
     * Told by a playlist manager (on its worker thread) that a playlist was expanded.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        postNewerPlaylist(playlist);
    }

    private static void postNewerPlaylist(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takeNewerPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, playlistId))) {
                    reloadAndPlay(loadIntent, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                            playlistId, index, intent.getStringExtra(EXTRA_TITLE));
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    start(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    start(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        broadcastManager.unregisterReceiver(notLoadedReceiver);
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; what plays goes on playing until a PLAY intent names a track.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * False cancels a pending start of a download's track, so a screen's handover wins.
     */
    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is preparing, playing or paused.
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /**
     * True when the current track plays from the network, not from an asset or a cached file.
     */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * @return the position in milliseconds, or -1 when no track is playing or paused.
     */
    public int getCurrentPosition() {
        return isPlaying() || isPaused() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in milliseconds, or -1 when no track is playing or paused.
     */
    public int getDuration() {
        return isPlaying() || isPaused() ? mediaPlayer.getDuration() : -1;
    }

    /**
     * Seeks the playing or paused track; POSITION_CHANGED follows when the seek completes.
     */
    public void seekTo(final int millis) {
        if (isPlaying() || isPaused()) {
            mediaPlayer.seekTo(millis);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Resumes the paused track when index names it, leaves a track that is already preparing or
     * playing alone, and otherwise starts the track at index (the first when index is invalid).
     */
    private void play(final int index) {
        if (playlist == null) {
            return;
        }
        final int track = playlist.isValidIndex(index) ? index : 0;
        if (hasTrack() && AudioItem.isSameTrack(playlist.getItem(track), currentItem)) {
            if (isPaused()) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
        } else {
            start(track);
        }
    }

    /**
     * Asks the playlist's manager to load it again; its track starts when the manager hands the
     * playlist over through onPlaylistLoaded. The manager's PLAYLIST_NOT_LOADED broadcast
     * (prefix + "broadcast.PLAYLIST_NOT_LOADED") cancels the pending start.
     */
    private void reloadAndPlay(final PendingIntent loadIntent, final String managerPrefix,
                               final String playlistId, final int index, final String title) {
        autoPlay = true;
        autoPlayId = playlistId;
        autoPlayIndex = index;
        if (title != null) {
            setNowPlayingText(title);
        }
        if (managerPrefix != null) {
            final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.unregisterReceiver(notLoadedReceiver);
            broadcastManager.registerReceiver(notLoadedReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            autoPlay = false;
        }
    }

    /**
     * Takes a newer copy of the playlist this service holds, keeping the current track, or the
     * playlist a download's PLAY intent is waiting for, whose track it then starts.
     */
    private void takeNewerPlaylist(final Playlist newer) {
        if (newer == null || newer.size() == 0) {
            return;
        }
        if (autoPlay && newer.id != null && newer.id.equals(autoPlayId)) {
            autoPlay = false;
            broadcastManager.unregisterReceiver(notLoadedReceiver);
            playlist = newer;
            errorCount = 0;
            play(autoPlayIndex);
        } else if (playlist != null && playlist != newer && playlist.isSamePlaylist(newer)) {
            final int index = currentItem != null ? newer.indexOfUri(currentItem.uri) : -1;
            if (newer.isValidIndex(index)) {
                newer.setCurrentIndex(index);
            }
            newer.repeatMode = playlist.repeatMode;
            newer.shuffleMode = playlist.shuffleMode;
            if (newer.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                newer.shuffle();
            }
            newer.playbackState = state;
            playlist = newer;
        }
    }

    /**
     * Starts preparing the track at index of the playlist: a bundled asset through its file
     * descriptor, a downloaded track from its cached file, anything else by its address.
     */
    private void start(final int index) {
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText(item.title != null ? item.title : item.uri);
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            final String cachedPath = getCachedPath(item);
            streaming = false;
            if (item.isAsset()) {
                final AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else if (cachedPath.length() > 0) {
                mediaPlayer.setDataSource(cachedPath);
            } else {
                streaming = true;
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * @return the path of the item's downloaded file, or "" when it has none.
     */
    private static String getCachedPath(final AudioItem item) {
        final AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        if (cache != null && item.uri != null && cache.isDownloaded(item.uri)) {
            final String path = cache.getFilePath(item.uri);
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return "";
    }

    private void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        errorCount = 0;
        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track ONE_TRACK plays it again, ALL_TRACKS goes on to the next in play
     * order round and round, and OFF goes on to the next until the last has played.
     */
    @Override
    public void onCompletion(final MediaPlayer player) {
        if (playlist != null) {
            advanceOrStop();
        } else {
            stop();
        }
    }

    /**
     * Reports the error, then tries the next track as at the end of a track (but never the same
     * one again) while fewer errors than tracks have occurred; otherwise stops.
     */
    @Override
    public boolean onError(final MediaPlayer player, final int what, final int extra) {
        errorCount++;
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
        if (playlist != null && errorCount < playlist.size() && playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            advanceOrStop();
        } else {
            stop();
        }
        return true;
    }

    private void advanceOrStop() {
        final Playlist.RepeatMode repeatMode = playlist.repeatMode;
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            start(playlist.getCurrentIndex());
        } else if (repeatMode == Playlist.RepeatMode.OFF && playlist.isLast()) {
            stop();
        } else {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            start(playlist.getCurrentIndex());
        }
    }

    @Override
    public void onSeekComplete(final MediaPlayer player) {
        final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records the state on the service and its playlist, broadcasts it, and keeps the service in
     * the foreground while a track plays.
     */
    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);

        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
            foreground = true;
        } else if (foreground && newState != PlaybackState.Preparing) {
            stopForeground(true);
            foreground = false;
        }
    }

    private void setNowPlayingText(final String text) {
        nowPlayingText = text;
        final Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(final String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The now-playing notification; a tap opens the playlist's screen with fromNotification set.
     */
    private Notification buildNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            final Intent screen = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra(EXTRA_FROM_NOTIFICATION, true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }
}
