/*
 * Stand-in for Google Mobile Ads (play-services-ads 17.x) AdListener, which Maven Central does not
 * serve. Only the callbacks the app overrides are declared.
 */
package com.google.android.gms.ads;

/**
 * Receives the events of a banner, interstitial or native ad. Every callback does nothing unless
 * overridden, as in the real SDK. They are called on the main thread.
 */
public abstract class AdListener {

    /**
     * An ad finished loading.
     */
    public void onAdLoaded() {
    }

    /**
     * An ad request failed, with one of the AdRequest error codes.
     */
    public void onAdFailedToLoad(int errorCode) {
    }

    /**
     * The user clicked the ad.
     */
    public void onAdClicked() {
    }

    /**
     * A full-screen ad was closed and the user is back in the app.
     */
    public void onAdClosed() {
    }
}
