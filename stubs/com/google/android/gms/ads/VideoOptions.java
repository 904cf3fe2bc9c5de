/*
 * Stand-in for Google Mobile Ads (play-services-ads 17.x) VideoOptions, which Maven Central does
 * not serve.
 */
package com.google.android.gms.ads;

/**
 * Video settings of native ads. The stand-in's ads carry no video, so the setting is only kept.
 */
public final class VideoOptions {

    private final boolean startMuted;

    private VideoOptions(Builder builder) {
        startMuted = builder.startMuted;
    }

    public static final class Builder {

        private boolean startMuted = true;

        public Builder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(this);
        }
    }
}
