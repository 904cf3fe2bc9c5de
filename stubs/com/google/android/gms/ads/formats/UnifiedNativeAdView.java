/*
 * Stand-in for Google Mobile Ads (play-services-ads 17.x) formats.UnifiedNativeAdView, which Maven
 * Central does not serve.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root view of a native ad layout. The app registers its asset views, fills them, then calls
 * setNativeAd, which makes clicks on those views reach the ad's AdListener (onAdClicked).
 */
public class UnifiedNativeAdView extends FrameLayout {

    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;
    private View imageView;
    private MediaView mediaView;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setImageView(View view) {
        imageView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    /**
     * Binds the ad to the registered asset views: a click on any of them is reported to the ad.
     */
    public void setNativeAd(final UnifiedNativeAd nativeAd) {
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                nativeAd.recordClick();
            }
        };
        View[] assetViews = {headlineView, bodyView, callToActionView, iconView, imageView, mediaView};
        for (View assetView : assetViews) {
            if (assetView != null) {
                assetView.setOnClickListener(clickListener);
            }
        }
    }
}
