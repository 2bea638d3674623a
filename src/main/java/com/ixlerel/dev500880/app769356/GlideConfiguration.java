package com.ixlerel.dev500880.app769356;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Provides control over the configuration Glide uses.
 */
public class GlideConfiguration implements GlideModule {

    /**
     * Only this one option is set. Everything else keeps the builder's own value.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // prefer ARGB_8888 bitmaps for higher quality
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
