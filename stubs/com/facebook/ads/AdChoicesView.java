/*
 * Stand-in for Facebook Audience Network (audience-network-sdk 4.x) AdChoicesView, which Maven
 * Central does not serve.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * The AdChoices mark shown in a corner of a native ad.
 */
public class AdChoicesView extends TextView {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandOnClick) {
        super(context);
        setText("AdChoices");
        setTextSize(10);
        setTextColor(Color.DKGRAY);
    }
}
