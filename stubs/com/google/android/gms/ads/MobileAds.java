/*
 * Stand-in for Google Mobile Ads (play-services-ads 17.x) MobileAds, which Maven Central does not
 * serve. Nothing is fetched from the network.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Entry point of the ads SDK. The stand-in keeps the application id it is given.
 */
public class MobileAds {

    private static String applicationId;

    private MobileAds() {
    }

    /**
     * Keeps the AdMob application id. Ads load without it, as they do in the real SDK.
     */
    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }
}
