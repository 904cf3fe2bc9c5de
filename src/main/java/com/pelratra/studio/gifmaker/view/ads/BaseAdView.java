/*
 * Base for every ad view. Its constructor calls initView before any subclass field initializer
 * runs, and callers then use loadAd, which reports results through AdEventListener.
 */
package com.pelratra.studio.gifmaker.view.ads;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    public interface AdEventListener {
        void onAdClicked();

        void onAdLoaded();

        void onAdFailedToLoad();
    }

    public BaseAdView(Context context) {
        super(context);
        initView(context);
    }

    protected abstract void initView(Context context);

    public abstract void loadAd(AdEventListener listener);
}
