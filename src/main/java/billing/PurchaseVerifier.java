package billing;

import android.app.Activity;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import app.config.AppHelper;

/**
 * Checks the pro version purchase through the billing client, stores it with
 * AppHelper.setProVersionPurchased and tells the listener whether ads stay on.
 */
public class PurchaseVerifier {

    public interface Listener {
        void onAdsEnabled();

        void onAdsDisabled();
    }

    private static final String PRODUCT_ID = "com.renberen.applock.pro";
    /** The app's base64 RSA public key from the Play Console: a placeholder, so nothing verifies. */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private final Activity activity;
    private final Listener listener;
    private final BillingClient billingClient;

    public PurchaseVerifier(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity)
                .b().setListener((billingResult, purchases) -> onPurchasesUpdated(billingResult))
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The stored state stays; launchPurchase then reports the disconnection.
            }
        });
    }

    /** A completed purchase flow is followed by a fresh query, which decides the stored state. */
    private void onPurchasesUpdated(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
        }
    }

    private void queryPurchases() {
        billingClient.e("inapp", this::handlePurchases);
    }

    /**
     * A failed query changes nothing. Otherwise the pro version counts as bought when a verified,
     * purchased pro item is acknowledged (an unacknowledged one is acknowledged first).
     */
    private void handlePurchases(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.e().contains(PRODUCT_ID) && verifyPurchase(purchase)
                        && purchase.b() == Purchase.PurchaseState.PURCHASED) {
                    if (purchase.f()) {
                        setPurchased(true);
                    } else {
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().b(purchase.c()).build();
                        billingClient.acknowledgePurchase(params, ackResult -> {
                            if (ackResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                setPurchased(true);
                            }
                        });
                    }
                    return;
                }
            }
        }
        setPurchased(false);
    }

    private void setPurchased(boolean purchased) {
        AppHelper.setProVersionPurchased(activity, purchased);
        if (purchased) {
            listener.onAdsDisabled();
        } else {
            listener.onAdsEnabled();
        }
    }

    /** Opens the purchase flow of the pro version; its outcome comes to onPurchasesUpdated. */
    public void launchPurchase() {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductId(PRODUCT_ID).build());
    }

    public void release() {
        billingClient.b();
    }

    /**
     * Whether the purchase's signature (SHA1withRSA over its original JSON) matches the app's
     * public key. Any failure, such as the placeholder key, refuses it.
     */
    public static boolean verifyPurchase(Purchase purchase) {
        try {
            byte[] keyBytes = Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
