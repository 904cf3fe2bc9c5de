/*
 * Stand-in for Firebase Remote Config (firebase-config) FirebaseRemoteConfigSettings, which Maven
 * Central does not serve.
 */
package com.google.firebase.remoteconfig;

/**
 * Settings of Remote Config.
 */
public class FirebaseRemoteConfigSettings {

    private final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(Builder builder) {
        developerModeEnabled = builder.developerModeEnabled;
    }

    public static class Builder {

        private boolean developerModeEnabled;

        /**
         * Developer mode lifts the fetch throttling of the real service. The stand-in's fetch
         * never reaches a server, so it only keeps the flag.
         */
        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
