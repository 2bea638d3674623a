package com.ixlerel.dev500880.app769356;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Provides control over the configuration Glide uses.
 */
public class GlideConfiguration implements a {

    /**
     * Only this one option is set. Everything else keeps the builder's own value.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // prefer ARGB_8888 bitmaps for higher quality
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
