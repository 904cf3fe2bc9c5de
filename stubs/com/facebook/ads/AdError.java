/*
 * Stand-in for Facebook Audience Network (audience-network-sdk 4.x) AdError, which Maven Central
 * does not serve.
 */
package com.facebook.ads;

/**
 * Why an ad failed to load.
 */
public class AdError {

    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "AdError " + errorCode + ": " + errorMessage;
    }
}
