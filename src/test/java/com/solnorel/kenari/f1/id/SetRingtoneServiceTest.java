package com.solnorel.kenari.f1.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "com.solnorel.kenari.f1.id.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the service on the intent the screens send and returns the broadcasts it made. */
    private List<String> run(final AudioItem item, final String folder, final int type) {
        final List<String> actions = new ArrayList<>();
        final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        final Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    /** Checks that the type's default is the MediaStore entry of a copy in directory holding bytes. */
    private void assertDefault(final int type, final String directory, final byte[] bytes) throws Exception {
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            final File file = new File(cursor.getString(0));
            assertEquals(directory, file.getParentFile().getName());
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void bundledTrackBecomesRingtone() throws Exception {
        final List<String> actions = run(new AudioItem("tone.wav", "Tone", null, AudioItem.TrackType.ASSET),
                "Audio298122/playlist_0", RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "RINGTONE_SET", actions.get(0));
        final InputStream asset = context.getAssets().open("Audio298122/playlist_0/tone.wav");
        final byte[] bytes = new byte[asset.available()];
        asset.read(bytes);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, bytes);
    }

    @Test
    public void remoteTrackIsDownloadedAsNotification() throws Exception {
        final byte[] body = {1, 2, 3, 4};
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/t/ping.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t/ping.mp3";
            assertEquals(P + "RINGTONE_SET", run(new AudioItem(url, null, null, AudioItem.TrackType.FILE),
                    null, RingtoneManager.TYPE_NOTIFICATION).get(0));
        } finally {
            server.stop(0);
        }
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, body);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void cachedTrackIsCopiedAsAlarm() throws Exception {
        // The url cannot be fetched, so only the cached copy can give the alarm its bytes
        final String url = "http://127.0.0.1:1/t/bell.mp3";
        final File dir = Files.createTempDirectory("cache").toFile();
        Files.write(new File(dir, "stored.mp3").toPath(), new byte[]{9, 8, 7});
        AudioCacheMap.setDirectory(dir.getAbsolutePath());
        final AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFileName(url, "stored.mp3");
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            assertEquals(P + "RINGTONE_SET", run(new AudioItem(url, "Bell", null, AudioItem.TrackType.FILE),
                    null, RingtoneManager.TYPE_ALARM).get(0));
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, new byte[]{9, 8, 7});
    }

    @Test
    public void trackThatCannotBeCopiedGivesError() {
        assertEquals(P + "ERROR", run(new AudioItem("missing.wav", "Gone", null, AudioItem.TrackType.ASSET),
                "Audio298122/playlist_0", RingtoneManager.TYPE_RINGTONE).get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
