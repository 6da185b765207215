/*
 * Runs playlist loading, expanding and saving on a background worker, and reports each outcome
 * through local broadcasts and a status kept in private SharedPreferences. onHandleIntent picks
 * the work by the intent's action. Load reads a file through a PlaylistLoader and checks its age.
 * Expand builds a new playlist from the static currentPlaylist plus four string-array resources,
 * and save writes currentPlaylist out. Every step goes through setStatus, which updates the
 * volatile field and commits the enum name, so static helpers can answer from any context. Cancel
 * intents are caught in onStartCommand before queueing and set flags that the worker checks after
 * each long step.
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
 * As an IntentService, each instance handles its queued intents one at a time on a single worker
 * thread, so loader and expander describe only the job in progress.
 */
public class Audio298143_PlaylistManager extends IntentService {

    /**
     * The name passed to super is used to name the worker thread.
     */
    public Audio298143_PlaylistManager() {
        super("Audio298143_PlaylistManager");
    }

    /**
     * Static, so it outlives each service instance. Successful load and expand broadcasts replace
     * it, and it is also set through setCurrentPlaylist. Expand uses it as the source and save writes
     * it out.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread to cancel the job in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never cleared once set, so every later load or expand handled by this same instance ends as
     * cancelled.
     */
    private volatile boolean cancelled; // Set to true to request cancellation.

    /**
     * Mirrors the last value written to preferences, and its name goes out as EXTRA_STATUS in
     * error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, so the broadcast helpers depend on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, whereas a load intent without this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio298143_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null unless the file loads and is young enough, and the status records why: STALE,
     * NOT_FOUND or ERROR_LOADING. A cancelled or failed loader leaves status at LOADING and
     * returns null. The field assignment lets onStartCommand and onDestroy cancel this loader
     * while it reads.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // age.
                long msCurrent = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check if too old.
                    long age = msCurrent - loader.timestamp;

                    // To disable the limit on age, specify maxAgeMilliSecs <= 0.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before broadcastLoaded stores it in
                        // currentPlaylist and tells receivers.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so callers need no running service. It yields UNKNOWN when the
     * key was never written, and writeStatus stores enum names, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (pref != null && pref.contains(PREF_STATUS)) {
            String name = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    public static final String PREF_STATUS = "STATUS";

    /**
     * Private preferences file that holds only the status under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.solnorel.kenari.f1.id.Audio298143.PlaylistManager";

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this prefix, but the EXTRA_ constants use
     * a shorter one.
     */
    public static String getActionPrefix() {
        return "com.solnorel.kenari.f1.id.Audio298143.PlaylistManager.";
    }

    /**
     * Sets the source for the next expand and the playlist a later save writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING. Otherwise it moves
     * to SAVING and then SAVED or ERROR_SAVING, and sends the matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy can see the save in progress and leave it running.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        }

        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String fileName) {
        Intent intentRet = new Intent();
        intentRet.setAction(BROADCAST_PLAYLIST_SAVED);
        intentRet.addCategory(Intent.CATEGORY_DEFAULT);
        intentRet.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intentRet);
    }

    /**
     * commit blocks until written, so readStatus called right after this returns sees the new
     * value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref == null) {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS. The filename and playlist id extras are added
     * only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intentRet = new Intent();
        intentRet.setAction(BROADCAST_ERROR);
        intentRet.addCategory(Intent.CATEGORY_DEFAULT);
        intentRet.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intentRet.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intentRet.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intentRet);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, not the field, because static callers have no service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * For example, a stored EXPANDING returns true from this, from isExpanding and from
     * isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted: the loader is marked cancelled only when status
        // is not SAVING and it is still loading or saving.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Expansion is cancelled only if it is still running or pending.
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Written before validation, so a bad filename moves the status from LOADING
                // straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // One day in millisecs.

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Load the file, then try to get the Playlist.
                final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                // Cancellation from any source wins, even if a playlist was loaded. Receivers then
                // get an error with CANCELLED_LOADING instead of a loaded broadcast.
                if (cancelled || loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    broadcastLoaded(playlist, fileName);
                }
                else {
                    // The status extra tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING when the loader stopped without an exception.
                    Intent intentRet = new Intent();
                    intentRet.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentRet.addCategory(Intent.CATEGORY_DEFAULT);
                    intentRet.putExtra(EXTRA_STATUS, status.name());
                    intentRet.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(intentRet);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once so the source stays fixed even though broadcastExpanded later
                // replaces currentPlaylist.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so every later error broadcast in this branch can name the source playlist.
                String playlistId = sourcePlaylist.id;

                Playlist newPlaylist = null;

                // A missing extra gives resource id 0 here.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns off saving after expansion. A null name still passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a cancel queued earlier stops the
                // expansion without work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else {
                    Resources res = getResources();

                    if (res != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Metadata is copied from the source playlist, and only the tracks
                            // come from the four resource arrays.
                            expander.description = sourcePlaylist.description;
                            expander.version = sourcePlaylist.version;
                            expander.author = sourcePlaylist.author;
                            expander.copyright = sourcePlaylist.copyright;

                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

                        }
                    }
                }

                // Catches a cancel that arrived while expand ran, even if it still built a
                // playlist.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    // Sets currentPlaylist to the expanded playlist, so a later ACTION_SAVE writes
                    // that one.
                    broadcastExpanded(newPlaylist);

                    // The save runs after the expanded broadcast, so receivers see EXPANDED before
                    // SAVING and SAVED.
                    if (saveAfter) {
                        savePlaylist(newPlaylist, fileName);
                    }

                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Set here and again in savePlaylist, so the stored status reads SAVING before any
                // check of the playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this moment, and null gives ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Only the id travels in the intent, so receivers read the playlist itself through
     * getCurrentPlaylist.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intentRet = new Intent();
            intentRet.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intentRet.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            intentRet.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intentRet);
        }
    }

    private void broadcastLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intentRet = new Intent();
            intentRet.setAction(BROADCAST_PLAYLIST_LOADED);
            intentRet.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before broadcasting so receivers can fetch the playlist with getCurrentPlaylist.
            currentPlaylist = playlist;
            intentRet.putExtra(EXTRA_FILENAME, fileName);
            intentRet.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intentRet);
        }
    }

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

                // This stops the service and leads to onDestroy, which repeats the cancel checks.
                stopSelf();
            }
        }

        // The cancel intent is still queued here, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These go in an intent's action to select the branch in onHandleIntent, and ACTION_CANCEL is
     * acted on in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.solnorel.kenari.f1.id.Audio298143.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.solnorel.kenari.f1.id.Audio298143.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.solnorel.kenari.f1.id.Audio298143.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.solnorel.kenari.f1.id.Audio298143.PlaylistManager.action.CANCEL";

    /**
     * Keys for intent extras, read by onHandleIntent and also set on the outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solnorel.kenari.f1.id.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.solnorel.kenari.f1.id.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solnorel.kenari.f1.id.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.kenari.f1.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.kenari.f1.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.solnorel.kenari.f1.id.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.solnorel.kenari.f1.id.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.kenari.f1.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.solnorel.kenari.f1.id.Audio298143.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solnorel.kenari.f1.id.Audio298143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solnorel.kenari.f1.id.Audio298143.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.solnorel.kenari.f1.id.Audio298143.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.solnorel.kenari.f1.id.Audio298143.PlaylistManager.broadcast.ERROR";
}
