/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. Every step records a
 * PlaylistStatus in both a field and shared preferences, so other components can query progress
 * through the static readStatus helpers without binding to the service. A loaded or expanded
 * playlist is handed to AudioService and stored in a static current playlist, which later EXPAND
 * and SAVE requests read. CANCEL is acted on in onStartCommand on the main thread, so it can stop
 * a request that is already running on the worker thread.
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
 * Playlist loader, expander and saver.
 * An IntentService that handles requests from the UI to load, expand or save playlists,
 * and reports the results through local broadcasts.
 * Encapsulates a playlist loader and a playlist expander, and keeps the current Playlist.
 * Fields that are also touched from onStartCommand() and onDestroy() are "volatile".
 *
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio298135_PlaylistManager extends IntentService {
    /**
     * Holds the latest status so broadcasts can carry its name; setStatus keeps it in step with
     * the persisted copy.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives any one service instance and is shared with the static accessors;
     * EXPAND and SAVE operate on whatever was last loaded, expanded or set here.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread. Once set it stays
     * set for this instance, so later requests on the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcaster;

    public Audio298135_PlaylistManager() {
        super("Audio298135_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request for the given paths file and passes a max age of 0, which loadPlaylist
     * treats as no age limit.
     */
    static Intent createLoadIntent(Context context, String pathsFilename) {
        Intent intent = new Intent("com.solnorel.kenari.f1.id.Audio298135.PlaylistManager.action.LOAD", null, context, Audio298135_PlaylistManager.class);
        intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME", pathsFilename);
        intent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the loader neither failed nor was cancelled and the
     * data is fresh enough. It returns null with status STALE when the data is too old, NOT_FOUND
     * when the file is missing, or ERROR_LOADING on another IOException. If the loader was
     * cancelled or failed without throwing, the status is left at LOADING.
     */
    private Playlist loadPlaylist(final String pathsFilename, final long maxAgeMillis) {
        Playlist playlist = null;
        try {
            // Instantiate the helper class which actually does the work
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The time is taken before load() so the age check measures against the moment the
                // request began.
                long timeNow = System.currentTimeMillis();
                loader.load(this, pathsFilename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long deltaTime = timeNow - loader.timestamp;
                    // Example: a timestamp 3,600,000 ms old with a max age of 86,400,000 counts as
                    // fresh. A negative delta, meaning a timestamp in the future, counts as stale
                    // unless maxAgeMillis is 0 or below.
                    if (maxAgeMillis <= 0 || (deltaTime >= 0 && deltaTime <= maxAgeMillis)) {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when none was stored yet. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read the status that setStatus() stored in the preferences
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.solnorel.kenari.f1.id.Audio298135.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.solnorel.kenari.f1.id.Audio298135.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio298135_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename through a loader built around it. A null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast carrying
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Instantiate the helper class which actually does the work
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // This return skips the error path below; only a completed save reaches it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the preference value never drift
     * apart.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.solnorel.kenari.f1.id.Audio298135.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME", filename);
        // Broadcasts the Intent to receivers in this app
        localBroadcaster.sendBroadcast(localIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        // Save to preferences so status can be queried from other components
        SharedPreferences sharedPref = getSharedPreferences(
                "com.solnorel.kenari.f1.id.Audio298135.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus call made right after sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast always carries the current status name; the filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.solnorel.kenari.f1.id.Audio298135.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) localIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) localIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio298135_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component without access to the service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any request is handled, because every broadcast helper uses this
        // broadcaster.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled when the service is destroyed, but a save is left to
        // finish so the file is not left half-written.
        if (status != PlaylistStatus.SAVING) { // Don't cancel a save in progress
            if (loader != null && (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.solnorel.kenari.f1.id.Audio298135.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String pathsFilename = intent.getStringExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename is rejected before any loader is created.
                if (pathsFilename == null || "".equals(pathsFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathsFilename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(pathsFilename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist built just before a
                // CANCEL arrived is still reported as CANCELLED_LOADING.
                if ((cancelled) || 
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(pathsFilename, null);
                } else if (playlist != null) {
                    // Notify UI components of playlist loaded
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.solnorel.kenari.f1.id.Audio298135.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on success, so a failed load
                        // leaves the previous one in place.
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME", pathsFilename);
                        localIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        // Broadcasts the Intent to receivers in this app
                        localBroadcaster.sendBroadcast(localIntent);
                    }
                } else { // Playlist not loaded; the status tells why
                    // Receivers learn the reason from the STATUS extra, for example STALE or
                    // NOT_FOUND.
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.solnorel.kenari.f1.id.Audio298135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.STATUS", status.name());
                    localIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME", pathsFilename);
                    // Broadcasts the Intent to receivers in this app
                    localBroadcaster.sendBroadcast(localIntent);
                }
            } else if ("com.solnorel.kenari.f1.id.Audio298135.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion needs a playlist already loaded or set; without one it fails at once
                // with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each of the four resource ids must name a string array. A missing extra yields
                // 0, which getStringArray rejects with Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME");
                // An empty filename turns off saving after expansion. A null filename is passed
                // through, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Details are carried over so the expanded playlist keeps the source's
                            // description, version, author and copyright.
                            expander.description = playlist.description;
                            expander.version = playlist.version;
                            expander.author = playlist.author;
                            expander.copyright = playlist.copyright;
                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A cancel that reaches the expander while it runs overrides the result, so no
                // EXPANDED broadcast is sent.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the UI broadcast, so receivers of
                    // PLAYLIST_EXPANDED find the service already updated.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Notify UI components of playlist expanded
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.solnorel.kenari.f1.id.Audio298135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        // Broadcasts the Intent to receivers in this app
                        localBroadcaster.sendBroadcast(localIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so its SAVED or ERROR broadcast
                    // follows it and the status ends as SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.solnorel.kenari.f1.id.Audio298135.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME");
                // The static current playlist is used, so a SAVE with nothing loaded fails with
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.solnorel.kenari.f1.id.Audio298135.PlaylistManager.action.CANCEL".equals(action)) {
                // Already done in method onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker thread, so
     * cancellation reaches the live loader and expander directly instead of waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.solnorel.kenari.f1.id.Audio298135.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
