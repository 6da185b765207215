/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView under a bar of playback
 * controls, and forwards user actions to a bound player service and a bound cache service as
 * intents or direct calls. The playlist is either built at once from resource arrays or requested
 * from a playlist manager service, which answers by local broadcast; PlaylistManagerReceiver then
 * adopts the manager's current playlist, hands it to the player service and refreshes the adapter.
 * Player broadcasts drive the seek bar, time labels, title and play/pause buttons, but only while
 * the service holds this screen's playlist. Both services are bound and the three receivers
 * registered in onStart, and all are released in onStop, so service references are usable only
 * between those calls. Shuffle and repeat modes are kept in shared preferences and win over the
 * modes stored in any playlist.
 */
package com.solnorel.kenari.f1.id;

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
 * The activity is the click listener for every control button and, through refreshAdapter, both
 * the row-click and row-context-menu listener of the PlaylistAdapter, so row actions arrive at
 * onItemClick and onItemContextMenu with the adapter position.
 */
public class Audio298122 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean defaultFlag = true;

    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * for the "material" style can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;

    private AudioService audioService; 		// reference to audio player service
    private AudioServiceReceiver audioServiceReceiver; 	// handle audio player broadcast intents
    /**
     * Set true by cacheServiceConnection once the cache service is connected and false when it
     * disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService; 			// reference to audio cache service
    private SetRingtoneReceiver setRingtoneReceiver; 	// handle set ringtone broadcast intents
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop so no background sync keeps running against a stopped
     * screen.
     */
    private Audio298122.PlaylistCacheSyncTask cacheTask;

    /**
     * Inflated once when the track-info dialog is first created; onPrepareDialog fills its rows
     * and onSaveInstanceState reads its scroll view's position.
     */
    private View trackInfoView;

    /**
     * These trackInfo fields are filled by fillTrackInfo, written to and read back from the saved
     * instance state, so a recreated screen can show the same track-info dialog content without a
     * new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem; // item passed to metadata task, if running
    TrackInfoTask infoTask; // get info for single item
    /**
     * Saved under the key "LastBad7Html" and restored in onCreate; hasNewHtml compares a stream's
     * uri against it to skip a lookup that already failed.
     */
    volatile String lastBadHtml; // last html that returned no metadata

    private boolean playlistExpandable; // set to false if playlist not expandable
    private boolean autoPlayFirst; // if true, play track 0 when service and playlist are ready
    private boolean retainingInstance; // keep helper alive when activity is replaced

    protected RecyclerView recyclerView; 	// to display a list of tracks
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem; // toolbar expand playlist action
    private boolean refreshAnimating; // set this to false to stop spin action when ready
    private boolean needRefreshAction; // set this to true to show the refresh action

    /**
     * True from the moment the track-info dialog is shown until its OK button or a cancel clears
     * it; onCreate uses it to load the cached playlist with no age limit while the dialog is open.
     */
    boolean showingTrackInfo;

    private Playlist playlist; // set this when AudioItems are ready
    private AudioCacheApi cacheApi;

    /**
     * These view references are looked up lazily by the setters and updateTrackUi; onStop clears
     * titleView and seekBar so the next update finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it once and the share code uses it to name the app
     * when no track text is available.
     */
    int appNameResId = -1;

    /**
     * 1, 2 or 3 while a ringtone request awaits a permission answer, -1 otherwise.
     * pendingTrackIndex holds the playlist position for the same request.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // to show a brief message
    private Toast toast = null;

    // for text and icons
    private int activeColor = 0xdfffffff;
    /**
     * Both colors start equal; applyToolbarTheme recomputes them from the toolbar theme or the
     * swatch foreground.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound turns true only when the connection arrives, while serviceBinding is set as
     * soon as bindService is issued; onStart binds only when both are false, and onStop unbinds
     * when either is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding  = false;

    // set these to false to hide menu items
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    // context menu option groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * Context-menu group ids: onItemContextMenu puts the row position in each item's id and the
     * action in its group, and onContextItemSelected switches on the group, so every value here
     * must differ from the others.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACKINFO_GROUP = 6;
    private static final int CACHE_DOWNLOAD_GROUP = 11;
    private static final int CACHE_DOWNLOAD_LATER_GROUP = 12;
    private static final int CACHE_DOWNLOAD_CANCEL_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int RESUME_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_GROUP = 18;
    private static final int CACHE_DELETE_GROUP = 19;

    // used to blink the current time
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; showTrackInfo and
     * onPrepareDialog post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none; whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the activity takes the service instance, refreshes the controls, reconciles
     * playlists with the service and then serves any pending auto-play request, in that order,
     * because playTrack needs both the service and the reconciled playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // called when the service is connected,
            // get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference whose get may return null, which is
            // why the following steps check audioService before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // update the UI state
            updateTrackUi();

            // blink the time while paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service that is already paused on this playlist when the screen reconnects
                // makes the current time blink at once, as the Paused broadcast would.
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // see if the current instance has changed in the mean time
            if (playlist != null && audioService != null) {
                // If the service holds a non-empty playlist that isSamePlaylist matches, the
                // screen adopts the service's instance so current track and state agree; if the
                // service holds nothing or an empty list, it receives the screen's playlist; a
                // different non-empty playlist is left in the service untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // take over the service's instance of the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the adapter shows the service's own playlist object, so index
                        // changes the service makes appear in the list.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // give the service the latest playlist
                    audioService.setPlaylist(playlist);
                    // Handing over a playlist also clears the service's error count and turns off
                    // its auto-play, the same reset every hand-over in this class performs.
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // see if the intent has a request to start a track
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launch intent wins over autoPlayFirst; both flags
                    // are cleared after one attempt so a reconnect does not restart playback.
                    playTrack(autoPlayTrack);

                    // clear these once they have been processed
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // autoPlayFirst starts track 0 only when no explicit track was requested.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Runs even without a playlist so the shuffle and repeat icons match the saved modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // called if the service crashes or is killed for some reason
            serviceBound = false;
        }
    };
    /**
     * The cache service is pointed at its shared index file first and then asked to merge this
     * screen's own file into it; the merge needs the selected file, so the order matters.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // called when the service is connected,
            // get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // Any service dereference below happens after this, so a null reference from the
            // binder would surface here.
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoadAndMerge("Audio298122_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // called if the service crashes or is killed for some reason
            cacheBound = false;
            cacheApi = null;
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible; started for the Paused
     * state and stopped by stopTitleBlink, which also leaves the label visible.
     */
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Without a label there is nothing to blink, and titleBlinkVisible keeps its value.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time from the service once, then reschedules itself 1000 ms
     * later only while the service reports playing, so the ticks stop on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 and passed to the seek bar unchanged.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // updateTrackUi also posts this runnable, so a second chain of ticks can start
                    // when both post while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls and list, restores saved state, reads the launch intent, then either
     * starts a playlist load or builds the bundled playlist, before theming the controls; the
     * restored flags must be read before the load decision because they choose the cache age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio298122_activity_title);

        // initialize playback controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        // The music-controls stub is inflated in place; NO_ID as the inflated id lets the inflated
        // root keep the id declared in its own layout.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // add the onclick listeners for the various buttons
        if (playButton == null) {
            // Looked up only when still null, so a reference found earlier survives;
            // updatePlayPauseButtons uses the same lazy lookup.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view must exist in audio_main; unlike the buttons it is used without a null
        // check.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (appNameResId == -1) {
            appNameResId = AppName.getNameResId(this);
        }

        // Tracks whether the dialog, or a lookup for it, was open before recreation; it can be
        // true even when showingTrackInfo is false.
        boolean wasShowingTrackInfo = false;

        // restore instance state
        if (savedInstanceState != null) {
            // get the track info related flags
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            // The key must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the loading dialog was up, so the screen counts as
            // showing track info and the cached playlist gets no age limit.
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }

            // get the track view contents
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // get the vertical scroll position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // set the stored status text
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes straight to the title view, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restores a spinner that was requested before the refresh menu item existed;
            // onCreateOptionsMenu starts it once the item is known.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch reads the launch intent, so rotating the screen does not replay the
        // requested track.
        Intent intent = getIntent();
        // A screen recreated from saved state does not replay its launch track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The notification flag is read but its value is not kept.
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; no path in this code sets it true.
        autoPlayFirst = false;

        // check if we've been here before
        if (!Audio298122_PlaylistManager.isLoadingOrExpanding(this)) {
            // see if this playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio298122_track_types,
                    R.array.Audio298122_track_files);

            // The manager is idle here, so a playlist that needs expanding starts a load of the
            // saved JSON playlist, and the refresh action is shown.
            if (playlistExpandable) {
                needRefreshAction = true;

                // a cached playlist may be reused unless the track info is being shown
                final long TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000L;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms lets a saved playlist up to a day old be
                // reused; while track info is or was open the load passes 0 instead.
                requestPlaylistLoad(!showingTrackInfo && !wasShowingTrackInfo ? TWENTY_FOUR_HOURS : 0L);
            } else {
                // bundled playlist, nothing to expand
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same playlist id is given to the expander in expandPlaylist.
                expander.playlistId = "Audio298122/playlist_0";
                // Builds the playlist synchronously from the four resource arrays, which are read
                // by position.
                Playlist.PlaylistExpander sourcesExpander = expander.fromResources(this,
                        R.array.Audio298122_track_files,
                        R.array.Audio298122_track_titles,
                        R.array.Audio298122_track_descriptions,
                        R.array.Audio298122_track_types);
                // The saved shuffle and repeat modes go into the built playlist.
                sourcesExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                sourcesExpander.shuffleMode = getShuffleMode();
                sourcesExpander.repeatMode = getRepeatMode();
                sourcesExpander.ownerClassName = getClass().getName();
                playlist = sourcesExpander.build();
                // refreshAdapter creates the adapter, restores the scroll position and serves any
                // auto-play request against this playlist.
                refreshAdapter();
            }
        } else {
            // The manager is already busy, for example after a rotation, so no new request is
            // sent; the expandable flag is computed again only on a fresh launch, while a
            // recreated screen keeps its restored value.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio298122_track_types,
                        R.array.Audio298122_track_files);
            }

            // see if the playlist is expanding
            if (Audio298122_PlaylistManager.isExpanding(this)) {
                // The spinner is requested now; it starts once the refresh menu item exists.
                startRefreshAnimation();
            }
        }

        // make sure we use the STREAM volume as default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into the ad container; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The display may be null, in which case displayRotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the foreground color from the toolbar theme.
        applyToolbarTheme(-1);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio298122_activity_title);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //
    // onClick listener
    //

    @Override
    public void onClick(View v) {
        // A null view is ignored; otherwise the view id picks the action.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play and pause need a bound service and do nothing without one.
                if (audioService != null) {
                    // Play hands the service this screen's playlist first, then asks it to play
                    // the playlist's current index, or 0 when there is no playlist, with player
                    // type 0.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.solnorel.kenari.f1.id.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause, like stop below, is sent as an intent to the service class with its
                    // pause action, whatever playlist it holds.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist the service moves to the previous track;
                // otherwise only the local playlist cursor moves and the list is redrawn to mark
                // the new current row.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise the playlist advances locally with the MANUAL reason.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffling, so a press from such a mode
                // switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves repeat one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, with a toast for the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //
    // add selected list item options
    //

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onItemContextMenu put the row position in the item id, so the id here is the playlist
        // index, not a resource id.
        int index = item.getItemId();

        // Items with id -1 are not row actions and go to the superclass.
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Codes 1, 2 and 3 stand for ringtone, notification and alarm sound; the system
                // write-settings permission is checked first, and requestRingtoneWithPermission
                // then checks storage access.
                case RINGTONE_GROUP: {
                    // A hidden option is ignored even if its item is somehow selected.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                // The lookup itself is started by onPrepareDialog for the loading dialog, which
                // reads pendingItem.
                case TRACKINFO_GROUP: {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Set before showDialog, because preparing the loading dialog reads
                            // it.
                            pendingItem = trackItem;
                            showDialog(LOADING_INFO_DIALOG);
                        }
                    }
                    break;
                }
                case NOTIFICATION_GROUP: {
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case ALARM_GROUP: {
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                // Builds share text for the selected row; an empty text falls back to a "listening
                // to" message with the app name.
                case SHARE_GROUP: {
                    if (showShareOption) {
                        String msg;
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                msg = buildListeningText(trackItem);
                                // The fallback applies only when buildListeningText returned an
                                // empty string.
                                if (msg.length() == 0) {
                                    String appName = AppName.getName(this, appNameResId);
                                    msg = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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
                    break;
                }
                case PLAY_GROUP:
                case RESUME_GROUP: {
                    // Play and Resume both go through playTrack, which sets the current index and
                    // sends the play action for that row.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Reset only applies with a bound service and a playlist; on the service's current
                // row it rewinds playback and zeroes the cached size, on other rows it only zeroes
                // the cached size, and only if the cache service is bound.
                case RESET_GROUP: {
                    boolean updateList = false;
                    if (audioService != null && playlist != null) {
                        // A row counts as the service's current track only when isSamePlaylist
                        // matches the service's playlist and the row is the playlist's current
                        // index.
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (samePlaylist) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            // Rewinds without stopping; auto-play was turned off just before.
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getTrackUri(index), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            // Any redraw happens only if something changed.
                            audioCacheService.setItemSize(playlist.getTrackUri(index), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case PAUSE_GROUP: {
                    // Pause and stop from the menu act only on the row the service is on, unlike
                    // the control buttons, which act on whatever the service plays.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (samePlaylist) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case STOP_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (samePlaylist) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the request is dropped.
                case CACHE_DOWNLOAD_CANCEL_GROUP: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                // Downloads the row now and plays it when done: the cache service receives a
                // pending intent that will start the player on this index, with enough extras for
                // the player to reload the playlist itself.
                case CACHE_DOWNLOAD_GROUP: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Only cacheable items that are not live streams can be downloaded; others
                        // are ignored without a message.
                        if (trackItem != null && trackItem.isCacheable()
                                && !trackItem.type.isLive()) {
                            // Each pending intent gets a fresh request code, because pending
                            // intents that differ only in their extras would otherwise share one
                            // record and one set of extras.
                            int playIntentRequestCode = IdGenerator.next();

                            String title = trackItem.title;
                            // The action string is written out here, whereas other play requests
                            // use the service's getPlayAction.
                            Intent playIntent = new Intent("com.solnorel.kenari.f1.id.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.solnorel.kenari.f1.id.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio298122_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.solnorel.kenari.f1.id.extra.TITLE", title);
                            }
                            // A pending intent for loading the saved JSON playlist rides along as
                            // an extra.
                            Intent loadIntent = Audio298122_PlaylistManager.createLoadIntent(this,
                                    "Audio298122_playlist.json");
                            playIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // the play intent will be sent when the download completes
                            PendingIntent playOnFinish = PendingIntent.getService(
                                    this, playIntentRequestCode, playIntent, 0);
                            // With flags 0 getService returns an intent; the null branch reports
                            // that the audio service could not be started.
                            if (playOnFinish != null) {
                                if (audioCacheService != null) {
                                    // The bound cache service takes the pending intent directly;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY true carries it
                                    // and starts the cache service.
                                    audioCacheService.startDownload(trackItem.uri,
                                            false, true, playOnFinish);
                                } else {
                                    Intent intent = new Intent("com.solnorel.kenari.f1.id.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY", true);
                                    intent.putExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY_INTENT", playOnFinish);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CACHE_DOWNLOAD_LATER_GROUP: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable()
                                && !trackItem.type.isLive()) {
                            // Queued downloads carry no play request; without a bound cache
                            // service a DOWNLOAD intent with AUTOPLAY false is sent instead.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(trackItem.uri);
                            } else {
                                // initiate a download
                                Intent intent = new Intent("com.solnorel.kenari.f1.id.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Deletion goes through the bound cache service when there is one, else through a
                // DELETE intent naming the file's source uri.
                case CACHE_DELETE_GROUP: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(trackItem.uri);
                            } else {
                                // ask the cache service to delete the file
                                Intent intent = new Intent("com.solnorel.kenari.f1.id.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups go to the superclass; every handled group returns true below.
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the request first so the permission callbacks know which sound type and row to use;
     * with storage access already granted it sets the sound at once and clears the record.
     */
    private void requestRingtoneWithPermission(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;

        // see if we can set the ringtone
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // check if we should offer an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code comes from pendingRequestCode, which still
                                // holds this call's code unless another request replaced it while
                                // the dialog was open.
                                ActivityCompat.requestPermissions(Audio298122.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Declining or dismissing the explanation forgets the request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }

                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                // No explanation needed, so the system prompt is shown directly; its answer
                // arrives in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }

        } else {
            switch (code) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // Cleared only after setRingtone has used the index.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm and use the index saved by
     * requestRingtoneWithPermission; the pending record is cleared after every result, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grant array, as when the prompt was interrupted, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, perms, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; a
     * back press or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //
    // toolbar actions
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share and refresh are configured after inflation; refresh is removed when the playlist
        // cannot be expanded.
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // The share item is forced onto the toolbar with its share icon.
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

        // see if should enable the refresh option
        if (needRefreshAction) {
            // Kept so startRefreshAnimation can expand it; a spin that was requested before the
            // menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode; any mode other than
        // SEQUENTIAL checks the "on" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem sub = shuffleMenu.findItem(id);
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted repeat mode check the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem sub = repeatMenu.findItem(id);
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so the superclass also sees them; repeat items count
        // as handled only when a playlist exists, otherwise nothing changes.
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // Always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding so refreshAdapter can return to it
            // when the new list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF,
                        null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            // Stop counts as handled even without a bound service.
            handled = true;
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text, with the item's uri appended when
            // it is remote; without a current service track it uses the playlist's current item,
            // and finally an app-name message.
            String msg = "";

            // retrieve the track and link tags
            if (audioService != null && audioService.hasTrack()) {
                // A missing, empty or "no track" text adds nothing, so only the uri may remain.
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                // Only remote items contribute their uri to the shared text.
                boolean isPlayable = audioItem != null
                        && audioItem.isRemote();
                if (isPlayable) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }

                    msg += audioItem.uri;
                }

            } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                // Used only when the playlist has a current index.
                msg = buildListeningText(playlist.getCurrentItem());
            }

            if (msg.length() == 0) {
                String appName = AppName.getName(this, appNameResId);
                msg = getString(R.string.listening_to, appName);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg );

            startActivity(shareIntent);

            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * One private preference file holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solnorel.kenari.f1.id.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys default to SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode(){
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            String shuffleModeName = sharedPref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return null;
    }

    /**
     * Missing keys default to OFF; the same valueOf rule applies to repeat names.
     */
    private Playlist.RepeatMode loadSavedRepeatMode(){
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            String repeatModeName = sharedPref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins; the playlist, the service and finally SEQUENTIAL are
        // consulted only when the loader returns null.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause so a later refreshAdapter can restore it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the services, registers the three local receivers and refreshes the controls; each
     * step runs only if it is not already in place, so onStart may repeat without duplicates.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // connect the service if not connected
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart does not bind again while the
            // connection is pending.
            serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.solnorel.kenari.f1.id.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // the cache service is bound and unbound with the player
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // create and register BroadcastReceiver
        if (audioServiceReceiver == null) {
            // Player broadcasts; AudioServiceReceiver drops them unless the service holds this
            // playlist.
            IntentFilter filter = new IntentFilter("com.solnorel.kenari.f1.id.broadcast.STATE_CHANGED");
            filter.addAction("com.solnorel.kenari.f1.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solnorel.kenari.f1.id.broadcast.POSITION_CHANGED");
            filter.addAction("com.solnorel.kenari.f1.id.broadcast.TRACK_CHANGED");
            filter.addAction("com.solnorel.kenari.f1.id.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // listen for ringtone state changed signals
        if (setRingtoneReceiver == null) {
            // Ringtone results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.solnorel.kenari.f1.id.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solnorel.kenari.f1.id.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // listen for playlist manager messages
        if (playlistManagerReceiver == null) {
            // Playlist manager results for this screen's prefix: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter = new IntentFilter("com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Without a bound service this shows the stopped state until onServiceConnected refreshes
        // it again.
        updateTrackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds both services, unregisters the
     * receivers and drops cached views, so nothing outlives the stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        // ask the playlist manager to convert the audio items to
        // a json playlist which will be used to reload the list
        // faster next time
        if (playlistExpandable && !Audio298122_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound together because onStart binds them together; the cache
        // reference is dropped, while audioService keeps its value until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            audioCacheService = null;

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next updates look the views up again.
        titleView = null;
        seekBar = null;

        // Also clears any spin still waiting for the menu.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running track-info lookup so its callback does not reach a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from another screen, an expandable playlist follows the manager's saved status:
        // EXPANDED expands again, SAVED reloads the JSON file with a one-day age limit, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio298122_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms fits in an int and widens to long for requestPlaylistLoad.
                final int TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(TWENTY_FOUR_HOURS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // set a flag to indicate to onPause that we're keeping the helper
        // instead of throwing it away
        retainingInstance = true;
        // The flag only marks that an instance is being kept; onPause resets it.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is pending; onCreate treats its presence as an open loading
        // dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // store the last bad html
        outState.putString("LastBad7Html", lastBadHtml);

        // The scroll position is read from the dialog only while it is showing; otherwise the last
        // stored value is not written.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Every key here must match the one read back in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The same field is restored as refreshAnimating, so a spin requested before the menu
        // existed survives recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored into the title view by onCreate.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(final int swatch, final int foreground) {
        // A swatch of -1 leaves the control bar background as it is, but the foreground color is
        // still applied.
        if (swatch != -1) {
            toolbarColor = swatch;

            // assign a color for the media controls
            LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(foreground);
    }

    // Applies the requested foreground color to the playback controls,
    // deriving a dimmer color for the mode indicators from the toolbar theme.

    private void applyToolbarTheme(int foreground) {
        // With no foreground given, the color comes from the toolbar theme attribute; when that
        // attribute is 0 the previous activeColor is kept.
        if (foreground == -1) {
            final int toolbarThemeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                // toolbar may have its own theme
                int themeId = ThemeUtils.getThemeResource(this, toolbarThemeId);
                foreground = ThemeUtils.getForegroundColor(themeId);
                activeColor = foreground;
            }
        } else {
            activeColor = foreground;
        }

        // The mode indicators use a blend of the toolbar theme with activeColor, or activeColor
        // itself when there is no toolbar theme.
        inactiveColor = activeColor;
        final int toolbarThemeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int themeId = ThemeUtils.getThemeResource(this, toolbarThemeId);
            inactiveColor = ThemeUtils.blend(themeId, activeColor);
        }

        // reset the colors of the view
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Buttons, title and times get activeColor; only the shuffle and repeat indicators get
        // inactiveColor here.
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    //
    // Implement the playlist adapter's click and context menu listeners
    //

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) {
            return;
        }

        // Plays the row through the same path as the menu's Play item.
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's menu: each item's id is the row position and its group selects the action
     * handled in onContextItemSelected.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // add the selected entry id to the header
        if (playlist == null || !playlist.isValidIndex(position)) {
            // Rows outside the playlist get no menu items at all.
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Track info is offered only when the row has an item.
            menu.add(TRACKINFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone option needs a phone service; notification and alarm sounds do not.
        if (showRingtoneOption && hasPhoneService()) {
            menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }

        // The player entries follow the service's state for this row.
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
        // Both flags are computed only for the current row, so audioService is non-null whenever
        // they are read.
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        // A playing row offers Pause, a paused row Resume, any other Play; Stop and Reset appear
        // only for playing or paused rows.
        if (playing) {
            menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
        } else if (paused) {
            menu.add(RESUME_GROUP, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
        }
        if (playing || paused) {
            menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
            menu.add(RESET_GROUP, position, 0, R.string.audio_context_menu_reset);
        }

        // The cache entries follow the row's cache state; unknown while the cache is not bound.
        if (item != null && item.isCacheable()) {
            // An unbound cache service counts as NONE, which offers both download options.
            CacheItem.ItemState cacheState = audioCacheService != null
                    ? audioCacheService.getItem(item.uri).state : CacheItem.ItemState.NONE;
            // Queued or downloading rows offer Cancel; downloaded rows offer Delete; all others
            // offer download now or later.
            if (cacheState == CacheItem.ItemState.QUEUED
                    || cacheState == CacheItem.ItemState.DOWNLOADING) {
                menu.add(CACHE_DOWNLOAD_CANCEL_GROUP, position, 0, R.string.audio_context_menu_download_cancel);
            } else if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
                menu.add(CACHE_DELETE_GROUP, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(CACHE_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
                menu.add(CACHE_DOWNLOAD_LATER_GROUP, position, 0, R.string.audio_context_menu_download_later);
            }
        }
    }

    //
    // Show Track Info dialog
    //

    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids for onCreateDialog and onPrepareDialog.
     */
    private static final int LOADING_INFO_DIALOG = 3;

    /**
     * Fills the fields read by onPrepareDialog. Artist, album and year are the item's tags, and
     * their rows are hidden when it has none; the stream status lines go into the shoutcast row.
     */
    private void fillTrackInfo(AudioItem item, AudioResult result) {
        // The result is used only when it is not null and not the very object that
        // AudioResult.empty() returns here.
        String caption;
        if (result != null && result != AudioResult.empty()) {
            // Lines are joined with the platform line separator.
            String lineSeparator = System.getProperty("line.separator");

            // prepend the title to the description
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;

            // With a description the title row shows the title, a blank line, then the
            // description. status 0 selects the offline status.
            int statusId = result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline;

            // Example: status 1, listeners 3 of 10, peak 7, max 50 and bitrate 128 give five
            // lines: status, current/total, peak, max and bitrate, joined by the line separator.
            caption = getString(statusId) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            // Without a result only the item title is shown and the stream status row stays
            // hidden.
            trackInfoTitle = item.title;
            caption = "";
        }

        // An empty caption hides the shoutcast row in onPrepareDialog.
        trackInfoShoutcast = caption;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * Marks the lookup as finished and posts the dialog switch to the main thread, since lookup
     * callbacks may arrive from task code; the posted work replaces the loading dialog with the
     * filled info dialog.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult result) {
        // Cleared at once, so a cancel of the loading dialog after this finds no task to cancel.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog also drops the cached loading dialog, so the next request
                    // creates a fresh one.
                    removeDialog(LOADING_INFO_DIALOG);

                    fillTrackInfo(item, result);

                    // A newly shown track starts at the top of its description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The info dialog is only shown, not removed, when closed, so later shows
                    // reuse the same view and onPrepareDialog refreshes it.
                    showDialog(TRACK_INFO_DIALOG);

                    // The result of this check is not used.
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates each managed dialog once; the activity keeps it until removeDialog, and
     * onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The info view is inflated here and stored in trackInfoView, so it exists only after
            // the first show.
            case TRACK_INFO_DIALOG: {
                // Pass null as the parent view because its going in the dialog layout
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                // create a builder and add the layout
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                // Closing by OK or cancel clears showingTrackInfo, which stops onPrepareDialog
                // from filling the view later.
                dialog = builder.create();

                break;
            }
            case LOADING_INFO_DIALOG: {
                // Indeterminate, since the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs cancels it and drops the dialog; with no
                        // task running the dialog is only dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(LOADING_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // TRACK_INFO_DIALOG fills its rows from the trackInfo fields; LOADING_INFO_DIALOG starts
        // the lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // A dialog restored after it was closed, or before its view exists, is left empty.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;
            String text;

            // set the track info view
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows a "no title" message instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text = trackInfoTitle;
                } else {
                    text = getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }

            // show/hide the artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            // Artist, album, year, shoutcast and description rows each show heading, divider and
            // text only when their text is non-empty, and hide all three otherwise.
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // show/hide the album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // show/hide the year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // show/hide the shoutcast
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // show/hide the description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // scroll back to the previous position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the text has been laid out; scrolling
                    // earlier would be limited by the old height.
                    if (scrollView != null) {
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == LOADING_INFO_DIALOG) {
            final AudioItem item = pendingItem;
            // Nothing to look up; the dialog is removed through the handler, after the current
            // preparation finishes, rather than from inside it.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(LOADING_INFO_DIALOG);
                        }
                    });
                }
                return;
            }

            // Live streams go through MetadataTask unless their uri is the last one that failed,
            // in which case the dialog opens at once with an empty result.
            if (item.type.isLive()) {
                boolean hasNewHtml = hasNewHtml(item.uri);
                if (!hasNewHtml) {
                    showTrackInfo(item, AudioResult.empty());
                    return;
                } else {
                    // keep track of the item so we know that we're processing the request
                    pendingItem = item;

                    // A result fills the dialog; an error only records the uri in lastBadHtml.
                    MetadataTask.AudioListener callback = new MetadataTask.AudioListener() {
                        @Override
                        public void onResult(AudioResult result) {
                            showTrackInfo(item, result);
                        }

                        @Override
                        public void onError(String uri, int code) {
                            // remembered, so the next lookup of this stream answers at once
                            lastBadHtml = uri;
                        }
                    };

                    MetadataTask metadataTask = new MetadataTask(callback);
                    // Kept so the loading dialog's cancel can stop it.
                    infoTask = metadataTask; // save this to cancel if dialog is closed
                    metadataTask.execute(item.uri);
                }
            } else {
                // keep track of the item so we know that we're processing the request
                pendingItem = item;

                // For files, any tags found are copied onto the item itself, so they also appear
                // in later share text.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // the file's tags become the item's, for the dialog and for sharing
                        if (trackInfo != null) {
                            item.artist = trackInfo.artist;
                            item.album = trackInfo.album;
                            item.year = trackInfo.year;
                        }
                        showTrackInfo(item, AudioResult.empty());
                    }
                };

                // Non-asset items are read as streams from their uri; assets are opened from the
                // app's assets.
                if (!item.isAsset()) {
                    StreamInfoTask metadataTask = new StreamInfoTask(callback);
                    infoTask = metadataTask; // save this to cancel if dialog is closed
                    metadataTask.execute(item.uri);
                } else {
                    AssetInfoTask metadataTask = new AssetInfoTask(callback);
                    infoTask = metadataTask;
                    try {
                        String assetName = item.uri;
                        // A playlist folder prefixes the asset name: folder "sounds" and uri
                        // "a.mp3" open "sounds/a.mp3".
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }

                        // Opening can fail with IOException, for example when the asset is
                        // missing; the catch then shows the dialog without tags.
                        AssetFileDescriptor afd = getAssets().openFd(assetName);

                        metadataTask.execute(afd);
                    } catch (IOException ex) {
                        // file not found?
                        ex.printStackTrace();

                        // setting this to null will block another call to cancel()
                        // from dialog onCancel()
                        infoTask = null;

                        // end the metadata load and start the dialog on the ui thread
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, AudioResult.empty());
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    //
    // Implement onActivityResult
    //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen retries the pending ringtone request if
        // writing is now allowed, otherwise forgets it.
        if (requestCode == SET_RINGTONE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both halves of the pending request must still be set; a dismissed dialog cleared
                // them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // canceled
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, including this one, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // managed playlist
    //

    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The screen whose playlist and services the task reads; it must be set before execute.
         */
        Audio298122 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Reconciles each playlist row's cache record with the files on disk and with the player's
         * state, and returns whether any record changed so onPostExecute can redraw the list.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkChecker.isAvailable();
                // Both flags take the same NetworkChecker.isAvailable() result, so they are equal.
                boolean mobileData = NetworkChecker.isAvailable();

                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used for
                    // comparisons instead of the service's current item.
                    AudioItem serviceItem = sameAsService
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        // see if this item is being played
                        boolean sameAsPlayer = item.isSameAs(serviceItem);

                        // check if the cached file is there to resume a partial download
                        if (activity.audioCacheService.isInCache(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // Pinned records whose file cannot be confirmed lose the pin;
                            // downloaded, unpinned records are pinned if their file exists and
                            // reset to NONE if not, and both outcomes count as a change.
                            if (cacheItem.pinned) {
                                // A file is confirmed only when the network flag is true, the
                                // record names a file and that file exists.
                                boolean exists = wifi
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(fromUri))
                                        .exists();
                                if (!exists) {
                                    activity.audioCacheService.setItemPinned(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                boolean downloaded = wifi
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName !=null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(fromUri))
                                        .exists() ;
                                if (downloaded) {
                                    // update the state to pinned for cache purge
                                    activity.audioCacheService.setItemPinned(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.NONE);
                                }
                                changed = true;
                            }

                            // Read from the record fetched before the updates above.
                            CacheItem.ItemState itemState = cacheItem.state;

                            // check to initiate any pending downloads or clear pending state
                            if (mobileData && itemState == CacheItem.ItemState.QUEUED) {
                                // Queued records are queued again while the network flag is set,
                                // but only for cacheable items that are not live.
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (itemState == CacheItem.ItemState.PLAYING
                                    || itemState == CacheItem.ItemState.STREAMING) {
                                // verify this is the current item
                                if (!sameAsService || !sameAsPlayer) {
                                    // A record still marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // update the state to reflect the actual player state
                        if (sameAsService && sameAsPlayer) {
                            // The service's current row takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and nothing otherwise.
                            if (activity.audioService.isPlaying()) {
                                CacheItem.ItemState itemState = activity.audioService.isStreaming()
                                        ? CacheItem.ItemState.STREAMING
                                        : CacheItem.ItemState.PLAYING;
                                // do not check current state, just set it
                                activity.audioCacheService.setItemState(fromUri, itemState);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                // do not check current state, just set it
                                activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // just make sure any pinned items exist
                    int size = activity.playlist.size();
                    // Without a player only the pin and downloaded-file checks run.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean exists;

                        if (activity.audioCacheService.isInCache(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                exists = wifi
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(fromUri))
                                        .exists();
                                if (!exists) {
                                    activity.audioCacheService.setItemPinned(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                boolean downloaded = wifi
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName !=null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(fromUri))
                                        .exists();
                                if (downloaded) {
                                    // update the state to pinned for cache purge
                                    activity.audioCacheService.setItemPinned(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only for a non-cancelled run that changed something.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist object reaches the manager through setCurrentPlaylist, not through the intent,
     * which only names the file. setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.action.SAVE",
                null, this, Audio298122_PlaylistManager.class);
        saveIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME", "Audio298122_playlist.json");
        // The manager writes the playlist to the named JSON file; a PLAYLIST_SAVED broadcast
        // follows.
        Audio298122_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The answer arrives as PLAYLIST_LOADED, with the playlist in the manager's current playlist,
     * or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long maxCacheAge) {
        Intent intent = new Intent(
                "com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.action.LOAD",
                null, this, Audio298122_PlaylistManager.class);
        intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME",
                "Audio298122_playlist.json");
        // The age limit in milliseconds, 86,400,000 for one day, or 0 as chosen in onCreate.
        intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    // Call this to start showing a spinning refresh icon for an action
    // under the app actionbar. If the action isn't ready yet, the
    // animation is started once the menu has been created.

    private void startRefreshAnimation() {
        // Without a menu item the request is only remembered; onCreateOptionsMenu starts it when
        // the item appears.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also drops a spin that was still waiting for the menu.
        refreshAnimating = false;
    }

    /**
     * Asks the manager to build the playlist from the resource arrays: an empty playlist carrying
     * id, modes and owner is set as the manager's current playlist before the service starts, and
     * the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio298122_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio298122/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Must happen before startService, because the intent carries only resource ids and a file
        // name, not the playlist.
        Audio298122_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio298122_track_files);
        expandIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio298122_track_titles);
        expandIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio298122_track_descriptions);
        expandIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio298122_track_types);
        expandIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME",
                "Audio298122_playlist.json");
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        expandIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Stopped by PLAYLIST_EXPANDED, an ERROR_EXPANDING error, or onStop.
        startRefreshAnimation();
    }

    // Call this when items are added to or removed from the playlist.

    private void refreshAdapter() {
        // Creates the adapter on first use and afterwards swaps the playlist into it, restores the
        // scroll position, then serves a pending auto-play request.
        if (recyclerView == null) {
            return;
        }

        // The activity is passed as context and as both adapter listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio298122));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        // see if we issued an auto play request
        if (playlist != null && audioService != null) {
            // Autoplay only takes over the service while it is stopped or paused on another
            // playlist, so a track that is already playing is not interrupted. Either way the
            // request is dropped after this one attempt.
            if (autoPlayTrack >= 0) {
                // if service isn't playing anything or is playing a different playlist
                boolean isPlayingThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts a track only when the service is stopped, or paused on a
                // different playlist, so playback that is running is left alone.
                boolean isPausedOnDifferentPlaylist =
                        audioService.isPaused() && !isPlayingThisPlaylist;
                if (audioService.isStopped() || isPausedOnDifferentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when no track was started.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                // Same condition for the first-track request.
                boolean isPlayingThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPausedOnDifferentPlaylist =
                        audioService.isPaused() && !isPlayingThisPlaylist;
                if (audioService.isStopped() || isPausedOnDifferentPlaylist) {
                    playTrack(0);
                }
            } else {
                // With no request nothing else changes, and autoPlayFirst keeps its value.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that isSamePlaylist matches, whether it is
        // playing, paused or stopped.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * -1 from the layout manager, meaning no row is fully visible, is stored as 0. This uses the
     * activity's own preference file, not getPrefs, and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Example: with rows 3 to 9 fully visible, 3 is stored and later scrolled to.
            int topViewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topViewPosition == -1) {
                topViewPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topViewPosition);

                    if (playlist != null) {
                        // The playback state and current track are stored alongside the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Uses the same per-activity preference file as saveListPosition; 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topViewPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(topViewPosition);
            }
        }
	}

    private boolean canWriteSettings() {
        // see if we can set the ringtone
        boolean canWrite = false;
        // Android 6.0 (API 23) and later need the user's grant to change system settings; earlier
        // versions grant it with the app, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasPhoneService() {
        // disable actions that can't be done
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE rules it out.
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Ringtones are copied through external storage, so setRingtone refuses when it is not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void requestWriteSettingsPermission(final int code, final int index) {
        // Recorded first so onActivityResult can retry the same request after the settings screen.
        pendingRequestCode = code;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // launch the settings intent to get the user to set the write setting
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri opens the settings page for this app only.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // The result comes back to onActivityResult with request code 50.
                        startActivityForResult(intent, SET_RINGTONE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }

            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Must not clash with other request codes sent through onActivityResult.
     */
    private static final int SET_RINGTONE_SETTINGS_REQUEST = 50;

    /**
     * Checks storage, the row, live streams and phone support in that order, then hands the item,
     * its folder and the sound type to SetRingtoneService, whose result comes back to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            // can't set the ringtone, external storage is not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An index outside the playlist gives a null item and the "could not get item"
            // message.
            AudioItem item = playlist.isValidIndex(index)
                    ? playlist.getItem(index) : null;
            if (item != null) {
                // Live streams cannot become a sound; the message names the requested type.
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                    // A ringtone needs a phone service; notification and alarm sounds are set on
                    // any device.
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.solnorel.kenari.f1.id.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.solnorel.kenari.f1.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.solnorel.kenari.f1.id.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return  name;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text == null || text.length() <= 0) {
            return;
        }

        // One Toast is created lazily and reused, so a new message replaces the one on screen
        // instead of queueing behind it.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in inactiveColor, SHUFFLE keeps the current icon in
     * activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                // No icon change for SHUFFLE; only the color filter marks it on.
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

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // OFF uses the plain icon dimmed, ONE_TRACK the repeat-one icon, ALL_TRACKS the plain
            // icon; the last two end in activeColor.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, shuffling each when
     * turned on, then updates the icon, stores the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle off only changes the mode; the current order is not restored here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // don't shuffle the same playlist twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                // The service's list is shuffled only if its order differs from the screen's
                // freshly shuffled list, so the same list is not shuffled twice.
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                // Stored by enum name, which loadSavedShuffleMode reads back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Repeat goes to the service through its setter and to the screen's playlist as a field.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                // Stored by enum name for loadSavedRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reads the effective modes, preference first, and redraws both indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this screen's playlist; in every other case play shows,
        // so exactly one of the two buttons is visible when both exist.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // returns true if the html differs from the last one that returned no metadata
    private boolean hasNewHtml(String html) {
        // A null uri gives false, so a live item with no uri opens the dialog without a lookup.
        return html != null && !html.equals(lastBadHtml);
    }

    // Returns a string describing the track, including the title, album,
    // artist and year, followed by the link when the item is playable.

    private String buildListeningText(AudioItem audioItem) {
        // Example: title "Song", album "A", artist "B", year "2001" gives "Song (A, B, 2001)";
        // only a year gives "Song (2001)"; a remote item adds a space and its uri. Without a title
        // the uri alone is used, and the text is then wrapped in the "listening to" string.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String fullTitle = title + " (";
                    if (hasAlbum) {
                        fullTitle += album;
                        if (hasArtist) {
                            fullTitle += ", " + artist;
                        }
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            fullTitle += year;
                        }
                    } else {
                        fullTitle += artist;
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    }
                    title = fullTitle + ")";
                }

                if (audioItem.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    //
    // Handle AudioService broadcasts
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this playlist; STATE_CHANGED updates
         * buttons, title and progress and redraws the list, while the other actions update single
         * views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // ignore messages from a service playing a different playlist
                return;
            }

            if ("com.solnorel.kenari.f1.id.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kenari.f1.id.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);

                switch (newState) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // redraw the progress ui
                        stopTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again here, because onStop may have cleared
                        // it.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // On stop the title is cleared, unless it already shows the "no track"
                        // text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing : {
                        // Playing refreshes the whole control bar, which also starts the progress
                        // ticks.
                        updateTrackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused shows play and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // update the current state for the selected item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn for every state so the current row shows the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solnorel.kenari.f1.id.broadcast.POSITION_CHANGED".equals(action)) {
                // get the position and update the seekbar
                if(seekBar != null) {
                    // Positions come in the broadcast's SEEK_POSITION extra, 0 when absent.
                    int seekPosition = intent.getIntExtra("com.solnorel.kenari.f1.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.solnorel.kenari.f1.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track"; while the service is stopped a non-empty text is
                // cleared instead, unless the title already shows "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // clear the text if the service is stopped
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.solnorel.kenari.f1.id.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solnorel.kenari.f1.id.broadcast.ERROR".equals(action)) {
                // A playback error replaces the title with the error message.
                String errorMessage = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnorel.kenari.f1.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solnorel.kenari.f1.id.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the screen's one, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service holds no
                // playlist or the screen's old one.
                boolean playingExpandedPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes are read before the swap and copied onto the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio298122_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // The manager's playlist object becomes the screen's own.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachToService runs before the adapter refresh, so the list shows the
                    // service's current row.
                    attachToService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Saved again so the JSON file matches the adopted playlist.
                    savePlaylist();
                    // The service gets the playlist again, after attachToService may already have
                    // set it.
                    if (playingExpandedPlaylist) {
                        // let the service know about the playlist change
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateTrackUi();

                    // Restores the paused blink for a service paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no cached playlist could be loaded, so expand it
                expandPlaylist();
            } else if ("com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, without saving, because the manager saves
                // after expanding.
                boolean playingExpandedPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio298122_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachToService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (playingExpandedPlaylist) {
                        // let the service know about the playlist change
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            } else if ("com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // the playlist has been saved to file
            } else if ("com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.broadcast.ERROR".equals(action)) {
                // get the status to find out what happened
                String statusStr = intent.getStringExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Gives the service the new playlist while keeping its current track; a service that plays
         * an unrelated playlist is left alone.
         */
        private void attachToService(Playlist expandedPlaylist) {
            if (audioService != null && expandedPlaylist != null) {
                Playlist playing = audioService.getPlaylist();

                if (playing != null) {
                    // The playlist state is validated before the service's playlist is compared.
                    Playlist.validateState();
                    // The caller has already assigned the new list to playlist, so this compares
                    // the service's list with the new one.
                    if (!playing.matches(playlist)) {
                        // A playlist that isSamePlaylist does not match returns here, so the
                        // service keeps its own list.
                        if (!playing.isSamePlaylist(expandedPlaylist)) {
                            return;
                        }
                        // carry the current track over to the new playlist
                        int index = playing.getCurrentIndex();
                        // The service list's index is trusted only while the new list holds the
                        // service's current item at that row. Otherwise the item is looked up in the
                        // new list, first as an item and then by URL; -1 means it was not found.
                        if (index == -1 || !AudioItem.isSameTrack(
                                expandedPlaylist.getItem(index), audioService.getCurrentItem())) {
                            // Example: the service was on index 4, but the new list holds that
                            // item at 6; the index check fails, indexOf finds 6, and the new
                            // list's current index becomes 6.
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                index = expandedPlaylist.indexOf(audioItem);
                                if (index == -1) {
                                    // The uri lookup is the fallback when no item compares equal.
                                    index = expandedPlaylist.indexOfUri(audioItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // -1 or any other invalid index leaves the new list's current index as it
                        // was.
                        if (expandedPlaylist.isValidIndex(index)) {
                            expandedPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The new list takes the service's playback state.
                    expandedPlaylist.playbackState = audioService.getState();
                }

                // Reached also when the service held no playlist, so a fresh service receives the
                // new list.
                audioService.setPlaylist(expandedPlaylist);
                audioService.errorCount = 0;
            }
        }
    }

    /**
     * Redraws the control bar from the service: enabled and filled while the service holds this
     * playlist, reset to a disabled 0:00 "no track" bar otherwise.
     */
    private void updateTrackUi() {
        // Looked up on every call, so the reference cleared in onStop is restored.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            String text;
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar is enabled but stays at 0.
                if(audioService.hasTrack()) {
                    // The bar's maximum is the duration in the same units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // show actual track name if no status is shown yet
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // -1 from the service shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    // An unknown duration of -1 also shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    if(audioService.isPlaying()) {
                        // Starts the one-second progress ticks; progressRunnable stops
                        // rescheduling when playback stops.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code does not.
                        if(fromUser && audioService != null) {
                            // set the position in the media player
                            if(isPlayingThisPlaylist()) {
                                // The seek is sent only while the service still holds this
                                // playlist, but the time label follows the drag in any case.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Play or pause follows the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without the service, or with another playlist in it, the controls are reset and
                // the list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The total-time view is looked up once and reused.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looked up once; the blink code uses the same reference.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // The text is kept even when no title view exists, so it can be saved and restored.
        statusText = text; // keep the status text so that it can be restored
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    // stops the blinking and leaves the current time visible
    private void stopTitleBlink() {
        // The blink is stopped only when the label exists.
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the playlist's current index, then, if the adapter has an item at that index and a
     * service is known, hands the playlist to the service and sends a play intent for the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local index changes even when no service is available.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which may hold the service's playlist instance after
        // onServiceConnected.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Without an item or a service nothing is sent.
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setAutoPlay(false);

        // add the actions and launch the service
        Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        // Unlike the play button, this intent carries no player type.
        playIntent.putExtra("com.solnorel.kenari.f1.id.extra.TRACK_INDEX",
                index);
        startService(playIntent);

        // clear this so that the title can be updated
        titleView = null;

        // A screen not yet connected binds using the play intent; otherwise the control bar is
        // refreshed at once.
        if (!serviceBound) {
            // bind to service if not connected
            serviceBinding = true;
            // Sets serviceBinding, so onStart does not bind a second time.
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // update UI manually
            updateTrackUi();
        }
    }

}
