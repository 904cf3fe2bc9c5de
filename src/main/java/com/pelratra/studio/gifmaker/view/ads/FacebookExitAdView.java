/*
 * Shows one Audience Network native ad on the exit screen. initView keeps the context and inflates
 * the layout; loadAd registers a test device, creates a NativeAd for the unit from RemoteConfig
 * and starts the request. On success the listener looks up the layout's views, fills the title,
 * social context, body and button, and downloads the icon. It then adds a new MediaView and
 * AdChoices view, registers the title and button as click targets, and reports onAdLoaded. Errors
 * are logged and reported as failures.
 */
package com.pelratra.studio.gifmaker.view.ads;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.util.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

public class FacebookExitAdView extends BaseAdView {

    /**
     * Assigned in initView while the super constructor runs. Because the field has no initializer,
     * that value is kept.
     */
    private Context context;

    public FacebookExitAdView(Context context) {
        super(context);
    }

    @Override
    protected void initView(Context context) {
        this.context = context;
        inflate(context, R.layout.native_fb_exit_ads, this);
    }

    @Override
    public void loadAd(final AdEventListener listener) {
        // Runs on every loadAd call, before the request is built.
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_1");

        final com.facebook.ads.NativeAd nativeAd = new com.facebook.ads.NativeAd(context,
                RemoteConfig.getInstance().getString(RemoteConfig.nativeFbAdUnitKey));

        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Errors are logged and reported with no retry.
                Logger.logInfo("Native exit onError " + adError.getErrorMessage());
                if (listener != null) {
                    listener.onAdFailedToLoad();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Logger.logVerbose("Native exit Loaded");
                // Create native UI using the ad metadata.
                ImageView nativeAdIcon = findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = findViewById(R.id.native_ad_title);

                // Add the media view to its container
                FrameLayout nativeAdMedia = findViewById(R.id.native_ad_media);
                // A new MediaView is created and added to the container on each successful load.
                MediaView nativeAdMediaView = new MediaView(context);
                nativeAdMedia.addView(nativeAdMediaView);

                TextView nativeAdSocialContext = findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = findViewById(R.id.native_ad_body);
                Button nativeAdCallToAction = findViewById(R.id.native_ad_call_to_action);

                // Set the Text.
                nativeAdTitle.setText(nativeAd.getAdTitle());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                nativeAdBody.setText(nativeAd.getAdBody());

                // Download and display the ad icon.
                NativeAd.Image adIcon = nativeAd.getAdIcon();
                // The SDK fetches the icon image into the view itself.
                NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                // Download and display the cover image.
                nativeAdMediaView.setNativeAd(nativeAd);

                // Add adChoices icon
                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                com.facebook.ads.AdChoicesView adChoicesView = new com.facebook.ads.AdChoicesView(context, nativeAd, true);
                adChoicesContainer.addView(adChoicesView);

                // Register the Title and CTA button to listen for clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);
                // Only the title and button react to clicks, but the whole native_ad_unit view is
                // registered as the ad's container.
                nativeAd.registerViewForInteraction(findViewById(R.id.native_ad_unit), clickableViews);

                // Reported only after the views are filled.
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            // Impressions are not passed on, since AdEventListener has no callback for them.
            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        nativeAd.loadAd();
    }
}
