package com.solnorel.kenari.f1.id;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, or STREAM when none (or an unknown name) is stored.
     */
    public static PlayerType getPlayerType(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String name = prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name());
        for (final PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
