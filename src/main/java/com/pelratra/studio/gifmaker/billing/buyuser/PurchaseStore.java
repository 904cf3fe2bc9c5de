package com.pelratra.studio.gifmaker.billing.buyuser;

import android.content.Context;

import com.pelratra.studio.gifmaker.util.Logger;

/**
 * Keeps on the device what made this user premium: the product id of a purchase or the accepted
 * promotion code, with the time it happened. It only records; the premium status itself is
 * BillingManager's.
 */
public class PurchaseStore {

    public static PurchaseStore instance;

    private PurchaseStore() {
    }

    public static void init() {
        if (instance == null) {
            instance = new PurchaseStore();
        }
    }

    public static PurchaseStore getInstance() {
        init();
        return instance;
    }

    /**
     * @param productIdOrCode the accepted promotion code, the purchased product id, or "" when the
     *                        caller does not know which
     */
    public void savePurchase(Context context, String productIdOrCode) {
        context.getSharedPreferences("gif_maker_purchase", 0).edit()
                .putString("purchase_product", productIdOrCode)
                .putLong("purchase_time", System.currentTimeMillis())
                .apply();
        Logger.logInfo("Purchase saved: " + productIdOrCode);
    }
}
