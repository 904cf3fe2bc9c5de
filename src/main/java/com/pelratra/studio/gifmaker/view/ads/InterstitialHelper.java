package com.pelratra.studio.gifmaker.view.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.util.RemoteConfig;

/**
 * Preloads the native exit ad (AdMob or Audience Network as remote config says) and shows it in a
 * dialog when the user leaves.
 */
public class InterstitialHelper {

    public interface AdCloseCallback {
        void onClosed();
    }

    private Activity activity;
    private BaseAdView adView;
    private boolean adLoaded;

    public InterstitialHelper(Activity activity) {
        this.activity = activity;
        adView = RemoteConfig.getInstance().isNativeAdmobOrFb()
                ? new AdmobExitAdView(activity) : new FacebookExitAdView(activity);
        adView.loadAd(new BaseAdView.AdEventListener() {
            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLoaded() {
                adLoaded = true;
            }

            @Override
            public void onAdFailedToLoad() {
                adLoaded = false;
            }
        });
    }

    /**
     * True once the exit ad has loaded, while ads are still on.
     */
    public boolean isAdReady() {
        return adLoaded && AdManager.getInstance().adsEnabled;
    }

    /**
     * Shows the exit ad; the callback runs when the dialog closes, by its button or by back.
     */
    public void showAd(final AdCloseCallback callback) {
        new AlertDialog.Builder(activity)
                .setView(adView)
                .setPositiveButton(R.string.quit, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callback.onClosed();
                    }
                })
                .show();
    }
}
