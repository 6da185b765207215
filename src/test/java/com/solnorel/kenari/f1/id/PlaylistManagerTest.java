/*
 * Tests the six Audio298xxx_PlaylistManager IntentServices by calling their onHandleIntent through
 * reflection on the test thread and recording the local broadcasts they send. start registers a
 * receiver for one screen's action prefix and creates the service. handle then runs an intent and
 * idles the main looper so that the broadcasts land in a synchronized list, which the tests check
 * by action, STATUS and FILENAME extras and by the manager's static current playlist. A local
 * HttpServer serves an M3U or a PLS body. It can be made to fail through responseCode, or held on
 * a pair of latches so that a CANCEL arrives while a fetch is in flight. tearDown restores the
 * proxy selector, stops the server and destroys the AudioService made by playing.
 */
package com.solnorel.kenari.f1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' jobs, each started by an intent as a screen starts it, with the
 * broadcasts they send back. The track arrays' remote addresses (http://localhost/...) are
 * served by a local HttpServer on a free port, reached through a proxy selector.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key is this prefix plus a name such as FILENAME or STATUS, and unlike the
     * actions it is the same for all six managers.
     */
    private static final String EXTRA = "com.solnorel.kenari.f1.id.PlaylistManager.extra.";
    /**
     * One file entry of 120 seconds and one entry of length -1 at a remote address. The relative
     * song1.mp3 becomes absolute against the playlist's own folder.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:120,Song One\nsong1.mp3\n"
            + "#EXTINF:-1,Radio\nhttp://localhost/radio\n";
    /**
     * The same two tracks as M3U, written in pls form.
     */
    private static final String PLS = "[playlist]\nFile1=song1.mp3\nTitle1=Song One\nLength1=120\n"
            + "File2=http://localhost/radio\nTitle2=Radio\nLength2=-1\nNumberOfEntries=2\n";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The list is synchronized because broadcasts can be recorded while a separate worker thread
     * is running, as in the cancel test.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    private HttpServer server;
    /**
     * This status is sent with every response, and a test sets 404 to make remote fetches fail.
     * The field is volatile because the server's handler thread reads it.
     */
    private volatile int responseCode = 200;
    /**
     * When these latches are non-null, each request counts requested down and then blocks on
     * released for up to 10 seconds, which lets a test act while a fetch is held.
     */
    private volatile CountDownLatch requested;
    private volatile CountDownLatch released;
    private AudioService player;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (requested != null) {
                requested.countDown();
                await(released);
            }
            final String path = exchange.getRequestURI().getPath();
            // The body is chosen by path suffix alone: .pls gets PLS and anything else gets M3U.
            final byte[] body = (path.endsWith(".pls") ? PLS : M3U).getBytes(StandardCharsets.UTF_8);
            // The body is sent even with a 404, so only the status marks the failure.
            exchange.sendResponseHeaders(responseCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        LocalhostProxy.route(server);
    }

    @After
    public void tearDown() {
        LocalhostProxy.restore();
        server.stop(0);
        // player is set only by playing, so only tests that called it destroy an AudioService
        // here.
        if (player != null) {
            player.onDestroy();
        }
    }

    // --- Audio298122_PlaylistManager: one test a job, then the rules ---

    @Test
    public void expandFetchesRemotePlaylistSavesItAndLoadReadsItBack() throws Exception {
        final IntentService manager = start(Audio298122_PlaylistManager.class, "122");
        // playing gives the manager an empty list with a known id that an AudioService also holds,
        // so the handover of the expanded list to the player can be checked.
        Audio298122_PlaylistManager.setCurrentPlaylist(playing("Audio298122/playlist_0"));

        handle(manager, expandIntent("122", "Audio298122_playlist.json", R.array.Audio298122_track_files,
                R.array.Audio298122_track_titles, R.array.Audio298122_track_descriptions,
                R.array.Audio298122_track_types));

        // There are exactly two broadcasts, expanded and then saved, because expandIntent sets
        // SAVE_AFTER_EXPANDING.
        assertEquals(2, broadcasts.size());
        assertBroadcast("122", "PLAYLIST_EXPANDED", 0);
        assertEquals("Audio298122/playlist_0", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("122", "PLAYLIST_SAVED", 1);
        final Playlist expanded = Audio298122_PlaylistManager.getCurrentPlaylist();
        // asset, remote file and stream as listed, then the m3u's two tracks in its place
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        // The id set before expanding is carried into the expanded list's folder field.
        assertEquals("Audio298122/playlist_0", expanded.folder);
        assertTrue(expanded.getItem(2).type.isLive());
        // Index 3 is the M3U's first entry, its relative name resolved against the Audio298122
        // folder on the test host.
        assertEquals("http://localhost/Audio298122/song1.mp3", expanded.getItem(3).uri);
        assertEquals("Song One", expanded.getItem(3).title);
        assertTrue(expanded.getItem(3).isCacheable());
        assertTrue(expanded.getItem(4).type.isLive());
        // assertSame requires the player to get the very object held as the current playlist.
        assertSame(expanded, player.getPlaylist());

        // Clearing the current playlist makes the following LOAD the only source of the list
        // compared below.
        Audio298122_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        // 86400000 ms is a 24-hour maximum age, and the file was saved moments earlier.
        handle(manager, loadIntent("122", "Audio298122_playlist.json", 86400000L));

        assertBroadcast("122", "PLAYLIST_LOADED", 0);
        assertEquals("Audio298122/playlist_0", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The loaded list is a new object, so it is compared with matches instead of assertSame.
        assertTrue(Audio298122_PlaylistManager.getCurrentPlaylist().matches(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio298122_PlaylistManager.readStatus(manager));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
        final IntentService manager = start(Audio298122_PlaylistManager.class, "122");
        // A null current playlist is the case in which SAVE has nothing to write.
        Audio298122_PlaylistManager.setCurrentPlaylist(null);
        handle(manager, intent("122", "SAVE").putExtra(EXTRA + "FILENAME", "a.json"));
        assertBroadcast("122", "ERROR", 0);
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // The list is built straight from the four bundled arrays without any fetch, so the
        // playlist address stays a single entry.
        final Playlist bundled = new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Audio298122_track_files, R.array.Audio298122_track_titles,
                R.array.Audio298122_track_descriptions, R.array.Audio298122_track_types).build();
        Audio298122_PlaylistManager.setCurrentPlaylist(bundled);
        handle(manager, intent("122", "SAVE").putExtra(EXTRA + "FILENAME", "a.json"));

        assertBroadcast("122", "PLAYLIST_SAVED", 1);
        assertEquals("a.json", broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio298122_PlaylistManager.readStatus(manager));
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "a.json");
        // A fresh PlaylistLoader reads a.json back and finds four entries, one per array row,
        // unlike the five entries left after an expansion.
        assertEquals(4, loader.build(context).size());
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        final IntentService manager = start(Audio298122_PlaylistManager.class, "122");
        // A file that was never written is answered with PLAYLIST_NOT_LOADED rather than ERROR.
        handle(manager, loadIntent("122", "none.json", 86400000L));
        assertNotLoaded(0, "NOT_FOUND");

        new Playlist.PlaylistLoader(pending("p")).save(context, "p.json");
        // Moving the saved time 90000000 ms (25 hours) back makes the file older than the 24-hour
        // limit.
        saveTime("p.json", System.currentTimeMillis() - 90000000L);
        // without a max age the 24 hour default applies
        handle(manager, intent("122", "LOAD").putExtra(EXTRA + "FILENAME", "p.json"));
        assertNotLoaded(1, "STALE");

        // A saved time one minute in the future is also reported STALE, even under a 24-hour
        // limit.
        saveTime("p.json", System.currentTimeMillis() + 60000L);
        handle(manager, loadIntent("122", "p.json", 86400000L));
        assertNotLoaded(2, "STALE");

        // the screens' reload intent turns the age check off
        handle(manager, Audio298122_PlaylistManager.createLoadIntent(context, "p.json"));
        // The index is 3 because the three earlier broadcasts are still in the list.
        assertBroadcast("122", "PLAYLIST_LOADED", 3);

        // The file is overwritten with text that is not JSON, so the load fails while parsing
        // rather than on the file's age.
        writeFile("p.json", "{not json");
        handle(manager, loadIntent("122", "p.json", 0L));
        assertNotLoaded(4, "ERROR_LOADING");
    }

    @Test
    public void cancelStopsARunningExpansionAndLaterLoads() throws Exception {
        final Audio298122_PlaylistManager manager = (Audio298122_PlaylistManager) start(
                Audio298122_PlaylistManager.class, "122");
        Audio298122_PlaylistManager.setCurrentPlaylist(pending("Audio298122/playlist_0"));
        // Both latches are set before the worker starts, so its first HTTP request blocks in the
        // server.
        requested = new CountDownLatch(1);
        released = new CountDownLatch(1);
        // onHandleIntent runs on a thread of its own, as an IntentService worker does, which
        // leaves the test thread free to act as the main thread.
        final Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent("122",
                "Audio298122_playlist.json", R.array.Audio298122_track_files,
                R.array.Audio298122_track_titles, R.array.Audio298122_track_descriptions,
                R.array.Audio298122_track_types)));
        worker.start();
        // Waiting here makes sure the CANCEL lands while a fetch is held, not before the expansion
        // starts.
        await(requested);
        // a screen's CANCEL reaches onStartCommand on the main thread while expand runs
        manager.onStartCommand(intent("122", "CANCEL"), 0, 2);
        // Only now is the held request answered, after the cancel has been sent.
        released.countDown();
        // join waits up to 10 seconds, and idle then delivers whatever broadcasts the worker
        // posted.
        worker.join(10000);
        idle();

        assertEquals(1, broadcasts.size());
        assertBroadcast("122", "ERROR", 0);
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio298122/playlist_0", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(0, Audio298122_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(context.getFileStreamPath("Audio298122_playlist.json").exists());

        new Playlist.PlaylistLoader(pending("p")).save(context, "p.json");
        // The later LOAD is answered with CANCELLED_LOADING, so the earlier cancel still applies
        // after the expansion it stopped.
        handle(manager, loadIntent("122", "p.json", 0L));
        assertEquals("CANCELLED_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aPlaylistAddressThatFailsEndsInErrorExpanding() throws Exception {
        final IntentService manager = start(Audio298122_PlaylistManager.class, "122");
        final Playlist base = pending("Audio298122/playlist_0");
        Audio298122_PlaylistManager.setCurrentPlaylist(base);
        // Every response now carries 404, so the fetch of the arrays' playlist address fails.
        responseCode = 404;

        handle(manager, expandIntent("122", "Audio298122_playlist.json", R.array.Audio298122_track_files,
                R.array.Audio298122_track_titles, R.array.Audio298122_track_descriptions,
                R.array.Audio298122_track_types));

        assertEquals(1, broadcasts.size());
        assertBroadcast("122", "ERROR", 0);
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // assertSame requires the manager to keep the exact list it started from after the
        // failure.
        assertSame(base, Audio298122_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio298122_PlaylistManager.readStatus(manager));
    }

    // --- the other five managers: expand, save and load back ---

    @Test
    public void manager123RoundTrip() throws Exception {
        final IntentService manager = start(Audio298123_PlaylistManager.class, "123");
        Audio298123_PlaylistManager.setCurrentPlaylist(playing("Audio298123/playlist_1"));
        expandSaveAndLoad(manager, "123", R.array.Audio298123_track_files, R.array.Audio298123_track_titles,
                R.array.Audio298123_track_descriptions, R.array.Audio298123_track_types);
        // Five items: the three listed tracks, plus the served M3U's two tracks in place of the
        // playlist address.
        assertEquals(5, Audio298123_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void manager133RoundTrip() throws Exception {
        final IntentService manager = start(Audio298133_PlaylistManager.class, "133");
        Audio298133_PlaylistManager.setCurrentPlaylist(playing("Audio298133/playlist_2"));
        expandSaveAndLoad(manager, "133", R.array.Audio298133_track_files, R.array.Audio298133_track_titles,
                R.array.Audio298133_track_descriptions, R.array.Audio298133_track_types);
        assertEquals(5, Audio298133_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void manager135RoundTrip() throws Exception {
        final IntentService manager = start(Audio298135_PlaylistManager.class, "135");
        Audio298135_PlaylistManager.setCurrentPlaylist(playing("Audio298135/playlist_3"));
        expandSaveAndLoad(manager, "135", R.array.Audio298135_track_files, R.array.Audio298135_track_titles,
                R.array.Audio298135_track_descriptions, R.array.Audio298135_track_types);
        assertEquals(5, Audio298135_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void manager139RoundTrip() throws Exception {
        final IntentService manager = start(Audio298139_PlaylistManager.class, "139");
        Audio298139_PlaylistManager.setCurrentPlaylist(playing("Audio298139/playlist_4"));
        expandSaveAndLoad(manager, "139", R.array.Audio298139_track_files, R.array.Audio298139_track_titles,
                R.array.Audio298139_track_descriptions, R.array.Audio298139_track_types);
        assertEquals(5, Audio298139_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void manager143RoundTrip() throws Exception {
        final IntentService manager = start(Audio298143_PlaylistManager.class, "143");
        Audio298143_PlaylistManager.setCurrentPlaylist(playing("Audio298143/playlist_5"));
        expandSaveAndLoad(manager, "143", R.array.Audio298143_track_files, R.array.Audio298143_track_titles,
                R.array.Audio298143_track_descriptions, R.array.Audio298143_track_types);
        assertEquals(5, Audio298143_PlaylistManager.getCurrentPlaylist().size());
    }

    private void expandSaveAndLoad(final IntentService manager, final String screen, final int files,
                                   final int titles, final int descriptions, final int types) throws Exception {
        // The file name follows the screen number, so 123 gives Audio298123_playlist.json.
        final String filename = "Audio298" + screen + "_playlist.json";
        handle(manager, expandIntent(screen, filename, files, titles, descriptions, types));
        assertBroadcast(screen, "PLAYLIST_EXPANDED", 0);
        assertBroadcast(screen, "PLAYLIST_SAVED", 1);
        // the player holding the list takes the expanded one
        assertEquals(5, player.getPlaylist().size());
        // The broadcast list is not cleared, so the indices keep counting: expanded is 0, saved is
        // 1 and loaded is 2.
        handle(manager, loadIntent(screen, filename, 86400000L));
        assertBroadcast(screen, "PLAYLIST_LOADED", 2);
        assertEquals(filename, broadcasts.get(2).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void aCancelBeforeTheExpansionStartsIsTheOnlyAnswer() throws Exception {
        Audio298122_PlaylistManager.setCurrentPlaylist(pending("Audio298122/playlist_0"));
        Audio298123_PlaylistManager.setCurrentPlaylist(pending("Audio298123/playlist_1"));
        Audio298133_PlaylistManager.setCurrentPlaylist(pending("Audio298133/playlist_2"));
        Audio298135_PlaylistManager.setCurrentPlaylist(pending("Audio298135/playlist_3"));
        Audio298139_PlaylistManager.setCurrentPlaylist(pending("Audio298139/playlist_4"));
        Audio298143_PlaylistManager.setCurrentPlaylist(pending("Audio298143/playlist_5"));
        final List<Class<? extends IntentService>> managers = Arrays.asList(Audio298122_PlaylistManager.class,
                Audio298123_PlaylistManager.class, Audio298133_PlaylistManager.class,
                Audio298135_PlaylistManager.class, Audio298139_PlaylistManager.class,
                Audio298143_PlaylistManager.class);
        for (final Class<? extends IntentService> type : managers) {
            // Characters 8 to 10 of the simple name are the screen number, so
            // Audio298133_PlaylistManager gives 133.
            final String screen = type.getSimpleName().substring(8, 11);
            // The list is cleared on each turn so that the count below covers only this manager.
            broadcasts.clear();
            final IntentService manager = start(type, screen);
            // a screen's CANCEL reaches onStartCommand before the worker takes up its EXPAND
            manager.onStartCommand(intent(screen, "CANCEL"), 0, 1);
            // Resource id 0 is never a valid resource, and the only broadcast expected is the
            // status from the earlier cancel.
            handle(manager, expandIntent(screen, "x.json", 0, 0, 0, 0));

            // The screen number is the assertion message, so it names the manager that failed.
            assertEquals(screen, 1, broadcasts.size());
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    // --- helpers ---

    /** The empty list a screen builds and hands to the manager before EXPAND. */
    private Playlist pending(final String id) {
        // An expander with only playlistId set builds an empty list carrying that id.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = id;
        return expander.build();
    }

    /** A pending list that the player holds too, as after a screen's handover. */
    private Playlist playing(final String id) {
        // Each call creates a new AudioService, and tearDown destroys only the last one stored in
        // player.
        player = Robolectric.buildService(AudioService.class).create().get();
        final Playlist playlist = pending(id);
        player.setPlaylist(playlist);
        return playlist;
    }

    private IntentService start(final Class<? extends IntentService> type, final String screen) {
        final IntentFilter filter = new IntentFilter();
        // One action is registered per broadcast name under the screen's prefix, such as
        // com.solnorel.kenari.f1.id.Audio298122.PlaylistManager.broadcast.ERROR.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix(screen) + "broadcast." + name);
        }
        // With CATEGORY_DEFAULT in the filter, intents that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered, so a second start for the same screen within one
        // test would record each broadcast twice.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create runs only onCreate, so no job runs until handle or a direct onStartCommand call.
        return Robolectric.buildService(type).create().get();
    }

    /** Runs the intent as the manager's worker thread does, then delivers the broadcasts. */
    private void handle(final IntentService manager, final Intent intent) throws Exception {
        // The concrete manager class must declare onHandleIntent itself, because an inherited
        // method is not found here. setAccessible lets a protected method be invoked.
        final Method method = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(manager, intent);
        // LocalBroadcastManager queues its deliveries on the main looper, so they reach the
        // receiver only during this idle.
        idle();
    }

    private static String prefix(final String screen) {
        // Actions differ per screen, so 123 gives
        // com.solnorel.kenari.f1.id.Audio298123.PlaylistManager., while extras share the EXTRA
        // prefix.
        return "com.solnorel.kenari.f1.id.Audio298" + screen + ".PlaylistManager.";
    }

    private static Intent intent(final String screen, final String action) {
        return new Intent(prefix(screen) + "action." + action);
    }

    private static Intent loadIntent(final String screen, final String filename, final long maxAge) {
        // The maximum age is put as a long value, in milliseconds.
        return intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expandIntent(final String screen, final String filename, final int files,
                                       final int titles, final int descriptions, final int types) {
        // The intent carries all four array ids, the file name and SAVE_AFTER_EXPANDING set to
        // true, so a successful EXPAND is followed by a save broadcast.
        return intent(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void assertBroadcast(final String screen, final String name, final int index) {
        // When fewer than index + 1 broadcasts arrived, the message reports how many did before
        // get can throw.
        assertTrue("broadcast " + index + " of " + broadcasts.size(), broadcasts.size() > index);
        assertEquals(prefix(screen) + "broadcast." + name, broadcasts.get(index).getAction());
    }

    private void assertNotLoaded(final int index, final String status) {
        // The check is always against screen 122's prefix, the only manager the load test uses.
        assertBroadcast("122", "PLAYLIST_NOT_LOADED", index);
        assertEquals(status, broadcasts.get(index).getStringExtra(EXTRA + "STATUS"));
    }

    private void saveTime(final String filename, final long millis) throws Exception {
        final File file = context.getFileStreamPath(filename);
        // The file is parsed as JSON and only its saved field is replaced, so the rest of the
        // stored playlist stays as written.
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        writeFile(filename, json.put("saved", millis).toString());
    }

    private void writeFile(final String filename, final String text) throws IOException {
        // The file in the app's files directory is written directly, replacing its earlier
        // content.
        Files.write(context.getFileStreamPath(filename).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(final CountDownLatch latch) {
        try {
            // The wait lasts at most 10 seconds and returns either way, so a latch that is never
            // counted down slows the test instead of hanging it. An interrupt is restored on the
            // thread.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
