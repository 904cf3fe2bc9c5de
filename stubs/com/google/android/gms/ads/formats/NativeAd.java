/*
 * Stand-in for Google Mobile Ads (play-services-ads 17.x) formats.NativeAd, which Maven Central
 * does not serve. Only its Image type is used.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Base of the native ad formats.
 */
public abstract class NativeAd {

    /**
     * An image asset of a native ad.
     */
    public static class Image {

        private final Drawable drawable;
        private final Uri uri;

        public Image(Drawable drawable, Uri uri) {
            this.drawable = drawable;
            this.uri = uri;
        }

        /**
         * The image, ready to show.
         */
        public Drawable getDrawable() {
            return drawable;
        }

        /**
         * Where the image was fetched from; null for the stand-in's local images.
         */
        public Uri getUri() {
            return uri;
        }
    }
}
