package com.solnorel.kenari.f1.id;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in another cache index file than the current one: marks KEY as
 * downloaded to PATH in the file AUDIO_CACHE_FILENAME, saves it and reports SAVED or ERROR with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.solnorel.kenari.f1.id.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.KEY");
        final String path = intent.getStringExtra("com.solnorel.kenari.f1.id.extra.PATH");
        String result = "com.solnorel.kenari.f1.id.AudioCacheUpdater.broadcast.SAVED";

        try {
            // A registered map is updated in place; otherwise the file is read, if there is one.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                final File file = getFileStreamPath(filename);
                map = file.exists()
                        ? AudioCacheLoader.readMap(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.ItemState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.solnorel.kenari.f1.id.AudioCacheUpdater.broadcast.ERROR";
        }

        final Intent out = new Intent(result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
