package com.didi.createstickers.utils;

import android.app.Activity;

import com.didi.createstickers.Prefs;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads and shows a full-screen interstitial ad for an activity, only while the "SSA" preference
 * is on.
 */
public class AdHelper {

    private final Activity activity;
    private InterstitialAd interstitialAd;

    public AdHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts loading an interstitial; with showWhenLoaded it is shown as soon as it arrives.
     */
    public void loadAd(String unitId, boolean showWhenLoaded) {
        if (!Prefs.getBoolean("SSA", true)) {
            return;
        }
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(unitId);
        if (showWhenLoaded) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    showAd();
                }
            });
        }
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the interstitial if one has loaded; otherwise does nothing.
     */
    public void showAd() {
        if (interstitialAd != null && interstitialAd.isLoaded() && !activity.isFinishing()) {
            interstitialAd.show();
        }
    }
}
