/*
 * Exercises Audio298139, where playlist expansion goes through Audio298139_PlaylistManager, track
 * info arrives through listeners, and downloads run only when the test chooses. setUp creates the
 * player, cache and manager services, registers the first two for binding and launches the screen.
 * run() routes each started intent: manager intents to its onHandleIntent, player and cache
 * intents to onStartCommand, and downloader intents into the downloads list for later. Any other
 * component is built and run as an IntentService. The server records every request path, and a
 * non-null release latch holds .mp3 responses, so a download can be cancelled midway.
 */
package com.solnorel.kenari.f1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Audio298139's jobs where they differ from the first screen's, run from the launched screen with
 * its player and cache services bound and the intents it starts handed to its manager, the player
 * and the cache. Its http://localhost addresses reach a server on 127.0.0.1 through a proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio298139Test {
    /**
     * The address of row 1, "Remote track". It is the key for cache state, shadow media info and
     * shadow metadata.
     */
    private static final String TRACK = "http://localhost/Audio298139/track.mp3";
    /**
     * The live stream row's address. The screen is expected to record it as lastBadHtml once its
     * status page fails.
     */
    private static final String LIVE = "http://localhost/Audio298139/live";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A concurrent map, because the server thread reads it while a test may be putting new pages.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Every request path in arrival order. The server thread appends, and the test thread counts
     * or polls it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Downloads the cache asked for, run by the test when it chooses. */
    private final List<Intent> downloads = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Null means mp3 responses go out at once. A test sets it before asking for a download it
     * wants held, and it is volatile because the server thread reads it.
     */
    private volatile CountDownLatch release;
    private HttpServer server;
    private AudioService player;
    private AudioCacheService cache;
    private Audio298139_PlaylistManager manager;
    private ActivityController<Audio298139> controller;
    private Audio298139 screen;

    @Before
    public void setUp() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // static state that earlier tests in this class loader may have left
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio298139_cache.dat", null);
        Audio298139_PlaylistManager.setCurrentPlaylist(null);
        // One relative entry, listed after the three built-in rows. No /7.html page is set here,
        // so the status request gets a 404 unless a test adds it.
        pages.put("/Audio298139/playlist.pls", "[playlist]\nFile1=listed.mp3\nTitle1=Listed song\nNumberOfEntries=1\n");
        pages.put("/Audio298139/track.mp3", "ID3 audio");
        // Port 0 lets the system pick a free port. A backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (release != null && path.endsWith(".mp3")) {
                await(release);
            }
            final String page = pages.get(path);
            final byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // A length of -1 tells HttpServer that no body follows, matching the empty array
            // written for a 404.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Routing comes after start so proxied requests find the server listening. tearDown undoes
        // it.
        LocalhostProxy.route(server);

        // The order matters: the casts below read the player, cache and manager at indexes 0, 1
        // and 2, and the download test expects its FileDownloader at index 3.
        services.add(Robolectric.buildService(AudioService.class).create());
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        services.add(Robolectric.buildService(Audio298139_PlaylistManager.class).create());
        player = (AudioService) services.get(0).get();
        cache = (AudioCacheService) services.get(1).get();
        manager = (Audio298139_PlaylistManager) services.get(2).get();
        // The binder is registered for the exact intent the screen binds with, so the screen gets
        // the test's player instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.solnorel.kenari.f1.id.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // setup runs create, start and resume, where the screen binds and queues its first
        // intents. run() then carries them through the manager.
        controller = Robolectric.buildActivity(Audio298139.class).setup();
        screen = controller.get();
        run();
    }

    @After
    public void tearDown() {
        // release is set only by the download test, and counting it down frees a response the
        // server may still be holding.
        if (release != null) {
            release.countDown();
        }
        // The screen goes before the services it is bound to. The services go before the server
        // they may still be downloading from.
        controller.pause().stop().destroy();
        // the services' receivers stay in the shared LocalBroadcastManager unless destroyed
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        LocalhostProxy.restore();
        server.stop(0);
    }

    @Test
    public void listsItsPlaylistExpandedThroughItsManager() {
        assertEquals(Arrays.asList("Tone", "Remote track", "Live stream", "Listed song"), rows());
        // The manager keeps a readable status, and SAVED comes with the saved playlist file
        // checked next.
        assertEquals(PlaylistStatus.SAVED, Audio298139_PlaylistManager.readStatus(screen));
        assertTrue(app.getFileStreamPath("Audio298139_playlist.json").exists());

        // refresh expands again, with its spinner shown until the manager answers
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view is its spinner. It stays expanded until run() lets the
        // manager answer.
        final MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rows().size());
    }

    @Test
    public void tappedRowPlays() {
        // This class sets no global media-info provider, so the tapped track's source is given its
        // ten-second length here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(10000, 0));
        row(1).performClick();
        run();

        assertTrue(player.isPlaying());
        assertEquals(TRACK, player.getCurrentItem().uri);
        assertEquals("Remote track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The pause button shows once playback has started.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsReachTheServiceAndAreKept() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();

        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        final android.content.SharedPreferences prefs =
                app.getSharedPreferences("com.solnorel.kenari.f1.id.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesARowAndTheCurrentTrack() {
        select(1, 4);
        // Here the share chooser is read from the screen's shadow, because the screen itself
        // starts it.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Remote track " + TRACK, shared.getStringExtra(Intent.EXTRA_TEXT));

        // With nothing tapped, the options-menu share names the current item, "Tone", and the text
        // carries no address.
        shadowOf(screen).clickMenuItem(R.id.share);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void liveStreamInfoComesThroughTheMetadataListener() {
        // The status page is given a bitrate of 128 and a song title, both of which the dialog is
        // expected to show.
        pages.put("/7.html", "<html><body>3,1,7,50,9,128,Song Name</body></html>");
        // select already calls run(), so the dialog is filled by the time it returns.
        select(2, 6);

        assertEquals("Live stream\n\nSong Name", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void liveStreamWithoutStatusIsNotAskedAgain() {
        // No status page exists, so the request fails and the screen stores the live address in
        // lastBadHtml.
        select(2, 6);
        assertEquals(LIVE, screen.lastBadHtml);
        assertEquals("Live stream", dialogText(R.id.title_text));

        // On a second lookup of the same stream the status page is not requested again, and the
        // title appears without a song name.
        select(2, 6);
        assertEquals(1, Collections.frequency(requests, "/7.html"));
        assertEquals("Live stream", dialogText(R.id.title_text));
    }

    @Test
    public void fileInfoComesThroughTheTrackInfoListener() {
        final DataSource source = DataSource.toDataSource(TRACK);
        // Artist and year are shadowed for TRACK's source, while album is left out, so its view
        // should be hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        select(1, 6);

        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("An audio file on the server", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheItemAlone() {
        ((PlaylistAdapter) list().getAdapter()).getItem(0).uri = "missing.wav";
        select(0, 6);

        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short bundled tone", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void lookupWithNoItemEndsWithAToast() {
        // Dialog id 3 is asked for with no track chosen, so the lookup finds no item.
        screen.showDialog(3);
        run();

        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // only the waiting dialog was shown, no info dialog
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void downloadCancelAndDeleteFromTheContextMenu() throws Exception {
        // Before any download, row 1 offers download (11) and group 12, which is used below to
        // request the held download.
        assertTrue(groups(1).containsAll(Arrays.asList(11, 12)));
        // Set before the request so the server holds the .mp3 response until the cancel has been
        // sent.
        release = new CountDownLatch(1);
        select(1, 12);
        services.add(Robolectric.buildService(FileDownloader.class).create());
        // Index 3, after the three services created in setUp.
        final FileDownloader downloader = (FileDownloader) services.get(3).get();
        // The intent run() queued for the downloader during select.
        final Intent request = downloads.remove(0);
        // handle blocks while the response is held, so it runs on a worker thread.
        final Thread worker = new Thread(() -> handle(downloader, request));
        worker.start();
        // No latch marks the request here, so the test polls the request log until the .mp3 fetch
        // reaches the server.
        while (!requests.contains("/Audio298139/track.mp3")) {
            Thread.sleep(10);
        }
        idle();
        // With the download underway, the row offers group 13, which is used next to cancel.
        assertTrue(groups(1).contains(13));

        select(1, 13);
        // The cancel reaches the same downloader with start id 2 while the worker is still
        // handling the first intent.
        downloader.onStartCommand(downloads.remove(0), 0, 2);
        // Released only after the cancel has been delivered, so the download ends as CANCELLED.
        release.countDown();
        worker.join(10000);
        idle();
        assertEquals(CacheItem.ItemState.CANCELLED, cache.getItem(TRACK).state);
        assertFalse(cache.isDownloaded(TRACK));

        // release is already counted down, so this second download is answered at once and can run
        // on the test thread.
        select(1, 12);
        handle(downloader, downloads.remove(0));
        idle();
        final File file = new File(cache.getFilePath(TRACK));
        assertTrue(file.exists());
        // A finished download adds group 19, which deletes the file.
        assertTrue(groups(1).contains(19));

        // select runs run() after choosing, so the deletion is done before the asserts.
        select(1, 19);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(TRACK));
    }

    @Test
    public void aLaunchTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        // Gives the launch track a length, since this class sets no global provider.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(10000, 0));
        controller.pause().stop().destroy();
        // The relaunch carries AutoPlayTrack naming position 1, and the recreated screen gets the
        // same intent, so it must not start the track again.
        controller = Robolectric.buildActivity(Audio298139.class,
                new Intent(app, Audio298139.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        run();
        assertEquals("Remote track", player.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        controller.recreate();
        screen = controller.get();
        run();
        assertFalse(player.hasTrack());
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackWhetherItStayedOrMoved() {
        // Every track the refreshed playlists can list gets media info so that any of them can be
        // played.
        for (final String name : new String[] {"gull", "sand", "pier", "tide"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/Audio298139/" + name + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // Three tracks after the three built-in rows sit at positions 3 to 5, so row 4 is "Pier
        // Song".
        pages.put("/Audio298139/playlist.pls", "[playlist]\nFile1=gull.mp3\nTitle1=Gull Cry\n"
                + "File2=pier.mp3\nTitle2=Pier Song\nFile3=tide.mp3\nTitle3=Low Tide\nNumberOfEntries=3\n");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        row(4).performClick();
        run();
        // the server lists the same tracks again
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        assertTrue(row(4).isActivated());
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Low Tide", player.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Pier Song", player.getCurrentItem().title);

        // the server lists a new track before it: the playing track moves to row 5
        pages.put("/Audio298139/playlist.pls", "[playlist]\nFile1=gull.mp3\nTitle1=Gull Cry\nFile2=sand.mp3\n"
                + "Title2=Sand Bar\nFile3=pier.mp3\nTitle3=Pier Song\nFile4=tide.mp3\nTitle4=Low Tide\nNumberOfEntries=4\n");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        assertTrue(row(5).isActivated());
        assertFalse(row(4).isActivated());
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Sand Bar", player.getCurrentItem().title);
    }

    /** Hands every started intent to its service, until the app has nothing more to do. */
    private void run() {
        // Idling first lets posted work queue its intents before the loop reads the queue.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (name.equals(Audio298139_PlaylistManager.class.getName())) {
                // Manager intents are handled on this thread through its onHandleIntent, so
                // expansion finishes within run().
                manager.onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                // Downloads are kept for the test to run when it chooses, instead of being run
                // here.
                downloads.add(intent);
            } else if (!name.equals(AudioCacheService.class.getName())) {
                try {
                    // Any other component is taken to be an IntentService, built with the intent,
                    // run once on this thread and destroyed.
                    final ServiceController<? extends IntentService> service = Robolectric.buildService(
                            Class.forName(name).asSubclass(IntentService.class), intent).create();
                    handle(service.get(), intent);
                    service.destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Idling between intents delivers each one's posted results before the next intent is
            // handled.
            idle();
        }
    }

    /** Opens the context menu of the row at position and chooses its entry of group. */
    private void select(final int position, final int group) {
        // The screen fills the menu through the row's createContextMenu. The first entry with the
        // group id is chosen.
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                // Carrying through the intents the choice started lets callers assert right away.
                run();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /**
     * The group id of each entry in row position's context menu, in menu order, so tests can check
     * which actions are offered.
     */
    private List<Integer> groups(final int position) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        final List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            groups.add(item.getGroupId());
        }
        return groups;
    }

    private String dialogText(final int id) {
        // The most recently created dialog, which must be showing and must contain the view.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final TextView view = (TextView) dialog.findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(final int position) {
        final RecyclerView list = list();
        // The list is measured and laid out at 480 by 1600 so holders exist.
        // findViewHolderForAdapterPosition returns null for rows outside that area, so position
        // must fit in it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static void handle(final IntentService service, final Intent intent) {
        try {
            // onHandleIntent is protected, so it is reached by reflection. The base-class Method
            // dispatches to the subclass override, and anything it throws becomes an
            // AssertionError.
            final java.lang.reflect.Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits at most 10 seconds and then returns whether or not the latch opened. An interrupt is
     * re-flagged on the thread instead of thrown.
     */
    private static void await(final CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
