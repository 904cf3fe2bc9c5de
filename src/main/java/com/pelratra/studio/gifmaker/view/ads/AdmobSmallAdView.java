/*
 * Shows a small AdMob native ad that keeps itself fresh. loadAd stores its listener and requests
 * an ad for the dialog unit named in RemoteConfig. bindAdmobSmallAd then fills the headline, body,
 * button and icon before making the ad container visible. Each load or failure arms refreshTask
 * two minutes out; the task reloads with the stored listener if the view is on screen, and
 * otherwise waits another two minutes. A click cancels the pending timer and reloads at once, and
 * detaching from the window cancels the timer as well.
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
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.util.RemoteConfig;

public class AdmobSmallAdView extends BaseAdView {
    private UnifiedNativeAdView nativeAdView;
    /**
     * The last listener passed to loadAd. The refresh task and the click reload reuse it.
     */
    private AdEventListener listener;

    public AdmobSmallAdView(Context context) {
        super(context);
    }

    /**
     * Rechecks visibility at each tick, so a hidden view keeps its timer alive but requests no ads
     * until it is shown again.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (isShown()) {
                loadAd(listener);
            } else {
                scheduleRefresh();
            }
        }
    };

    private void scheduleRefresh() {
        // 2 * 60 * 1000 = 120000 ms, which is two minutes. Each call posts another run, so a
        // pending run must be cancelled before an early reload.
        postDelayed(refreshTask, 2 * 60 * 1000);
    }

    private void bindAdmobSmallAd(UnifiedNativeAd nativeAd) {
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.native_admob_small_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.native_admob_small_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.native_admob_small_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.native_admob_small_icon));

        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
        ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
        NativeAd.Image icon = nativeAd.getIcon();
        // Uses the first main image when there is no icon.
        if (icon == null && nativeAd.getImages() != null && nativeAd.getImages().size() > 0) {
            icon = nativeAd.getImages().get(0);
        }
        if (icon != null) {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(icon.getDrawable());
            // An earlier ad without an icon hid the view.
            nativeAdView.getIconView().setVisibility(VISIBLE);
        } else {
            nativeAdView.getIconView().setVisibility(GONE);
        }
        nativeAdView.setNativeAd(nativeAd);
        // The container is made visible only once an ad is bound.
        nativeAdView.setVisibility(VISIBLE);
    }

    @Override
    protected void initView(Context context) {
        View parent = inflate(context, R.layout.native_admob_small, this);
        nativeAdView = parent.findViewById(R.id.native_admob_small_content);
    }

    @Override
    public void loadAd(final AdEventListener listener) {
        this.listener = listener;
        AdLoader.Builder builder = new AdLoader.Builder(
                getContext(),
                RemoteConfig.getInstance().getString(RemoteConfig.nativeAdmobDialogSmallUnitKey));

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd adData) {
                bindAdmobSmallAd(adData);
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
                // Cancels the waiting refresh before reloading, so the new load's own
                // scheduleRefresh does not leave two timers running.
                removeCallbacks(refreshTask);
                // Reloads with the field, which holds the listener from the latest loadAd call.
                // The notification below uses the listener this load was given, and the two differ
                // if loadAd was called again in between.
                loadAd(AdmobSmallAdView.this.listener);
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load still arms the timer, so the view retries every two minutes.
                scheduleRefresh();
                if (listener != null) {
                    listener.onAdFailedToLoad();
                }
            }

            @Override
            public void onAdLoaded() {
                scheduleRefresh();
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        }).build().loadAd(AdManager.buildAdRequest());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the refresh loop once the view leaves the window.
        removeCallbacks(refreshTask);
    }
}
