/*
 * A Glide module that sets the preferred decode format to ARGB_8888, 32 bits per pixel with alpha,
 * and registers no components of its own.
 */
package com.solnorel.kenari.f1.id;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Applies to every image decode that Glide performs with these options.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
