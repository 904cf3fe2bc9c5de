/*
 * Stand-in for Facebook Audience Network (audience-network-sdk 4.x) AdSettings, which Maven
 * Central does not serve.
 */
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings of the ads SDK. The stand-in keeps the test devices it is given; its ads are the same
 * for every device.
 */
public class AdSettings {

    private static final Set<String> testDevices = new HashSet<>();

    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }
}
