/*
 * Drives the ringtone, notification and alarm entries of Audio298122's row context menu through
 * Audio298122Rig. Each test chooses an entry, then runs SetRingtoneService itself on the intents
 * the screen started. It checks the local broadcasts the service sends, in their order, and
 * follows the type's default uri through the MediaStore to the copied file. Setup grants the
 * permissions, mounts external storage and registers the receiver before the screen is launched.
 */
package com.solnorel.kenari.f1.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio298122's row context menu sets a track as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class Audio298122RingtoneTest {

    /**
     * The service's action names are private, so the test rebuilds them: this prefix plus
     * "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "com.solnorel.kenari.f1.id.SetRingtoneService.";

    private Audio298122Rig rig;
    /** The SetRingtoneService broadcasts, in order. */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        rig = new Audio298122Rig();
        // These permissions cover setting a system default sound and writing into shared storage,
        // the two things the service does.
        rig.shadowApp.grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Mounts external storage, since the copy goes into a shared storage folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Registered before launch, so that no broadcast from a chosen entry can arrive unheard.
        LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        // The screen loads and expands its playlist here, so rows 0 to 2 exist when a test chooses
        // one.
        rig.launch();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Chooses the row's menu entry, then runs the SetRingtoneService intents that it started. */
    private void choose(final int position, final int titleRes) {
        // Fails the test when the row's menu has no entry with this title.
        assertTrue(rig.choose(position, titleRes));
        // rig.others holds every started intent that is not for the playlist manager or the
        // player, so the SetRingtoneService ones are picked out by component class name.
        for (final Intent intent : rig.others) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                // Calling onHandleIntent directly does the whole copy on the test thread.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        // LocalBroadcastManager delivers on the main looper, so results stays empty until this
        // idle.
        Audio298122Rig.idle();
    }

    /** Checks that the type's default is the MediaStore entry of a copy in directory holding bytes. */
    private void assertDefault(final int type, final String directory, final byte[] bytes) throws Exception {
        // The default uri is a MediaStore entry; its DATA column gives the path of the copy.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(rig.app, type);
        try (Cursor cursor = rig.app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            final File file = new File(cursor.getString(0));
            // A copy into DIRECTORY_RINGTONES has a parent folder with that same name.
            assertEquals(directory, file.getParentFile().getName());
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void bundledTrackBecomesTheRingtone() throws Exception {
        // Row 0 is a bundled asset, so the service opens the file under the playlist folder, the
        // same one read below.
        choose(0, R.string.audio_context_menu_ringtone);
        assertEquals(P + "RINGTONE_SET", results.get(0));
        final InputStream asset = rig.app.getAssets().open("Audio298122/playlist_0/tone.wav");
        final byte[] bytes = new byte[asset.available()];
        asset.read(bytes);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, bytes);
    }

    @Test
    public void liveStreamIsRefusedWithItsMessage() {
        // A live stream is refused with a toast before the service is started, so no broadcast
        // arrives.
        choose(2, R.string.audio_context_menu_ringtone);
        assertEquals(rig.screen.getString(R.string.unable_to_set_live_stream,
                rig.screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void trackThatCannotBeFetchedGivesError() {
        // the server has no page for the remote track and the cache holds no copy of it
        choose(1, R.string.audio_context_menu_ringtone);
        // The rig's server answers 404 for the track and the cache has no copy, so the service
        // fails before it enters anything in the MediaStore and leaves the default unset.
        assertEquals(P + "ERROR", results.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void cachedTrackBecomesTheAlarmSound() throws Exception {
        // The service looks tracks up in the same audio_cache.dat index, so the file stored here
        // is read instead of the remote address.
        final AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        cache.setFileName(Audio298122Rig.TRACK, "stored.mp3");
        final File stored = new File(cache.getFilePath(Audio298122Rig.TRACK));
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), new byte[]{9, 8, 7});
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(P + "RINGTONE_SET", results.get(0));
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, new byte[]{9, 8, 7});
        // Only the chosen type's default changes.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_RINGTONE));
    }
}
