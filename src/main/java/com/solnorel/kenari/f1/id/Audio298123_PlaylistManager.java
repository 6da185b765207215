/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every request moves a PlaylistStatus that is kept
 * both in a field and in private shared preferences, so the static readStatus and is* helpers can
 * check progress without a reference to the service. A loaded or expanded playlist goes into a
 * static field that later EXPAND and SAVE requests read, so a load or setCurrentPlaylist must come
 * before them. A cancel request is handled in onStartCommand on the main thread by setting flags
 * that the worker checks.
 */
package com.solnorel.kenari.f1.id;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * An {@link IntentService} subclass for managing playlists.
 * <p>
 * Loads, expands and saves playlists in the background and reports the 
 * results through local broadcasts.
 */
public class Audio298123_PlaylistManager extends IntentService
{
  /**
   * Name of the shared-preferences file that holds the status, and also the root of the action and
   * broadcast names.
   */
  private static final String PREF_NAME = "com.solnorel.kenari.f1.id.Audio298123.PlaylistManager"; //$NON-NLS-1$
  private static final String PREFS_PLAYLIST_STATUS = "STATUS"; //$NON-NLS-1$
  private static final String ACTION_PREFIX         = PREF_NAME + "."; //$NON-NLS-1$
  private static final String ACTION_LOAD           = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
  private static final String ACTION_EXPAND         = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
  private static final String ACTION_SAVE           = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
  private static final String ACTION_CANCEL         = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
  /**
   * Extras use a different prefix from actions and broadcasts, so senders must use these constants
   * rather than build names from getActionPrefix.
   */
  private static final String EXTRA_PREFIX          = "com.solnorel.kenari.f1.id.PlaylistManager."; //$NON-NLS-1$
  private static final String EXTRA_FILENAME        = EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$
  private static final String EXTRA_PLAYLIST_ID     = EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$
  private static final String EXTRA_STATUS          = EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$
  private static final String EXTRA_FILES_RES_ID    = EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$
  private static final String EXTRA_TITLES_RES_ID   = EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
  private static final String BROADCAST_PREFIX      = PREF_NAME + "." + "broadcast."; //$NON-NLS-1$ //$NON-NLS-2$
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$
  private static final String BROADCAST_ERROR        = BROADCAST_PREFIX + "ERROR"; //$NON-NLS-1$
  
  /**
   * Process-wide playlist that EXPAND and SAVE work on, replaced after each successful load or
   * expansion; being static, it outlives any single service instance.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
   * onHandleIntent creates them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  /** Constructor. */
  public Audio298123_PlaylistManager()
  {
    super("Audio298123_PlaylistManager"); //$NON-NLS-1$
  }

