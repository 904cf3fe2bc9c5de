/*
 * Stand-in for Google Mobile Ads (play-services-ads 17.x) formats.MediaView, which Maven Central
 * does not serve. The stand-in's ads carry no video, so the view stays an empty frame.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows the video of a native ad inside a UnifiedNativeAdView.
 */
public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
