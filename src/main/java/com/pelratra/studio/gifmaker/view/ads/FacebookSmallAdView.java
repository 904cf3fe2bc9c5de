/*
 * Shows a small Audience Network native ad that refreshes every two minutes. initView keeps
 * references to the icon, title, body, AdChoices container and button, and starts the view
 * INVISIBLE. loadAd stores the listener and requests an ad for the dialog unit from RemoteConfig.
 * A load makes the view VISIBLE, a failure makes it GONE, and both arm refreshTask. A click
 * cancels the pending timer and reloads with the stored listener, and detaching from the window
 * stops the loop.
 */
package com.pelratra.studio.gifmaker.view.ads;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

public class FacebookSmallAdView extends BaseAdView {
    private ImageView iconView;
    private TextView titleView;
    private TextView bodyView;
    private FrameLayout choicesContainer;
    private Button callToActionButton;

    public FacebookSmallAdView(Context context) {
        super(context);
    }

    /**
     * Set by each loadAd call and reused by refreshTask and the click reload.
     */
    private AdEventListener listener;

    /**
     * Reloads only while the view is shown, or while its place is shown after a failed load hid
     * it. While hidden, the timer is re-armed so the loop continues without requesting ads.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Example: after a failure the view is GONE, so its own isShown is false even while
            // its place is on screen, and the parent's isShown decides instead. This requires the
            // parent to be a View.
            if (getVisibility() == GONE ? ((View) getParent()).isShown() : isShown()) {
                loadAd(listener);
            } else {
                scheduleRefresh();
            }
        }
    };

    private void scheduleRefresh() {
        // Posts a run 120000 ms (2 * 60 * 1000) ahead; each call adds one more.
        postDelayed(refreshTask, 2 * 60 * 1000);
    }

    @Override
    protected void initView(Context context) {
        View parent = inflate(context, R.layout.native_fb_small, this);
        iconView = parent.findViewById(R.id.native_fb_small_icon);
        titleView = parent.findViewById(R.id.native_fb_small_title);
        bodyView = parent.findViewById(R.id.native_fb_small_body);
        choicesContainer = parent.findViewById(R.id.native_fb_small_choices_container);
        callToActionButton = parent.findViewById(R.id.native_fb_small_call_to_action);
        // Holds its space but shows nothing until the first ad loads.
        setVisibility(INVISIBLE);
    }

    @Override
    public void loadAd(AdEventListener listener) {
        this.listener = listener;
        final com.facebook.ads.NativeAd nativeAd = new com.facebook.ads.NativeAd(getContext(),
                RemoteConfig.getInstance().getString(RemoteConfig.nativeFdDialogSmallUnitKey));
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                scheduleRefresh();
                // GONE frees the space the ad took.
                setVisibility(GONE);
                if (listener != null) {
                    listener.onAdFailedToLoad();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The view is shown and the listener told before the views are filled with this
                // ad's data.
                setVisibility(VISIBLE);
                scheduleRefresh();
                if (listener != null) {
                    listener.onAdLoaded();
                }
                // Set the Text.
                titleView.setText(nativeAd.getAdTitle());
                bodyView.setText(nativeAd.getAdBody());

                callToActionButton.setText(nativeAd.getAdCallToAction());

                // Download and display the ad icon.
                NativeAd.Image adIcon = nativeAd.getAdIcon();
                NativeAd.downloadAndDisplayImage(adIcon, iconView);

                // Add adChoices icon
                AdChoicesView adChoicesView = new com.facebook.ads.AdChoicesView(getContext(), nativeAd, true);
                // Clears the previous AdChoices view, so repeated refreshes leave only one.
                choicesContainer.removeAllViews();
                choicesContainer.addView(adChoicesView);

                // Register the title, icon and CTA button to listen for clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(titleView);
                clickableViews.add(iconView);
                clickableViews.add(callToActionButton);
                // The whole view is the ad container, and the title, icon and button are its click
                // targets.
                nativeAd.registerViewForInteraction(FacebookSmallAdView.this, clickableViews);

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Cancels the pending refresh, so the timer armed by the reload is the only one.
                removeCallbacks(refreshTask);
                loadAd(FacebookSmallAdView.this.listener);
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        nativeAd.loadAd();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(refreshTask);
    }

}
