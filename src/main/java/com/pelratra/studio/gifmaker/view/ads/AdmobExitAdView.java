/*
 * Shows one AdMob native ad in an exit-screen layout. initView runs from the BaseAdView
 * constructor; it inflates the layout and keeps the ad container. loadAd then builds an AdLoader
 * for the ad unit read from RemoteConfig, with video set to start muted. When an ad arrives,
 * bindAdmobExitAd fills the headline, body, button, icon and either the video slot or the image
 * slot. A separate AdListener forwards click, load and failure events to the caller's listener,
 * and nothing reloads unless loadAd is called again.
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
 * Native AdMob ad for the exit screen. Each loadAd call requests one ad and never refreshes. The
 * listener may be null.
 */
public class AdmobExitAdView extends BaseAdView {

    /**
     * Set in initView while the super constructor runs. It has no initializer, because Java would
     * run one afterwards and reset the field to null.
     */
    private UnifiedNativeAdView nativeAdView;

    public AdmobExitAdView(Context context) {
        super(context);
    }

    /**
     * Registers each asset view with the ad container before filling it, so the SDK knows which
     * view holds which asset.
     */
    private void bindAdmobExitAd(UnifiedNativeAd nativeAd) {
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.native_admob_exit_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.native_admob_exit_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.native_admob_exit_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.native_admob_exit_icon));

        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
        ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
        // Falls back to the first main image when the ad has no icon. For example, an ad with no
        // icon and three images shows image 0 in the icon slot. With neither, the icon view is
        // removed from the layout with GONE.
        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null && nativeAd.getImages() != null && nativeAd.getImages().size() > 0) {
            icon = nativeAd.getImages().get(0);
        }
        if (icon != null) {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(icon.getDrawable());
        } else {
            nativeAdView.getIconView().setVisibility(GONE);
        }


        MediaView mainVideoView = nativeAdView.findViewById(R.id.native_admob_exit_media_view);
        ImageView imageView = nativeAdView.findViewById(R.id.native_admob_exit_image_view);
        // Only one of the two main slots stays. Video ads get the MediaView and the ImageView is
        // hidden. Other ads get the ImageView, the MediaView is hidden, and their image list goes
        // to AdImageLoader.
        if (nativeAd.getVideoController().hasVideoContent()) {
            nativeAdView.setMediaView(mainVideoView);
            imageView.setVisibility(GONE);
        } else {
            nativeAdView.setImageView(imageView);
            mainVideoView.setVisibility(GONE);
            AdImageLoader.load(getContext(), imageView, nativeAd.getImages());
        }
        // Done last, after every asset view is set and filled.
        nativeAdView.setNativeAd(nativeAd);
    }

    @Override
    protected void initView(Context context) {
        View parent = inflate(context, R.layout.native_admob_exit_ads, this);
        nativeAdView = parent.findViewById(R.id.native_admob_exit_content);
    }

    @Override
    public void loadAd(AdEventListener listener) {
        AdLoader.Builder builder = new AdLoader.Builder(
                getContext(),
                RemoteConfig.getInstance().getString(RemoteConfig.nativeAdmobExitAdUnitKey));

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd adData) {
                bindAdmobExitAd(adData);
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
                // The error code is not passed on; listeners only learn that the load failed.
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
