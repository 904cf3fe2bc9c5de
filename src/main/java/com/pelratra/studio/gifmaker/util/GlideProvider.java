package com.pelratra.studio.gifmaker.util;

import android.content.Context;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Hands out Glide's generated request API (GlideApp, GlideRequests), which this module makes
 * Glide's annotation processor generate in this package.
 */
@GlideModule
public final class GlideProvider extends AppGlideModule {

    public static GlideRequests getGlideRequests(Context context) {
        return GlideApp.with(context);
    }
}
