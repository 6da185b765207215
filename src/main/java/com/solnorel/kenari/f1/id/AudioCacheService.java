/*
 * Keeps one current AudioCacheMap for a named cache file. It drives four helper services by
 * intent: FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. It follows
 * their reports through four local-broadcast receivers registered in onCreate. startDownload marks
 * an item QUEUED, takes one foreground slot and records the key as pending; a later DOWNLOADED,
 * CANCELLED or ERROR report, from the downloader or, for another cache file, from the updater,
 * removes the key and frees the slot, and when no slot is left the service saves if needed and
 * leaves the foreground. selectFile and switchCache move between cache files through a static
 * filename-to-map registry, which the loader receiver also reads after a LOADED report. Unsaved
 * work is tracked by two timestamps: status changes, loads and merges advance lastChangedTime, the
 * saver's SAVED report advances lastSavedTime, and saveIfChanged compares them.
 */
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that manages the audio download cache.
 *
 * Controlled via Intents with "com.solnorel.kenari.f1.id.AudioCache.action.*" actions.
 *
 * Reports changes via local broadcasts:
 *      - intent.action = "com.solnorel.kenari.f1.id.AudioCache.broadcast.*"
 *      - intent.category = "android.intent.category.DEFAULT"
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it outlives any one service instance; created lazily by registerCache. It is a
     * ConcurrentHashMap, which rejects null keys and values, so registerCache filters empty names
     * and removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Cache file the active map belongs to. An empty value means no file has been selected yet,
     * and selectFile then merges the current entries into the chosen file's map.
     */
    private String currentFilename = "";
    /**
     * File to load once the running save finishes; the saver receiver starts its loader on SAVED,
     * CANCELLED or ERROR and then clears it, and startLoader clears it when that file is loaded
     * directly.
     */
    private String nextFilename = "";

    /**
     * Time of the last SAVED report for the file being saved, in milliseconds; compared with
     * lastChangedTime by hasUnsavedChanges.
     */
    private long lastSavedTime;
    /**
     * Advanced by every status change, by a finished load and by a merge, so each of these makes
     * the next saveIfChanged start a save.
     */
    private long lastChangedTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads still holding the foreground notification. It is raised in
     * startDownloadForeground and lowered by the receivers, which clamp it at zero and leave the
     * foreground when it reaches zero.
     */
    private int activeDownloadCount;

    /**
     * Keys of downloads in progress, or null when there are none; each receiver sets it back to
     * null once its last key is removed.
     */
    private Set<String> pendingDownloads;

    /**
     * Set in onCreate; every broadcast method and the status listener use it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * File handed to the saver and not yet reported back; "" when idle. startSaver refuses a
     * second save of the same file, and the saver receiver ignores reports for any other name.
     */
    private String savingFilename;
    /**
     * File handed to startLoader and not yet reported back; "" when idle. It blocks a duplicate
     * load of the same file and lets the loader receiver match CANCELLED, FILE_NOT_FOUND and ERROR
     * reports.
     */
    private String loadingFilename;

    /**
     * Size argument for the AudioCacheMap instances this class creates: the field initializer,
     * switchCache and onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each started download counts one slot. Every call passes the same notification id, so
     * several downloads share one notification and the newest call replaces its content.
     */
    private void startDownloadForeground(Notification notification) {
        this.activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /***
     * Register audio cache instances with a filename so it can be searched for later from the service.
     * @param filename File name to use as a key.
     * @param cache Cache map instance.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty filename is ignored. A null cache unregisters the filename instead of
        // storing null.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /***
     * Find an instance of audio cache registered with the filename.
     *
     * @param filename File name to use as a key.
     * @return Audio cache or null.
     */
    public static AudioCacheMap findCache(String filename) {
        // Returns null for an empty name, before anything has been registered, or for a name with
        // no entry.
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                map = cacheRegistry.get(filename);
            }
        }

        return map;
    }

    /**
     * Mark file as not found in the SharedPreferences.
     * @param context Context.
     * @param filename File name.
     */
    private static void markNotFound(final Context context, final String filename) {
        // Stores the flag "notfound_" + filename in the private preferences file
        // "AudioCacheService". apply writes it asynchronously. isMarkedNotFound reads the same
        // key, and this class never clears it.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start audio cache saver.
     * @param filename Filename on which to save the cache.
     * @param cache Audio cache whose mappings should be saved.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        // Skipped for an empty name, a null map, or a file already being saved. The map is
        // registered under the filename before the saver starts, so findCache with the FILENAME
        // extra returns this map.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(filename, cache);
            intent.putExtra("com.solnorel.kenari.f1.id.extra.FILENAME", filename);

            this.savingFilename = filename;
            // ContextCompat starts a foreground service on Android O and later and a plain service
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Refuses a second load of the file already loading. If the file was also queued as
     * nextFilename, that entry is cleared so the file is not loaded again after a pending save.
     * The loader's reports arrive at AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.solnorel.kenari.f1.id.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * Request to switch to a different cache.
     * @param filename Filename of the cache to switch to.
     */
    public final void selectFile(String filename) {
        // filename must not be null, since length() is called directly. If the current file is
        // selected again, nothing happens. If no file has been selected yet, the file is switched
        // to with merge set so the unnamed entries carry over. Otherwise the current file is saved
        // first and then switched without merge. Example: current "a", select "b" saves "a", then
        // switchCache("b", false). With a null cache the method switches without saving.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCache(filename, false);
        }
    }

    /**
     * Switch cache.
     *
     * @param filename Filename for which to switch to.
     * @param merge Whether to merge the current cache into the cache registered for the filename.
     */
    private void switchCache(String filename, boolean merge) {
        // An unregistered filename gets a fresh map, or with merge set keeps the current one,
        // registered at once, and a loader. When LOADED arrives for the still-current file,
        // switchCache runs again with merge set, so entries added meanwhile are merged into
        // whatever map is then registered.
        AudioCacheMap map = findCache(filename);

        if (map == null) {
            if (!merge) {
                cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            }
            // The new or kept map gets the status listener so its changes are broadcast and
            // advance lastChangedTime.
            cache.statusListener = statusListener;

            registerCache(filename, cache);
            startLoader(filename);

        } else {
            // A map found in the registry gets this service's listeners, so its deletions and
            // status changes are reported by this service.
            map.deleteListener = cacheListener;
            map.statusListener = statusListener;

            // Merging happens only when the two maps differ, so a map is never merged into itself.
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }

            cache = map;
        }

        // Set last, after the registry and listeners are in place, so a LOADED report compared
        // against it sees a consistent state.
        currentFilename = filename;
    }

    /**
     * Check if the filename has been marked as not found.
     * @param context Context.
     * @param filename Filename to check.
     * @return Whether the specified filename is marked as not found.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        // Reads the flag written by markNotFound and returns false for a null or empty name or a
        // missing key.
        boolean result = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * Saves the current map under currentFilename only when changes are newer than the last save;
     * startSaver does nothing if currentFilename is empty.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Receives deletion results from the map. Success sends DELETED with the key and path; failure
     * sends ERROR with a formatted message for that path.
     */
    private AudioCacheMap.FileDeleteListener cacheListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so cacheListener is already set here but
     * statusListener is still null; onCreate attaches statusListener to this map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheListener);

    /**
     * Each status change updates lastChangedTime, so the next saveIfChanged saves. It sends
     * STATUS_CHANGE with the state name and key, and then calls the external listener if one is
     * set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemState status) {
            lastChangedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.solnorel.kenari.f1.id.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.solnorel.kenari.f1.id.extra.STATUS", status.name());
            intent.putExtra("com.solnorel.kenari.f1.id.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast; null means none.
     */
    private StatusListener externalStatusListener;

    /**
     * FROM_URI carries the item key and TO_PATH its file path, the same layout as DELETED,
     * ALREADY_IN_CACHE and DOWNLOADING.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.kenari.f1.id.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", key);
        intent.putExtra("com.solnorel.kenari.f1.id.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.kenari.f1.id.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", key);
        intent.putExtra("com.solnorel.kenari.f1.id.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Differs from broadcastErrorMessage by an empty FILE extra and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.kenari.f1.id.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.kenari.f1.id.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file or after a merge load has been merged in.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.kenari.f1.id.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.kenari.f1.id.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; FILENAME names the cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.kenari.f1.id.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.kenari.f1.id.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.kenari.f1.id.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", key);
        intent.putExtra("com.solnorel.kenari.f1.id.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.kenari.f1.id.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.kenari.f1.id.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.solnorel.kenari.f1.id.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under any filename; startSaver registers the map under that name
     * before the save starts.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Registers the map under currentFilename before the save; an empty currentFilename makes both
     * calls do nothing.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * Request to load a new cache for the given filename and merge it with the current cache.
     * @param filename Filename of cache to merge from.
     */
    public final void requestLoadAndMerge(String filename) {
        // filename must not be null. Files marked not found and the current file are skipped. The
        // MERGE_AND_DELETE extra routes the LOADED report to the merge branch of the loader
        // receiver. That branch merges the entries, deletes the file and marks it not found. This
        // load is not recorded in loadingFilename, so repeated requests are not filtered.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.solnorel.kenari.f1.id.extra.FILENAME", filename);
            intent.putExtra("com.solnorel.kenari.f1.id.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Uses millisecond timestamps; equal values count as saved. Example: changed at 1000 and saved
     * at 1000 gives false, while changed at 1001 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Built once and reused, so content text and progress set by a progress update stay until the
     * next update replaces them. The channel id "audio_cache" matches the channel that onCreate
     * creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use; adding a key twice keeps one entry.
     */
    private void trackPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe: false when no downloads are pending or the key is null.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Queue a download for the given File/URL. If the file already exists the cache entry will be set to READY and an ALREADY_IN_CACHE broadcast is sent.
     * @param key Filename or URL to download.
     * @return false if the download could not be scheduled immediately.
     */
    public final boolean queueDownload(final String key) {
        // Never forces a new download and never autoplays.
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a download was started, or when the file
     * already exists. Returns false with a null cache, an empty key or no network. The
     * notification is built before these checks, and its content text is reset to "".
     */
    public final boolean startDownload(String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        boolean result = false;

        // A pending key is not downloaded a second time.
        if (isPending(key)) {
            result = true;

        } else {
            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            if (cache != null && key != null && key.length() > 0) {
                // Downloads if forced, if the item is not marked downloaded, or if its file is
                // gone from disk. Example: an item marked downloaded whose file was removed is
                // fetched again.
                if (overwrite || !cache.isDownloaded(key) || !new File(cache.getFilePath(key)).exists()) {
                    // Without a network nothing changes and false is returned, so the item keeps
                    // its state.
                    if (NetworkChecker.isAvailable()) {
                        cache.setState(key, CacheItem.ItemState.QUEUED);

                        // Ensure the cache directory exists.
                        (new File(cache.getDirectory())).mkdirs();
                        // The stored file name is set before getFilePath is read for TO_PATH
                        // below.
                        String storedName = cache.createFileName(key);
                        cache.setFileName(key, storedName);

                        Intent intent = new Intent(this, FileDownloader.class);

                        intent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", key);
                        intent.putExtra("com.solnorel.kenari.f1.id.extra.TO_PATH", cache.getFilePath(key));
                        intent.putExtra("com.solnorel.kenari.f1.id.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY", autoplay);
                        // The receivers compare this filename with currentFilename. This decides
                        // whether the report updates the current map or is passed to the updater
                        // for that other cache file.
                        intent.putExtra("com.solnorel.kenari.f1.id.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        // Time the request was made, in milliseconds.
                        intent.putExtra("com.solnorel.kenari.f1.id.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            intent.putExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        // The overwrite argument only decides above whether a download starts; the
                        // downloader itself is sent false.
                        intent.putExtra("com.solnorel.kenari.f1.id.extra.OVERWRITE", false);

                        // The downloader is given text/html as a type it must not accept.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");

                        intent.putStringArrayListExtra("com.solnorel.kenari.f1.id.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        // The slot is taken only for a download that starts, since only its
                        // downloader report releases it.
                        startDownloadForeground(notification);
                        startService(intent);
                        // The key is marked pending after the downloader has been started, so the
                        // next startDownload for it returns true at once.
                        trackPendingDownload(key);

                        result = true;
                    }
                } else {
                    // Item is downloaded/ready
                    String path = cache.getFilePath(key);
                    // The state is set to READY even if the item had a different one, which also
                    // fires a STATUS_CHANGE broadcast.
                    cache.setState(key, CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(key, path);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED report later sets
     * the CANCELLED state and frees the slot.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.ItemState state = cache.getState(key);

            if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING) {
                Intent intent = new Intent("com.solnorel.kenari.f1.id.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", key);
                intent.putExtra("com.solnorel.kenari.f1.id.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.solnorel.kenari.f1.id.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Needs a non-empty key, a network connection and an item marked downloaded. It returns true
     * as soon as these hold, before the asynchronous delete reports. If the file is already gone,
     * only the flags are reset and nothing is broadcast. The callback uses whatever map is current
     * when the deletion finishes.
     */
    public final boolean deleteCache(final String key) {
        boolean result = false;

        if (cache != null && key != null && key.length() > 0 && NetworkChecker.isAvailable() && cache.isDownloaded(key)) {
            final String path = cache.getFilePath(key);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                cache.setDownloaded(key, false);
                                cache.setState(key, CacheItem.ItemState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    task.execute(path);

                } else {
                    cache.setDownloaded(key, false);
                    cache.setState(key, CacheItem.ItemState.READY);
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * The pinned flag is stored as the map's downloaded flag, so isDownloaded and deleteCache
     * treat a pinned item as downloaded. This setter and the three after it do nothing once
     * onDestroy has set cache to null.
     */
    public final void setItemPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setDownloaded(key, pinned);
        }
    }

    public final void setItemState(String key, CacheItem.ItemState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public final void setItemSizeAndState(String key, int size, CacheItem.ItemState state) {
        if (cache != null) {
            cache.setSizeAndState(key, size, state);
        }
    }

    /**
     * With no map, an empty CacheItem is returned instead of null.
     */
    public final CacheItem getItem(String key) {
        CacheItem item = cache != null
            ? cache.getItem(key)
            : CacheItem.empty()
        ;

        return item;
    }

    /**
     * Both checks answer false when no map exists.
     */
    public final boolean isInCache(String key) {
        return cache != null && cache.contains(key);
    }

    public final boolean isDownloaded(String key) {
        return cache != null && cache.isDownloaded(key);
    }

    /**
     * The path, file name and directory getters answer "" when no map exists.
     */
    public final String getFilePath(String key) {
        String filePath = cache != null
            ? cache.getFilePath(key)
            : ""
        ;

        return filePath;
    }

    public final String getFileName(String key) {
        String fileName = cache != null
            ? cache.getFileName(key)
            : ""
        ;

        return fileName;
    }

    public final String getCacheDirectory() {
        String cacheDirectory = cache != null
            ? cache.getDirectory()
            : ""
        ;

        return cacheDirectory;
    }

    /**
     * Handles the downloader's five reports. A report is applied when its cache filename is the
     * current one or the current map already contains the key; otherwise the first four blocks
     * leave it unapplied.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.AUDIO_CACHE_FILENAME");
            // False when the report has no cache filename.
            boolean isCurrentFilename = filename != null && filename.equals(currentFilename);

            if ("com.solnorel.kenari.f1.id.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FROM_URI");

                // The key is marked pending here too, so a download reported by the downloader
                // will free a slot when it ends.
                if (key != null && key.length() > 0 && (isCurrentFilename || cache.contains(key))) {
                    String path = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.TO_PATH");
                    cache.setState(key, CacheItem.ItemState.DOWNLOADING);
                    trackPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }

            if ("com.solnorel.kenari.f1.id.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FROM_URI");

                if (key != null && key.length() > 0
                        && (isCurrentFilename || cache.contains(key))) {

                    String path = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.TO_PATH");

                    // The downloaded flag is set before the state change, so listeners reacting to
                    // DOWNLOADED already see it marked downloaded.
                    cache.setDownloaded(key, true);
                    cache.setState(key, CacheItem.ItemState.DOWNLOADED);

                    // A cancelled PendingIntent is ignored and the item still counts as
                    // downloaded.
                    if (intent.getBooleanExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // This must be computed before the key is removed below, because isPending is
                    // false afterwards.
                    boolean releaseSlot = isCurrentFilename || isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    // Example: two downloads started give a count of 2. The first DOWNLOADED
                    // lowers it to 1 and the notification stays. The second lowers it to 0, so
                    // unsaved changes are saved and the notification is removed.
                    if (releaseSlot) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file, let the updater record it there
                if (!isCurrentFilename) {
                    // This also runs when the block above already applied the report because the
                    // current map holds the key.
                    String path = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.TO_PATH");

                    if (filename != null && !filename.isEmpty()
                            && key != null && !key.isEmpty()
                            && path != null && !path.isEmpty()) {

                        // The updater gets every extra of the original report plus explicit
                        // filename, key and path. Its SAVED, CANCELLED or ERROR report reaches
                        // AudioCacheUpdaterReceiver, which frees the slot.
                        Intent intentUpdate = new Intent("com.solnorel.kenari.f1.id.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            intentUpdate.putExtras(intent.getExtras());
                        }
                        intentUpdate.putExtra("com.solnorel.kenari.f1.id.extra.AUDIO_CACHE_FILENAME", filename);
                        intentUpdate.putExtra("com.solnorel.kenari.f1.id.extra.KEY", key);
                        intentUpdate.putExtra("com.solnorel.kenari.f1.id.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                    }
                }
            }

            if ("com.solnorel.kenari.f1.id.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrentFilename || cache.contains(key))) {
                    // Missing byte counts default to 0.
                    long loaded = intent.getLongExtra("com.solnorel.kenari.f1.id.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.solnorel.kenari.f1.id.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.TO_PATH");

                    // Shows only the last path segment. Example: "/files/audio_cache/abc.mp3"
                    // gives "abc.mp3", a backslash is tried if there is no slash, and a path
                    // without either is shown whole.
                    String basename = "";
                    if (path != null) {
                        int index = path.lastIndexOf('/');

                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }

                        if (index >= 0) {
                            basename = path.substring(index + 1);
                        } else {
                            basename = path;
                        }
                    }

                    // The long counts are cast to int. Values above Integer.MAX_VALUE do not keep
                    // their value.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(basename)
                            .setProgress((int) total, (int) loaded, false)
                            .build()
                    ;

                    // Uses the id passed to startForeground, so this replaces the content of the
                    // foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.solnorel.kenari.f1.id.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrentFilename || cache.contains(key))) {
                    // CANCELLED is only recorded; nothing is broadcast here beyond the status
                    // change.
                    cache.setState(key, CacheItem.ItemState.CANCELLED);

                    // Read before the removal below, as in the DOWNLOADED branch.
                    boolean releaseSlot = isCurrentFilename || isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (releaseSlot) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.solnorel.kenari.f1.id.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrentFilename || cache.contains(key))) {
                    // The ERROR state is set before the error broadcast, so listeners see it
                    // first.
                    cache.setState(key, CacheItem.ItemState.ERROR);

                    final String errorMessage = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.ERROR_MESSAGE");

                    // A non-empty message is passed on with the key; otherwise the generic error
                    // without a message is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent intentOut = new Intent();
                        intentOut.setAction("com.solnorel.kenari.f1.id.AudioCache.broadcast.ERROR");
                        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                        intentOut.putExtra("com.solnorel.kenari.f1.id.extra.ERROR_MESSAGE", errorMessage);
                        intentOut.putExtra("com.solnorel.kenari.f1.id.extra.FILE", key);
                        broadcastManager.sendBroadcast(intentOut);

                    } else {
                        broadcastError();
                    }

                    // Read before the removal below, as in the DOWNLOADED branch.
                    boolean releaseSlot = isCurrentFilename || isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (releaseSlot) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        /**
         * Relays a DOWNLOADING report to the app with the key and target path.
         */
        private void broadcastDownloading(String key, String path) {
            Intent intent = new Intent();
            intent.setAction("com.solnorel.kenari.f1.id.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.solnorel.kenari.f1.id.extra.FROM_URI", key);
            intent.putExtra("com.solnorel.kenari.f1.id.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Receives events from AudioCacheSaver **/
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // AudioCache finished saving
            if ("com.solnorel.kenari.f1.id.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FILENAME");

                // Reports for any file other than the one being saved are ignored. Example: a
                // change at 5000 and a SAVED report at 6000 leave no unsaved changes until the
                // next status change.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSavedTime = System.currentTimeMillis();

                    Intent intentOut = new Intent();
                    intentOut.setAction("com.solnorel.kenari.f1.id.AudioCache.broadcast.SAVED");
                    intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                    intentOut.putExtra("com.solnorel.kenari.f1.id.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentOut);

                    // Cleared so the same file can be saved again.
                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            // AudioCache save was cancelled
            if ("com.solnorel.kenari.f1.id.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FILENAME");

                // A cancelled save leaves lastSavedTime unchanged, so the changes still count as
                // unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            // AudioCache save error
            if ("com.solnorel.kenari.f1.id.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FILENAME");

                // After a failed save the queued load still starts, and the changes stay unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's reports. The MERGE_AND_DELETE extra separates merge loads from
     * requestLoadAndMerge from normal loads started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // AudioCache loaded
            if ("com.solnorel.kenari.f1.id.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.solnorel.kenari.f1.id.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean mergeSkipped = true;

                        // A merge load of the current file itself is skipped, and so is a file
                        // whose map is not in the registry.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = findCache(filename);

                            if (map != null) {
                                map.deleteListener = cacheListener;
                                map.statusListener = statusListener;

                                // The current entries are merged into the loaded map, which then
                                // becomes the current map under currentFilename.
                                if (map != cache && cache != null) {
                                    map.merge(cache);
                                }

                                cache = map;
                                registerCache(currentFilename, cache);
                                // The file is resolved inside the app's private files directory,
                                // and the deletion result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // The result is ignored
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Marked so requestLoadAndMerge will not ask for this file again.
                                markNotFound(AudioCacheService.this, filename);

                                mergeSkipped = false;

                                if (filename != null && filename.length() > 0) {
                                    if (cacheRegistry != null) {
                                        // The loaded file's own registry entry is dropped; its map
                                        // now lives under currentFilename.
                                        cacheRegistry.remove(filename);
                                    }
                                }
                            }
                        }

                        // Only a merge that happened counts as a change, so the merged map is
                        // saved later.
                        if (!mergeSkipped) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else {
                        // A load that finishes after the user switched to another file is ignored.
                        // For the current file, switchCache with merge set finds the map in the
                        // registry and merges in entries added while it was loading.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);

                            if (filename.equals(AudioCacheService.this.nextFilename)) {
                                nextFilename = "";
                            }

                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Loading was cancelled
            if ("com.solnorel.kenari.f1.id.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FILENAME");

                // Only the load this service is tracking is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // Cache file not found
            if ("com.solnorel.kenari.f1.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FILENAME");

                // For a merge load the file is only marked not found; otherwise an error is
                // broadcast if it was the tracked load.
                if (intent.getBooleanExtra("com.solnorel.kenari.f1.id.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);

                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.solnorel.kenari.f1.id.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FILENAME");

                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.solnorel.kenari.f1.id.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's reports for downloads recorded in a cache file other than the current
     * one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Download recorded in another cache file
            if ("com.solnorel.kenari.f1.id.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.PATH");

                    // Autoplay runs here because the DOWNLOADED branch only sends it when the
                    // report matched the current map.
                    if (intent.getBooleanExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Read before the removal below. Only a key still pending here frees a slot,
                    // so this and the downloader's DOWNLOADED branch do not both lower the count.
                    boolean releaseSlot = isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    if (releaseSlot) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Update was cancelled
            if ("com.solnorel.kenari.f1.id.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.KEY");

                // Only a pending key frees a slot; nothing is broadcast for a cancelled or failed
                // update.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.solnorel.kenari.f1.id.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager is set first because the status listener and the receivers need it.
     * NetworkChecker is initialised before any startDownload checks the network. The AudioCacheMap
     * directory is set to "audio_cache" under the app files directory.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts and notifications
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NetworkChecker.init(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());

        // Notification channel for Android O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id matches the one used by getNotificationBuilder; low importance and
            // the settings below keep it quiet.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY placeholder map is replaced by a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }

        // Attached here because statusListener was still null when the cache field was
        // initialised.
        cache.statusListener = statusListener;

        // Each receiver is created and registered once; the null checks keep a second onCreate
        // from registering duplicates.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.kenari.f1.id.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.solnorel.kenari.f1.id.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solnorel.kenari.f1.id.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solnorel.kenari.f1.id.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solnorel.kenari.f1.id.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.kenari.f1.id.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.solnorel.kenari.f1.id.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solnorel.kenari.f1.id.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in progress for a newly registered receiver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.kenari.f1.id.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.solnorel.kenari.f1.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solnorel.kenari.f1.id.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solnorel.kenari.f1.id.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // No load can be in progress for a newly registered receiver.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.kenari.f1.id.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.solnorel.kenari.f1.id.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solnorel.kenari.f1.id.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no report reaches the service while it is torn down.
     * saveIfChanged then starts the saver as a separate service and registers the map in the
     * static registry, which outlives this instance. After the map is cleared, getters return
     * their fallbacks and setters do nothing.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save unsaved changes one last time before the service goes away.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * intent and its action must not be null. START and SET_ITEM only start the service.
     * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when FILENAME is empty. SAVE_CACHE
     * with ONLY_IF_CHANGED saves only when hasUnsavedChanges is true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.solnorel.kenari.f1.id.AudioCache.action.START")) {

        } else if (action.equals("com.solnorel.kenari.f1.id.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            if (!intent.getBooleanExtra("com.solnorel.kenari.f1.id.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.solnorel.kenari.f1.id.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            startLoader(filename);

        } else if (action.equals("com.solnorel.kenari.f1.id.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.solnorel.kenari.f1.id.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and a missing autoplay intent is null.
            String key = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.solnorel.kenari.f1.id.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solnorel.kenari.f1.id.extra.AUTOPLAY_INTENT");

            startDownload(key, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.solnorel.kenari.f1.id.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.FROM_URI");
            deleteCache(key);
        }

        // With START_NOT_STICKY the system does not restart the service after its process is
        // killed unless start requests are still waiting.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, for later bind requests.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }
}
