/*
 * Drives the launched Audio298123 screen under Robolectric against a real HTTP server and checks
 * its list, playback, mode buttons, sharing, track-info dialog, download cache and refresh. setUp
 * fills the page map, starts the server and routes localhost to it, then creates the player and
 * cache services and registers their binders, so the screen's bind calls reach the same instances
 * the test asserts on. Robolectric only records started services, so run() drains that queue,
 * feeding each intent to the right service and idling the main looper between steps. The slow flag
 * and the two latches let one test hold a download open on the server thread while it sends a
 * cancel.
 */
package com.solnorel.kenari.f1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the launched Audio298123 screen, with its player and cache services bound and the
 * services it starts run in turn. Its http://localhost addresses are answered by a server on
 * 127.0.0.1 that serves as the http proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio298123Test {

    /**
     * The address the assertions expect for the row at adapter position 1, "Remote track". It is
     * also the key for cache lookups and for registering shadow metadata.
     */
    private static final String TRACK = "http://localhost/Audio298123/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Request path to response body. A path missing from the map gets a 404 with no body. Tests
     * may replace entries before clicking refresh.
     */
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Counted down by the server thread once a held .mp3 request has arrived, so the test knows
     * the download is in flight before it cancels.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Lets a held .mp3 request go on to answer. tearDown also counts it down, so a held thread is
     * freed when a test fails early.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** True while the track's download waits for release. */
    private volatile boolean slow;
    private HttpServer server;
    private AudioService player;
    private AudioCacheService cache;
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ActivityController<Audio298123> controller;
    private Audio298123 screen;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work now runs straight on the calling thread instead of a pool. Loads the
        // screen starts therefore finish inside the call, and only their posted results wait for
        // the looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // One entry with a relative file name. The first test expects it resolved against the
        // playlist's folder and listed after the three built-in rows.
        pages.put("/Audio298123/playlist.pls", "[playlist]\nFile1=song.mp3\nTitle1=Listed song\nNumberOfEntries=1\n");
        // A comma-separated status line for the live stream. The tests read 3 as listeners, 2 as
        // unique listeners and the last field as the song title.
        pages.put("/7.html", "<html><body>3,1,7,50,2,128,Now Song</body></html>");
        pages.put("/Audio298123/track.mp3", "audio bytes");
        // Port 0 lets the system pick a free port. A backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Only .mp3 requests are held, and only while slow is set, so playlist and status
            // pages still answer at once.
            if (slow && path.endsWith(".mp3")) {
                requested.countDown();
                try {
                    // The 10-second bound stops a server thread from waiting for good if release
                    // is never counted down.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            final String page = pages.get(path);
            final byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // A length of -1 tells HttpServer that no body follows. This matches the empty array
            // written for a 404.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Routing comes after start so the proxied requests find the server listening. tearDown
        // undoes it with restore.
        LocalhostProxy.route(server);
        // every address or cached file plays for 10 seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));

        // static state that earlier tests in this class loader may have left
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio298123_cache.dat", null);
        Audio298123_PlaylistManager.setCurrentPlaylist(null);
        // Both services are created but never started. Their controllers are kept so tearDown can
        // destroy them.
        player = start(AudioService.class);
        cache = start(AudioCacheService.class);
        // The screen binds with an ACTION_START intent aimed at AudioService. Registering the
        // binder for exactly that intent hands the screen the test's own player.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // setup takes the screen through create, start and resume, where it binds and queues its
        // first service intents. The run() that follows delivers them.
        controller = Robolectric.buildActivity(Audio298123.class).setup();
        screen = controller.get();
        run();
    }

    @After
    public void tearDown() {
        // Done first so a server thread still held by the slow path is freed before the screen and
        // server go away.
        release.countDown();
        controller.pause().stop().destroy();
        LocalhostProxy.restore();
        server.stop(0);
        // the services' receivers stay in the shared LocalBroadcastManager unless destroyed
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    @Test
    public void playlistIsExpandedAndSavedByItsManagerThenListed() {
        // The first three rows are built into the playlist, and the fourth is the entry from the
        // .pls page.
        assertEquals(Arrays.asList("Tone", "Remote track", "Live stream", "Listed song"), rows());
        // Index 3 is the .pls entry, with "song.mp3" resolved against the playlist's folder on the
        // server.
        assertEquals("http://localhost/Audio298123/song.mp3", player.getPlaylist().getItem(3).uri);
        assertTrue(app.getFileStreamPath("Audio298123_playlist.json").exists());
    }

    @Test
    public void tappedRowPlaysAndItsTitleIsShown() {
        // row lays the list out first, so the view holder for position 1 exists to be clicked.
        row(1).performClick();
        run();

        assertTrue(player.isPlaying());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals("Remote track", text(R.id.track_title));
        assertTrue(row(1).isActivated());
    }

    @Test
    public void shuffleAndRepeatButtonsSetThePlayerAndAreKept() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // The repeat button is clicked twice. After the second click the player holds ALL_TRACKS.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();

        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The modes are read from preferences stored under the AudioActivity name, not the
        // screen's own class name.
        final SharedPreferences prefs = app.getSharedPreferences("com.solnorel.kenari.f1.id.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void sharedTrackNamesItsTitleAndAddress() {
        // Group 4 in row 1's context menu is the share entry, as the ACTION_SEND check below
        // shows.
        select(1, 4);

        // The share chooser is started through the application context, so it is read from the
        // application's shadow.
        final Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote track " + TRACK, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void liveStreamInfoShowsTheServersStatusLine() {
        // Group 6 opens the track-info dialog. run() then lets the status-page load and its posted
        // result complete.
        select(2, 6);
        run();

        assertEquals("Live stream\n\nNow Song", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith("Online\nListeners: 3 (2 unique)"));
        assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void fileInfoShowsItsTagsAndDescription() {
        // Makes the shadow retriever return artist "Ann" for the data source built from TRACK.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        select(1, 6);
        run();

        assertEquals("Remote track", info(R.id.title_text));
        assertEquals("Ann", info(R.id.artist_text));
        assertEquals("An audio file on the server", info(R.id.description_text));
        assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void assetThatCannotBeOpenedShowsItsTitleAndDescription() {
        // With the folder set to "missing", the bundled Tone row cannot be opened, so the dialog
        // shows only the item's own title and description.
        player.getPlaylist().folder = "missing";
        select(0, 6);
        run();

        assertEquals("Tone", info(R.id.title_text));
        assertEquals("A short bundled tone", info(R.id.description_text));
        assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoWithoutAnItemToastsAnError() {
        // Dialog id 3 is asked for with no track chosen, so there is no item to describe.
        screen.showDialog(3);
        run();

        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals(null, screen.trackInfoView);
    }

    @Test
    public void downloadedTrackIsCachedAndPlayedThenDeleted() {
        // Group 11 downloads row 1. run() passes the cache's intent on and runs the FileDownloader
        // on this thread, so the file is on disk by the asserts.
        select(1, 11);
        run();
        final File file = new File(cache.getFilePath(TRACK));
        assertTrue(cache.isDownloaded(TRACK));
        assertTrue(file.exists());
        assertTrue(player.isPlaying());
        assertEquals(1, player.getPlaylist().getCurrentIndex());

        // Group 19 deletes the cached copy, and the file goes with it.
        select(1, 19);
        run();
        assertFalse(cache.isDownloaded(TRACK));
        assertFalse(file.exists());
    }

    @Test
    public void runningDownloadIsCancelled() throws Exception {
        slow = true;
        select(1, 12);
        // The download request is taken off the queue by hand instead of by run(). That way it can
        // be handled on its own thread.
        final Intent request = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = start(FileDownloader.class);
        // handle blocks while the server holds the .mp3 response, so it runs on a worker thread
        // and the test stays free to send the cancel.
        final Thread worker = new Thread(() -> handle(downloader, request));
        worker.start();
        // Waiting here ensures the cancel lands while the download is in progress, not before it
        // starts.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // Group 13 cancels. Its intent goes to the same downloader with start id 2 while the
        // worker is still inside the first intent.
        select(1, 13);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The response is released only after the cancel has been handed over. The download then
        // ends in the CANCELLED state and leaves no file.
        release.countDown();
        worker.join(10000);
        run();

        assertEquals(CacheItem.ItemState.CANCELLED, cache.getItem(TRACK).state);
        assertFalse(new File(cache.getFilePath(TRACK)).exists());
    }

    @Test
    public void aLaunchTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        // The screen from setUp is torn down so a new one can be launched with the AutoPlayTrack
        // extra naming position 1.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio298123.class,
                new Intent(app, Audio298123.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        run();
        assertEquals("Remote track", player.getCurrentItem().title);
        // Stop clears the player's track. The recreated screen gets the same launch intent, and
        // the test checks that the track is not played a second time.
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        controller.recreate();
        screen = controller.get();
        run();
        assertFalse(player.hasTrack());
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackWhetherItStayedOrMoved() {
        // Three tracks replace the listed song. After the three built-in rows they sit at
        // positions 3 to 5, so row 4 is "Night Ferry".
        pages.put("/Audio298123/playlist.pls", "[playlist]\nFile1=bell.mp3\nTitle1=Harbour Bell\n"
                + "File2=ferry.mp3\nTitle2=Night Ferry\nFile3=quay.mp3\nTitle3=Lantern Quay\nNumberOfEntries=3\n");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        row(4).performClick();
        run();
        // the server lists the same tracks again
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        // Refreshing with an unchanged list keeps the playing row marked.
        assertTrue(row(4).isActivated());
        // Next and previous show that the player's list matches the refreshed rows around the
        // playing track.
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Lantern Quay", player.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Night Ferry", player.getCurrentItem().title);

        // the server drops the track before it: the playing track moves to row 3
        pages.put("/Audio298123/playlist.pls", "[playlist]\nFile1=ferry.mp3\nTitle1=Night Ferry\n"
                + "File2=quay.mp3\nTitle2=Lantern Quay\nNumberOfEntries=2\n");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        // With "Harbour Bell" gone, "Night Ferry" moves up one row, and the mark moves with it.
        assertTrue(row(3).isActivated());
        assertFalse(row(4).isActivated());
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Lantern Quay", player.getCurrentItem().title);
    }

    /**
     * Builds and creates a service but never starts it. The controller is recorded for tearDown.
     */
    private <T extends android.app.Service> T start(final Class<T> type) {
        final ServiceController<T> service = Robolectric.buildService(type).create();
        services.add(service);
        return service.get();
    }

    /** Opens the row's context menu and chooses the entry of the group, which it must offer. */
    private void select(final int position, final int group) {
        // The screen fills the menu through the row's createContextMenu. Entries are matched by
        // group id, and the first match is chosen.
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        // Fails the test when the row does not offer that group.
        throw new AssertionError("no entry of group " + group);
    }

    /** Hands each started intent to the bound service it names, or runs its intent service. */
    @SuppressWarnings("unchecked")
    private void run() {
        // Idling first lets main-thread work posted by the caller queue its service intents before
        // the loop reads them.
        idle();
        Intent intent;
        // Handling an intent can start more services, so the loop continues until the queue is
        // empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) { // not the bind intent
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                try {
                    // Any other component is taken to be an IntentService. It is loaded by name,
                    // created with the intent, run once on this thread and destroyed.
                    final Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
                    final ServiceController<? extends IntentService> service = Robolectric.buildService(type, intent).create();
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

    private static void handle(final IntentService service, final Intent intent) {
        try {
            // onHandleIntent is protected, so it is reached by reflection. Invoking the base-class
            // Method dispatches to the subclass override, and an exception it throws surfaces
            // wrapped in an AssertionError.
            final Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(final int position) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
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
        // Every adapter row is read through row, so each one must fit in the laid-out area.
        final int count = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A text of the track-info dialog, which must be showing. */
    private String info(final int id) {
        // Fails unless the dialog's view exists and the screen reports it as showing.
        assertNotNull(screen.trackInfoView);
        assertTrue(screen.showingTrackInfo);
        return ((TextView) screen.trackInfoView.findViewById(id)).getText().toString();
    }
}
