/*
 * Runs three startup pieces under Robolectric: the store link helper falling back from a market:
 * intent to a web page, a RecyclerView subclass that drops its adapter when removed from its
 * window, and the Glide module declared in the manifest. Each test builds its objects from the
 * application or a freshly set-up activity, and the tests share no state.
 */
package com.solnorel.kenari.f1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void marketLinkOpensStoreThenWebPage() {
        // With activity checking off, Robolectric records every started intent, so the first call
        // is expected to start the market: URI.
        new Market241872().runIntent(context);
        final ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        assertEquals("market://details?id=com.solnorel.kenari.f1.id",
                app.getNextStartedActivity().getDataString());

        // With checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException; only the web URL is given a ResolveInfo, so the second call
        // has to fall back to it.
        app.checkActivities(true);
        Shadows.shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                        "http://play.google.com/store/apps/details?id=com.solnorel.kenari.f1.id")),
                new android.content.pm.ResolveInfo());
        new Market241872().runIntent(context);
        assertEquals("http://play.google.com/store/apps/details?id=com.solnorel.kenari.f1.id",
                app.getNextStartedActivity().getDataString());
    }

    @Test
    public void detachedRecyclerViewReleasesItsAdapter() {
        final android.app.Activity activity = Robolectric.setupActivity(android.app.Activity.class);
        final DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // One item backed by a plain View is enough to give the list an adapter it can release.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        final FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        // Adding and then removing the view attaches it to the activity's window and detaches it
        // again; afterwards the adapter is expected to be gone.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleAndPrefersArgb8888() throws Exception {
        // Reads the GlideModule entries from the manifest meta-data; GlideConfiguration is
        // expected to be the first of them.
        final List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());
        final GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // The chosen decode format is read from GlideBuilder's private decodeFormat field by
        // reflection.
        final Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
