package com.solnorel.kenari.f1.id;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the screen set its content through the
 * setContentView() hook and sets up the toolbar, which is the theme's action bar. Once the
 * screen's own onCreate is done, the toolbar colour is handed to onToolbarSwatchReady and
 * onDelayedAdLoad follows on the next pass of the main loop. The toolbar shows an up arrow when
 * the screen is a detail screen or one of its parent screens is reachable; the arrow returns to
 * the first such parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Looks up a screen's parents among the class names the screen lists in
     * getParentClassNamesArray.
     */
    public static class ParentChecker {

        /**
         * True when one of the screen's parent class names names another activity of this app.
         * navigationStyle names the app's navigation style; every style reaches its parents the
         * same way here.
         */
        public boolean isReachable(final Activity activity, final String navigationStyle) {
            return getParentClass(activity) != null;
        }

        /** The first listed parent that is an activity other than this one, or null. */
        static Class<?> getParentClass(final Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (final String name : names) {
                try {
                    final Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not a class of this build
                }
            }
            return null;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        final ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // no palette is taken from art here: the toolbar's own colour is the swatch
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Shows the title on the toolbar. */
    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The options menu of a screen that has inflated its own items into menu. showAppItems asks
     * for app-wide items besides; this app has none.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
                                          final boolean showAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** The toolbar's up arrow returns to the parent screen, which is brought back to the top. */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final Class<?> parent = ParentChecker.getParentClass(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once after onCreate, when ads may be loaded; a screen loads its own. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; called by onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    /** A detail screen always shows the up arrow. */
    protected abstract boolean isDetailActivity();

    /** False hides the toolbar. */
    protected abstract boolean isToolbarEnabled();

    /** True when the screen sets the window colours itself; the theme's stay otherwise. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True when a parent screen can be reached by the up arrow. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens that are this one's parents, nearest first. */
    public abstract String[] getParentClassNamesArray();

    /** The kind of screen, for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** The screen's title, for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called with the toolbar's colour once it is known, and a foreground colour for it or -1
     * for none.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int foreground);
}
