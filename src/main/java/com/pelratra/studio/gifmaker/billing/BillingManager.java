package com.pelratra.studio.gifmaker.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelratra.studio.gifmaker.billing.iab.IabHelper;
import com.pelratra.studio.gifmaker.billing.iab.IabResult;
import com.pelratra.studio.gifmaker.billing.iab.Inventory;
import com.pelratra.studio.gifmaker.billing.iab.Purchase;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.util.Logger;

/**
 * This actually handles all the {@link IabHelper} instance.
 */
public class BillingManager {

    private static final int USER_IS_NOT_PREMIUM = 602;
    private static final int USER_IS_PREMIUM = 603;
    private static final int IAB_SETUP_FAILED = 601;
    public static BillingManager instance;

    private final String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private Context context;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private PremiumListener listener;

    IabHelper iabHelper;

    ProgressDialog progressDialog;

    public int premiumStatus = USER_IS_NOT_PREMIUM;

    IabHelper.QueryInventoryListener queryListener = new IabHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            String message;
            Logger.logVerbose("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                message = "Failed to check if you have Premium version: " + result;
            } else {
                Logger.logVerbose("Query inventory was successful.");

                Purchase premiumPurchase = inventory.getPurchase("gif_maker_premium");
                premiumStatus = (premiumPurchase != null) ? USER_IS_PREMIUM : USER_IS_NOT_PREMIUM;

                // Save premium status to preferences for later use.
                savePremiumStatus(premiumStatus);

                message = "User is " + (premiumStatus == USER_IS_PREMIUM ? "PREMIUM" : "NOT PREMIUM");
            }

            Logger.logVerbose(message);
        }
    };

    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            Logger.logVerbose("onIabPurchaseFinished");

            // If the progress dialog is on screen, dismiss it
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // If purchase is successful set user as premium.
            if (result != null && result.isSuccess()) {

                if (info != null && (info.getSku().equals("gif_maker_premium"))) {
                    premiumStatus = USER_IS_PREMIUM;

                    savePremiumStatus(premiumStatus);
                }
            }

            if (listener != null) {
                listener.onPremiumResult(result != null && result.isSuccess());
            }

        }
    };

    public static BillingManager getInstance(Context context) {
        if (instance == null) {
            instance = new BillingManager(context);
        }
        return instance;
    }

    public BillingManager(Context context) {
        this.context = context;
        initialize();
    }

    private void initialize() {
        prefs = context.getSharedPreferences("gif_maker_billing", 0);
        prefsEditor = prefs.edit();

        // Set an IAB helper.
        iabHelper = new IabHelper(context, publicKey);
        iabHelper.enableDebugLogging(true);
        iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    premiumStatus = IAB_SETUP_FAILED;
                } else {
                    loadPremiumStatus();
                }

                Logger.logVerbose("onIabSetupFinished isPremium = " + premiumStatus);
            }
        });
    }

    private void loadPremiumStatus() {
        premiumStatus = prefs.getInt("gif_maker_premium", USER_IS_NOT_PREMIUM);
        if (premiumStatus != IAB_SETUP_FAILED && premiumStatus == USER_IS_NOT_PREMIUM) {
            // The stored status is not premium. Fetch it again from IabHelper.
            iabHelper.queryInventoryAsync(queryListener);
        }
    }

    public void savePremiumStatus(int status) {
        prefsEditor.putInt("gif_maker_premium", status);
        prefsEditor.commit();
        AdManager.getInstance().setAdsEnabled(!isPremium());
    }

    /**
     * Handles the activity result and send it back to iabListener.
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        } catch (Exception exception) {
            // the result of the purchase failed, so the purchaseListener wont be triggered.
            // dispatch the response manually
            exception.printStackTrace();
            purchaseListener.onIabPurchaseFinished(null, null);
        }
    }

    public void upgradeToPremium(Context context, PremiumListener listener) {
        this.listener = listener;
        progressDialog = ProgressDialog.show(context, "Please wait", "Upgrade transaction in process", true);
        iabHelper.launchPurchaseFlow((Activity) context, "gif_maker_premium", 10001, purchaseListener, "");
    }

    /**
     * Check if user already bought premium version of the app.
     *
     * @return true if premium version is purchased false if not.
     */
    public boolean isPremium() {
        return prefs.getInt("gif_maker_premium", USER_IS_NOT_PREMIUM) == USER_IS_PREMIUM;
    }

    public boolean isNotPremium() {
        return !isPremium();
    }

    public interface PremiumListener {

        void onPremiumResult(boolean success);

    }
}
