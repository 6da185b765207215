/*
 * Drives AudioCacheService end to end against a local HTTP server on a free port, with
 * Robolectric's paused main looper. Intent starts that the service and its helpers make are
 * collected from the shadow application and run one by one on the test thread. Each test is
 * checked through the cache state, the files on disk, the index file and the local broadcasts.
 * Each test starts from a fresh service bound to one index and clears the static cache
 * registrations afterwards, so no test sees another's entries.
 */
package com.solnorel.kenari.f1.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's actions and extras; every action and extra name below is built
     * from it.
     */
    private static final String P = "com.solnorel.kenari.f1.id.";
    private static final String INDEX = "audio_cache.dat";
    /**
     * The body of every response from the local server, 3000 bytes long.
     */
    private static final byte[] BODY = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counted down when the slow handler receives its request, so a test can cancel while the
     * download is running.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow handler until the test lets it answer.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Gives the body one nonzero byte, so a file of 3000 zero bytes would not compare equal to
        // it.
        BODY[7] = 42;
        // Port 0 lets the system choose a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", BODY));
        // Same bytes as the track but labelled as HTML, which the cache is expected to refuse.
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", BODY));
        server.createContext("/slow.mp3", exchange -> {
            requested.countDown();
            await(release);
            respond(exchange, "audio/mpeg", BODY);
        });
        server.start();
        // AsyncTask work now runs at once on the thread that submits it instead of on a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.DELETED", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Every test begins with the index already loaded and with no broadcasts recorded.
        service = startCacheService();
    }

    @After
    public void tearDown() {
        // Frees a slow handler that may still be blocked, so stopping the server does not wait on
        // it.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // Clears the static registrations for both index names so the next test starts with
        // nothing in memory.
        AudioCacheService.registerCache(INDEX, null);
        AudioCacheService.registerCache("other.dat", null);
    }

    @Test
    public void downloadedTrackIsSavedInTheIndexAndLoadedByTheNextService() throws Exception {
        final String url = url("/track.mp3");
        // Delivering the download action makes the service start the downloader, which
        // runStartedServices then runs along with whatever it starts in turn.
        service.onStartCommand(download(url), 0, 1);
        runStartedServices();

        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(url).state);
        final File file = new File(service.getFilePath(url));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(1, count("AudioCache.broadcast.SAVED"));
        assertTrue(app.getFileStreamPath(INDEX).exists());

        // A new service instance, with nothing left in memory, reads the index file back and
        // keeps what it was told before the index was chosen.
        controller.destroy();
        // Dropping the registration leaves the new instance only the file on disk to read from.
        AudioCacheService.registerCache(INDEX, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        final AudioCacheService next = controller.get();
        next.setItemPinned(url("/early.mp3"), true);
        next.selectFile(INDEX);
        runStartedServices();
        // early.mp3 was never fetched; it counts as downloaded only because it was pinned before
        // the index was read, and loading the index did not erase it.
        assertTrue(next.isDownloaded(url("/early.mp3")));
        assertTrue(next.isDownloaded(url));
        assertEquals(CacheItem.ItemState.DOWNLOADED, next.getItem(url).state);
        assertEquals(file, new File(next.getFilePath(url)));
    }

    @Test
    public void autoplayIntentIsSentWhenTheDownloadIsDone() throws Exception {
        final Intent play = new Intent(P + "audio.action.PLAY");
        final Intent intent = download(url("/track.mp3"))
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        runStartedServices();

        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(play.getAction(), sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        final String url = url("/slow.mp3");
        service.onStartCommand(download(url), 0, 1);
        // The download action queued a start of the downloader, which is taken here instead of
        // being run by runStartedServices.
        final Intent request = shadowOf(app).getNextStartedService();
        final ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, request).create();
        // The slow handler blocks until released, so the download runs on its own thread while the
        // test goes on.
        final Thread worker = new Thread(() -> handle(downloader.get(), request));
        worker.start();
        // Waits until the server has the request, so the cancel reaches a download that is in
        // progress.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        service.cancelDownload(url);
        // The cancel is delivered through onStartCommand on the same downloader instance, reaching
        // it while its worker thread is still inside the download.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Once the server answers, the worker sees the cancel and should drop the partial file.
        release.countDown();
        worker.join(10000);
        // Runs the main-looper work the cancel posted, including the broadcasts counted below.
        idle();

        assertEquals(CacheItem.ItemState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertEquals(1, count("FileDownloader.broadcast.CANCELLED"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same downloader still completes the next download after a cancel.
        runStartedServices();
        final String next = url("/track.mp3");
        service.onStartCommand(download(next), 0, 3);
        // Reuses the same downloader instance on the test thread to show it still works after a
        // cancel.
        handle(downloader.get(), shadowOf(app).getNextStartedService());
        idle();
        downloader.destroy();
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(next).state);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String url = url("/track.mp3");
        service.onStartCommand(download(url), 0, 1);
        runStartedServices();
        final File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE")
                .putExtra(P + "extra.FROM_URI", url), 0, 2);
        idle();

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        assertEquals(1, count("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void htmlAnswerIsRefusedWithAnError() throws Exception {
        final String url = url("/page.mp3");
        service.onStartCommand(download(url), 0, 1);
        runStartedServices();

        assertEquals(CacheItem.ItemState.ERROR, service.getItem(url).state);
        assertEquals(1, count("AudioCache.broadcast.ERROR"));
        // The broadcasts were cleared in setUp and this is the only one counted, so the error is
        // expected at index 0.
        final Intent error = broadcasts.get(0);
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertFalse(error.getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
        // No file may be left for a refused answer.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void withoutNetworkNothingStartsAndNoForegroundIsHeld() {
        final ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the service must refuse before starting the downloader or posting
        // a foreground notification.
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(service.startDownload(url("/track.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadForAnotherIndexIsRecordedThereByTheUpdater() throws Exception {
        final String url = url("/track.mp3");
        final Intent play = new Intent(P + "audio.action.PLAY");
        service.onStartCommand(download(url).putExtra(P + "extra.AUTOPLAY", true).putExtra(
                P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The screen switches to another index before the download runs.
        service.selectFile("other.dat");
        runStartedServices();

        AudioCacheService.registerCache(INDEX, null);
        // Reads the index straight from its file in app storage rather than through a service.
        final AudioCacheMap map = AudioCacheLoader.readMap(app.getFileStreamPath(INDEX));
        assertTrue(map.isDownloaded(url));
        assertEquals(CacheItem.ItemState.DOWNLOADED, map.getState(url));
        assertTrue(new File(map.getFilePath(url)).exists());
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(play.getAction(), sent.get(sent.size() - 1).getAction());
    }

    private AudioCacheService startCacheService() throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().selectFile(INDEX);
        runStartedServices();
        // Drops broadcasts made by loading the index, so each test counts only its own.
        broadcasts.clear();
        return controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            count += (P + action).equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** Runs each service that was started (downloader, loader, saver, updater) in turn. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Runs main-looper work first, since service starts may be posted rather than made at
        // once.
        idle();
        Intent intent;
        // A service run here can start others (the downloader starting the saver or updater), so
        // the loop keeps going until no start is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The class comes from the intent's component; the cast assumes every started service
            // is an IntentService.
            final Class<? extends IntentService> type =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            final ServiceController<? extends IntentService> started = Robolectric.buildService(type, intent).create();
            // Calling onHandleIntent directly runs the work on the test thread instead of the
            // service's worker thread, so it is done when the call returns.
            handle(started.get(), intent);
            started.destroy();
            idle();
        }
    }

    private static void handle(IntentService target, Intent intent) {
        try {
            // onHandleIntent is protected, so it is reached by reflection through IntentService
            // and invoked on the subclass's override; any failure, including an exception thrown
            // by the handler, becomes an AssertionError that fails the test.
            final Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(target, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(CountDownLatch latch) {
        try {
            // Waits at most ten seconds and ignores the result, so a handler that is never
            // released still answers and lets the server stop.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends a fixed Content-Length of 3000 bytes, so the client knows the full size of the
        // body.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
