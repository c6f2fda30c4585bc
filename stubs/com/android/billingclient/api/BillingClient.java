// Stand-in for the Play Billing client (not on Maven Central): no payment can be made here, so every purchase answers unpaid unless a test has called setPaidForTest.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public interface PurchasesUpdatedListener {
        /** purchasedSkus is null unless responseCode is OK. */
        void onPurchasesUpdated(int responseCode, List<String> purchasedSkus);
    }

    private static final Set<String> paidForTest = new HashSet<>();

    /** For tests only: makes purchases of sku answer paid (or unpaid again). */
    public static synchronized void setPaidForTest(String sku, boolean paid) {
        if (paid) {
            paidForTest.add(sku);
        } else {
            paidForTest.remove(sku);
        }
    }

    private final PurchasesUpdatedListener listener;

    public BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Runs the purchase of sku; the answer comes to the listener on the main thread. */
    public void launchBillingFlow(Activity activity, String sku) {
        boolean paid;
        synchronized (BillingClient.class) {
            paid = paidForTest.contains(sku);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(sku));
            } else {
                listener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null);
            }
        });
    }
}
