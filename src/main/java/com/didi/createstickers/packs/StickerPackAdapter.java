/*
 * Lists sticker packs and reports a tapped pack to an OnPackSelectedListener. Each row shows the
 * pack name and up to columnCount preview stickers spread across the row. Packs are only appended,
 * through addPacks. setColumnCount, fed by the hosting sheet's layout passes, decides how many
 * previews each row draws and rebinds when that number changes. A pack holding 30 stickers is
 * refused with a warning dialog instead of being reported.
 */
package com.didi.createstickers.packs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.didi.createstickers.R;
import com.didi.createstickers.StickerPack;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class StickerPackAdapter extends RecyclerView.Adapter<PackViewHolder> {
    @NonNull
    private final OnPackSelectedListener listener;
    @NonNull
    private List<StickerPack> packs = new ArrayList<>();
    private int columnCount;

    /**
     * Receives the pack's name, the second dot-separated segment of its identifier when it has a
     * dot, and the full identifier.
     */
    public interface OnPackSelectedListener {
        void onPackSelected(String name, String identifier, String uniqueIdentifier);
    }

    StickerPackAdapter(@NonNull OnPackSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    public void addPacks(ArrayList<StickerPack> packs) {
        this.packs.addAll(packs);
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull PackViewHolder holder, int position) {
        final StickerPack pack = packs.get(position);

        final Context context = holder.itemView.getContext();

        holder.titleView.setText(pack.name);

        holder.itemView.setOnClickListener(view -> {

            // Only a count of exactly 30 is treated as full; any other count passes the pack to
            // the listener.
            if (pack.getStickers().size() == 30) {
                new SweetAlertDialog(view.getContext(), SweetAlertDialog.WARNING_TYPE)
                        .setContentText(view.getContext().getString(R.string.sticker_pack_full))
                        .show();
            } else {
                String id = pack.identifier;
                // Keeps the segment after the first dot, e.g. "u42.7" gives "7" and "a.b.c" gives
                // "b"; an identifier without a dot is passed unchanged.
                if (id.contains(".")) {
                    id = id.split("\\.")[1];
                }

                listener.onPackSelected(pack.name, id, pack.identifier);
            }
        });

        // Load the pack preview images
        holder.imageList.removeAllViews();
        // Recycled rows are cleared above before these previews are added. The count is bounded by
        // both columnCount and the pack size, so a 2-sticker pack with 4 columns shows 2, and
        // columnCount 0 shows none.
        final int previewSize = Math.min(columnCount, pack.getStickers().size());
        for (int i = 0; i < previewSize; i++) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            final SimpleDraweeView previewImageView = (SimpleDraweeView) layoutInflater.inflate(R.layout.sticker_pack_list_item_image, holder.imageList, false);

            final AbstractDraweeController newController = Fresco.newDraweeControllerBuilder()
                    .setUri(StickerUris.getStickerUri(pack.identifier, pack.getStickers().get(i).fileName))
                    .setAutoPlayAnimations(true).build();

            previewImageView.setController(newController);
            LinearLayout.LayoutParams layoutParams =(LinearLayout.LayoutParams) previewImageView.getLayoutParams();

            int imageSize = holder.imageList.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
            // spread the free width evenly between the preview images
            int padding = columnCount > 1 ? (holder.imageList.getMeasuredWidth() - columnCount * imageSize) / (columnCount-1) : 0;



            final int leftMargin = layoutParams.leftMargin;
            final int rightMargin = layoutParams.rightMargin;
            // Worked example: a row 1000 wide with four 100-pixel images gives (1000-400)/3 = 200
            // of gap, and with zero margins that whole 200 is added to the right margin. A row not
            // yet measured has width 0, which makes padding negative, so the margins stay as
            // inflated.
            final int delta = padding - leftMargin - rightMargin;

            // The last image gets no extra margin, so the gaps sit only between images and the row
            // ends at its edge.
            if (i != previewSize - 1 && delta > 0) {
                layoutParams.setMargins(leftMargin, layoutParams.topMargin, rightMargin + delta, layoutParams.bottomMargin);
                previewImageView.setLayoutParams(layoutParams);
            }
            holder.imageList.addView(previewImageView);
        }

        // The add button in the row layout is hidden in this list.
        holder.addButton.setVisibility(View.GONE);
    }

    @Override
    @NonNull
    public PackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_packs_list_item, parent, false);
        return new PackViewHolder(view);
    }

    /**
     * The equality check keeps a repeated value from triggering another full rebind. This matters
     * because the caller runs on every global layout of the list.
     */
    void setColumnCount(int newColumCount) {
        if (columnCount != newColumCount) {
            columnCount = newColumCount;
            notifyDataSetChanged();
        }
    }
}
