/*
 * After this app is replaced, starts the same two services as the boot receiver. Until the
 * billing_2_updated preference is set, it also connects a billing client and routes results
 * through processQueryResult and processPurchases into handlePurchases. That method may
 * acknowledge a matching purchase and sets the preference, so later replacements skip the billing
 * work. The billingClient field is shared by the connection listener, handlePurchases and the
 * acknowledge callback, so it is assigned before startConnection.
 */
package com.renberen.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.renberen.applock.service.LoadAppListService;
import com.renberen.applock.service.LockService;

import java.util.List;

import util.AppPreferences;

import billing.PurchaseVerifier;

public class MyPackageReplacedReceiver extends BroadcastReceiver {
    public BillingClient billingClient;

    @Override
    public void onReceive(Context context, Intent intent) {
        LoadAppListService.start(context);

        AppPreferences preferences = AppPreferences.getInstance(context);
        if (preferences.getBoolean("app_lock_state", true)) {
            LockService.start(context);
        }

        // Skipped once billing_2_updated is true. Until then, every package-replaced broadcast
        // builds a fresh client.
        if (!preferences.getBoolean("billing_2_updated", false)) {
            billingClient = BillingClient.newBuilder(context)
                    .b().setListener((billingResult, purchases) -> onPurchasesResult(context, billingResult, purchases))
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    // Response code 0 is the only setup result acted on. With any other code no
                    // further call is made.
                    if (billingResult.getResponseCode() == 0) {
                        billingClient.e("inapp", (purchaseResult, list) -> processQueryResult(context, purchaseResult, list));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }

                private void processQueryResult(Context context, @NonNull BillingResult purchaseResult, List<Purchase> list) {
                    processPurchases(MyPackageReplacedReceiver.this, context, purchaseResult.getResponseCode(), list);
                }
            });
        }
    }

    /**
     * Static bridge that lets the anonymous listener reach the instance method, with the outer
     * receiver passed explicitly.
     */
    public static void processPurchases(MyPackageReplacedReceiver mPackageReplacedReceiver, Context context, int responseCode, List<Purchase> purchases) {
        mPackageReplacedReceiver.handlePurchases(context, responseCode, purchases);
    }

    private void onPurchasesResult(Context context, BillingResult purchaseResult, List<Purchase> purchases) {
        handlePurchases(context, purchaseResult.getResponseCode(), purchases);
    }

    /**
     * With code 0, a null or empty list sets the flag and calls b(). For the first purchase whose
     * e() contains the pro id, passes PurchaseVerifier and has b() equal to 1: when f() is true,
     * the flag is set and b() called; otherwise acknowledgePurchase is sent with c() and the flag
     * waits for onAcknowledgeResult. A non-empty list with no match returns without setting the
     * flag, so the next replacement tries again. A non-zero code only calls b().
     */
    public final void handlePurchases(Context context, int responseCode, List<Purchase> purchases) {
        if (responseCode == 0) {
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    if (purchase.e().contains("com.renberen.applock.pro") &&
                            PurchaseVerifier.verifyPurchase(purchase) &&
                            purchase.b() == 1) {
                        if (!purchase.f()) {
                            AcknowledgePurchaseParams ackPurchase = AcknowledgePurchaseParams.newBuilder().b(purchase.c()).build();
                            billingClient.acknowledgePurchase(ackPurchase, acknowledgePurchaseResult -> onAcknowledgeResult(context, acknowledgePurchaseResult));
                            return;
                        }
                        AppPreferences.getInstance(context).putBoolean("billing_2_updated", true);
                        billingClient.b();
                        return;
                    }
                }
                // No matching purchase: leave the flag unset
                return;
            }

            AppPreferences.getInstance(context).putBoolean("billing_2_updated", true);
            billingClient.b();
        } else {
            billingClient.b();
        }
    }

    /**
     * The flag is set only for response code 0, so a failed acknowledgement leaves it unset and
     * the work repeats on the next replacement. b() is called either way.
     */
    private void onAcknowledgeResult(Context context, BillingResult acknowledgePurchaseResult) {
        if (acknowledgePurchaseResult.getResponseCode() == 0) {
            AppPreferences.getInstance(context).putBoolean("billing_2_updated", true);
        }

        billingClient.b();
    }
}
