package com.dalrinor.albumdangdutterpopuler;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decoding prefers four-byte ARGB_8888 pixels. This is a preference, not a guarantee.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
