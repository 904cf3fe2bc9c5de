package com.pelratra.studio.gifmaker.util;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pelratra.studio.gifmaker.billing.BillingManager;
import com.pelratra.studio.gifmaker.view.ads.AdmobSmallAdView;
import com.pelratra.studio.gifmaker.view.ads.AdmobSplashAdView;
import com.pelratra.studio.gifmaker.view.ads.BaseAdView;
import com.pelratra.studio.gifmaker.view.ads.FacebookSmallAdView;
import com.pelratra.studio.gifmaker.view.ads.FacebookSplashAdView;

/**
 * Holds whether ads are on (off for premium users) and hands out the banners, the splash ad and the
 * interstitial. With ads off nothing is requested or shown.
 */
public class AdManager {

    private static AdManager instance;

    /**
     * Ads on: false for premium users. Read from the billing status in initialize and set by
     * BillingManager afterwards.
     */
    public boolean adsEnabled = true;

    /**
     * Ads on and reachable (a network is connected); the splash screen asks for an ad only then.
     */
    public boolean adsAvailable;

    private Context context;
    private InterstitialAd interstitialAd;
    private OnAdClosedListener closedListener;

    public interface OnAdClosedListener {
        void onAdFinished();
    }

    /**
     * The instance exists before initialize, because BillingManager may report the premium status
     * first.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Reads the premium status and, while ads are on, preloads the first interstitial.
     */
    public static void initialize(Context context) {
        AdManager manager = getInstance();
        manager.context = context.getApplicationContext();
        manager.setAdsEnabled(!BillingManager.getInstance(manager.context).isPremium());
    }

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
        adsAvailable = enabled && context != null && NetworkUtils.isNetworkConnected(context);
        if (interstitialAd == null) {
            loadInterstitial();
        }
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Loads a banner into the given AdView, with the banner unit from remote config.
     */
    public void loadAdView(AdView adView) {
        if (!adsEnabled) return;
        adView.setAdUnitId(RemoteConfig.getInstance().getString(RemoteConfig.bannerAdmobUnitKey));
        adView.loadAd(buildAdRequest());
    }

    private void loadInterstitial() {
        if (!adsEnabled || context == null) return;
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(RemoteConfig.getInstance().getString(RemoteConfig.interstitialAdmobUnitKey));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // A shown interstitial cannot be shown again, so the next one is requested.
                    OnAdClosedListener listener = closedListener;
                    closedListener = null;
                    loadInterstitial();
                    if (listener != null) {
                        listener.onAdFinished();
                    }
                }
            });
        }
        interstitialAd.loadAd(buildAdRequest());
    }

    /**
     * Shows the loaded interstitial and calls the listener (may be null) after it closes. With ads
     * off or no ad loaded the listener is called at once and the next ad is requested.
     */
    public void showInterstitial(OnAdClosedListener listener) {
        if (adsEnabled && interstitialAd != null && interstitialAd.isLoaded()) {
            closedListener = listener;
            interstitialAd.show();
            return;
        }
        if (listener != null) {
            listener.onAdFinished();
        }
        loadInterstitial();
    }

    /**
     * The native splash ad, AdMob or Audience Network as remote config says; not loaded yet.
     */
    public static BaseAdView createSplashAd(Context context) {
        if (RemoteConfig.getInstance().isNativeAdmobOrFb()) {
            return new AdmobSplashAdView(context);
        }
        return new FacebookSplashAdView(context);
    }

    /**
     * Puts a small native ad (AdMob or Audience Network as remote config says) into the layout and
     * loads it. Nothing happens while ads are off.
     */
    public void showBanner(RelativeLayout layout) {
        if (!adsEnabled) return;
        BaseAdView adView = RemoteConfig.getInstance().isNativeAdmobOrFb()
                ? new AdmobSmallAdView(layout.getContext()) : new FacebookSmallAdView(layout.getContext());
        // A second call (a refresh) replaces the earlier ad.
        layout.removeAllViews();
        layout.addView(adView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        adView.loadAd(null);
    }
}
