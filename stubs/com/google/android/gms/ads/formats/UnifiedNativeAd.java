/*
 * Stand-in for Google Mobile Ads (play-services-ads 17.x) formats.UnifiedNativeAd, which Maven
 * Central does not serve. Nothing is fetched from the network: the ad is made from the request,
 * with the ad unit id as headline and a plain placeholder image as icon and main image.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.ArrayList;
import java.util.List;

/**
 * A native ad delivered by AdLoader. UnifiedNativeAdView.setNativeAd shows it and reports clicks
 * on its asset views to the loader's AdListener.
 */
public class UnifiedNativeAd {

    private static final int PLACEHOLDER_COLOR = 0xFF4285F4;

    private final String headline;
    private final NativeAd.Image icon;
    private final List<NativeAd.Image> images = new ArrayList<>();
    private final VideoController videoController = new VideoController(false);
    private final AdListener adListener;

    /**
     * Makes the ad for one request of the given unit.
     */
    public UnifiedNativeAd(Context context, String adUnitId, AdListener adListener) {
        this.headline = adUnitId;
        this.adListener = adListener;
        float density = context.getResources().getDisplayMetrics().density;
        icon = new NativeAd.Image(placeholder((int) (48 * density), (int) (48 * density)), null);
        images.add(new NativeAd.Image(placeholder((int) (320 * density), (int) (180 * density)), null));
    }

    private static GradientDrawable placeholder(int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(PLACEHOLDER_COLOR);
        drawable.setSize(width, height);
        return drawable;
    }

    public String getHeadline() {
        return headline;
    }

    /**
     * The request gives no body text.
     */
    public String getBody() {
        return null;
    }

    /**
     * The word on the call-to-action button.
     */
    public String getCallToAction() {
        return "Open";
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public List<NativeAd.Image> getImages() {
        return images;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    /**
     * Called by UnifiedNativeAdView when one of the ad's asset views is clicked.
     */
    void recordClick() {
        if (adListener != null) {
            adListener.onAdClicked();
        }
    }

    /**
     * Receives the ads an AdLoader loads.
     */
    public interface OnUnifiedNativeAdLoadedListener {

        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
