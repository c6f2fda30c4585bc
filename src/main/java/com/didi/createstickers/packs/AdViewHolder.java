/*
 * Holds one native ad row for a RecyclerView. The constructor finds the UnifiedNativeAdView inside
 * the inflated row and registers its child views with it, so code that binds an ad only fills
 * those views and passes the ad to getAdView().
 */
package com.didi.createstickers.packs;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.R;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class AdViewHolder extends RecyclerView.ViewHolder {

    private UnifiedNativeAdView adView;

    /**
     * The row must contain ad_view, and ad_view must contain these ids. If ad_view is missing, the
     * following calls throw NullPointerException, and ad_media must be a MediaView or the cast
     * fails.
     */
    AdViewHolder(View adView) {
        super(adView);
        this.adView = adView.findViewById(R.id.ad_view);
        this.adView.setMediaView((MediaView) this.adView.findViewById(R.id.ad_media));
        this.adView.setHeadlineView(this.adView.findViewById(R.id.ad_headline));
        this.adView.setBodyView(this.adView.findViewById(R.id.ad_body));
        this.adView.setCallToActionView(this.adView.findViewById(R.id.ad_call_to_action));
        this.adView.setIconView(this.adView.findViewById(R.id.ad_icon));
        this.adView.setPriceView(this.adView.findViewById(R.id.ad_price));
        this.adView.setStarRatingView(this.adView.findViewById(R.id.ad_stars));
        this.adView.setStoreView(this.adView.findViewById(R.id.ad_store));
        this.adView.setAdvertiserView(this.adView.findViewById(R.id.ad_advertiser));
    }

    public UnifiedNativeAdView getAdView() {
        return adView;
    }
}
