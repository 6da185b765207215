package com.solnorel.kenari.f1.id;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the phone's ringtone, notification or alarm sound. The track (a bundled
 * asset from the playlist's folder, a file in the audio cache, or a remote file, which is
 * downloaded) is entered in the MediaStore, copied into the shared storage folder for the type,
 * and made the type's default. The outcome is a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.solnorel.kenari.f1.id.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.solnorel.kenari.f1.id.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.solnorel.kenari.f1.id.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.solnorel.kenari.f1.id.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.solnorel.kenari.f1.id.SetRingtoneService.ERROR";

    // The shared cache index that every screen selects in AudioCacheService
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent != null ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        final int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1) : -1;
        final String directory = getDirectoryForType(type);

        boolean isSet = false;
        if (item != null && directory != null) {
            try {
                final Uri uri = copyTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), directory, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                isSet = true;
            } catch (IOException | RuntimeException e) {
                // reported below as ERROR
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(isSet ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
    }

    /**
     * @return the shared storage folder for a RingtoneManager type, or null for any other value.
     */
    private static String getDirectoryForType(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Opens the track: the asset under the playlist folder, else the audio cache's stored file
     * when there is one, else the remote file itself.
     */
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // An asset uri "a.mp3" in folder "audio" opens "audio/a.mp3"
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        final AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        final String cachedPath = cache != null ? cache.getFilePath(item.uri) : "";
        if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
            return new FileInputStream(cachedPath);
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Enters the track in the MediaStore as a sound of the given type, under its own file name in
     * the type's shared folder, and writes its bytes to the entry's file. An entry whose copy fails
     * is removed.
     *
     * @return the new entry's content uri.
     */
    private Uri copyTrack(final AudioItem item, final String folder, final String directory,
                          final int type) throws IOException {
        final String fileName = Uri.parse(item.uri).getLastPathSegment();
        final ContentResolver resolver = getContentResolver();
        final InputStream in = openTrack(item, folder);
        Uri uri = null;
        try {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Android 10 the app names the file itself (WRITE_EXTERNAL_STORAGE)
                values.put(MediaStore.MediaColumns.DATA, new File(
                        Environment.getExternalStoragePublicDirectory(directory), fileName).getAbsolutePath());
            }

            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            final File file = new File(queryPath(uri));
            file.getParentFile().mkdirs();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return uri;
        } catch (IOException | RuntimeException e) {
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            throw e;
        } finally {
            in.close();
        }
    }

    /**
     * @return the file path of a MediaStore entry.
     */
    private String queryPath(final Uri uri) throws IOException {
        final Cursor cursor = uri != null ? getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null) : null;
        if (cursor == null) {
            throw new IOException("No MediaStore entry " + uri);
        }
        try {
            if (!cursor.moveToFirst()) {
                throw new IOException("No MediaStore entry " + uri);
            }
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
