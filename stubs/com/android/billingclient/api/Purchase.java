/*
 * Stand-in for the Play Billing library's purchase. The billing stand-in owns none; a test makes
 * one from its JSON ("productId", "purchaseState", "purchaseToken", "acknowledged") and signature
 * and hands it to BillingClient.addTestPurchase.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    boolean acknowledged;

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject json = new JSONObject(originalJson);
        products = Collections.singletonList(json.getString("productId"));
        purchaseState = json.optInt("purchaseState");
        purchaseToken = json.getString("purchaseToken");
        acknowledged = json.optBoolean("acknowledged");
    }

    /** The purchased product ids. */
    public List<String> e() {
        return products;
    }

    /** The purchase state (PurchaseState). */
    public int b() {
        return purchaseState;
    }

    /** The purchase token. */
    public String c() {
        return purchaseToken;
    }

    /** Whether the purchase has been acknowledged. */
    public boolean f() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
