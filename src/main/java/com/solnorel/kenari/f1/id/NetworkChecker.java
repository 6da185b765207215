package com.solnorel.kenari.f1.id;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network is up. AudioCacheService hands it the application context when it
 * is created.
 */
public final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(final Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * @return true when a network connection is up.
     */
    public static boolean isAvailable() {
        if (appContext == null) {
            return false;
        }
        final ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
