package com.pelratra.studio.gifmaker.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service signed it (productId, purchaseToken, ...). IabHelper builds
 * it only after the signature has been checked against the app's public key.
 */
public class Purchase {
    private final String originalJson;
    private final String sku;

    Purchase(String json) throws JSONException {
        this.originalJson = json;
        this.sku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
