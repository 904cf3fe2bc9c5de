/*
 * Stand-in for Google Mobile Ads (play-services-ads 17.x) VideoController, which Maven Central
 * does not serve.
 */
package com.google.android.gms.ads;

/**
 * Controls the video of an ad. The stand-in's ads are made of an image and text only.
 */
public final class VideoController {

    private final boolean videoContent;

    public VideoController(boolean videoContent) {
        this.videoContent = videoContent;
    }

    /**
     * Whether the ad has video content.
     */
    public boolean hasVideoContent() {
        return videoContent;
    }
}
