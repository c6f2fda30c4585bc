package com.didi.createstickers.utils;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.didi.createstickers.Prefs;
import com.didi.createstickers.R;

import java.util.List;

/**
 * Buys the remove-ads product. Once it is paid, "SSA" is cleared, so no ad loads any more, and the
 * options menu is rebuilt without the remove-ads item.
 */
public class BillingManager implements BillingClient.PurchasesUpdatedListener {

    static final String REMOVE_ADS_SKU = "remove_ads";

    private final Activity activity;
    private final BillingClient billingClient;

    public BillingManager(Activity activity) {
        this.activity = activity;
        billingClient = new BillingClient(this);
    }

    public void purchaseRemoveAds() {
        billingClient.launchBillingFlow(activity, REMOVE_ADS_SKU);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<String> purchasedSkus) {
        if (responseCode == BillingClient.BillingResponse.OK && purchasedSkus.contains(REMOVE_ADS_SKU)) {
            Prefs.putBoolean("SSA", false);
            activity.invalidateOptionsMenu();
            Toast.makeText(activity, R.string.ads_removed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
        }
    }
}
