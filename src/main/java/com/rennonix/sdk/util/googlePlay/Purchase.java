/*
 * Parses the purchase JSON once in the constructor and keeps only productId, as the sku, and
 * purchaseToken; invalid JSON or a missing key throws JSONException.
 */
package com.rennonix.sdk.util.googlePlay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item, read from the store's purchase data (JSON).
 */
public class Purchase {
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
