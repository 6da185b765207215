package com.solnorel.kenari.f1.id;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours of the toolbar theme, for the playback controls that sit under the toolbar.
 */
final class ThemeUtils {

    /** Alpha of the foreground colours, as the screens' default 0xdfffffff. */
    private static final int FOREGROUND_ALPHA = 0xdf;

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme refers to, or 0 when it is not set. */
    static int getAttrValue(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The toolbar colour (colorPrimary) as the context shows it under the theme themeResId. */
    static int getThemeResource(final Context context, final int themeResId) {
        return getAttrColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /** White on a dark colour, black on a light one, both at the foreground alpha. */
    static int getForegroundColor(final int color) {
        final double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        final int rgb = luminance < 128 ? Color.WHITE : Color.BLACK;
        return (FOREGROUND_ALPHA << 24) | (rgb & 0xffffff);
    }

    /** color and foreground mixed half and half: a dimmer foreground for inactive controls. */
    static int blend(final int color, final int foreground) {
        return Color.argb(Color.alpha(foreground),
                (Color.red(color) + Color.red(foreground)) / 2,
                (Color.green(color) + Color.green(foreground)) / 2,
                (Color.blue(color) + Color.blue(foreground)) / 2);
    }

    /** The colour an attribute of the context's theme gives, or 0 when it is not set. */
    static int getAttrColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
