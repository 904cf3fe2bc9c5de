/*
 * Stand-in for Google Mobile Ads (play-services-ads 17.x) AdRequest, which Maven Central does not
 * serve. Nothing is fetched from the network.
 */
package com.google.android.gms.ads;

/**
 * One ad request. It carries no targeting: the ad made for it comes from the unit id of the view
 * or loader that sends it.
 */
public class AdRequest {

    /**
     * Error code given to onAdFailedToLoad when the request has no ad unit id.
     */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
