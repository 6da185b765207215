package com.solnorel.kenari.f1.id;

import android.content.Context;

/**
 * The app's name, as the screens put it into shared text.
 */
final class AppName {

    private AppName() {
    }

    /** The string resource of the app's label. */
    static int getNameResId(final Context context) {
        final int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The name held by the string resource nameResId. */
    static String getName(final Context context, final int nameResId) {
        return context.getString(nameResId);
    }
}
