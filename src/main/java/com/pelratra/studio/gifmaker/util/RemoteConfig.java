/*
 * Wraps Firebase Remote Config as a shared instance that supplies ad switches and ad unit IDs by
 * key. The constructor installs defaults from R.xml.config_defaults and starts a fetch in the
 * background. Until that fetch succeeds and is activated, the getters return the defaults. The
 * public key fields name the parameters that callers pass to getBoolean, getString and getDouble.
 */
package com.pelratra.studio.gifmaker.util;

import com.pelratra.studio.gifmaker.R;

/**
 * Lấy giá trị firebase remote config
 */

public class RemoteConfig {

    private static RemoteConfig instance;
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig firebaseConfig;

    // Fields
    public static String showAdsSplashKey = "show_ads_splash";
    public static String bannerAdmobUnitKey = "banner_admob_unit";
    public static String interstitialAdmobUnitKey = "interstitial_admob_unit";
    public static String nativeAdmobSplashUnitKey = "native_admob_splash_unit";
    public static String nativeAdmobExitAdUnitKey = "native_admob_exit_ad_unit";
    public static String nativeAdmobDialogSmallUnitKey = "native_admob_dialog_small_unit";
    public static String nativeFdSplashUnitKey = "native_fd_splash_unit";
    public static String nativeFdDialogSmallUnitKey = "native_fd_dialog_small_unit";
    public static String isNativeAdmobOrFbKey = "is_native_admob_or_fb";
    public static String longTimeToShowSplashNativeKey = "long_time_to_show_splash_native";
    public static String longTimeToShowInterstitialAdsMainKey = "long_time_to_show_interstitial_ads_main";
    public static String nativeFbAdUnitKey = "native_fb_ad_unit";
    public static String triggerAdsUnitKey = "trigger_ads_unit";
    /////

    private RemoteConfig() {
        // Settings and defaults are applied before the fetch, so reads made while it is pending
        // already resolve to the XML defaults.
        firebaseConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings configSettings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        firebaseConfig.setConfigSettings(configSettings);
        firebaseConfig.setDefaults(R.xml.config_defaults);
        fetchConfig();
    }

    public static void initialize() {
        // Always builds a new wrapper, which starts another fetch even when an instance already
        // exists.
        instance = new RemoteConfig();
    }

    /**
     * Giống Singleton
     */
    public static RemoteConfig getInstance() {
        // Created lazily on first use when initialize has not run. There is no synchronization, so
        // concurrent first calls can each build an instance.
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    /**
     * Fetch config value for the first time
     */
    private void fetchConfig() {
        // A cache expiration of 0 asks the server for fresh values on every fetch instead of using
        // cached ones.
        firebaseConfig.fetch(0L).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values take effect only on success; on failure the defaults or
                    // previously activated values stay in use.
                    firebaseConfig.activateFetched();
                }
            }
        });
    }

    ///// Functions /////
    public boolean getBoolean(String key) {
        return firebaseConfig.getBoolean(key);
    }

    public String getString(String key) {
        return firebaseConfig.getString(key);
    }

    public double getDouble(String key) {
        return firebaseConfig.getDouble(key);
    }

    public boolean isNativeAdmobOrFb() {
        // The boolean stored under "is_native_admob_or_fb".
        return getBoolean(isNativeAdmobOrFbKey);
    }
}
