/*
 * Runs MetadataTask, StreamInfoTask and AssetInfoTask against a local HTTP server and
 * Robolectric's media metadata shadow, and checks what their listeners receive. Each task's
 * background work runs inside execute, while its answer is posted to the main looper and reaches
 * the listeners only when answer() idles it. Both listeners append to one list, so assertions read
 * results by position in arrival order.
 */
package com.solnorel.kenari.f1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private String page;
    /** What the listeners heard, in order. */
    private final List<Object> heard = new ArrayList<>();

    /**
     * Errors are recorded as the uri and code joined by a space, so they compare as plain strings.
     */
    private final MetadataTask.AudioListener audioListener = new MetadataTask.AudioListener() {
        @Override
        public void onResult(AudioResult result) {
            heard.add(result);
        }

        @Override
        public void onError(String uri, int code) {
            heard.add(uri + " " + code);
        }
    };

    private final TrackInfoListener trackListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            heard.add(trackInfo);
        }
    };

    @Before
    public void setUp() throws Exception {
        // run each task's background part at execute; its answer waits for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which stream() reads back; the handler sends
        // page as UTF-8 with its exact byte length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            final byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Delivers the answers that the tasks posted to the main thread. */
    private static void answer() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unreachableServerGivesReadError() {
        final String uri = stream();
        // Stopping the server before execute makes the connection fail; the task is expected to
        // report code -1 first, then deliver the shared AudioResult.empty() instance.
        server.stop(0);
        new MetadataTask(audioListener).execute(uri);
        answer();
        assertEquals(uri + " -1", heard.get(0));
        assertSame(AudioResult.empty(), heard.get(1));
    }

    @Test
    public void untaggedFileAnswersNoTrackInfo() {
        // No metadata is registered for this path, so the listener is expected to receive a null
        // TrackInfo.
        new StreamInfoTask(trackListener).execute("/sdcard/untagged.mp3");
        answer();
        assertNull(heard.get(0));
    }

    @Test
    public void assetInfoTaskReadsTheAssetTags() throws Exception {
        // Writing 64 zero bytes gives the descriptor room for a slice that starts at offset 16 and
        // is 32 bytes long.
        final File file = File.createTempFile("asset", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        final AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The shadow looks metadata up by data source, so the artist is found only if the task
        // sets the descriptor with the same start offset and length.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 16, 32),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        new AssetInfoTask(trackListener).execute(afd);
        answer();
        assertEquals("Artist", ((TrackInfo) heard.get(0)).artist);
        // Only the artist was registered, so the title stays null.
        assertNull(((TrackInfo) heard.get(0)).title);
    }
}
