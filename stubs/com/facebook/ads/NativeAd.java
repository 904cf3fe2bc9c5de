/*
 * Stand-in for Facebook Audience Network (audience-network-sdk 4.x) NativeAd, which Maven Central
 * does not serve. Nothing is fetched from the network: a load delivers an ad made from the
 * request, with the placement id as title and a plain placeholder image as icon and cover.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * A native ad for one placement. loadAd() delivers it to the AdListener on the main thread;
 * registerViewForInteraction makes clicks on the given views reach onAdClicked.
 */
public class NativeAd implements Ad {

    private static final int PLACEHOLDER_COLOR = 0xFF3B5998;

    private final Context context;
    private final String placementId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;
    private Image adIcon;
    private Image adCoverImage;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads the ad. A placement without an id gets no fill (onError).
     */
    @Override
    public void loadAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    if (adListener != null) {
                        adListener.onError(NativeAd.this,
                                new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                    }
                    return;
                }
                float density = context.getResources().getDisplayMetrics().density;
                adIcon = new Image(placeholder((int) (48 * density), (int) (48 * density)));
                adCoverImage = new Image(placeholder((int) (320 * density), (int) (180 * density)));
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    private static GradientDrawable placeholder(int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(PLACEHOLDER_COLOR);
        drawable.setSize(width, height);
        return drawable;
    }

    public String getAdTitle() {
        return loaded ? placementId : null;
    }

    /**
     * The request gives no body text.
     */
    public String getAdBody() {
        return null;
    }

    /**
     * The word on the call-to-action button.
     */
    public String getAdCallToAction() {
        return loaded ? "Open" : null;
    }

    /**
     * The request gives no social context.
     */
    public String getAdSocialContext() {
        return null;
    }

    public Image getAdIcon() {
        return adIcon;
    }

    /**
     * The main image, shown by MediaView.
     */
    Image getAdCoverImage() {
        return adCoverImage;
    }

    /**
     * Shows the image in the view. The stand-in's images are local, so nothing is downloaded.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        imageView.setImageDrawable(image != null ? image.drawable : null);
    }

    /**
     * Makes clicks on the given views reach the listener's onAdClicked; the ad's impression is
     * logged once it is registered.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        };
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(clickListener);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onLoggingImpression(NativeAd.this);
                }
            }
        });
    }

    /**
     * An image asset of the ad.
     */
    public static class Image {

        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }
    }
}
