/*
 * Runs a music player screen: a RecyclerView lists the playlist's tracks, a control bar plays,
 * pauses, skips and seeks, and a context menu per row offers track info, sharing, setting a track
 * as ringtone, notification or alarm sound, and cache downloads. The activity binds to
 * AudioService for playback and to AudioCacheService for cached files, and it listens to local
 * broadcasts from both and from Audio298123_PlaylistManager. The `playlist` field comes from
 * resource arrays or from the manager's load and expand replies, and syncWithService hands it to
 * the playback service. Services and receivers are set up in onStart and released in onStop, so
 * broadcasts only change the UI while the screen is started. Shuffle and repeat modes are kept in
 * named preferences, and the list position in activity-private preferences.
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
 * Audio player activity for Audio298123.
 */
public class Audio298123 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
  int appNameResId = -1;
  /**
   * Last text passed to setTrackTitle. Code compares it with the no_track string to decide whether
   * a now-playing text may replace the title, and it is saved as "StatusText" so a recreated
   * screen shows the same title.
   */
  private String statusText;
  private int toolbarColor;
  private LocalBroadcastManager broadcastManager;
  /**
   * The three receivers are non-null only while registered: onStart creates and registers them
   * when null, and onStop unregisters and nulls them, so repeated onStart calls never register
   * twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * When true and no launch track is waiting, track 0 is played once both the playlist and the
   * bound service exist. onCreate sets it false. refreshList and the playback connection clear it
   * after they use it.
   */
  private boolean pendingAutoPlay;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist position kept across the
   * permission dialogs and the system settings round trip; -1 in either means nothing is pending,
   * and every result path resets both.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionItem = -1;
  /**
   * Replaced in onStart with the value stored in PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private static boolean firstRun = true;
  /**
   * One Toast is reused by showToast, so quick taps on the indicators replace the text shown
   * instead of queuing one toast per tap.
   */
  private Toast toast = null;
  private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentLookup.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Lowercasing "Audio" and adding the suffix gives "audio_event".
   */
  private static String getAudioEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio298123_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Both are created in onCreate. Several methods read recyclerView without a null check, so they
   * may only run after onCreate has found the view.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * Refresh menu item, set only when onCreateOptionsMenu kept it (refreshNeeded true). Null means
   * a progress request has to wait in progressPending.
   */
  private MenuItem refreshItem;
  /**
   * True for expandable playlists; decides whether the options menu keeps the refresh item. Saved
   * as "NeedRefreshAction".
   */
  private boolean refreshNeeded;
  /**
   * A progress show that came before the menu existed; onCreateOptionsMenu replays it. Saved as
   * "StartProgressWhenActionReady".
   */
  private boolean progressPending;
  /**
   * Text of the track info dialog. showTrackInfo fills these fields, updateTrackInfoText reads
   * them, and onSaveInstanceState saves them so a recreated dialog shows the same text.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Item whose info is being fetched: set before DIALOG_WAITING is shown and cleared when the
   * lookup ends or is canceled. A non-null value is saved as "GettingTrackInfo", and onCreate
   * reads it back.
   */
  AudioItem pendingItem;

  /**
   * Playlist shown in the list. A load or expand reply from the manager can replace it, and
   * onServiceConnected can swap in the service's own instance when both hold the same playlist.
   */
  private Playlist playlist;

  /**
   * A swatch of -1 means no swatch, so the control bar keeps its background. The accent is still
   * passed on, and applyThemeColors takes -1 as "use the toolbar theme".
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int themeAccentColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout llcontrols = (LinearLayout) findViewById(R.id.music_controls);
      if (llcontrols != null) {
        llcontrols.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(themeAccentColor);
  }

  /**
   * serviceBound becomes true once playbackConnection connects. bindPending is true from the
   * bindService call until onStop. onStart tests both so it binds only once per start.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * Whether the track resources describe an expandable playlist. Computed in onCreate, saved as
   * "PlaylistIsExpandable", and checked in onRestart and onStop.
   */
  private boolean playlistExpandable;
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;
  /**
   * Flipped by titleBlinker on each tick so the current time view alternates between visible and
   * invisible.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Tint colors that applyThemeColors recomputes in onCreate and again when the toolbar swatch
   * arrives. The indicators use activeColor when on and inactiveColor when off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  private ImageButton playButton;
  private ImageButton pauseButton;

  // display items
  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;

  /**
   * Brings the control bar in line with the service. The controls are live only while the bound
   * service is playing this same playlist. Otherwise everything resets to zero times, the no_track
   * title and the play button. The onStart, bind, Playing-broadcast and load paths all call it.
   */
  private void updatePlaybackUi() {
    // Looked up again on every call because onStop clears the cached seekBar.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // update seek bar
          seekBar.setMax(audioService.getDuration());
          // The service's now-playing text replaces the title only when no title view is cached
          // yet or the status is empty or no_track. A title set earlier, such as an error message,
          // therefore stays.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          String posTime = "0:00";
          int seekPos = audioService.getCurrentPosition();
          // A position of -1 means the service has none, so the bar goes to 0 and the label to
          // "0:00".
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            posTime = TimeFormatter.format(seekPos);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(posTime);

          String totalTime = "0:00";
          int duration = audioService.getDuration();
          if (duration != -1) {
            totalTime = TimeFormatter.format(duration);
          }
          setTotalTimeText(totalTime);

          boolean isPlaying = audioService.isPlaying();
          // While playing, progressUpdater runs once a second and posts itself again, so the bar
          // keeps moving between POSITION_CHANGED broadcasts.
          if (isPlaying) {
            // in case it's not already running
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Seekbar listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // NOP
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // NOP
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        // Reached when there is no service or it plays another playlist. The adapter is notified
        // so every row redraws without the service's state.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Shows exactly one of play and pause. isPlaying is forced to false when the service plays a
   * different playlist, so this screen never shows pause for another list's playback. Both buttons
   * are found lazily and cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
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
      String intentAction = intent.getAction();
      boolean gotRingtone = "com.solnorel.kenari.f1.id.SetRingtoneService.RINGTONE_SET".equals(intentAction);
      boolean ringtoneError = "com.solnorel.kenari.f1.id.SetRingtoneService.ERROR".equals(intentAction);
    }
  }

  /**
   * Handles the playlist manager's replies. LOADED and EXPANDED replace `playlist` with the
   * manager's current list, keep this screen's shuffle and repeat modes, and push the list to the
   * service. NOT_LOADED falls back to expanding from resources. ERROR_EXPANDING ends the refresh
   * progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
        // Worked out before `playlist` is replaced, while it still names the old list: true when
        // the service has no playlist or plays the same one as the old list.
        boolean currentlyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Read before the swap because getRepeatMode and getShuffleMode can fall back to the old
        // playlist's modes, so the new list inherits the modes that were in effect.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist current = Audio298123_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          playlist = current;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Registers the new list as the manager's current playlist and asks the manager to write
          // it to the JSON file, so the next load returns this state.
          savePlaylist();
          if (currentlyPlaying) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          updatePlaybackUi();

          // A paused service starts the time blink again, as onServiceConnected does after a bind.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      } else if ("com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
        // No saved playlist could be read, so expandPlaylist builds one from the resource arrays.
        // The manager answers with PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();
      } else if ("com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
        boolean currentlyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist current = Audio298123_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          playlist = current;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (currentlyPlaying) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        // Progress is hidden even when the manager has no current playlist, so the refresh
        // indicator cannot stay on after an empty reply.
        hideRefreshProgress();
      } else if ("com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
        // do nothing for now
      } else if ("com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
        String status = intent.getStringExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.STATUS");
        if (status != null) {
          // parse the status string in case we need to take some action
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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
   * Reacts to playback broadcasts: state changes update the buttons, the title and the blinking
   * time. Position changes move the seek bar, now-playing text sets the title, and errors replace
   * the title with the message.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      // now playing changes are broadcast by the player service, but if they are for
      // a different playlist, we can ignore them
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.solnorel.kenari.f1.id.broadcast.STATE_CHANGED".equals(intentAction)) {
        String stateStr = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.STATE");
        intent.getIntExtra("com.solnorel.kenari.f1.id.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf rejects any other value.
        AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(stateStr);
        switch (audioServiceState) {
          // Pause is shown as soon as preparation starts, and the seek bar and time reset for the
          // new track.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();

            // reset seekBar
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();

            // A stopped player clears the title, unless the title already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            // The paused state shows play and makes the current time blink until stopTitleBlink.
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          default:
            break;
        }
        // Every state change redraws all rows so each row reflects the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.solnorel.kenari.f1.id.broadcast.POSITION_CHANGED".equals(intentAction)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.solnorel.kenari.f1.id.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.solnorel.kenari.f1.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
        String nowPlaying = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. When the service is stopped and the title is not already
        // no_track, the text becomes "" instead, matching what the Stopped case shows.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.solnorel.kenari.f1.id.broadcast.TRACK_CHANGED".equals(intentAction)) {
      } else if ("com.solnorel.kenari.f1.id.broadcast.ERROR".equals(intentAction)) {
        String errorMessage = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * The share item is forced onto the toolbar as an icon when showShareAction is set. The refresh
   * item is kept only when refreshNeeded is set; keeping it stores refreshItem, so a progress
   * request made before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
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

    // hide/show actions depending on the state
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // before the menu shows, make sure the correct shuffle mode option is selected
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu submenu = shuffleItem.getSubMenu();
      if (submenu != null) {
        // SEQUENTIAL checks "off"; any other mode checks "on".
        int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // before the menu shows, make sure the correct repeat mode option is selected
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu submenu = repeatItem.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id;
        // ONE_TRACK and ALL_TRACKS have their own items; OFF and any other mode check "off".
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            id = R.id.repeat_mode_off;
        }
        MenuItem item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only cases that set handled return true here; the others fall through to
    // super.onOptionsItemSelected.
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh: {
        // The scroll position is stored first, so refreshList can restore it once the expanded
        // list arrives.
        saveListPosition();
        expandPlaylist();
        String category = getAudioEventName();
        String action = getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          // Commands go to the service as startService intents that carry the service's own action
          // string and class.
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.repeat_mode_off: {
        // The repeat items do nothing without a playlist, and then super handles the selection.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.share: {
        // Text priority: the service's now-playing text, with the item's URI appended when it is
        // remote; then the local playlist's current item through formatTrackText; then the app
        // name. Each choice goes through the listening_to string.
        String defaultProviderText = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            defaultProviderText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (defaultProviderText.length() > 0) {
              defaultProviderText += " ";
            }
            defaultProviderText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          defaultProviderText = formatTrackText(playlist.getCurrentItem());
        }
        if (defaultProviderText.length() == 0) {
          defaultProviderText = getString(R.string.listening_to, AppName.getName(this, appNameResId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, defaultProviderText);
        startActivity(sendIntent);
        handled = true;
        break;
      }
    }

    if (handled) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Example: title "Intro", artist "Ann", no album, year "1999" gives "Intro (Ann,
   * 1999)". A remote item also gets " " plus its URI.
   */
  private String formatTrackText(AudioItem item) {
    // The result always passes through listening_to. An item without a title uses its URI alone,
    // and a null item or one with neither title nor URI formats an empty string.
    String defaultProviderText = "";
    String itemTitle = item == null ? null : item.title;
    if (itemTitle != null && itemTitle.length() > 0) {
      String itemArtist = item.artist;
      String itemAlbum = item.album;
      String itemYear = item.year;
      boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
      boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
      boolean hasYear = itemYear != null && itemYear.length() > 0;
      // if there are additional attributions, add them now
      if (hasArtist || hasAlbum || hasYear) {
        itemTitle += " (";
        if (hasArtist) {
          itemTitle += itemArtist;
          if (hasAlbum) {
            itemTitle += ", " + itemAlbum;
          }
          if (hasYear) {
            itemTitle += ", " + itemYear;
          }
        } else if (hasAlbum) {
          itemTitle += itemAlbum;
          if (hasYear) {
            itemTitle += ", " + itemYear;
          }
        } else if (hasYear) {
          itemTitle += itemYear;
        }
        itemTitle += ")";
      }
      // add the URL if it's a remote file
      if (item.isRemote()) {
        if (itemTitle.length() > 0) itemTitle += " ";
        itemTitle += item.uri;
      }
      defaultProviderText = itemTitle;
    } else {
      String srcUrl = item == null ? null : item.uri;
      if (srcUrl != null && srcUrl.length() > 0) {
        defaultProviderText = item.uri;
      }
    }
    return getString(R.string.listening_to, defaultProviderText);
  }

  /**
   * Handles the control bar. Play hands the shown playlist to the service and starts it at the
   * playlist's current index. Prev and next only move the local cursor when the service plays
   * another list. The indicators toggle shuffle and cycle repeat OFF, ONE_TRACK, ALL_TRACKS, then
   * OFF again.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          // errorCount goes back to 0 whenever the service gets a playlist, here and in the other
          // play paths.
          audioService.errorCount = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist the index sent is 0.
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("com.solnorel.kenari.f1.id.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYER_TYPE", 0);
          startService(playIntent);

          String category = getAudioEventName();
          String action = getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        // When the service plays this list it moves its own cursor and broadcasts the change.
        // Otherwise only the local cursor moves and the rows redraw.
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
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
  }

  /**
   * Runs when a lookup finishes. The dialog work is posted to the handler so it runs on the main
   * thread whichever thread calls this. It clears the request state, fills the track info fields
   * and shows DIALOG_TRACK_INFO.
   */
  private void showTrackInfo(final AudioItem item, final AudioResult metadata) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(Dialogs.DIALOG_WAITING);
          String description = "";
          // Without metadata the dialog shows only the item title and an empty station section.
          if (metadata == null || metadata == AudioResult.empty()) {
            trackInfoTitle = item.title;
          } else {
            // The title becomes the item title, a blank line, then the stream's song title, when
            // the stream reports one.
            String br = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + br + br + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero status reads as online. The station text lists status, current and unique
            // listeners, peak, max and bitrate, one per line.
            description = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          trackInfoShoutcast = description;
          // Artist, album and year are cleared because these lookups do not supply them;
          // updateTrackInfoText then hides their rows.
          trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(Dialogs.DIALOG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies a shuffle mode to the shown playlist, then to the service's playlist, saves it under
   * "PLAYLIST_MODE", and shows a toast for a non-empty notification. The menu passes null, so menu
   * changes show no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification) {
    // update the play order
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist svcPlaylist = audioService == null ? null : audioService.getPlaylist();
    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // When the service holds the same instance, or one already in the same order, our shuffle
        // covers it, so the list is not shuffled a second time.
        boolean differentPlaylists = playlist == null || !svcPlaylist.hasSameOrder(playlist);
        // shuffle the service playlist unless it already matches ours
        if (differentPlaylists) {
          svcPlaylist.shuffle();
        }
      }
    }

    // save the new play order in the app-specific configuration
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a getShuffleMode call right after already sees the new
        // mode.
        editor.commit();
      }
    }

    if (notification != null && notification.length() > 0) {
      showToast(notification);
    }
  }

  /**
   * SEQUENTIAL and any other value restore the plain shuffle icon with the inactive tint. SHUFFLE
   * only applies the active tint and keeps the current icon.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int color;
      switch (shuffleMode) {
        default:
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        case SHUFFLE:
          color = activeColor;
          break;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Precedence: stored preference, then the playlist, then the service, then OFF.
   * getStoredRepeatMode returns OFF when the key is absent, so the fallbacks run only when
   * getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode;
    mode = getStoredRepeatMode();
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
   * Same precedence as getRepeatMode: stored preference, playlist, service, then SEQUENTIAL. The
   * fallbacks run only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode;
    mode = getStoredShuffleMode();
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

  private Playlist.RepeatMode getStoredRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // A stored name that is not a RepeatMode constant makes valueOf throw
      // IllegalArgumentException.
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return mode;
  }

  private Playlist.ShuffleMode getStoredShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // A stored name that is not a ShuffleMode constant makes valueOf throw
      // IllegalArgumentException.
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return mode;
  }

  /**
   * Order: service, then the shown playlist, then the icon, then the "REPEAT_MODE" preference,
   * then an optional toast. The service is updated even without a playlist, unlike the repeat menu
   * items, which need one.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
    // save the new repeat mode in the service
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    // save the new repeat mode with the playlist
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // update the icon
    updateRepeatIndicator(repeatMode);

    // save the new repeat mode in the app-specific configuration
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (notification != null && notification.length() > 0) {
      showToast(notification);
    }
  }

  /**
   * ONE_TRACK uses the repeat-one icon with the active tint. OFF and ALL_TRACKS share the plain
   * repeat icon and differ only by tint, inactive for OFF and active for ALL_TRACKS.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color;
      switch (repeatMode) {
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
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
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Both buttons get the same listener, so callers switch on the button id to tell OK from Cancel.
   * Back or tapping outside goes to onCancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * Empty or null messages are ignored. The single Toast is created on first use and then only
   * gets new text.
   */
  private void showToast(String msg) {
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
   * Creates the managed dialogs. showDialog builds each one once and reuses it, so content that
   * changes is set in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case Dialogs.DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in trackInfoView so updateTrackInfoText and onSaveInstanceState can reach the
        // inflated views.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // OK and cancel both clear showingTrackInfo, so a later recreation does not
                    // reopen the dialog.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                  }
                });
        dialog = builder.create();
        break;
      }
      case Dialogs.DIALOG_WAITING: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Canceling the wait cancels the running lookup and forgets the item, so no late
            // result opens the info dialog.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(Dialogs.DIALOG_WAITING);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  /**
   * Scroll offset of the description, restored after the dialog is laid out. showingTrackInfo is
   * saved, and onCreate reads it back to decide the reload age.
   */
  int trackInfoScrollY;
  boolean showingTrackInfo;
  View trackInfoView;

  /**
   * Runs before every show of a managed dialog. The info dialog is refilled from the fields. The
   * wait dialog starts the lookup that fits pendingItem: station metadata for live streams, file
   * tags for assets, and stream info for the rest.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == Dialogs.DIALOG_TRACK_INFO) {
      if (showingTrackInfo) {
        updateTrackInfoText();
      }
    } else if (id == Dialogs.DIALOG_WAITING) {
      final AudioItem item = pendingItem;
      if (item != null) {
        // For live streams, metadata is fetched only when hasNewHtml accepts the URI.
        // Otherwise the dialog opens with empty metadata.
        if (item.type.isLive()) {
          // live streams get their shoutcast/icecast metadata
          if (hasNewHtml(item.uri)) {
            pendingItem = item;
            Audio298123MetadataListener callback = new Audio298123MetadataListener(this, item);
            MetadataTask metadataTask = new MetadataTask(callback);
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, AudioResult.empty());
          }
        } else {
          // save the track info
          pendingItem = item;
          Audio298123TrackInfoListener callback = new Audio298123TrackInfoListener(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            trackInfoTask = assetTask;
            try {
              String file = item.uri;
              // Assets sit under the playlist's folder when it has one; folder "music" with uri
              // "a.mp3" opens "music/a.mp3". A playlist is required here.
              String folder = playlist.folder;
              if (folder != null && !"".equals(folder)) {
                file = folder + "/" + file;
              }
              AssetFileDescriptor afd = getAssets().openFd(file);
              assetTask.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio298123TrackInfoRunnable(this, item));
              }
            }
          } else {
            StreamInfoTask streamTask = new StreamInfoTask(callback);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
          }
        }
      } else {
        // With no pending item, as after an unsaved recreation, the wait dialog only posts
        // Audio298123ToastRunnable.
        if (handler != null) {
          handler.post(new Audio298123ToastRunnable(this));
        }
      }
    }
  }

  /**
   * Fills the track-info view from the trackInfo fields. Nothing is filled before the view is
   * inflated.
   */
  private void updateTrackInfoText() {
    if (trackInfoView != null) {
      TextView tv;
      View h;
      View hl;
      // title
      tv = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (tv != null) {
        // An empty or null title shows the track_has_no_title string instead.
        String title = getString(R.string.track_has_no_title);
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          title = trackInfoTitle;
        }
        tv.setText(title);
      }
      // artist
      h = trackInfoView.findViewById(R.id.artist_heading);
      hl = trackInfoView.findViewById(R.id.artist_line);
      tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
      // Each optional section hides its heading, divider and text together when its field is
      // empty, so no empty heading shows.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (h != null) h.setVisibility(View.VISIBLE);
        if (hl != null) hl.setVisibility(View.VISIBLE);
        if (tv != null) {
          tv.setText(trackInfoArtist);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (h != null) h.setVisibility(View.GONE);
        if (hl != null) hl.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }
      // album
      h = trackInfoView.findViewById(R.id.album_heading);
      hl = trackInfoView.findViewById(R.id.album_line);
      tv = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (h != null) h.setVisibility(View.VISIBLE);
        if (hl != null) hl.setVisibility(View.VISIBLE);
        if (tv != null) {
          tv.setText(trackInfoAlbum);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (h != null) h.setVisibility(View.GONE);
        if (hl != null) hl.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }
      // year
      h = trackInfoView.findViewById(R.id.year_heading);
      hl = trackInfoView.findViewById(R.id.year_line);
      tv = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (h != null) h.setVisibility(View.VISIBLE);
        if (hl != null) hl.setVisibility(View.VISIBLE);
        if (tv != null) {
          tv.setText(trackInfoYear);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (h != null) h.setVisibility(View.GONE);
        if (hl != null) hl.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }
      // shoutcast
      h = trackInfoView.findViewById(R.id.shoutcast_heading);
      hl = trackInfoView.findViewById(R.id.shoutcast_line);
      tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (h != null) h.setVisibility(View.VISIBLE);
        if (hl != null) hl.setVisibility(View.VISIBLE);
        if (tv != null) {
          tv.setText(trackInfoShoutcast);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (h != null) h.setVisibility(View.GONE);
        if (hl != null) hl.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }
      // description
      h = trackInfoView.findViewById(R.id.description_heading);
      hl = trackInfoView.findViewById(R.id.description_line);
      tv = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (h != null) h.setVisibility(View.VISIBLE);
        if (hl != null) hl.setVisibility(View.VISIBLE);
        if (tv != null) {
          tv.setText(trackInfoDescription);
          tv.setVisibility(View.VISIBLE);
          final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (sv != null) {
            // Posted so the scroll runs after layout has measured the new text; scrolling earlier
            // could be clamped to the old height.
            sv.post(new Runnable() {
              @Override
              public void run() {
                sv.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (h != null) h.setVisibility(View.GONE);
        if (hl != null) hl.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Shows the track info of a finished metadata request.
   */
  static void showTrackInfo(Audio298123 activity, AudioItem item, AudioResult result) {
    activity.showTrackInfo(item, result);
  }

  /**
   * Clears the finished request, as showTrackInfo does.
   */
  static void trackInfoLookupFinished(Audio298123 activity) {
    activity.trackInfoTask = null;
    activity.pendingItem = null;
  }

  /**
   * For callers that hold the activity: refreshes the dialog views from the stored fields.
   */
  static void updateTrackInfoText(Audio298123 activity) {
    activity.updateTrackInfoText();
  }

  /**
   * A newly shown track info starts at the top.
   */
  static void prepareTrackInfoDialog(Audio298123 activity) {
    activity.trackInfoScrollY = 0;
  }

  /**
   * volatile makes a write from any thread visible to the next hasNewHtml check.
   */
  volatile String lastBadHtml;

  /**
   * True only for a non-null value that differs from lastBadHtml, which is saved under
   * "LastBad7Html".
   */
  private boolean hasNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Saves the lookup in progress, the dialog text and scroll offset, the refresh-progress flags
   * and the title. onCreate reads back the same keys.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // Read live from the scroll view so a rotation reopens the description where the user left
        // it.
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  private int autoPlayTrack = -1;

  /**
   * Order matters: the control bar is inflated and wired first, then the list, then saved state is
   * restored. Only after that is the playlist source chosen, and theme colors are applied last to
   * the views that now exist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio298123_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id from the inflated layout instead of replacing it.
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

    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setOnClickListener(this);
    }

    ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks "no name chosen". It is replaced by the app label's resource.
    if (appNameResId == -1) {
      appNameResId = AppName.getNameResId(this);
    }

    // paused is true when a track info dialog or lookup was in progress. The reload below then
    // asks for a max age of 0 instead of 24 hours.
    boolean paused = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      paused = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A restored item makes onPrepareDialog restart its lookup when the managed wait dialog is
      // shown again.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        paused = true;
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
        setTrackTitle(statusText);
      }

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // A screen recreated from saved state does not replay its launch track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;
    // With the manager idle, an expandable playlist is loaded through the manager, and any other
    // playlist is built at once from the four resource arrays. With the manager busy, its reply
    // arrives later through PlaylistManagerReceiver.
    if (!Audio298123_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio298123_track_types, R.array.Audio298123_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // get the playlist in case it has updates, but respect the cool-off period
        loadPlaylist(!showingTrackInfo && !paused ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio298123/playlist_1";
        expander = expander.fromResources(this, R.array.Audio298123_track_files, R.array.Audio298123_track_titles, R.array.Audio298123_track_descriptions, R.array.Audio298123_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        // A fresh start recomputes the flags; after recreation the saved values already hold.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio298123_track_types, R.array.Audio298123_track_files);
        refreshNeeded = playlistExpandable;
      }
      // A running expansion shows the refresh progress. Its end comes as PLAYLIST_EXPANDED or
      // ERROR.
      if (Audio298123_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys on this screen change the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 makes applyThemeColors derive the tints from the toolbar theme until onToolbarSwatchReady
    // supplies an accent.
    applyThemeColors(-1);
  }

  private int rotation = -1;

  /**
   * For expandable playlists, the manager's stored status picks the refresh: EXPANDED starts a new
   * expansion, and SAVED reloads with a 24-hour max age. Any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio298123_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Binds both services once per start, registers the three receivers, and draws the controls at
   * once. Until the playback service connects, that draw shows the reset state.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindPending) {
      // Set before binding, so a second onStart before the connection arrives does not bind again.
      // onStop unbinds whenever this or serviceBound is set.
      bindPending = true;
      Intent intent = new Intent("com.solnorel.kenari.f1.id.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.solnorel.kenari.f1.id.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.solnorel.kenari.f1.id.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Until the connection arrives audioService may be null, so this shows the reset controls.
    updatePlaybackUi();
  }

  private void restoreListPosition() {
    // Position kept in the activity-private preferences under "listIndex"; 0 when none has been
    // saved.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible. With a playlist it also
   * stores the playback state name and current index.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Brings the cache states of the playlist items in line with the cached files and the player state.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio298123 activity;

    /**
     * With the playback service bound, each item's cache entry is checked. Pinned entries lose the
     * pin when no network, file name or file is found. DOWNLOADED entries are pinned again when
     * the file exists, or reset to NONE. QUEUED non-live items are queued again. Stale PLAYING or
     * STREAMING marks become STOPPED, and the current track mirrors the service's state.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changedCache = false;
      Playlist playlist = activity.playlist;
      if (playlist == null || activity.audioCacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService service = activity.audioCacheService;
        }
      } else {
        // Both flags come from the same network check, so the file-existence tests below also need
        // a network.
        boolean canCache = NetworkChecker.isAvailable();
        boolean canDownload = NetworkChecker.isAvailable();
        if (activity.audioService != null) {
          boolean isPlayingInList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, isSameAs compares against an empty item instead
          // of the service's track.
          AudioItem currentTrack = isPlayingInList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          CacheItem.ItemState newState;
          int listLength = activity.playlist.size();
          // isCancelled is tested on every item so a canceled task stops early; onStop cancels it.
          for (int i = 0; i < listLength && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String itemName = item.uri;
              boolean isCurrentTrack = item.isSameAs(currentTrack);
              if (activity.audioCacheService.isInCache(itemName)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(itemName);
                // make sure at least one file is cached and exists for a cache item
                if (cacheItem.pinned) {
                  if (canCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(itemName)).exists()) {
                    // NOP
                  } else {
                    // remove the cache registration
                    activity.audioCacheService.setItemPinned(itemName, false);
                    changedCache = true;
                  }
                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                  if (canCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(itemName)).exists()) {
                    // revert to cached status
                    activity.audioCacheService.setItemPinned(itemName, true);
                  } else {
                    // delete the cache registration
                    activity.audioCacheService.setItemState(itemName, CacheItem.ItemState.NONE);
                  }
                  changedCache = true;
                }
                CacheItem.ItemState itemState = cacheItem.state;
                if (canDownload && itemState == CacheItem.ItemState.QUEUED) {
                  if (item.isCacheable()) {
                    if (!item.type.isLive()) {
                      // re-enqueue the download
                      activity.audioCacheService.queueDownload(item.uri);
                    }
                  }
                } else if (itemState == CacheItem.ItemState.PLAYING || itemState == CacheItem.ItemState.STREAMING) {
                  // make sure the state represents the actual state
                  if (!isPlayingInList || !isCurrentTrack) {
                    // set state to STOPPED
                    activity.audioCacheService.setItemState(itemName, CacheItem.ItemState.STOPPED);
                    changedCache = true;
                  }
                }
              }
              // handle the current track specially
              if (isPlayingInList && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.ItemState.STREAMING;
                  } else {
                    newState = CacheItem.ItemState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  newState = CacheItem.ItemState.PAUSED;
                } else {
                  // A current track that is neither playing nor paused keeps its cache state.
                  continue;
                }
                activity.audioCacheService.setItemState(itemName, newState);

                changedCache = true;
              }
            }
          }
        } else {
          // Without the playback service only the pin and download repair runs; playing states are
          // left as they are.
          int listLength = activity.playlist.size();
          for (int i = 0; i < listLength && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String itemName = item.uri;
              if (activity.audioCacheService.isInCache(itemName)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(itemName);
                // handle cached items
                if (cacheItem.pinned) {
                  // make sure at least one file is cached and exists for a cache item
                  if (canCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(itemName)).exists()) {
                    // A valid pinned entry changes nothing, so changedCache is skipped.
                    continue;
                  }
                  // remove the cache registration
                  activity.audioCacheService.setItemPinned(itemName, false);
                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                  if (canCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(itemName)).exists()) {
                    // revert to cached status
                    activity.audioCacheService.setItemPinned(itemName, true);
                  } else {
                    // delete the cache registration
                    activity.audioCacheService.setItemState(itemName, CacheItem.ItemState.NONE);
                  }
                } else {
                  continue;
                }
                changedCache = true;
              }
            }
          }
        }
      }
      return changedCache;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The result is the Boolean from doInBackground. The rows redraw only when something changed
      // and the task was not canceled.
      Boolean changedCache = (Boolean) result;
      if (!isCancelled() && changedCache) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * statusText is recorded even when the title view cannot be found, so the text is still saved
   * and restored.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  }

  private void setCurrentTimeText(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTimeText(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Each entry's group id names the action and its item id is the row position.
   * onContextItemSelected switches on the group and reads the position back. Groups: 6 info, 1
   * ringtone (only on devices with telephony), 2 notification, 3 alarm, 4 share.
   */
  @Override
  public final void onItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneMenu && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationMenu) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmMenu) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareMenu) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }

      // The player entries follow the service's state for this row: 14 play, 15 resume, 16 pause,
      // 17 stop, 18 restart.
      boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
      // current already requires a bound service playing this playlist, so audioService is
      // non-null here.
      boolean playing = current && audioService.isPlaying();
      boolean paused = current && audioService.isPaused();
      if (playing) {
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
      } else if (paused) {
        menu.add(15, position, 0, R.string.audio_context_menu_resume);
      } else {
        menu.add(14, position, 0, R.string.audio_context_menu_play);
      }
      if (playing || paused) {
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_reset);
      }

      // The cache entries follow the row's cache state, unknown while the cache is not bound: 13
      // cancels a download, 19 removes a downloaded file, 11 streams and caches, 12 only caches.
      if (item != null && item.isCacheable()) {
        CacheItem.ItemState cacheState = audioCacheService != null ? audioCacheService.getItem(item.uri).state : CacheItem.ItemState.NONE;
        if (cacheState == CacheItem.ItemState.QUEUED || cacheState == CacheItem.ItemState.DOWNLOADING) {
          menu.add(13, position, 0, R.string.audio_context_menu_download_cancel);
        } else if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
          menu.add(19, position, 0, R.string.audio_context_menu_delete);
        } else {
          menu.add(11, position, 0, R.string.audio_context_menu_download);
          menu.add(12, position, 0, R.string.audio_context_menu_download_later);
        }
      }
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row without a position, are ignored.
    if (position >= 0) {
      playTrack(position);
      String category = getAudioEventName();
      String action = getActivityTitleForAnalytics();
    }
  }

  /**
   * Moves the local cursor, then starts playback only when the adapter has an item at the index
   * and the service is bound. The service gets this playlist, autoplay off and the track index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem clicked = adapter == null ? null : adapter.getItem(index);
    if (clicked != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.solnorel.kenari.f1.id.extra.TRACK_INDEX", index);
      startService(playIntent);

      // With titleView null, the next updatePlaybackUi passes its title check and rewrites the
      // title from the service.
      titleView = null;               // don't let the audio info override it

      // Not yet bound: bind with the same intent and let onServiceConnected draw the controls.
      if (!serviceBound) {
        bindPending = true;
        bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * The item id carries the row position, as set by onItemContextMenu. Groups 1 to 3 first make
   * sure this app may write system settings, then check storage permission. The group number
   * doubles as the permission request code read in onRequestPermissionsResult.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean processed = false;
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case 6:         // track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // save the track info and show the waiting dialog
              pendingItem = audioItem;
              // onPrepareDialog sees pendingItem and starts the lookup that fits the item.
              showDialog(Dialogs.DIALOG_WAITING);
            }
          }
          processed = true;
          break;
        case 1:         // ringtone
          if (showRingtoneMenu) {
            if (canWriteSettings()) {
              requestSoundPermission(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          processed = true;
          break;
        case 2:         // notification sound
          if (showNotificationMenu) {
            if (canWriteSettings()) {
              requestSoundPermission(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          processed = true;
          break;
        case 3:         // alarm sound
          if (showAlarmMenu) {
            if (canWriteSettings()) {
              requestSoundPermission(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          processed = true;
          break;
        case 4:         // share
          if (showShareMenu) {
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String defaultProviderText = formatTrackText(audioItem);
                if (defaultProviderText.length() == 0) {
                  defaultProviderText = getString(R.string.listening_to, AppName.getName(this, appNameResId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, defaultProviderText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          processed = true;
          break;
        case 14:
        case 15: {      // play the track
          playTrack(position);
          String category = getAudioEventName();
          String action = getActivityTitleForAnalytics();

          processed = true;
          break;
        }
        case 16:        // pause
          if (audioService != null && playlist != null) {
            boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Pause and stop act only on the row that is current in the playlist the service is
            // playing; other rows do nothing.
            if (isSameList && playlist.isCurrentIndex(position)) {
              audioService.errorCount = 0;
              audioService.setAutoPlay(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          processed = true;
          break;
        case 17:        // stop
          if (audioService != null && playlist != null) {
            boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isSameList && playlist.isCurrentIndex(position)) {
              audioService.errorCount = 0;
              audioService.setAutoPlay(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          processed = true;
          break;
        case 18:        // restart from the beginning
          processed = true;
          if (audioService != null && playlist != null) {
            boolean isPlayingInList = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = isPlayingInList && playlist.isCurrentIndex(position);
            // Only the playing track seeks to 0. The cache size for the row's URI is reset to 0
            // whenever the cache service is bound, whichever track it is.
            if (isSameTrack) {
              audioService.errorCount = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);              // position
            }
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getTrackUri(position), 0);
            }
            if (isSameTrack || audioCacheService != null) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 12:        // cache
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable()) {
              if (!audioItem.type.isLive()) {
                // Without a bound cache service, the download request goes to AudioCacheService as
                // a started-service intent with autoplay off.
                if (audioCacheService == null) {
                  // cache the track (without playing it)
                  Intent enqueueIntent = new Intent("com.solnorel.kenari.f1.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  enqueueIntent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", audioItem.uri);
                  enqueueIntent.putExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY", false);
                  startService(enqueueIntent);
                } else {
                  audioCacheService.queueDownload(audioItem.uri);
                }
              }
            }
          }
          processed = true;
          break;
        case 11:        // stream and cache
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable()) {
              if (!audioItem.type.isLive()) {

                // Fresh request codes from IdGenerator keep each PendingIntent distinct, so an
                // earlier download's play intent is not reused or overwritten.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;

                // Play intent for later: it carries the index, playlist id, manager prefix,
                // optional title, and a PendingIntent that reloads the saved playlist file first.
                Intent audioIntent = new Intent("com.solnorel.kenari.f1.id.audio.action.PLAY", null, this, AudioService.class);
                audioIntent.putExtra("com.solnorel.kenari.f1.id.extra.TRACK_INDEX", position);
                audioIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                  audioIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                audioIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYLIST_MANAGER_PREFIX", Audio298123_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  audioIntent.putExtra("com.solnorel.kenari.f1.id.extra.TITLE", title);
                }

                Intent loadIntent = Audio298123_PlaylistManager.createLoadIntent(this, "Audio298123_playlist.json");
                audioIntent.putExtra("com.solnorel.kenari.f1.id.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent launchIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                if (launchIntent != null) {
                  if (audioCacheService != null) {
                    // The download starts with the play PendingIntent, to be used when autoplay
                    // applies; without a bound cache service the same request is sent as an
                    // intent.
                    audioCacheService.startDownload(audioItem.uri, false, true, launchIntent);
                  } else {
                    Intent enqueueIntent = new Intent("com.solnorel.kenari.f1.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    enqueueIntent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", audioItem.uri);
                    enqueueIntent.putExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY", true);
                    enqueueIntent.putExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY_INTENT", launchIntent);
                    startService(enqueueIntent);
                  }
                  String category = getAudioEventName();
                  String action = getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          processed = true;
          break;
        case 13:        // cancel download
          if (audioCacheService != null) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
          }
          processed = true;
          break;
        case 19:        // remove from cache
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (audioCacheService == null) {
                Intent deleteIntent = new Intent("com.solnorel.kenari.f1.id.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              } else {
                audioCacheService.deleteCache(audioItem.uri);
              }
            }
          }
          processed = true;
          break;
        // Unknown groups go straight to the superclass.
        default:
          return super.onContextItemSelected(item);
      }
    }
    return processed || super.onContextItemSelected(item);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration-change restart; onPause clears it.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private boolean configChanging;

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position is stored on every pause so refreshList can return to it.
    saveListPosition();
    configChanging = false;
  }

  /**
   * Releases everything onStart set up: the playlist is saved unless the manager is busy, the
   * cache sync is canceled, both services are unbound and the receivers unregistered. Cached views
   * are dropped so the next start finds them again.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio298123_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // bindPending covers a bind whose connection has not arrived yet, so that binding is released
    // too.
    if (serviceBound || bindPending) {
      unbindService(playbackConnection);
      unbindService(cacheConnection);
      cacheBound = false;
      serviceBound = false;
      bindPending = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    titleView = null;
    seekBar = null;
    // This also clears progressPending, so a stopped activity does not restart the progress later.
    hideRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDestroy() {
    // A running lookup is canceled so its result cannot post to a destroyed screen.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  TrackInfoTask trackInfoTask;
  private CacheSyncTask cacheSyncTask;

  /**
   * Asks the manager to load the playlist file no older than maxAge milliseconds. The answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.action.LOAD", null, this, Audio298123_PlaylistManager.class);
    intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME", "Audio298123_playlist.json");
    intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  /**
   * On connect, the controls update first. Then the playlists are reconciled: a service with no
   * tracks takes ours, and a service holding the same playlist lends its instance so both share
   * the cursor and playback state. Last, any pending launch track plays.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The service instance comes from the binder's serviceRef; the code below tests it for null.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (titleBlinker != null) {
          titleBlinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist == null || svcPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
        } else {
          // make sure we are in the same list
          if (playlist.isSamePlaylist(svcPlaylist)) {
            // From here on this screen and the service edit the same Playlist object.
            playlist = svcPlaylist;
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        }

        // play the track if one was pending
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Once the cache service connects it gets the shared cache file and is asked to load and merge
   * this screen's own cache file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.requestLoadAndMerge("Audio298123_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingLoader = null;
    }
  };

  private AudioCacheApi pendingLoader;

  /**
   * The manager's current playlist is set before the SAVE intent starts, because the manager saves
   * whatever list is current.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.action.SAVE", null, this, Audio298123_PlaylistManager.class);
    intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME", "Audio298123_playlist.json");
    Audio298123_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Hands the given playlist to the service, keeping the playing track as the current one.
   */
  private void syncWithService(Playlist other) {
    if (audioService != null && other != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.validateState();
        // A service list that matches neither the shown playlist nor `other` keeps its own list,
        // and nothing is handed over.
        if (!svcPlaylist.matches(playlist)) {
          if (!svcPlaylist.isSamePlaylist(other)) {
            return;
          }
          int index = svcPlaylist.getCurrentIndex();
          // The service's current index is trusted only when the new list's item at that index is
          // the one actually playing. Otherwise the playing item is looked up in the new list, first
          // by identity and then by URI.
          if (index == -1 || !AudioItem.isSameTrack(other.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = other.indexOf(current);
              if (index == -1) {
                index = other.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (other.isValidIndex(index)) {
            other.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state before it is handed over.
        other.playbackState = audioService.getState();
      }
      audioService.setPlaylist(other);
      audioService.errorCount = 0;
    }
  }

  /**
   * Ids for the managed dialogs, used with showDialog, removeDialog and the onCreateDialog and
   * onPrepareDialog switches.
   */
  final class Dialogs {
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAITING = 3;
  }

  /**
   * Created during construction on the main thread, so posted runnables run on the UI thread even
   * when a background task posts them.
   */
  private final Handler handler = new Handler();

  /**
   * Each tick flips the current time view's visibility to blink it while paused. stopTitleBlink
   * stops the ticks and makes the view visible again.
   */
  private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Reads the position and posts itself again one second later while the service plays. It stops
   * once playback stops, the service is gone or onStop clears seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int seekPos = audioService.getCurrentPosition();
        if (seekPos != -1) {
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        } else {
          seekBar.setProgress(seekPos);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          // Recurse again in 1 second
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Runs only when currentTimeView is cached; before the time view is first looked up, the blinker
   * is not stopped here.
   */
  private void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Request codes 1 to 3 are the sound types sent by requestSoundPermission. A grant sets the
   * stored row as that sound. The pending pair is cleared on every path, including the
   * superclass's codes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionType = -1;
    pendingPermissionItem = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // 50 is the code used when opening the write-settings screen. If writing is now allowed, the
      // flow moves on to the storage permission for the remembered row; otherwise it is dropped.
      case 50:
      {
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
            requestSoundPermission(pendingPermissionType, pendingPermissionItem);
          }
        } else {
          pendingPermissionType = -1;
          pendingPermissionItem = -1;
        }
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean canWriteSettings() {
    // Before Android M no runtime write-settings grant exists, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(this)) {
        return false;
      }
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony, so the ringtone item is still offered.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Remembers the type and row first because the grant comes back later through onActivityResult.
   * OK opens the system write-settings screen for this package; Cancel or dismiss forgets the
   * request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position) {
    pendingPermissionType = requestCode;
    pendingPermissionItem = position;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.solnorel.kenari.f1.id"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
      }
    };

    String rationale = getString(R.string.write_settings_permission_request);
    showConfirmDialog(rationale, listener, onCancelListener);
  }

  /**
   * Without storage permission, either a rationale dialog asks first or the request goes straight
   * out, using the sound type as request code. With the permission already granted the sound is
   * set at once and the pending pair cleared.
   */
  private void requestSoundPermission(final int ringtoneType, final int position) {
    pendingPermissionType = ringtoneType;
    pendingPermissionItem = position;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is read from the field when OK is tapped; it still holds this
                // call's ringtoneType unless another request replaced it.
                ActivityCompat.requestPermissions(
                    Audio298123.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
                break;
              default:
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
          }
        };

        String rationale = getString(R.string.file_save_permission_request);
        showConfirmDialog(rationale, listener, onCancelListener);
      } else {
        ActivityCompat.requestPermissions(
            this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }
    } else {
      switch (ringtoneType) {
        case 1:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionItem = -1;
    }
  }

  /**
   * activeColor is the given accent, or the toolbar theme's foreground color for -1. inactiveColor
   * blends the toolbar theme with activeColor and equals activeColor when the theme attribute is
   * 0. Transport controls and texts get the active color; the two indicators start inactive.
   */
  private void applyThemeColors(int paletteAccentColor) {
    if (paletteAccentColor == -1) {
      int colorRef = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
      if (colorRef != 0) {
        activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeResource(this, colorRef));
      }
    } else {
      activeColor = paletteAccentColor;
    }

    inactiveColor = activeColor;
    int colorRef = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
    if (colorRef != 0) {
      inactiveColor = ThemeUtils.blend(ThemeUtils.getThemeResource(this, colorRef), activeColor);
    }
    ImageView imageButton;
    imageButton = (ImageView) findViewById(R.id.play);
    if (imageButton != null) {
      imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageButton = (ImageView) findViewById(R.id.pause);
    if (imageButton != null) {
      imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView;
    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageButton = (ImageView) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageButton = (ImageView) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid row, not a live stream,
   * and telephony for ringtones only. The request goes to SetRingtoneService, which reports back
   * through the RINGTONE_SET or ERROR broadcasts.
   */
  private void setAsSound(int position, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem trackItem = null;
        if (playlist.isValidIndex(position)) {
          trackItem = playlist.getItem(position);
        }
        if (trackItem != null) {
          if (trackItem.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.solnorel.kenari.f1.id.SetRingtoneService.AUDIO_ITEM", trackItem);
            setRingtoneIntent.putExtra("com.solnorel.kenari.f1.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.solnorel.kenari.f1.id.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types have labels; any other value throws. The callers here
   * pass only those three.
   */
  private String getSoundTypeLabel(int ringtoneType) {
    String label;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        label = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        label = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return label;
  }

  /**
   * The manager's current playlist is set to a list built from only the id, modes and owner; the
   * resource array ids travel in the intent. SAVE_AFTER_EXPANDING asks the manager to write the
   * result, and the progress shown here ends with PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio298123_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio298123/playlist_1";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Audio298123_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio298123_track_files);
    intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio298123_track_titles);
    intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio298123_track_descriptions);
    intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio298123_track_types);
    intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME", "Audio298123_playlist.json");
    intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
   * the saved scroll. A launch track or pendingAutoPlay then plays only if the service is stopped,
   * or paused on a different list.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      // create the adapter
      int itemLayoutRes = R.layout.audio_list_row_audio298123;
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, itemLayoutRes);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||: stopped, or paused on another playlist. A service paused on
        // this list keeps its track, and the launch track is discarded.
        if (audioService.isStopped() || audioService.isPaused() && !currentlyPlaying) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!pendingAutoPlay) {
          // With nothing to autoplay, the method returns here and pendingAutoPlay stays false.
          return;
        }
        boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !currentlyPlaying) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * Named preferences holding "PLAYLIST_MODE" and "REPEAT_MODE". Any context that opens this name
   * reads the same modes, unlike the activity-private file used for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.solnorel.kenari.f1.id.AudioActivity", Context.MODE_PRIVATE);
  }

  private boolean isPlayingCurrentPlaylist() {
    // Bound service and shown playlist must both exist and be the same playlist; most UI updates
    // depend on this.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Without a refresh menu item the request is remembered in progressPending, and
   * onCreateOptionsMenu replays it.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      // Expanding the action view shows the progress in place of the refresh icon; the request has
      // been served, so progressPending is cleared.
      MenuItemCompat.expandActionView(refreshItem);
      progressPending = false;
    } else {
      // the menu is not ready yet; show the progress once it is
      progressPending = true;
    }
  }

  /**
   * progressPending is cleared even without a menu item, which cancels a deferred show.
   */
  private void hideRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }
}
