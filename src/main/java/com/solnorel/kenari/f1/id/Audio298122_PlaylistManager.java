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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio298122_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below is built by appending to this prefix, and
     * getActionPrefix exposes it so callers can match on it.
     */
    private static final String ACTION_PREFIX =
            "com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.";

    // Shared preferences key under which the status is stored
    private static final String STATUS_KEY = "STATUS";

    /**
     * Loader used for loading and saving playlist files
     */
    private volatile Playlist.PlaylistLoader loader;

    // Most recently loaded or expanded playlist
    private static Playlist currentPlaylist = null;

    /**
     * For broadcasting playlist status change events
     */
    private LocalBroadcastManager broadcastManager;

    // Expander for the running playlist expansion
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Default amount of time (in millisecs) after which a loaded playlist file
     * is treated as stale
     */
    private static final long MAX_AGE_MILLISECS = 86400000;

    /**
     * Task state, stored in shared preferences and sent with error broadcasts
     * File Status values:
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#UNKNOWN PlaylistStatus.UNKNOWN} - Playlist status not known
     * <p/>
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#NOT_FOUND PlaylistStatus.NOT_FOUND} - Playlist file could not be found
     * <p/>
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#LOADING PlaylistStatus.LOADING} - Playlist loading had been started but not completed
     * <p/>
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#ERROR_LOADING PlaylistStatus.ERROR_LOADING} - Error loading playlist file
     * <p/>
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#CANCELLED_LOADING PlaylistStatus.CANCELLED_LOADING} - Playlist loading cancelled
     * <p/>
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#STALE PlaylistStatus.STALE} - Playlist is older than the requested max age
     * <p/>
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#FRESH PlaylistStatus.FRESH} - Playlist file loaded successfully
     * <p/>
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#EXPANDING PlaylistStatus.EXPANDING} - Playlist expansion running
     * <p/>
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#EXPANDED PlaylistStatus.EXPANDED} - Playlist expansion successfully completed
     * <p/>
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#ERROR_EXPANDING PlaylistStatus.ERROR_EXPANDING} - Error occurred expanding playlist
     * <p/>
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#CANCELLED_EXPANDING PlaylistStatus.CANCELLED_EXPANDING} - Playlist expansion cancelled
     * <p/>
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#SAVING PlaylistStatus.SAVING} - Playlist save running
     * <p/>
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#SAVED PlaylistStatus.SAVED} - Playlist saved successfully
     * <p/>
     * {@link com.solnorel.kenari.f1.id.PlaylistStatus#ERROR_SAVING PlaylistStatus.ERROR_SAVING} - Error saving playlist to storage
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set when a cancel request has been received
    private volatile boolean cancelled;

    // Broadcast action: playlist loaded
    static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    // Broadcast action: playlist not loaded
    static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast action: playlist file successfully saved
    static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Broadcast action: playlist successfully expanded
    static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast action: error
    static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Broadcast Extra key: status code (name of enum)
     * <p/>
     * Present in broadcast intents:
     * {@link #ACTION_ERROR}
     * {@link #ACTION_PLAYLIST_NOT_LOADED}
     * <p/>
     * value is a status code (name of a PlaylistStatus enum).
     */
    static final String EXTRA_STATUS =
            "com.solnorel.kenari.f1.id.PlaylistManager.extra.STATUS";

    /**
     * Broadcast Extra key: playlist id
     * <p/>
     * Present in broadcast intents:
     * {@link #ACTION_PLAYLIST_LOADED}
     * {@link #ACTION_PLAYLIST_EXPANDED}
     * {@link #ACTION_ERROR}
     * Value is a java.lang.String containing the playlist id.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.solnorel.kenari.f1.id.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast Extra key: Filename
     * <p/>
     * Present in broadcast intents:
     * {@link #ACTION_PLAYLIST_SAVED}
     * {@link #ACTION_PLAYLIST_LOADED}
     * {@link #ACTION_PLAYLIST_NOT_LOADED}
     * <p/>
     * Value is a java.lang.String filename.
     */
    static final String EXTRA_FILENAME =
            "com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME";

    /**
     * Start action: Used to trigger a playlist load.
     * Required filename must be specified in extra {@link #EXTRA_FILENAME EXTRA_FILENAME}
     * An optional {@link #EXTRA_MAX_AGE_MILLISECS EXTRA_MAX_AGE_MILLISECS} can be supplied to
     * specify the max age of the file.
     */
    static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    // Used to trigger playlist expansion
    static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    // Used to trigger playlist save
    static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    // Cancel action - used to request service to cancel
    static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent Extra Key: max file age for {@link #ACTION_LOAD ACTION_LOAD}
     * <p/>
     * Present in intents:
     * {@link #ACTION_LOAD}
     * <p/>
     * Value is a long defining the max age of the file in milliseconds.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.solnorel.kenari.f1.id.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent Extra Key: files resource id for {@link #ACTION_EXPAND ACTION_EXPAND}
     * <p/>
     * Present in intents:
     * {@link #ACTION_EXPAND}
     * <p/>
     * Value is an int resource id that points to the xml files resource.
     */
    // For playlist expansion
    private static final String EXTRA_FILES_RES_ID =
            "com.solnorel.kenari.f1.id.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent Extra Key: titles resource id for {@link #ACTION_EXPAND ACTION_EXPAND}
     * <p/>
     * Present in intents:
     * {@link #ACTION_EXPAND}
     * <p/>
     * Value is an int resource id that points to the xml titles resource.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.solnorel.kenari.f1.id.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent Extra Key: descriptions resource id for {@link #ACTION_EXPAND ACTION_EXPAND}
     * <p/>
     * Present in intents:
     * {@link #ACTION_EXPAND}
     * <p/>
     * Value is an int resource id that points to the xml descriptions resource.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.solnorel.kenari.f1.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent Extra key: track types res id for {@link #ACTION_EXPAND ACTION_EXPAND}
     * <p/>
     * Present in intents:
     * {@link #ACTION_EXPAND}
     * <p/>
     * Value is an int resource id that points to the xml track types resource.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.solnorel.kenari.f1.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent Extra Key: save after expanding {@link #ACTION_EXPAND ACTION_EXPAND}
     * <p/>
     * Present in intents:
     * {@link #ACTION_EXPAND}
     * <p/>
     * Boolean value that is true if the playlist should be saved to storage.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.solnorel.kenari.f1.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * IntentService uses this name for its worker thread; all queued intents run on that one
     * thread, one at a time.
     */
    public Audio298122_PlaylistManager() {
        super("Audio298122_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the same preferences file that storeStatus writes. Returns UNKNOWN when nothing has
     * been stored yet. valueOf throws IllegalArgumentException if the stored string is not a
     * current PlaylistStatus name, so renaming an enum constant affects values already on disk.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences("com.solnorel.kenari.f1.id.Audio298122.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(STATUS_KEY)) {
                String name = sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = readStatus(context) == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * Answers from the last stored status, not from a live task. The value persists in preferences
     * after this service instance has gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * Same stored-status rule as isLoadingOrExpanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * Static, so it is shared by every service instance and caller. It is written on the worker
     * thread after a successful load or expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAgeMillis > 0. Leaving the extra out would apply the 86400000 ms (24 h) default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio298122_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running the loader is left alone, so the save is not cut short. Any running
     * or pending expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel expansion
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread. A null intent, an unknown action and ACTION_CANCEL all fall
     * through and do nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so status queries report the
                // request at once.
                status = PlaylistStatus.LOADING;
                storeStatus(STATUS_KEY, status);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A null filename is left out of the error broadcast, because broadcastError skips
                // null; an empty one is sent as "".
                if (filename == null || "".equals(filename)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    storeStatus(STATUS_KEY, status);
                    broadcastError(filename, null);
                    return;
                }
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // onStartCommand can set these flags from the main thread while the load runs, so
                // they are checked only after loadPlaylist returns.
                if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
                    status = PlaylistStatus.CANCELLED_LOADING;
                    storeStatus(STATUS_KEY, status);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers STALE, NOT_FOUND and ERROR_LOADING. If the loader reports
                // failure without throwing, the status is still LOADING.
                if (playlist != null) {
                    // Broadcast Playlist Loaded intent
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before sendBroadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadCastIntent);
                } else {
                    // PLAYLIST NOT LOADED broadcast intent
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadCastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadCastIntent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                status = PlaylistStatus.EXPANDING;
                storeStatus(STATUS_KEY, status);
                // Expansion always starts from currentPlaylist. Without one, the request ends at
                // the ERROR_EXPANDING branch with neither id nor filename.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    // All four resource id extras are required. A missing one defaults to 0, which
                    // is not a valid resource id, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is only requested when the filename is not "". A null filename still
                    // passes this test, and savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        storeStatus(STATUS_KEY, status);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it from
                            // another thread while expand runs.
                            expander =
                                    new Playlist.
                                            PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is seeded with the base playlist's details before the
                                // resource arrays are passed to expand.
                                expander.description = basePlaylist.description;
                                expander.version = basePlaylist.version;
                                expander.author = basePlaylist.author;
                                expander.copyright = basePlaylist.copyright;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand is only seen here, after expand has
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        storeStatus(STATUS_KEY, status);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        status = PlaylistStatus.EXPANDED;
                        storeStatus(STATUS_KEY, status);
                        // AudioService receives the expanded playlist before it becomes current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadCastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    status = PlaylistStatus.ERROR_EXPANDING;
                    storeStatus(STATUS_KEY, status);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                status = PlaylistStatus.ERROR_EXPANDING;
                storeStatus(STATUS_KEY, status);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                status = PlaylistStatus.SAVING;
                storeStatus(STATUS_KEY, status);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, filename);
                return;
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is
     * fresh. Every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Assigned to the field before loading starts, so a cancel request can mark this loader
        // CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startMillis = System.currentTimeMillis();
                // note - the following line can throw
                //        fileNotFoundException
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // elapsedMillis is the file's age when the load started. With maxAgeMillis
                    // 86400000 and a timestamp 90000000 ms before start, the file is STALE. A
                    // timestamp in the future gives a negative age and is STALE too.
                    long elapsedMillis = startMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
                        status = PlaylistStatus.STALE;
                        storeStatus(STATUS_KEY, status);
                    } else {
                        result = loader.build(this);
                        status = PlaylistStatus.FRESH;
                        storeStatus(STATUS_KEY, status);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                status = PlaylistStatus.NOT_FOUND;
                storeStatus(STATUS_KEY, status);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                storeStatus(STATUS_KEY, status);
            }
        }
        return result;
    }

    /**
     * Always ends with either a SAVED broadcast or an ERROR_SAVING status plus an error broadcast.
     * A null playlist or a null or empty filename goes straight to the error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            status = PlaylistStatus.SAVING;
            storeStatus(STATUS_KEY, status);
            // Replaces the loader field, so cancel and onDestroy now act on this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                status = PlaylistStatus.SAVED;
                storeStatus(STATUS_KEY, status);
                broadcastPlaylistSaved(filename);
                return;
            } catch (FileNotFoundException fileNotFound) {
                fileNotFound.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        status = PlaylistStatus.ERROR_SAVING;
        storeStatus(STATUS_KEY, status);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(Audio298122_PlaylistManager.ACTION_PLAYLIST_SAVED);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * Small convenience method to store a value to a shared preferences key.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        // commit writes synchronously, so the status is already on disk when readStatus is
        // next called.
        SharedPreferences sharedPref = getSharedPreferences("com.solnorel.kenari.f1.id.Audio298122.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must store the new status before calling. Null
     * arguments are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(ACTION_ERROR);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * Runs on the main thread, so a cancel takes effect during current work. In onHandleIntent it
     * would only run after the queued intents. cancelled stays true for the rest of this
     * instance's life.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still handed to super below and queued, but onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
