package com.solnorel.kenari.f1.id;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens a store page. Which store this build targets is a build setting: Google Play unless
 * AMAZON_BUILD or ALTERNATE_STORE_BASE is set.
 */
final class MarketLauncher {

    static final boolean AMAZON_BUILD = false;

    /** Base address of an alternate store's app pages; empty when this build has none. */
    static final String ALTERNATE_STORE_BASE = "";

    private MarketLauncher() {
    }

    static boolean isAmazonBuild() {
        return AMAZON_BUILD;
    }

    static boolean isAlternateStore() {
        return ALTERNATE_STORE_BASE.length() > 0;
    }

    /** The package named by a "details?id=" link, or "" when the link names none. */
    static String getAmazonAppId(final String installId) {
        final int start = installId.indexOf("id=");
        return start < 0 ? "" : installId.substring(start + 3);
    }

    static String getAlternateStoreLink(final Context context, final String installId) {
        return isAlternateStore() ? ALTERNATE_STORE_BASE.concat(getAmazonAppId(installId)) : null;
    }

    /** Opens the store link, else its web page, else shows that neither could be opened. */
    static void openMarketLink(final Context context, final String marketLink, final String webLink) {
        if (!view(context, marketLink) && !view(context, webLink)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(final Context context, final String link) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
