/*
 * Stand-in for play-services-plus PlusShare, which Maven Central does not serve. Its Builder makes
 * the share intent for the Google+ app from what it is given.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sharing to Google+.
 */
public final class PlusShare {

    /**
     * Package of the Google+ app, which receives the share.
     */
    private static final String PLUS_PACKAGE = "com.google.android.apps.plus";

    private PlusShare() {
    }

    /**
     * Builds an ACTION_SEND intent addressed to the Google+ app.
     */
    public static class Builder {

        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public Builder(Context context) {
            intent.setPackage(PLUS_PACKAGE);
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        /**
         * Attaches a media file; the receiving app may read it.
         */
        public Builder setStream(Uri streamUri) {
            intent.putExtra(Intent.EXTRA_STREAM, streamUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return this;
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Intent getIntent() {
            return new Intent(intent);
        }
    }
}
