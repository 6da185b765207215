/*
 * Runs in the foreground while it works: onCreate posts the notification at once, each intent is
 * then handled on the worker thread, and onDestroy takes the notification down. A request looks up
 * the live map registered under its FILENAME extra instead of reading anything from disk. It
 * writes that map in writeTo's format and broadcasts the outcome locally with the file name.
 */
package com.solnorel.kenari.f1.id;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to that file in the
 * app's private files and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Same string as the loader's extra, so both services read and answer with one file-name key.
     */
    private static final String EXTRA_FILENAME = "com.solnorel.kenari.f1.id.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.findCache(filename);
        // ERROR is the default and stays when writing throws, or when no map is registered under
        // the name, in which case nothing is written.
        String result = "com.solnorel.kenari.f1.id.AudioCacheSaver.broadcast.ERROR";

        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "com.solnorel.kenari.f1.id.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent out = new Intent(result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }

    static void writeMap(final Context context, final String filename, final AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file, so each save holds the whole
        // map.
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    /** The notification the saver and the updater show while they run, on the cache's channel. */
    static Notification buildNotification(final Context context) {
        // The title is the saving-cache status string even when the updater shows this
        // notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }
}
