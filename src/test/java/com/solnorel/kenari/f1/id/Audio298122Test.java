/*
 * Robolectric tests of the Audio298122 playlist screen, each on a fresh Audio298122Rig that serves
 * the screen's addresses and runs its services. They cover listing the expanded playlist, the
 * playback controls and menu, kept shuffle and repeat modes, sharing, and the track info dialogs
 * for a live stream and a file. They also cover downloading, cancelling and deleting cached
 * tracks, which row menu entries the player state allows, a failed expansion, a refresh while
 * playing, and the launch extra that plays a track once. Most tests call rig.launch, so the
 * playlist is already listed before they act.
 */
package com.solnorel.kenari.f1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio298122Test {

    /**
     * The rig's constructor clears the static caches and current playlist, so tests don't share
     * state.
     */
    private Audio298122Rig rig;

    @Before
    public void setUp() throws Exception {
        rig = new Audio298122Rig();
    }

    @After
    public void tearDown() {
        // Destroys the services and stops the server, since the services stay registered for
        // broadcasts otherwise.
        rig.close();
    }

    @Test
    public void opensAndListsItsPlaylistExpandedByItsManager() {
        // Built by hand instead of rig.launch, so the spinner can be checked between the first
        // step and the rest of the work.
        rig.controller = Robolectric.buildActivity(Audio298122.class).setup();
        rig.screen = rig.controller.get();
        // no saved playlist yet, so the manager is asked to expand it
        rig.step();
        // The expanded action view of the refresh item is the loading indicator; it collapses once
        // the manager has finished.
        final MenuItem refresh = shadowOf(rig.screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        rig.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Audio", rig.screen.getTitle().toString());
        // The last title comes from the playlist.m3u page that the rig serves.
        assertEquals(Arrays.asList("Tone", "Remote track", "Live stream", "Listed song"), rig.rows());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() {
        rig.launch();
        rig.play(1);
        assertTrue(rig.player.isPlaying());
        assertEquals("Remote track", rig.text(R.id.track_title));
        // The shadow player reports 185000 ms, that is 185 s, which TimeFormatter turns into 3
        // minutes and 5 seconds.
        assertEquals("3:05", rig.text(R.id.time_total));
        final SeekBar seekBar = (SeekBar) rig.screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's range is the track's duration in milliseconds.
        assertEquals(185000, seekBar.getMax());
        assertEquals(View.GONE, rig.screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, rig.screen.findViewById(R.id.pause).getVisibility());
        // The playing track's row is marked activated.
        assertTrue(rig.row(1).isActivated());
    }

    @Test
    public void playPauseNextPreviousAndStopFromTheMenu() {
        rig.launch();
        rig.play(1);
        rig.click(R.id.pause);
        assertTrue(rig.player.isPaused());
        assertEquals(View.VISIBLE, rig.screen.findViewById(R.id.play).getVisibility());
        rig.click(R.id.play);
        assertTrue(rig.player.isPlaying());
        // Next from row 1 moves to row 2, and prev goes back to row 1.
        rig.click(R.id.next);
        assertEquals("Live stream", rig.text(R.id.track_title));
        rig.click(R.id.prev);
        assertEquals("Remote track", rig.player.getCurrentItem().title);
        rig.menu(R.id.stop);
        assertFalse(rig.player.hasTrack());
        // After stop the current time label is reset.
        assertEquals("0:00", rig.text(R.id.time_current));
        assertEquals(View.VISIBLE, rig.screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
        rig.launch();
        rig.click(R.id.indicator_shuffle);
        rig.click(R.id.indicator_repeat);
        // The modes are kept in a named preferences file, not in the default shared preferences.
        final SharedPreferences prefs = rig.app.getSharedPreferences(
                "com.solnorel.kenari.f1.id.AudioActivity", 0);
        // One click on each indicator stores these values.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // The menu entries then override the modes, and playing a row hands them to the player.
        rig.menu(R.id.repeat_mode_all);
        rig.menu(R.id.shuffle_mode_off);
        rig.play(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.player.getRepeatMode());

        // a new screen loads the saved playlist with the kept modes
        rig.controller.pause().stop().destroy();
        rig.launch();
        final Menu menu = shadowOf(rig.screen).getOptionsMenu();
        // Called directly so that the checked state of the menu items reflects the kept modes.
        rig.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndARowFromItsContextMenu() {
        rig.launch();
        rig.play(1);
        rig.menu(R.id.share);
        assertEquals("Listening to Remote track " + Audio298122Rig.TRACK,
                rig.shadowApp.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(rig.choose(0, R.string.audio_context_menu_share));
        assertEquals("Listening to Tone",
                rig.shadowApp.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoOfALiveStreamAndOfAFile() {
        // The status page of the live stream; from this body the dialog shows 5 listeners, 4
        // unique, and "Now on air" under the title.
        rig.pages.put("/7.html", "<body>5,1,9,100,4,128,Now on air</body>");
        final DataSource file = DataSource.toDataSource(Audio298122Rig.TRACK);
        // Only artist and year are given for the remote track, so the album row stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kenari");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        rig.launch();

        assertTrue(rig.choose(2, R.string.audio_context_menu_track_info));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live stream\n\nNow on air", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online\nListeners: 5 (4 unique)\n"));
        // A live stream shows no file tags, so the artist row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        dialog.cancel();
        // Robolectric prepares a managed dialog only when it creates it
        rig.screen.removeDialog(2);

        // The rig runs AsyncTasks inline, so the tag lookup has finished when choose returns.
        assertTrue(rig.choose(1, R.string.audio_context_menu_track_info));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remote track", text(dialog, R.id.title_text));
        assertEquals("Kenari", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void downloadsATrackThatThenPlaysFromTheCacheCancelsAndDeletes() {
        // Giving the track a body lets the download succeed.
        rig.pages.put("/Audio298122/track.mp3", "ID3 tagged audio");
        rig.launch();
        assertTrue(rig.choose(1, R.string.audio_context_menu_download));
        // Choosing download queues the item in the cache and starts a FileDownloader intent, which
        // the rig keeps in others.
        assertEquals(CacheItem.ItemState.QUEUED, rig.cache.getItem(Audio298122Rig.TRACK).state);
        // Taken out of others and run by hand, so that the last entry of others later is the
        // cancel intent.
        final Intent download = rig.others.remove(rig.others.size() - 1);
        assertEquals(Audio298122Rig.TRACK, download.getStringExtra("com.solnorel.kenari.f1.id.extra.FROM_URI"));

        final File file = new File(rig.cache.getFilePath(Audio298122Rig.TRACK));
        // Registers the cached file with the shadow player, so that playing from the cache can
        // succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(185000, 0));
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download);
        rig.run();
        assertTrue(file.exists());
        assertTrue(rig.cache.isDownloaded(Audio298122Rig.TRACK));
        // the track plays from the cache when its download is done
        assertTrue(rig.player.isPlaying());
        assertFalse(rig.player.isStreaming());

        // Row 3, the listed song, is queued for later, then cancelled; the cancel reaches
        // FileDownloader as a started intent.
        assertTrue(rig.choose(3, R.string.audio_context_menu_download_later));
        assertTrue(rig.choose(3, R.string.audio_context_menu_download_cancel));
        assertEquals("com.solnorel.kenari.f1.id.FileDownloader.action.CANCEL",
                rig.others.get(rig.others.size() - 1).getAction());

        // Deleting removes both the file and the downloaded mark, so download is offered again.
        assertTrue(rig.choose(1, R.string.audio_context_menu_delete));
        assertFalse(file.exists());
        assertFalse(rig.cache.isDownloaded(Audio298122Rig.TRACK));
        assertTrue(rig.choose(1, R.string.audio_context_menu_download));
    }

    @Test
    public void rowMenuOffersWhatThePlayerStateAllows() {
        rig.launch();
        rig.play(1);
        // While row 1 plays, its menu offers pause but not play; pause, resume and stop each
        // follow the player state.
        assertFalse(rig.choose(1, R.string.audio_context_menu_play));
        assertTrue(rig.choose(1, R.string.audio_context_menu_pause));
        assertTrue(rig.player.isPaused());
        assertTrue(rig.choose(1, R.string.audio_context_menu_resume));
        assertTrue(rig.player.isPlaying());
        assertTrue(rig.choose(1, R.string.audio_context_menu_stop));
        assertFalse(rig.player.hasTrack());
        // With nothing playing, row 2 offers play but not stop.
        assertFalse(rig.choose(2, R.string.audio_context_menu_stop));
        assertTrue(rig.choose(2, R.string.audio_context_menu_play));
        assertEquals("Live stream", rig.player.getCurrentItem().title);
    }

    @Test
    public void failedExpansionStopsTheSpinnerAndListsNothing() {
        // With no pages the server answers 404 for the playlist, so the expansion fails and no
        // adapter is set.
        rig.pages.clear();
        rig.launch();
        final MenuItem refresh = shadowOf(rig.screen).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio298122_PlaylistManager.readStatus(rig.screen));
        assertNull(rig.list().getAdapter());
    }

    @Test
    public void streamWithoutStatusIsNotAskedAgain() {
        // A body without the status fields gives no status, so the shoutcast row is hidden.
        rig.pages.put("/7.html", "<body>Server is down</body>");
        rig.launch();
        assertTrue(rig.choose(2, R.string.audio_context_menu_track_info));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.cancel();
        rig.screen.removeDialog(2);

        rig.pages.put("/7.html", "<body>5,1,9,100,4,128,Now on air</body>");
        assertTrue(rig.choose(2, R.string.audio_context_menu_track_info));
        // The title stays bare after the status page becomes valid, so the status of this stream
        // was not fetched again.
        assertEquals("Live stream", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackWhetherItStayedOrMoved() {
        // Shadow media info lets each listed track play.
        for (final String name : new String[] {"gull", "sand", "pier", "tide"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/Audio298122/" + name + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(185000, 0));
        }
        // Three bundled rows come first, so the listed Gull Cry, Pier Song and Low Tide are rows
        // 3, 4 and 5, and row 4 plays Pier Song.
        rig.pages.put("/Audio298122/playlist.m3u", "#EXTM3U\n#EXTINF:1,Gull Cry\ngull.mp3\n"
                + "#EXTINF:1,Pier Song\npier.mp3\n#EXTINF:1,Low Tide\ntide.mp3\n");
        rig.launch();
        rig.play(4);
        // the server lists the same tracks again
        rig.menu(R.id.refresh);
        assertTrue(rig.row(4).isActivated());
        rig.click(R.id.next);
        assertEquals("Low Tide", rig.player.getCurrentItem().title);
        rig.click(R.id.prev);
        assertEquals("Pier Song", rig.player.getCurrentItem().title);

        // the server lists a new track before it: the playing track moves to row 5
        rig.pages.put("/Audio298122/playlist.m3u", "#EXTM3U\n#EXTINF:1,Gull Cry\ngull.mp3\n"
                + "#EXTINF:1,Sand Bar\nsand.mp3\n#EXTINF:1,Pier Song\npier.mp3\n#EXTINF:1,Low Tide\ntide.mp3\n");
        // Sand Bar now takes row 4, so Pier Song moves to row 5 and prev from it plays Sand Bar.
        rig.menu(R.id.refresh);
        assertTrue(rig.row(5).isActivated());
        assertFalse(rig.row(4).isActivated());
        rig.click(R.id.prev);
        assertEquals("Sand Bar", rig.player.getCurrentItem().title);
    }

    @Test
    public void aLaunchTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        // the list is expanded after the player is bound, and the stopped player takes the track
        rig.controller = Robolectric.buildActivity(Audio298122.class,
                new Intent(rig.app, Audio298122.class).putExtra("AutoPlayTrack", 1)).setup();
        // AutoPlayTrack 1 makes the stopped player take row 1, Remote track, once the list is
        // expanded.
        rig.screen = rig.controller.get();
        rig.run();
        assertEquals("Remote track", rig.player.getCurrentItem().title);
        rig.menu(R.id.stop);
        // The recreated screen has the same intent and extra, yet after stop it must not start the
        // track again.
        rig.controller.recreate();
        rig.screen = rig.controller.get();
        rig.run();
        assertFalse(rig.player.hasTrack());
    }

    /**
     * The text of a view in a dialog.
     */
    private static String text(final Dialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
