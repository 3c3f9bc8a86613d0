/*
 * Stand-in for the Play Billing library's client. There is no Play store here: it connects, and
 * answers unpaid - the account owns no purchases unless a test adds one with addTestPurchase - and
 * a purchase flow cannot complete (ITEM_UNAVAILABLE). Results come on the main thread; after
 * b() (end connection) undelivered results are dropped.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** In-app purchases the account owns: only those a test added. */
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /** Test only: the account now owns this in-app purchase. */
    public static synchronized void addTestPurchase(Purchase purchase) {
        ownedPurchases.add(purchase);
    }

    /** Test only: the account owns no purchases again. */
    public static synchronized void clearTestPurchases() {
        ownedPurchases.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        /** Enables pending purchases (there are none here). */
        public Builder b() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> {
            connected = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    /** Queries the owned purchases of a type ("inapp"). */
    public void e(String type, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (connected) {
            code = BillingResponseCode.OK;
            if ("inapp".equals(type)) {
                synchronized (BillingClient.class) {
                    purchases.addAll(ownedPurchases);
                }
            }
        }
        BillingResult result = new BillingResult(code);
        handler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = connected ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED;
        if (connected) {
            synchronized (BillingClient.class) {
                for (Purchase purchase : ownedPurchases) {
                    if (purchase.c().equals(params.purchaseToken)) {
                        purchase.acknowledged = true;
                        code = BillingResponseCode.OK;
                    }
                }
            }
        }
        BillingResult result = new BillingResult(code);
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /** Nothing is for sale here: the flow reports ITEM_UNAVAILABLE, also to the purchases listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(connected ? BillingResponseCode.ITEM_UNAVAILABLE
                : BillingResponseCode.SERVICE_DISCONNECTED);
        if (purchasesUpdatedListener != null) {
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
        }
        return result;
    }

    /** Ends the connection; results not yet delivered are dropped. */
    public void b() {
        connected = false;
        handler.removeCallbacksAndMessages(null);
    }
}
