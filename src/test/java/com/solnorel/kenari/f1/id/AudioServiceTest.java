/*
 * Tests AudioService with Robolectric's shadow MediaPlayer, where each test track has a 10000 ms
 * duration. The service is bound as the screens bind it and given a three-track playlist. Actions
 * are delivered through onStartCommand followed by draining the main looper. The local broadcasts
 * are recorded for checks on playback state, track end, seeking, errors, playlist reloads and
 * bundled assets. Time is moved forward with idleFor, so a track ends once the clock passes its
 * duration.
 */
package com.solnorel.kenari.f1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Records every broadcast the service sends to the screens; sent() later picks out one
        // action's values by extra.
        final IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        playlist = newPlaylist("Audio298122/playlist_0", "a", "b", "c");
        // This class name becomes the target of the notification's content intent, checked in the
        // first test.
        playlist.ownerClassName = "com.solnorel.kenari.f1.id.Audio298122";
        // bound as the screens bind it, then handed their playlist
        final AudioService created = Robolectric.setupService(AudioService.class);
        // The binder carries a reference to the service, and the tests work with the instance
        // taken from it.
        service = (AudioService) ((ServiceBinder) created.onBind(
                new Intent(AudioService.ACTION_START))).serviceRef.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    private static Playlist newPlaylist(final String id, final String... names) {
        final List<AudioItem> items = new ArrayList<>();
        for (final String name : names) {
            final String uri = "http://localhost/" + name + ".mp3";
            // Registers a 10000 ms duration with no preparation delay for this URI, so the shadow
            // player can prepare it and finishTrack can end it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
            items.add(new AudioItem(uri, name.toUpperCase(), null, AudioItem.TrackType.FILE));
        }
        return new Playlist(id, items);
    }

    private void send(final String action, final int index) {
        final Intent intent = new Intent(action, null, context, service.getClass());
        // The index extra picks the track for a play action.
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> sent(final String action, final String extra) {
        final List<String> values = new ArrayList<>();
        for (final Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                // Extras are read as strings so that the lists compare against plain text, and a
                // missing bundle reads as "null".
                values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(extra) : null));
            }
        }
        return values;
    }

    @Test
    public void playByIndexPlaysThatTrackInTheForeground() {
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(10000, service.getDuration());
        assertTrue(service.isStreaming());
        // A play goes through Preparing before Playing, and nothing else is sent for the state.
        assertEquals(Arrays.asList("Preparing", "Playing"), sent(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
        assertEquals(Arrays.asList("B"), sent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
        final PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        final Intent screen = shadowOf(open).getSavedIntent();
        assertEquals(playlist.ownerClassName, screen.getComponent().getClassName());
        // The extra marks that the screen was opened from the notification.
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndShuffle() {
        send(service.getPlayAction(), 2);
        // Track 2 is the last one and repeat starts off, so its end stops playback.
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS the end of the last track wraps to the first, A.
        finishTrack();
        assertEquals("A", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the end of A starts A again and keeps playing.
        finishTrack();
        assertEquals("A", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // A manual next after shuffling gives the track that comes next in the shuffled order;
        // previous steps back, so the natural end of the track must reach that same index.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        final int expected = playlist.getCurrentIndex();
        playlist.previous();
        finishTrack();
        assertEquals(expected, playlist.getCurrentIndex());
        finishTrack();
        assertTrue(playlist.isLast());
        // The end of the last track with repeat OFF stops playback, shuffled or not.
        finishTrack();
        assertTrue(service.isStopped());
    }

    private void finishTrack() {
        // Eleven seconds passes each track's 10000 ms duration, so the completion callback runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void seekMovesThePositionAndTellsTheScreens() {
        send(service.getPlayAction(), 0);
        service.seekTo(4000);
        idle();
        assertEquals(4000, service.getCurrentPosition());
        // A seek reports its target once, as the string 4000.
        assertEquals(Arrays.asList("4000"), sent(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION));
    }

    @Test
    public void aTrackThatFailsReportsAnErrorAndTheNextOneIsTried() {
        // Setting the data source for A's URI now throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(0).uri), new IOException());
        send(service.getPlayAction(), 0);
        // The error text uses the track's title; the service then moves on to B.
        assertEquals(Arrays.asList("Unable to play A"), sent(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // a list where every track fails stops after one error each
        broadcasts.clear();
        final Playlist failing = newPlaylist("Audio298122/playlist_1", "x", "y");
        for (int i = 0; i < failing.size(); i++) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(failing.getItem(i).uri), new IOException());
        }
        failing.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(failing);
        // Starts the failing list's run with a count of zero, so only its own failures are
        // counted.
        service.errorCount = 0;
        send(service.getPlayAction(), 0);
        // With ALL_TRACKS and two failing tracks, the service sends one error per track and then
        // stops instead of wrapping around again.
        assertEquals(2, sent(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE).size());
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadPlayIntentReloadsThePlaylistThenPlaysItsTrack() {
        final Intent load = new Intent("LOAD").setClassName(context, "com.solnorel.kenari.f1.id.Audio298123_PlaylistManager");
        final Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio298123/playlist_1");
        // Any broadcast about this playlist's load is named from this prefix.
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, "com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.");
        play.putExtra(AudioService.EXTRA_TITLE, "E");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        final Playlist loaded = newPlaylist("Audio298123/playlist_1", "d", "e");

        // a load that fails cancels the pending start
        service.onStartCommand(play, 0, 2);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                "com.solnorel.kenari.f1.id.Audio298123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        // The loaded playlist arrives after the cancel and must not replace the held playlist.
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertEquals(playlist, service.getPlaylist());

        service.onStartCommand(play, 0, 3);
        idle();
        // The second start sends the load request and shows the title from the intent while
        // playback waits.
        assertEquals("LOAD", shadowOf(context).getNextStartedService().getAction());
        assertEquals("E", service.getNowPlayingText());
        assertTrue(service.isStopped());
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertEquals(loaded, service.getPlaylist());
        // Index 1 of the loaded list is e, whose title matches the E shown while loading.
        assertEquals("E", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // a newer copy of the held playlist keeps the playing track current
        final Playlist newer = newPlaylist("Audio298123/playlist_1", "d", "x", "e");
        AudioService.onPlaylistExpanded(newer);
        idle();
        assertEquals(newer, service.getPlaylist());
        // e was at index 1 and is at index 2 once x is inserted before it.
        assertEquals(2, newer.getCurrentIndex());
    }

    @Test
    public void aBundledAssetPlaysFromThePlaylistFolder() {
        // Every data source now reports 1200 ms, which covers the asset path whatever form the
        // service gives it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200, 0));
        final List<AudioItem> items = new ArrayList<>();
        items.add(new AudioItem("tone.wav", "Tone", null, AudioItem.TrackType.ASSET));
        final Playlist bundled = new Playlist("Audio298122/playlist_0", items);
        // The asset is looked up in the playlist's folder, set here to the playlist id as the test
        // name describes.
        bundled.folder = bundled.id;
        service.setPlaylist(bundled);
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone", service.getNowPlayingText());
        assertEquals(1200, service.getDuration());
    }
}
