/*
 * Drives a playlist screen: a track list plus play, pause, previous, next, shuffle and repeat
 * controls, all backed by a bound AudioService for playback and a bound AudioCacheService for
 * downloads. onCreate either asks the playlist manager service to load or expand the playlist, or
 * builds it directly from resource arrays. PlaylistManagerReceiver hands each loaded or expanded
 * playlist to mergeServicePlaylist and refreshAdapter. AudioServiceReceiver turns the service's
 * state, position and title broadcasts into seek bar, button and title updates. onStart binds the
 * services and registers the receivers, and onStop saves, unbinds and unregisters them. Shuffle
 * and repeat modes are kept in a named preferences store, and context menu group ids select
 * per-track actions such as caching, sharing and setting a ringtone.
 */
package com.solnorel.kenari.f1.id;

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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as the adapter's row click and row
 * context menu listener, so every user action on the list or the controls ends up in this class
 * and is forwarded to the bound services.
 */
public class Audio298139 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Playlist shown in the list. onCreate sets it when the playlist is built from resources, the
     * LOADED and EXPANDED broadcasts replace it, and onServiceConnected swaps in the service's own
     * instance when both describe the same playlist. It stays null while the manager is still
     * working.
     */
    private Playlist currentPlaylist;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference so it cannot
     * update a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs with
     * needRefreshAction set, which is why showRefreshProgress falls back to
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist can be expanded, so the options menu keeps its refresh entry; saved
     * and restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Request to play the first track once the service and playlist are both ready; consumed and
     * cleared by refreshAdapter or onServiceConnected.
     */
    private boolean autoPlayFirst;
    /**
     * Track index requested by the starting intent, or -1 for none. It has priority over
     * autoPlayFirst, and refreshAdapter and onServiceConnected reset it to -1 after acting on it
     * so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources;
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set while the system retains a configuration instance and cleared again on every pause.
     */
    private boolean retainingInstance;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Name of the saved playlist file passed to the playlist manager for load, save and expand
     * requests, and to its load intent.
     */
    private static final String PLAYLIST_FILENAME = "Audio298139_playlist.json";

    /**
     * Intent extra holding the track index to play on launch; missing means -1.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Keys for the saved instance state bundle written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String GET_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Keys in getPreferences, which is private to this activity class, unlike the named store that
     * holds the modes.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Dialog ids for showDialog: the media info id shows a progress dialog while track details are
     * fetched, and the track info id shows the result.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int MEDIA_INFO_DIALOG = 3;

    /**
     * RingtoneManager types handed to SetRingtoneService and getRingtoneTypeName; they are not the
     * menu codes 1, 2 and 3 used for permission requests.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
    // Permission request code (1 ringtone, 2 notification, 3 alarm) and track waiting for it
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request code for the system write settings screen, kept apart from the permission request
     * codes 1 to 3 handled in onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private static final String MEDIA_TYPE_PLAINTEXT = "text/plain";

    /**
     * Keys in the named preferences store; each value is the name() of the enum constant, read
     * back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Resource id of the app name, looked up once in onCreate and used for the fallback share
     * text.
     */
    int appNameResId = -1;
    /**
     * Last text passed to setTrackTitleText. It is kept even when the view is missing, so it can
     * be saved across recreation and compared against the no-track string.
     */
    private String statusText;
    /**
     * Toolbar color last reported by onToolbarSwatchReady and applied to the music controls
     * background.
     */
    private int toolbarColor;

    /**
     * Local broadcast manager through which the three receivers below are registered in onStart
     * and unregistered in onStop; a non-null receiver field means it is currently registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceConnected follows the audio service connection callbacks, and bindingRequested stops
     * onStart from binding twice before the connection arrives.
     */
    private boolean serviceConnected = false;
    private boolean bindingRequested = false;

    /**
     * Bound playback service taken from the binder; null until the first connection and reset only
     * in onDestroy, so most methods test it before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    /**
     * True between the cache service's connection and onStop or its disconnection; onStop unbinds
     * only when it is set.
     */
    private boolean cacheBound;

    /**
     * Feature switches for the context and options menu entries; each gates both adding an entry
     * and acting on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up. It is saved across recreation so the dialog can be
     * restored, and it forces an immediate reload in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Item whose details are being fetched for the media info dialog; saved as a parcelable so a
     * pending fetch survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Running detail fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * Track info text built by setTrackInfo, shown by onPrepareDialog and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Uri compared by isDifferentTrack to decide whether a live item needs a new metadata fetch;
     * volatile because it may be read outside the main thread, and saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Set when refresh progress was requested before the menu existed; onCreateOptionsMenu then
     * expands the refresh action.
     */
    private boolean startProgressWhenReady;

    /**
     * Starting control colors; applyThemeColors replaces both in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Single toast reused by showToast so a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Visibility the next blink tick applies to the current time text.
     */
    private boolean blinkVisible = false;

    /**
     * Handler tied to the thread that creates the activity, used to post dialog changes so they
     * run after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Connection to the playback service; it runs on every bind, including the bind made by
     * playTrackAt when no connection exists yet.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; its serviceRef may yield null, which is why
            // audioService is tested before use below.
            ServiceBinder realBinder = (ServiceBinder) binder;
            audioService = (AudioService) realBinder.serviceRef.get();
            serviceConnected = true;

            // Brings the seek bar, buttons and title in line with the service before the playlist
            // is compared, since the layout showed a placeholder until now.
            updateSeekBarAndTitle();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (currentPlaylist != null && audioService != null) {
                // Adopt the service's instance when it already holds this playlist
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;

                        // Whenever the activity hands the service a playlist it clears the error
                        // count and turns off autoplay, so playback only starts from the explicit
                        // play requests below.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it is given this screen's
                    // playlist.
                    audioService.setPlaylist(currentPlaylist);

                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over autoPlayFirst. Both flags
                // are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Repeat and shuffle indicators are drawn only now because getRepeatMode and
            // getShuffleMode can fall back to the service's modes.
            updateModeIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference and bindingRequested keep their
            // values.
            serviceConnected = false;
        }
    };

    /**
     * Connection to the cache service; on each bind it selects a cache file and asks to merge this
     * screen's own cache file into it, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder realBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) realBinder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoadAndMerge("Audio298139_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound means onStop will not try to unbind this connection.
            cacheBound = false;
            cacheApi = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        // Each tick applies blinkVisible and then flips it. It starts false, so the first tick
        // hides the time, the second shows it, and so on.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time text. A position of -1 shows 0:00.
     * The runnable reposts itself every 1000 ms only while the service is playing, so it stops on
     * pause or stop and updateSeekBarAndTitle restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Named store holding the repeat and shuffle modes; any activity opening the same name shares
     * these values.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.solnorel.kenari.f1.id.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, or OFF when none is saved; null only when the store cannot be
     * opened. A stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            Playlist.RepeatMode defValue = Playlist.RepeatMode.OFF;
            String modeName = preferences.getString(PREF_REPEAT_MODE, defValue.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * Uses the saved mode first. Only without a store does it fall back to the current playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as loadSavedRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            Playlist.ShuffleMode defValue = Playlist.ShuffleMode.SEQUENTIAL;
            String modeName = preferences.getString(PREF_PLAYLIST_MODE, defValue.name());

            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Uses the saved shuffle mode first, then the current playlist's, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, the playlist's playback state name and its current index.
     * commit writes synchronously, so the values are on disk before onPause returns. Nothing is
     * saved when the layout manager does not exist.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, the list restores to the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (currentPlaylist != null) {
                        editor.putString(PREF_PLAYER_STATE, currentPlaylist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK_INDEX, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, this screen has a playlist, and the service's playlist
     * counts as the same one by isSamePlaylist. Most control updates are skipped when it is false.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;

        if (audioService != null) {
            if (currentPlaylist != null) {
                Playlist playlist = audioService.getPlaylist();

                isPlaying = currentPlaylist.isSamePlaylist(playlist);
            }
        }

        return isPlaying;
    }

    /**
     * Before API 23 apps needed no special grant to change system settings, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    private boolean isPhoneIdle() {
        boolean isPhoneIdle = false;

        // True when there is no telephony manager or the device has a phone radio
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhoneIdle = true;
        }

        return isPhoneIdle;
    }

    /**
     * Ringtones are copied to external storage, so setRingtoneFromItem refuses to run unless it is
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the analytics event name "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh action to show progress. If the menu is not built yet, the flag stays
     * set and onCreateOptionsMenu expands it later.
     */
    private void showRefreshProgress() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the refresh action and clears any deferred request, so a later menu creation does
     * not show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Maps a RingtoneManager type to its display label. The platform values are 1 for ringtone, 2
     * for notification and 4 for alarm, so menu code 3 must be translated before reaching here, or
     * this throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int titleRes;

        switch (type) {
            case RINGTONE_TYPE_ALARM:
                titleRes = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                titleRes = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_RINGTONE:
                titleRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(titleRes);
    }

    /**
     * Moves the playlist to the given index, then plays it only when the adapter has an item there
     * and the service is bound. The service gets the playlist and a play intent carrying the
     * index.
     */
    private void playTrackAt(int pos) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(pos);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.solnorel.kenari.f1.id.extra.TRACK_INDEX", pos);
                startService(playIntent);

                // Dropping the cached title view makes updateSeekBarAndTitle treat the title as
                // unknown and replace it with the service's now-playing text.
                trackTitleView = null;

                // With no live connection, the play intent is also used to bind, and
                // onServiceConnected updates the controls when the bind completes.
                if (!serviceConnected) {
                    bindingRequested = true;
                    bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBarAndTitle();
                }
            }
        }
    }

    /**
     * False when the cache is unbound or the name is null or empty; otherwise checks the file at
     * the path the cache service reports.
     */
    private boolean cacheFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Background pass that brings the cache entries of every playlist item in line with the files
     * on disk and with the service's playback state. The activity field must be set before
     * execute. The result is a Boolean that tells onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio298139 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean updated = false;

            Playlist playlist = activity.currentPlaylist;
            if (playlist != null && activity.cacheService != null) {
                // Both flags come from the same network check, so downloads start and pinned
                // entries are kept only while a network is available.
                boolean networkAvailable = NetworkChecker.isAvailable();
                boolean performDownload = NetworkChecker.isAvailable();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item;
                    // Only the service's current item can legitimately be PLAYING, STREAMING or
                    // PAUSED. AudioItem.empty() stands in when the service is playing another
                    // playlist, so no entry will match it.
                    if (isPlaying) {
                        item = activity.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }

                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the loop at the next entry.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem entry = activity.currentPlaylist.getItem(i);
                        if (entry != null) {
                            String url = entry.uri;
                            boolean isCurrentItem = entry.isSameAs(item);
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry is unpinned when there is no network or its file
                                // is missing.
                                if (cacheItem.pinned) {
                                    boolean exists = networkAvailable && activity.cacheFileExists(cacheItem.fileName);

                                    if (!exists) {
                                        activity.cacheService.setItemPinned(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    boolean exists = networkAvailable && activity.cacheFileExists(cacheItem.fileName);

                                    if (exists) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.ItemState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.ItemState state = cacheItem.state;
                                // Start queued downloads if required
                                if (performDownload && state == CacheItem.ItemState.QUEUED) {
                                    if (entry.isCacheable()) {
                                        if (!entry.type.isLive()) {
                                            activity.cacheService.queueDownload(entry.uri);
                                        }
                                    }
                                } else if (state == CacheItem.ItemState.PLAYING || state == CacheItem.ItemState.STREAMING) {
                                    // Reset stale states
                                    if (!isPlaying || !isCurrentItem) {
                                        activity.cacheService.setItemState(url, CacheItem.ItemState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's cache state is set to match the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused. In any other
                            // state the continue skips the update flag.
                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(url, CacheItem.ItemState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.ItemState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheItem.ItemState.PAUSED);
                                } else {
                                    continue;
                                }

                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the pin and file checks run; play states are
                    // neither reset nor set and queued downloads are not started.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem entry = activity.currentPlaylist.getItem(i);
                        if (entry != null) {
                            String url = entry.uri;
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean exists = networkAvailable && activity.cacheFileExists(cacheItem.fileName);

                                    if (!exists) {
                                        activity.cacheService.setItemPinned(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    boolean exists = networkAvailable && activity.cacheFileExists(cacheItem.fileName);

                                    if (exists) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.ItemState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }

            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean updated = (Boolean) result;

            // A cancelled task leaves the list alone even if it changed entries.
            if (!isCancelled() && updated) {
                RecyclerView list = activity.recyclerView;
                if (list != null) {
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Records the text first, then looks up the title view on demand because onStop and
     * playTrackAt drop the cached reference.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the current time view on first use and writes the text if the layout has one.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stops the blink and forces the time back to visible, since a blink tick may have left it
     * hidden.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Looks up the seek bar if needed, then returns it and the time text to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Redraws both indicators from the resolved modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A placeholder
     * with the playlist id, modes and owner is stored in the manager first; the manager answers
     * with PLAYLIST_EXPANDED or ERROR, and SAVE_AFTER_EXPANDING has it write the result to the
     * playlist file.
     */
    private void expandPlaylist() {
        String playlistDirectory = "Audio298139/playlist_4";

        Intent intent = new Intent("com.solnorel.kenari.f1.id.Audio298139.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio298139_PlaylistManager.class);

        // Create playlist expander
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = playlistDirectory;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The local variable shadows the field, so the shown playlist stays as it is until the
        // EXPANDED broadcast arrives.
        Playlist currentPlaylist = playlistExpander.build();
        Audio298139_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio298139_track_files);

        intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio298139_track_titles);
        intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio298139_track_descriptions);
        intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio298139_track_types);
        intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress stays visible until the EXPANDED or ERROR broadcast calls hideRefreshProgress.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use with this screen's row layout, otherwise swaps in the
     * current playlist, then restores the scroll position. Pending autoplay runs only when the
     * service is stopped, or paused on a different playlist. For example, autoPlayTrack 3 with the
     * service paused on this same playlist plays nothing but still clears the request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio298139);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!isPlaying) {
                        playTrackAt(autoPlayTrack);
                    }
                }

                // The request is one-shot, cleared even when the checks above skipped playback.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!isPlaying) {
                        playTrackAt(0);
                    }
                }
            } else {
                // No autoplay is pending, so the flags are left untouched.
                return;
            }

            autoPlayFirst = false;
        }
    }

    private static boolean initialized = true;
    /**
     * Shared checker used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
     * milliseconds. The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * triggers an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.solnorel.kenari.f1.id.Audio298139.PlaylistManager.action.LOAD", null, this, Audio298139_PlaylistManager.class);
        intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state
    private void mergeServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // When the service's playlist differs from the shown one but is the same playlist
                // as the new one, the service's current track is located in the new list: its
                // index is kept if the same track is still there, otherwise it is searched by
                // item, then by uri. For example, a track at index 2 that moved to index 4 ends at
                // 4.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // The service is playing some other playlist, so it is left untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the new playlist's own current
                    // index in place.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the rows show the
                // right play state.
                playlist.playbackState = audioService.getState();
            }
            // The service also gets the playlist when it held none.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Handles the playlist manager's replies to load, expand and save requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnorel.kenari.f1.id.Audio298139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service against
                // the old playlist; a service without a playlist also counts.
                boolean isPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // The modes are resolved before replacement so the saved choice, or the old
                // playlist's modes, is applied to the incoming playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the reloaded playlist and update the adapter
                Playlist loadedPlaylist = Audio298139_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(currentPlaylist);

                    refreshAdapter();
                    updateModeIndicators();
                    // Writes the merged playlist back through the manager.
                    savePlaylist();

                    // Hands the new instance to the service when it was playing the old one or had
                    // none.
                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBarAndTitle();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.solnorel.kenari.f1.id.Audio298139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.solnorel.kenari.f1.id.Audio298139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded playlist and update the adapter
                Playlist expandedPlaylist = Audio298139_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(currentPlaylist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.solnorel.kenari.f1.id.Audio298139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solnorel.kenari.f1.id.Audio298139.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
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
     * Applies the service's broadcasts to the controls. All of them are ignored while the service
     * is playing a playlist other than the one shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.solnorel.kenari.f1.id.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kenari.f1.id.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant. valueOf throws
                // NullPointerException if the extra is missing and IllegalArgumentException if the
                // name is unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the now-playing text and the pause button, stops any blink,
                    // and puts the position at zero.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitleText(text);
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        // Update the seekbar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the controls and blanks the title unless it already reads no
                    // track.
                    case Stopped: {
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                    }
                    // Playing refreshes the seek bar and title, which also restarts the position
                    // updater.
                    case Playing:
                        updateSeekBarAndTitle();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so each row's play state indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solnorel.kenari.f1.id.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position from the service, copied into the bar and time text.
                if (seekBar != null) {
                    int seekTo = intent.getIntExtra("com.solnorel.kenari.f1.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormatter.format(seekTo));
                }
            } else if ("com.solnorel.kenari.f1.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.NOW_PLAYING_TEXT");
                String newText;

                // Empty text shows no track. While the service is stopped, a title other than no
                // track is blanked; for example, stopped with "Song A" showing and new text "Song
                // B" gives an empty title.
                if (text != null && text.length() != 0) {
                    newText = text;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                } else {
                    newText = getString(R.string.no_track);
                }

                setTrackTitleText(newText);
            } else if ("com.solnorel.kenari.f1.id.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solnorel.kenari.f1.id.broadcast.ERROR".equals(action)) {
                // Errors from the service replace the title text.
                String errorMessage = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone set and error actions; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnorel.kenari.f1.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solnorel.kenari.f1.id.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio298139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Delegates to the shared parent checker with the "material" key.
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Wires the controls and list, restores saved state, reads the autoplay request, then either
     * loads the playlist through the manager or builds it directly. Ads, rotation and theme colors
     * come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio298139_activity_title);

        // The music controls are inflated from a stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppName.getNameResId(this);
        }

        // True when the dialog was showing or a detail fetch was in flight at save time; both
        // force a fresh playlist load.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            pendingItem = savedInstanceState.getParcelable(GET_TRACK_INFO_ITEM);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The saved title is pushed back to the view straight away, before the service
            // connects.
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            // -1 means no track was requested. A non-negative value is played by refreshAdapter or
            // by onServiceConnected, whichever finds the service and the playlist ready first. A
            // screen recreated from saved state does not replay it.
            autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded in the background and any
        // other playlist is built synchronously from the resource arrays.
        if (!Audio298139_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio298139_track_types, R.array.Audio298139_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Update in the background
                long maxAge;
                // A day is the maximum age of a saved playlist before it is
                // reloaded. A max age of 0 is passed when the track info dialog is showing or a
                // fetch was pending.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist built from resources needs no manager round trip; refreshAdapter
                // draws it now, and if the service is not bound yet, autoplay waits for
                // onServiceConnected.
                String playlistDirectory = "Audio298139/playlist_4";

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = playlistDirectory;
                Playlist.PlaylistExpander playlistExpander = builder.fromResources(this, R.array.Audio298139_track_files, R.array.Audio298139_track_titles, R.array.Audio298139_track_descriptions, R.array.Audio298139_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                currentPlaylist = playlistExpander.build();

                refreshAdapter();
            }
        } else {
            // The manager is busy and its broadcast will deliver the playlist. On a fresh start
            // the flags are worked out here, while a recreation keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio298139_track_types, R.array.Audio298139_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows progress again after recreation if an expand is still running.
            if (Audio298139_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Reloads the content ad when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * A color of -1 means the swatch has no color, so the controls background is left alone;
     * darkColor is passed on, and -1 there also means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int darkColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(darkColor);
    }

    /**
     * Binds the two services once per start, registers the three receivers if absent, and
     * refreshes the controls. Player type is read again on each start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected) {
            if (!bindingRequested) {
                bindingRequested = true;
                // The bind intent carries the START action and player type 0.
                Intent intent = new Intent("com.solnorel.kenari.f1.id.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                // The cache service is bound in the same guarded block, so it is bound only when
                // the audio binding is requested here.
                Intent cacheIntent = new Intent(this, AudioCacheService.class);
                bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solnorel.kenari.f1.id.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solnorel.kenari.f1.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solnorel.kenari.f1.id.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solnorel.kenari.f1.id.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solnorel.kenari.f1.id.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solnorel.kenari.f1.id.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solnorel.kenari.f1.id.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solnorel.kenari.f1.id.Audio298139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solnorel.kenari.f1.id.Audio298139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solnorel.kenari.f1.id.Audio298139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solnorel.kenari.f1.id.Audio298139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solnorel.kenari.f1.id.Audio298139.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // If the service is not connected yet, this shows the no-track state, and
        // onServiceConnected corrects it.
        updateSeekBarAndTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback index each time the screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, unregisters every receiver, and drops cached views so the
     * next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio298139_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceConnected) {
            unbindService(serviceConnection);
            serviceConnected = false;
            bindingRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later lookups find the current layout.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels a running detail fetch so its listener does not act on a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves track info state and flags. The scroll offset is read from the live dialog only while
     * it is showing; otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GET_TRACK_INFO_ITEM, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, the manager's last recorded status decides whether to expand
     * again or reload the saved file with a one day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio298139_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Marks the instance as retained for the coming recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Syncs the controls with the service. Without the service, or while it plays another
     * playlist, everything resets to the no-track state; otherwise the bar takes the track
     * duration as its maximum, and the title, position and total time are filled in. The updater
     * is scheduled while playing.
     */
    private void updateSeekBarAndTitle() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The saved title counts only while the title view is cached, so after playTrackAt
                // clears it the service's now-playing text is shown.
                String currentTitle = trackTitleView != null ? statusText : null;
                if (currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                    currentTitle = audioService.getNowPlayingText();
                    setTrackTitleText(currentTitle);
                }

                String currentTimeText;
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTimeText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTimeText(currentTimeText);

                String totalTimeText = "0:00";
                int totalTime = audioService.getDuration();
                // A duration of -1 means unknown and shows 0:00.
                if (totalTime != -1) {
                    totalTimeText = TimeFormatter.format(totalTime);
                }
                setTotalTimeText(totalTimeText);

                if (audioService.isPlaying()) {
                    // Starts the one second position loop only while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls arrive with fromUser false and are ignored;
                    // only drags seek.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                // A drag seeks only when the service plays this playlist, but the
                                // time text follows the thumb either way.
                                audioService.seekTo(progress);
                            }

                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Shows pause or play to match the service.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through its static holder, then starts the SAVE request
     * for the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solnorel.kenari.f1.id.Audio298139.PlaylistManager.action.SAVE", null, this, Audio298139_PlaylistManager.class);
        intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio298139_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Play hands over the playlist and starts its current track, or track 0 without a playlist.
     * Previous and next go to the service when it plays this playlist; otherwise they only move
     * the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.solnorel.kenari.f1.id.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        String message = getString(R.string.repeating_current_song);
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        String message = getString(R.string.repeating_all_songs);
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        String message = getString(R.string.repeat_is_off);
                        applyRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as different.
     */
    private boolean isDifferentTrack(String uri) {
        boolean isDifferent = false;

        if (uri != null && !uri.equals(lastBadHtml)) {
            isDifferent = true;
        }

        return isDifferent;
    }

    /**
     * Shuffle keeps the current drawable and uses the active color; sequential and unexpected
     * modes restore the plain drawable with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each mode picks a drawable and a color: OFF uses the inactive color, ONE_TRACK the
     * repeat-one drawable, and ALL_TRACKS the plain drawable, both with the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The type is a menu code 1, 2 or 3 and doubles as the permission request code. When storage
     * access is already granted the code is mapped to a RingtoneManager type at once; otherwise a
     * rationale dialog or a direct request follows, and onRequestPermissionsResult finishes the
     * job.
     */
    private void requestRingtonePermission(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionStatus = ContextCompat.checkSelfPermission(this, permission);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The pending code becomes the request code so
                                // onRequestPermissionsResult can tell the three kinds apart.
                                ActivityCompat.requestPermissions(Audio298139.this, permissions, pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Pending values are cleared after an immediate set, since no permission result will
            // follow.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A grant for request code 1, 2 or 3 sets the matching sound for the pending track; a denial
     * does nothing. Pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for the ringtone type isPhoneIdle. A failed check shows a toast; otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }

                if (item == null) {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLive()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSetRingtone = true;
                        if (type == RINGTONE_TYPE_RINGTONE) {
                            if (!isPhoneIdle()) {
                                canSetRingtone = false;
                                String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }

                        if (canSetRingtone) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solnorel.kenari.f1.id.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.solnorel.kenari.f1.id.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.solnorel.kenari.f1.id.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Remembers the request, then asks the user to open the system write settings screen for this
     * package; the outcome arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.solnorel.kenari.f1.id");
                        intent.setData(uri);
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the button code; dismissing the
     * dialog calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returning from the settings screen retries the ringtone request only when the grant is now
     * present and both pending values are set; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Offers the track info entry only for a real item, the ringtone entry only when isPhoneIdle
     * is true, and the player and cache entries that the row's state allows. Each entry's group id
     * selects the action in onContextItemSelected.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int trackIndex) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
            AudioItem item = currentPlaylist.getItem(trackIndex);
            if (item == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }

            if (ringtoneMenuEnabled) {
                if (isPhoneIdle()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // The player entries follow the service's state for this row.
            boolean current = isPlayingPlaylist() && currentPlaylist.isCurrentIndex(trackIndex);
            // current is true only when isPlayingPlaylist holds, which needs a bound service, so
            // audioService is not null in these calls.
            boolean playing = current && audioService.isPlaying();
            boolean paused = current && audioService.isPaused();
            if (playing) {
                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            } else if (paused) {
                menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            }
            if (playing || paused) {
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset);
            }

            // The cache entries follow the row's cache state, taken as NONE while the cache is
            // not bound.
            if (item != null && item.isCacheable()) {
                CacheItem.ItemState cacheState = cacheService != null ? cacheService.getItem(item.uri).state : CacheItem.ItemState.NONE;
                if (cacheState == CacheItem.ItemState.QUEUED || cacheState == CacheItem.ItemState.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_download_cancel);
                } else if (cacheService != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                } else {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download_later);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // Every track menu entry carries the track index as its item id and the action as its
        // group id, as set up in onItemContextMenu. An item id of -1 is not a track entry
        // and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
                // fetch.
                case 6: // Track info
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(MEDIA_INFO_DIALOG);
                        }
                    }

                    handled = true;
                    break;
                // Download later: queues the download through the bound cache, or sends a DOWNLOAD
                // intent with autoplay off when unbound.
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem clickedItem = currentPlaylist.getItem(trackIndex);
                        if (clickedItem != null) {
                            if (clickedItem.isCacheable() && !clickedItem.type.isLive()) {
                                if (cacheService == null) {
                                    Context context = getApplicationContext();
                                    Intent downloadIntent = new Intent("com.solnorel.kenari.f1.id.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                    downloadIntent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", clickedItem.uri);
                                    downloadIntent.putExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    String uri = clickedItem.uri;
                                    cacheService.queueDownload(uri);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;
                // Download: builds a pending play intent that the cache fires once the track is
                // ready.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem clickedItem = currentPlaylist.getItem(trackIndex);
                        if (clickedItem != null) {
                            if (clickedItem.isCacheable() && !clickedItem.type.isLive()) {
                                // A fresh request code from IdGenerator keeps this pending intent
                                // from matching, and so replacing, an earlier one.
                                int requestCode = IdGenerator.next();
                                Playlist playlist = currentPlaylist;
                                String title = clickedItem.title;
                                Intent playIntent = new Intent("com.solnorel.kenari.f1.id.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.solnorel.kenari.f1.id.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    playIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYLIST_ID", playlist.id);
                                }

                                String prefix;
                                prefix = Audio298139_PlaylistManager.getActionPrefix();
                                playIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.solnorel.kenari.f1.id.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio298139_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                // The load pending intent lets the playback service reload the
                                // saved playlist file when it starts from this intent.
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (playPendingIntent == null) {
                                    String message = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                } else {
                                    if (cacheService != null) {
                                        String url = clickedItem.uri;
                                        boolean download = false;
                                        boolean play = true;
                                        // The cache is asked to play, not to keep a download.
                                        cacheService.startDownload(url, download, play, playPendingIntent);
                                    } else {
                                        Context context = getApplicationContext();
                                        Intent downloadIntent = new Intent("com.solnorel.kenari.f1.id.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                        downloadIntent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", clickedItem.uri);
                                        downloadIntent.putExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventAction();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }

                    handled = true;
                    break;
                // Cancel download works only through the bound cache.
                case 13:
                    if (currentPlaylist != null) {
                        if (cacheService != null) {
                            AudioItem clickedItem = currentPlaylist.getItem(trackIndex);
                            if (clickedItem != null) {
                                String uri = clickedItem.uri;
                                cacheService.cancelDownload(uri);
                            }
                        }
                    }

                    handled = true;
                    break;
                // Delete goes through the bound cache, or a DELETE intent when unbound.
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem clickedItem = currentPlaylist.getItem(trackIndex);
                        if (clickedItem != null) {
                            if (cacheService == null) {
                                Context context = getApplicationContext();
                                Intent deleteIntent = new Intent("com.solnorel.kenari.f1.id.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                deleteIntent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", clickedItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCache(clickedItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;
                // Reset seeks the service to zero when the row is the current track of the playing
                // playlist, and sets the cached item's size to 0. The list redraws when anything
                // was cleared.
                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                        boolean applyToService = isPlaying && currentPlaylist.isCurrentIndex(trackIndex);
                        boolean positionCleared = false;

                        if (applyToService) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(currentPlaylist.getTrackUri(trackIndex), 0);
                            }
                            positionCleared = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(currentPlaylist.getTrackUri(trackIndex), 0);
                            positionCleared = true;
                        }

                        if (positionCleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                // Stop and pause act only on the current track of the playing playlist.
                case 17:
                    if (audioService != null && currentPlaylist != null) {
                        boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                        if (isPlaying && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    handled = true;
                    break;
                case 16:
                    if (audioService != null && currentPlaylist != null) {
                        boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                        if (isPlaying && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    handled = true;
                    break;
                // Play and resume both restart through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(trackIndex);

                    getEventAction();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                // Ringtone entries first need the write settings grant, then go through the
                // storage permission flow.
                case 1: // Set ringtone
                    if (ringtoneMenuEnabled) {
                        boolean grantedWriteSettings = canWriteSettings();
                        if (grantedWriteSettings) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }

                    handled = true;
                    break;
                case 2: // Set notification sound
                    if (notificationMenuEnabled) {
                        boolean grantedWriteSettings = canWriteSettings();
                        if (grantedWriteSettings) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }

                    handled = true;
                    break;
                case 3: // Set alarm sound
                    if (alarmMenuEnabled) {
                        boolean grantedWriteSettings = canWriteSettings();
                        if (grantedWriteSettings) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    handled = true;
                    break;
                // Shares plain text built from the track's details.
                case 4: // Share
                    if (shareContextEnabled) {
                        Intent shareIntent = null;

                        if (currentPlaylist != null) {
                            AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String text = buildShareText(selectedItem);
                                if (text.length() == 0) {
                                    String appName = AppName.getName(this, appNameResId);
                                    text = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType(MEDIA_TYPE_PLAINTEXT);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds "title (artist, album, year)", listing only the parts present, appends the uri for
     * remote items, and wraps the result in the listening-to string. For example, title Song,
     * artist A, year 1999 and no album give "Song (A, 1999)". An item with no title uses its uri
     * alone.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;

                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = item.title;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artistName;
                        if (hasAlbum) {
                            text += ", ";
                            text += albumName;
                        }
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasAlbum) {
                        text += albumName;
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String itemUri = item.uri;

                if (itemUri != null && itemUri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the items matching the current shuffle and repeat modes
        MenuItem shuffleItem;
        int menuResId;
        SubMenu modeMenu;
        MenuItem modeItem;

        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            modeMenu = shuffleItem.getSubMenu();
            if (modeMenu != null) {
                menuResId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuResId = R.id.shuffle_mode_off;
                }

                modeItem = modeMenu.findItem(menuResId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }

                MenuItem repeatMenuItem = repeatMenu.findItem(repeatId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For track info, fills each section and hides those with no text. For media info, starts the
     * detail fetch that suits the item, or posts a failure when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing title shows the no-title string.
                    String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    text.setText(titleText);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
                break;
            case MEDIA_INFO_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live item whose uri equals lastBadHtml is shown right away with an empty
                    // result; any other live item starts a metadata fetch.
                    if (item.type.isLive()) {
                        boolean newTrack = isDifferentTrack(item.uri);
                        if (!newTrack) {
                            showTrackInfo(item, AudioResult.empty());
                        } else {
                            pendingItem = item;
                            MetadataTask task = new MetadataTask(new AudioMetadataListener(this, item));
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoReadyListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            metadataTask = infoTask;
                            try {
                                String filename = item.uri;
                                String audioFolder = currentPlaylist.folder;
                                // Assets sit under the playlist folder when one is set; for
                                // example, folder music and uri a.mp3 give music/a.mp3.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                infoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                // The fallback is posted to the activity handler so the dialog
                                // swap runs after this onPrepareDialog call returns, rather than
                                // inside it.
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets are read from their uri by a
                            // stream info task.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // The request arrived with no pending item to look up, for example after a
                    // restore where the fetch was already cleared. The progress dialog is
                    // therefore taken down on the next loop pass, with a failure toast.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureTask(this));
                    }
                }
                break;
        }

    }

    /**
     * With a non-empty result, the song title follows the item title after two line separators,
     * and the station text lists status, listeners, peak, maximum and bitrate, one per line.
     * Otherwise only the item title is used. Artist, album and year are always blanked and the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem item, AudioResult result) {
        String shoutcastText;
        // The result is compared by reference with AudioResult.empty().
        if (result != null && result != AudioResult.empty()) {
            String lineSep = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            // A non-zero status reads as online.
            sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            shoutcastText = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the handler swaps the progress dialog for the track
     * info dialog with the scroll reset to the top.
     */
    void showTrackInfo(AudioItem item, AudioResult result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(MEDIA_INFO_DIALOG);

                    setTrackInfo(item, result);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentTrack(item.uri);
                }
            });
        }
    }

    /**
     * Track info inflates its content view and clears showingTrackInfo on OK or cancel. Media info
     * is an indeterminate progress dialog whose cancel stops the fetch and removes the dialog, so
     * the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case MEDIA_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(MEDIA_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }


    /**
     * -1 takes the active color from the toolbar theme's foreground; any other value is used as
     * given. The inactive color is blended from the theme and the active color. Playback controls
     * and text get the active color, and both indicators start inactive until updateModeIndicators
     * recolors them.
     */
    private void applyThemeColors(int color) {
        // Change colors depending on theme colors
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeResource(this, themeRes));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.blend(ThemeUtils.getThemeResource(this, themeResId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Pause shows only when the service is playing and playing this playlist; otherwise play
     * shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets and, for SHUFFLE, shuffles the shown playlist. The service's playlist is shuffled only
     * when its order differs from the shown one, so a shared instance is not shuffled twice. The
     * mode is saved and the message toasted.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isNewPlaylist = true;
                if (currentPlaylist != null) {
                    isNewPlaylist = !playlist.hasSameOrder(currentPlaylist);
                }

                if (isNewPlaylist) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the shown playlist, redraws the indicator, saves the
     * mode and toasts the message.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the toast once and then changes its text, so quick taps show only the latest
     * message.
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
     * Pins share as an action or removes it, keeps refresh only when needRefreshAction is set, and
     * shows refresh progress that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Refresh saves the scroll and expands the playlist. Share uses the service's now-playing text
     * and remote uri, or the current playlist item, with the app name as a fallback. Repeat
     * entries count as handled only with a playlist, and shuffle entries are never marked handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String url = currentItem.uri;

                        if (text.length() > 0) {
                            text += " " + url;
                        } else {
                            text = url;
                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildShareText(currentPlaylist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String name = AppName.getName(this, appNameResId);
                    text = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(MEDIA_TYPE_PLAINTEXT);
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(mode, null);
                break;
            }

        }

        // Anything not handled here goes on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }
}
