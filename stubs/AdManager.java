/*
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and shows nothing in
 * the ad layout. It holds only the members that the screens call.
 */
package com.solnorel.kenari.f1.id;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into adLayout; loads none. */
    static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
    }

    /** Would refresh the ads of a screen that comes back; there are none. */
    static void onActivityRestart() {
    }
}
