/*
 * Handles one request at a time on the IntentService worker thread. The FILENAME extra names a
 * file in the app's private storage, and its entries are read into a new map that is registered
 * under that name. A local broadcast whose action is the outcome then echoes the file name and the
 * MERGE_AND_DELETE flag, which is only passed through here.
 */
package com.solnorel.kenari.f1.id;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache index file from the app's private files, registers the map with
 * AudioCacheService.registerCache and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.solnorel.kenari.f1.id.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.solnorel.kenari.f1.id.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final File file = getFileStreamPath(filename);
        // Starts as LOADED and is replaced only when the file is missing or reading fails.
        String result = "com.solnorel.kenari.f1.id.AudioCacheLoader.broadcast.LOADED";

        if (!file.exists()) {
            result = "com.solnorel.kenari.f1.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                final AudioCacheMap map = readMap(file);
                AudioCacheService.registerCache(filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "com.solnorel.kenari.f1.id.AudioCacheLoader.broadcast.ERROR";
            }
        }

        final Intent out = new Intent(result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(EXTRA_FILENAME, filename);
        out.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }

    static AudioCacheMap readMap(final File file) throws IOException {
        // Reading evicts down to the default capacity, and with no delete listener the files of
        // dropped entries are removed without any report. AudioCacheUpdater reuses this method.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        final InputStream in = new FileInputStream(file);
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }
}