  /**
   * Falls back to UNKNOWN when nothing is stored; the stored string goes through valueOf, so it
   * must be a constant's name or an IllegalArgumentException is thrown, and putStatus writes
   * status.name() to match.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREFS_PLAYLIST_STATUS))
    {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
  
  /**
   * Returns the string that prefixes all the actions associated with the 
   * playlist manager and its broadcasts.
   * @return The string that prefixes all the actions associated with the 
   * playlist manager and its broadcasts.
   */
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  static boolean isExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Reads the persisted status rather than the live field, so it works from any context without a
   * bound service.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || 
           (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || 
           (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Replaces the playlist used by later EXPAND and SAVE requests; there is no synchronization, so
   * the last writer wins.
   */
  static void setCurrentPlaylist(final Playlist playlist)
  {
    Audio298123_PlaylistManager.currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return Audio298123_PlaylistManager.currentPlaylist;
  }

  @Override public void onCreate()
  {
    super.onCreate();
    
    // The broadcast helpers depend on this being set, and the service lifecycle runs onCreate
    // before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A max age of 0 tells loadPlaylist to accept the stored playlist however old it is; without
   * this extra onHandleIntent would use one day, 86,400,000 ms.
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio298123_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return intent;
  }

  /**
   * Written with commit, which is synchronous, so the new status is stored before the matching
   * broadcast goes out and a receiver calling readStatus sees it.
   */
  private void putStatus(final String key, final PlaylistStatus status)
  {
    SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status so receivers can tell which stage failed, for example
    // ERROR_SAVING versus CANCELLED_LOADING.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(final String filename)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Every status change goes through here so the field and the persisted copy stay equal.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;
    
    putStatus(PREFS_PLAYLIST_STATUS, status);
  }

  private void savePlaylist(final Playlist playlist, final String filename)
  {
    // A missing playlist or a null or empty filename fails at once with ERROR_SAVING, without
    // passing through SAVING.
    if ((playlist == null) || 
        (filename == null) || 
        ("".equals(filename))) //$NON-NLS-1$
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      this.setStatus(PlaylistStatus.SAVING);
      // Kept in the field so onDestroy and a cancel request can reach it; onDestroy leaves it
      // alone while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null)
      {
        try
        {
          this.loader.save(this, filename);
          this.setStatus(PlaylistStatus.SAVED);
          this.broadcastPlaylistSaved(filename);
        }
        catch (final IOException e)
        {
          // The status is set before the error broadcast so the broadcast carries ERROR_SAVING.
          e.printStackTrace();
          this.setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  // Loads the playlist in the background.
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {
    // Returns null in every case except a fresh load that was neither cancelled nor failed; the
    // reason is left in the status (STALE, NOT_FOUND, ERROR_LOADING), or for a cancelled or failed
    // load the LOADING set by onHandleIntent stays.
    Playlist playlist = null;
    
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // Taken before load, so the age is measured from when the request started.
        final long now = System.currentTimeMillis();
        this.loader.load(this,filename);
        if (!this.loader.isCancelled() && !this.loader.isFailed())
        {
          long age = now - loader.timestamp;
          // For example now 10,000 and timestamp 4,000 give age 6,000: with a max of 5,000 the
          // result is STALE, with a max of 0 it is built. A negative age, meaning a timestamp
          // after now, is stale unless the max is 0 or less.
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) // not too old?
          {
            playlist = this.loader.build(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist in the static field
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            this.setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (final FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to map to
        // NOT_FOUND rather than ERROR_LOADING.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e)
      {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
  
    return playlist;
  }

  /**
   * Runs on the main thread, possibly while the worker is still inside the loader or expander, and
   * marks them cancelled; the worker checks isCancelled afterwards. A save in progress is not
   * marked while the status is SAVING.
   */
  @Override public void onDestroy()
  {
    // If there is a loader or expander, cancel it.
    if ((status != PlaylistStatus.SAVING) &&
        (this.loader != null) && 
        (this.loader.isLoading() || this.loader.isSaving()))
    {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) &&
        (this.expander.isRunning() || this.expander.isPending()))
    {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
   * worker is busy with an earlier request. The cancel intent is still passed to super, which
   * queues it, and it later reaches the empty ACTION_CANCEL branch.
   */
  @Override public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if ((intent != null) &&
        (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      
      // If there is a loader or expander, cancel it.
      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null)
      {
        this.expander.cancel();
      }
      
      this.stopSelf();
    }
    
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The IntentService calls this method from the default worker thread with 
   * the intent that starts the service. 
   * <p>
   * The method runs on its own thread.
   */
  @Override protected void onHandleIntent(final Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is persisted before the filename check, so isLoadingOrExpanding reports true
        // from this point.
        this.setStatus(PlaylistStatus.LOADING); 
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
        if ((filename != null) && !("".equals(filename))) //$NON-NLS-1$
        {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation wins over any result, so even a loaded playlist is dropped and reported
          // as CANCELLED_LOADING. The expander check looks at whatever expander an earlier EXPAND
          // request left in the field.
          if (this.cancelled ||
              ((this.loader != null) && this.loader.isCancelled()) ||
              ((this.expander != null) && this.expander.isCancelled()))
          {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Store this new playlist for future use. 
              Audio298123_PlaylistManager.currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
  
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // Covers stale, missing and failed loads; EXTRA_STATUS carries which one, as STALE,
            // NOT_FOUND, ERROR_LOADING or LOADING.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        this.setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = Audio298123_PlaylistManager.currentPlaylist;
        String id = null;
        boolean saveAfterExpanding = false;
        Playlist newPlaylist = null;
        if (playlist != null)
        {
          id = playlist.id;
          
          // Callers must supply all four string-array resource ids; a missing extra leaves 0,
          // which getStringArray rejects with Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test because "".equals(null) is false; savePlaylist then
          // rejects it with ERROR_SAVING. A save also needs the flag extra to be true.
          saveAfterExpanding = !"".equals(filename); //$NON-NLS-1$
          saveAfterExpanding = saveAfterExpanding && 
                               (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          
          // A cancel that arrived earlier skips the expansion entirely.
          if (this.cancelled)
          {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            final Resources r = this.getResources();
            if (r != null)
            {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (this.expander != null)
              {
                final String[] files = r.getStringArray(filesResId);
                final String[] titles =  r.getStringArray(titlesResId);
                final String[] descriptions =  r.getStringArray(descriptionsResId);
                final String[] types = r.getStringArray(trackTypesResId);
                // The new playlist keeps the old id, name and metadata; expand receives the arrays
                // in the order files, titles, descriptions, types.
                this.expander.description = playlist.description;
                this.expander.version = playlist.version;
                this.expander.author = playlist.author;
                this.expander.copyright = playlist.copyright;
                newPlaylist = this.expander.expand(files, titles, descriptions, types).build();
              }
            }
          }
          
          // The expander reports whether it was cancelled while running.
          if ((this.expander != null) && this.expander.isCancelled())
          {
            // Discards any result built before the cancel was seen.
            newPlaylist = null;
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }
          else if (newPlaylist != null)
          {
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first, then the static field is replaced and the broadcast
            // sent, and only then comes the optional save, which sends its own SAVED or error
            // broadcast.
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null)
            {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Store this new playlist for future use. 
              Audio298123_PlaylistManager.currentPlaylist = newPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
  
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            
            if (saveAfterExpanding)
            {
              this.savePlaylist(newPlaylist, filename);
            }
          }
          else
          {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
        else
        {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // SAVING is written here and again in savePlaylist; a missing playlist or filename makes
        // savePlaylist replace it with ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = Audio298123_PlaylistManager.currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  } // onHandleIntent.

} // Audio298123_PlaylistManager.
