/*
 * Stand-in for Google Mobile Ads (play-services-ads 17.x) AdView, the banner view, which Maven
 * Central does not serve. Nothing is fetched from the network: a load shows a plain banner made
 * from the request, with the ad unit id as its text.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Banner ad view, usable in layouts. The unit id is set with setAdUnitId before loadAd.
 */
public class AdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean paused;
    /**
     * A load that finished while the view was paused. resume() delivers it.
     */
    private Runnable pendingDelivery;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads a banner for the request. It is shown, and the listener told, on the main thread; a
     * request without a unit id fails with ERROR_CODE_INVALID_REQUEST.
     */
    public void loadAd(AdRequest request) {
        final String unitId = adUnitId;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paused) {
                    pendingDelivery = this;
                    return;
                }
                if (TextUtils.isEmpty(unitId)) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                showBanner(unitId);
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Holds back the delivery of loads until resume().
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (pendingDelivery != null) {
            mainHandler.post(pendingDelivery);
            pendingDelivery = null;
        }
    }

    private void showBanner(String unitId) {
        removeAllViews();
        TextView banner = new TextView(getContext());
        banner.setText(unitId);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(0xFF37474F);
        banner.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        banner.setPadding(padding, padding, padding, padding);
        banner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }
        });
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
