/*
 * Feeds a RecyclerView with two row kinds: pack rows filled from the list given at construction,
 * and one ad row after them while a native ad is set. Pack rows inflate a preview image per
 * sticker, loaded by Fresco from the provider uri and capped by the preview count the owner sets.
 * The add button hands the pack to the listener unless the pack is already published. Both setters
 * refresh the whole list, and the ad row is bound field by field from the stored ad.
 */
package com.didi.createstickers.packs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.R;
import com.didi.createstickers.StickerPack;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

/**
 * Adapter for the main pack list: one row per pack with its name, up to previewCount sticker
 * previews and an add button, then the native ad as the last row once one is set.
 */
public class StickerPackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PACK = 0;
    private static final int TYPE_AD = 1;

    public interface PackClickListener {
        void onAddPack(StickerPack pack);
    }

    private final List<StickerPack> packs;
    private final PackClickListener listener;
    /**
     * Starts at 0, so pack rows show no previews until setPreviewCount is called.
     */
    private int previewCount;
    private UnifiedNativeAd nativeAd;

    StickerPackListAdapter(List<StickerPack> packs, PackClickListener listener) {
        this.packs = packs;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The ad row exists only while nativeAd is set, which is what lets bindAd use it without a
        // null check; with 3 packs and an ad the count is 4.
        return packs.size() + (nativeAd != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the packs is the ad row; with 3 packs, position 3 is TYPE_AD.
        return position < packs.size() ? TYPE_PACK : TYPE_AD;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_AD) {
            return new AdViewHolder(inflater.inflate(R.layout.native_ad_item, parent, false));
        }
        return new PackViewHolder(inflater.inflate(R.layout.sticker_packs_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdViewHolder) {
            bindAd(((AdViewHolder) holder).getAdView());
            return;
        }
        PackViewHolder packHolder = (PackViewHolder) holder;
        StickerPack pack = packs.get(position);
        packHolder.titleView.setText(pack.name);

        // A recycled holder still has the previous pack's previews, so they are dropped before new
        // ones are added.
        packHolder.imageList.removeAllViews();
        // Example: previewCount 5 and a pack of 3 stickers give 3 previews; previewCount 2 gives
        // 2.
        int count = Math.min(previewCount, pack.getStickers().size());
        for (int i = 0; i < count; i++) {
            SimpleDraweeView preview = (SimpleDraweeView) LayoutInflater.from(holder.itemView.getContext())
                    .inflate(R.layout.sticker_pack_list_item_image, packHolder.imageList, false);
            preview.setController(Fresco.newDraweeControllerBuilder()
                    .setUri(StickerUris.getStickerUri(pack.identifier, pack.getStickers().get(i).fileName))
                    .setAutoPlayAnimations(true).build());
            packHolder.imageList.addView(preview);
        }

        // A pack the messaging app already has shows a check mark in place of the add button.
        if (pack.isPublished()) {
            packHolder.addButton.setImageResource(android.R.drawable.checkbox_on_background);
            // Clears any listener a recycled row kept from an unpublished pack.
            packHolder.addButton.setOnClickListener(null);
            packHolder.addButton.setClickable(false);
        } else {
            packHolder.addButton.setImageResource(R.drawable.plus_gif_button);
            // setOnClickListener also makes the button clickable again after a published pack
            // turned that off.
            packHolder.addButton.setOnClickListener(v -> listener.onAddPack(pack));
        }
    }

    private void bindAd(UnifiedNativeAdView adView) {
        showText(adView.getHeadlineView(), nativeAd.getHeadline());
        showText(adView.getBodyView(), nativeAd.getBody());
        showText(adView.getCallToActionView(), nativeAd.getCallToAction());
        showText(adView.getPriceView(), nativeAd.getPrice());
        showText(adView.getStoreView(), nativeAd.getStore());
        showText(adView.getAdvertiserView(), nativeAd.getAdvertiser());
        NativeAd.Image icon = nativeAd.getIcon();
        adView.getIconView().setVisibility(icon != null ? View.VISIBLE : View.GONE);
        if (icon != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
        }
        Double stars = nativeAd.getStarRating();
        adView.getStarRatingView().setVisibility(stars != null ? View.VISIBLE : View.GONE);
        if (stars != null) {
            ((RatingBar) adView.getStarRatingView()).setRating(stars.floatValue());
        }
        // Hands the ad to the view only after every asset view has been filled.
        adView.setNativeAd(nativeAd);
    }

    private static void showText(View view, String text) {
        // Null fields are hidden; setText(null) then leaves the hidden view empty.
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
        ((TextView) view).setText(text);
    }

    /**
     * Rebinds only when the value changes: it is called on every global layout, and an
     * unconditional rebind would lay out again in a loop.
     */
    void setPreviewCount(int previewCount) {
        if (this.previewCount != previewCount) {
            this.previewCount = previewCount;
            notifyDataSetChanged();
        }
    }

    void setNativeAd(UnifiedNativeAd nativeAd) {
        // Passing null drops the ad row on the next layout.
        this.nativeAd = nativeAd;
        notifyDataSetChanged();
    }
}
