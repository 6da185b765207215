package com.solnorel.kenari.f1.id;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Audio playback service. This first form holds only what the playlist managers call; the full
 * service replaces it.
 */
public class AudioService extends Service {

    /**
     * Player state, copied onto a playlist so the screens can show its rows.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Told by a playlist manager that a saved playlist was loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Told by a playlist manager that a playlist was expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
