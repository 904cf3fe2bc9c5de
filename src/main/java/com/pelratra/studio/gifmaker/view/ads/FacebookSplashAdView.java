/*
 * Shows one Audience Network native ad on the splash screen. initView inflates the layout and
 * keeps references to the icon, title, body, media view, AdChoices container and button. loadAd
 * registers a test device and requests an ad for the splash unit from RemoteConfig. On success it
 * reports onAdLoaded first and then fills the views; errors are logged and reported as failures.
 * Nothing reloads on its own.
 */
package com.pelratra.studio.gifmaker.view.ads;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.util.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Audience Network native ad for the splash screen. It loads once per loadAd call with no
 * refresh. The listener may be null.
 */
public class FacebookSplashAdView extends BaseAdView {
    /**
     * Set in initView during the super constructor. None of these fields has an initializer, so
     * the values survive.
     */
    private ImageView iconView;
    private TextView titleView;
    private TextView bodyView;
    private MediaView mediaView;
    private FrameLayout choicesContainer;
    private Button callToActionButton;

    public FacebookSplashAdView(Context context) {
        super(context);
    }


    @Override
    protected void initView(Context context) {
        View parent = inflate(context, R.layout.native_fb_ads_splash, this);
        iconView = parent.findViewById(R.id.native_splash_icon);
        titleView = parent.findViewById(R.id.native_splash_title);
        bodyView = parent.findViewById(R.id.native_splash_body);
        mediaView = parent.findViewById(R.id.native_splash_ad_media);
        choicesContainer = parent.findViewById(R.id.native_splash_ad_choices_container);
        callToActionButton = parent.findViewById(R.id.native_splash_call_to_action);
    }

    @Override
    public void loadAd(final AdEventListener listener) {
        // Called on every loadAd, before the ad object is created.
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_2");
        final com.facebook.ads.NativeAd nativeAd = new com.facebook.ads.NativeAd(getContext(),
                RemoteConfig.getInstance().getString(RemoteConfig.nativeFdSplashUnitKey));
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Logs both the message and the error object's own string form.
                Logger.logVerbose("Fb Load error " + adError.getErrorMessage() + ", " + adError);
                if (listener != null) {
                    listener.onAdFailedToLoad();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The listener hears of the load before the views hold the ad's content.
                if (listener != null) {
                    listener.onAdLoaded();
                }
                // Set the Text.
                titleView.setText(nativeAd.getAdTitle());
                bodyView.setText(nativeAd.getAdBody());
                callToActionButton.setText(nativeAd.getAdCallToAction());

                // Download and display the ad icon.
                NativeAd.Image adIcon = nativeAd.getAdIcon();
                // The SDK downloads the icon into iconView, and the media view is given the whole
                // ad.
                NativeAd.downloadAndDisplayImage(adIcon, iconView);
                mediaView.setNativeAd(nativeAd);
                AdChoicesView adChoicesView = new com.facebook.ads.AdChoicesView(getContext(), nativeAd, true);
                // An AdChoices view is added to the container on each successful load.
                choicesContainer.addView(adChoicesView);

                // Register the title, icon, media and CTA button to listen for clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(titleView);
                clickableViews.add(iconView);
                clickableViews.add(mediaView);
                clickableViews.add(callToActionButton);
                // The whole view is the ad container passed to the SDK.
                nativeAd.registerViewForInteraction(FacebookSplashAdView.this, clickableViews);
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            // Impressions are not forwarded, since AdEventListener has no callback for them.
            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd();
    }
}
