package com.solnorel.kenari.f1.id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs Audio298122 as the device would: its player and cache services bound, and the intents it
 * starts handed to its playlist manager, the player and the cache. The screen's http://localhost
 * addresses are answered by a server on 127.0.0.1 that LocalhostProxy routes them to.
 */
final class Audio298122Rig {

    static final String TRACK = "http://localhost/Audio298122/track.mp3";
    static final String LIVE = "http://localhost/Audio298122/live";

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    /** Bodies the server answers, by path; audio paths are served as audio/mpeg. */
    final Map<String, String> pages = new HashMap<>();
    /** Started intents for the other services (downloads, cache index files), in order. */
    final List<Intent> others = new ArrayList<>();
    final HttpServer server;
    final AudioService player;
    final AudioCacheService cache;
    final Audio298122_PlaylistManager manager;
    ActivityController<Audio298122> controller;
    Audio298122 screen;

    Audio298122Rig() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // static state that earlier tests in this class loader may have left
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio298122_cache.dat", null);
        Audio298122_PlaylistManager.setCurrentPlaylist(null);
        for (final String track : new String[] {TRACK, LIVE}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track),
                    new ShadowMediaPlayer.MediaInfo(185000, 0));
        }
        pages.put("/Audio298122/playlist.m3u", "#EXTM3U\n#EXTINF:95,Listed song\nlisted.mp3\n");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final String page = pages.get(path);
            final byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".mp3") ? "audio/mpeg" : "text/plain");
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        LocalhostProxy.route(server);

        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        manager = Robolectric.buildService(Audio298122_PlaylistManager.class).create().get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Starts the screen and lets its manager load, then expand, its playlist. */
    Audio298122 launch() {
        controller = Robolectric.buildActivity(Audio298122.class).setup();
        screen = controller.get();
        run();
        return screen;
    }

    /** Plays the row at position as a tap does. */
    void play(final int position) {
        row(position).performClick();
        run();
    }

    /** Hands every started intent to its service, until the app has nothing more to do. */
    void run() {
        while (step()) {
            idle();
        }
    }

    /** Hands the next started intent to its service; false when there is none. */
    boolean step() {
        idle();
        final Intent intent = shadowApp.getNextStartedService();
        if (intent == null) {
            return false;
        }
        final String service = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (service.equals(Audio298122_PlaylistManager.class.getName())) {
            manager.onHandleIntent(intent);
        } else if (service.equals(AudioService.class.getName())) {
            player.onStartCommand(intent, 0, 1);
        } else {
            others.add(intent);
        }
        idle();
        return true;
    }

    /** The row's context menu entry with this title, chosen; false when the menu lacks it. */
    boolean choose(final int position, final int titleRes) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        final String title = screen.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
                run();
                return true;
            }
        }
        return false;
    }

    /** Clicks a view of the screen, then lets the app work. */
    void click(final int id) {
        screen.findViewById(id).performClick();
        run();
    }

    /** Chooses an options menu entry, then lets the app work. */
    void menu(final int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The row of the track at position, laid out. */
    View row(final int position) {
        final RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles the list shows. */
    List<String> rows() {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    String text(final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // the services stay registered for broadcasts until destroyed, also in later tests
        manager.onDestroy();
        cache.onDestroy();
        player.onDestroy();
        LocalhostProxy.restore();
        server.stop(0);
    }
}
