package com.pelratra.studio.gifmaker.billing.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app items the user owns, by SKU, as the billing service listed them (signatures checked).
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    /**
     * @return the purchase of the SKU, or null if the user does not own it.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
