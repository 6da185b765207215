package com.solnorel.kenari.f1.id;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Glide is asked to prefer 32-bit ARGB decoding rather than a smaller pixel format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
