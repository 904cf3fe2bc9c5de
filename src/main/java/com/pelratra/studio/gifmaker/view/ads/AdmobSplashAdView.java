/*
 * Shows one AdMob native ad in the splash layout. initView, run from the BaseAdView constructor,
 * inflates the layout and keeps its ad container. loadAd requests an ad with muted video, and
 * bindAdmobSplashAd fills headline, body, button, icon and either the video slot or the main image
 * slot. The AdListener only relays click, load and failure events to the optional listener, and no
 * refresh is scheduled.
 */
package com.pelratra.studio.gifmaker.view.ads;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.util.RemoteConfig;

/**
 * Native AdMob ad for the splash screen. This is a single request per loadAd call with no
 * refresh. The listener may be null.
 */
public class AdmobSplashAdView extends BaseAdView {

    /**
     * Assigned in initView during the super constructor. It has no initializer, since Java would
     * run one afterwards and null this value.
     */
    private UnifiedNativeAdView nativeAdView;

    public AdmobSplashAdView(Context context) {
        super(context);
    }

    private void bindAdmobSplashAd(UnifiedNativeAd nativeAd) {
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.native_splash_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.native_splash_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.native_splash_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.native_splash_icon));

        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
        ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
        // With no icon, the first main image takes its place. An ad with no icon and two images
        // shows image 0 as the icon. If neither exists, the icon view is set to GONE.
        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null && nativeAd.getImages() != null && nativeAd.getImages().size() > 0) {
            icon = nativeAd.getImages().get(0);
        }
        if (icon != null) {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(icon.getDrawable());
        } else {
            nativeAdView.getIconView().setVisibility(GONE);
        }

        MediaView mainVideoView = nativeAdView.findViewById(R.id.native_splash_media_view);
        ImageView mainImageView = nativeAdView.findViewById(R.id.native_splash_main_image_view);
        // Video ads keep the MediaView and hide the still image. Other ads keep the ImageView,
        // hide the MediaView and pass their images to AdImageLoader.
        if (nativeAd.getVideoController().hasVideoContent()) {
            nativeAdView.setMediaView(mainVideoView);
            mainImageView.setVisibility(GONE);
        } else {
            nativeAdView.setImageView(mainImageView);
            mainVideoView.setVisibility(GONE);
            AdImageLoader.load(getContext(), mainImageView, nativeAd.getImages());
        }
        // Attached only after all asset views are assigned and filled.
        nativeAdView.setNativeAd(nativeAd);
    }

    @Override
    protected void initView(Context context) {
        View parent = inflate(context, R.layout.native_admob_splash, this);
        nativeAdView = parent.findViewById(R.id.native_splash_content);
    }

    @Override
    public void loadAd(AdEventListener listener) {
        // The splash ad unit id is read from RemoteConfig on every call.
        AdLoader.Builder builder = new AdLoader.Builder(
                getContext(),
                RemoteConfig.getInstance().getString(RemoteConfig.nativeAdmobSplashUnitKey));

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd adData) {
                bindAdmobSplashAd(adData);
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);

        builder.withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (listener != null) {
                    listener.onAdFailedToLoad();
                }
            }

            @Override
            public void onAdLoaded() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        }).build().loadAd(AdManager.buildAdRequest());
    }
}
