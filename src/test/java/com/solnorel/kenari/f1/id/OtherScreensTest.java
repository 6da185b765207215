/*
 * A parameterized Robolectric test runs once for each of Audio298133, Audio298135 and Audio298143.
 * Each run starts a local HttpServer on a free port and routes localhost requests to it through
 * LocalhostProxy, then launches the screen. launch runs every IntentService the activity started,
 * each on the test thread, and idles the main looper after each so that its broadcasts reach the
 * screen. It then lays the RecyclerView out so its rows exist as children. The tests read the row
 * count, or open a row's track-info dialog through its context menu and read the dialog's text
 * views. tearDown puts the proxy selector back and stops the server.
 */
package com.solnorel.kenari.f1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;

/**
 * Audio298133, Audio298135 and Audio298143: each lists its playlist through its manager and shows
 * track info through its four helpers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * The name pattern {0} labels each run by its screen class, and each array row is the single
     * constructor argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio298133.class}, {Audio298135.class}, {Audio298143.class}});
    }

    private final Class<? extends Activity> screen;
    private HttpServer server;
    private Activity activity;

    public OtherScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /**
     * Serves the arrays' http://localhost/ addresses from a free port, through a proxy selector:
     * /7.html is a stream's status page, anything else a playlist of one track.
     */
    @Before
    public void setUp() throws Exception {
        // each lookup runs at execute; its answer waits for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port. LocalhostProxy.route later reads the bound
        // address from this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // The body depends only on the path. /7.html returns a page whose body contains 128
            // and ends in "Artist - Song". Paths ending in .pls get a one-entry pls file, and
            // every other path gets a one-entry m3u, so any remote playlist becomes the single
            // track Song.
            final byte[] body = (path.equals("/7.html") ? "<body>12,1,40,500,9,128,Artist - Song</body>"
                    : path.endsWith(".pls") ? "[playlist]\nFile1=song.mp3\nTitle1=Song\nNumberOfEntries=1\n"
                    : "#EXTM3U\n#EXTINF:60,Song\nsong.mp3\n").getBytes("UTF-8");
            // The length passed is the byte count of the UTF-8 body, so the response is sent with
            // a fixed length rather than chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        LocalhostProxy.route(server);
    }

    @After
    public void tearDown() {
        // The saved selector is restored before the server stops, so later tests in the same JVM
        // are not proxied to a closed port.
        LocalhostProxy.restore();
        server.stop(0);
    }

    /** Starts the screen and runs the manager jobs it asks for, with their broadcasts back. */
    private void launch() {
        // setup takes the activity through create, start, resume and visible, so services it
        // starts in any of those steps are queued on its shadow.
        activity = Robolectric.buildActivity(screen).setup().get();
        // Each queued start is taken once and run, and the loop ends when getNextStartedService
        // returns null.
        for (Intent job; (job = Shadows.shadowOf(activity).getNextStartedService()) != null; ) {
            try {
                // The class is resolved from the intent's component name and must be an
                // IntentService. handleIntent runs its onHandleIntent on the test thread.
                Robolectric.buildIntentService(Class.forName(job.getComponent().getClassName())
                        .asSubclass(IntentService.class), job).create().handleIntent();
            } catch (ClassNotFoundException e) {
                // A component that names a class which cannot be found fails the test.
                throw new AssertionError(e);
            }
            // Idling after each job delivers its posted broadcasts before the next job runs.
            idle();
        }
        // Without an explicit measure and layout, the RecyclerView has no children for getChildAt
        // to return. A size of exactly 480 by 800 leaves room for the rows the tests read, such as
        // index 3.
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 800);
    }

    /** Starts the screen with a saved playlist of these tracks, which its manager loads. */
    private void launchWith(AudioItem... items) throws IOException {
        // The file name is the screen's simple name plus _playlist.json, so Audio298133 gives
        // Audio298133_playlist.json.
        new Playlist.PlaylistLoader(new Playlist("test", Arrays.asList(items)))
                .save(RuntimeEnvironment.getApplication(), screen.getSimpleName() + "_playlist.json");
        launch();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Picks "track info" in the row's context menu and returns the dialog it ends with. */
    private Dialog trackInfo(int row) {
        // createContextMenu fills the builder as a long press would. Item 0 must be the track-info
        // entry, or the test fails before that item is selected.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(row).createContextMenu(menu);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        activity.onContextItemSelected(menu.getItem(0));
        // Idling runs the work posted by the selection. The dialog returned is whichever dialog
        // was shown last.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        // A view that is not VISIBLE reads as null, so assertNull checks a hidden field rather
        // than empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listsItsPlaylistThroughItsManager() {
        // nothing saved: the manager expands the arrays, the remote playlist becoming its track
        launch();
        // Row index 3, the fourth row, takes its title Song from the server's one-entry playlist.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Song", ((TextView) list().getChildAt(3).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws IOException {
        launchWith(new AudioItem("http://localhost/live", "Radio", "On air", AudioItem.TrackType.STREAM));
        final Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        // The expected title is the item title, then an empty line, then the song name that the
        // status page body ends with, joined with the platform line separator.
        final String br = System.getProperty("line.separator");
        assertEquals("Radio" + br + br + "Artist - Song", text(dialog, R.id.title_text));
        // Only the presence of 128 from the status body is checked, not the whole text.
        assertTrue(text(dialog, R.id.shoutcast_text).contains("128"));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void fileShowsItsTags() throws IOException {
        // Metadata is registered under the same path that the AudioItem uses, so the retriever
        // shadow returns Artist and Album for that file.
        final DataSource file = DataSource.toDataSource("/sdcard/a.mp3");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        launchWith(new AudioItem("/sdcard/a.mp3", "File", "Tagged", AudioItem.TrackType.FILE));
        final Dialog dialog = trackInfo(0);
        assertEquals("File", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheItemAlone() throws IOException {
        // Even though this asset cannot be opened, the dialog still shows with the item's own
        // title, and the tag and status views stay hidden.
        launchWith(new AudioItem("missing.wav", "Asset", "Not bundled", AudioItem.TrackType.ASSET));
        final Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Asset", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void noItemGivesAToast() {
        launch();
        // showDialog(3) is called without a row being picked first, and the expected answer is the
        // unable_to_get_track_info toast rather than a dialog.
        activity.showDialog(3);
        idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
