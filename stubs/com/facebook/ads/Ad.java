/*
 * Stand-in for Facebook Audience Network (audience-network-sdk 4.x) Ad, which Maven Central does
 * not serve.
 */
package com.facebook.ads;

/**
 * An Audience Network ad, as handed to AdListener.
 */
public interface Ad {

    void loadAd();
}
