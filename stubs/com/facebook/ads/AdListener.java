/*
 * Stand-in for Facebook Audience Network (audience-network-sdk 4.x) AdListener, which Maven
 * Central does not serve.
 */
package com.facebook.ads;

/**
 * Receives the events of an ad, on the main thread.
 */
public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
