/*
 * Shows a grid of sticker images from a growing list of URIs, each loaded through Fresco with
 * animations playing, and opens a larger preview in a dialog when a thumbnail is tapped.
 * onCreateViewHolder fixes each cell to a thumbSize square with equal padding. onBindViewHolder
 * fills the cell, and addUri appends a URI and rebinds the whole grid.
 */
package com.didi.createstickers.packs;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.didi.createstickers.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class StickerImageAdapter extends RecyclerView.Adapter<StickerViewHolder> {
    private final int placeholderRes;
    @NonNull
    private ArrayList<Uri> uris;
    private final int thumbSize;
    private final int previewSize;
    private int padding, maxCount;
    private Context context;

    public StickerImageAdapter(Context context, int placeholderRes, int thumbSize, int previewSize, int padding) {
        this.context = context;
        this.thumbSize = thumbSize;
        this.previewSize = previewSize;
        this.padding = padding;
        this.maxCount = 0;
        this.placeholderRes = placeholderRes;
        this.uris = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        int count = uris.size();
        // A positive maxCount caps the visible items, e.g. 12 URIs with maxCount 8 shows 8; the
        // constructor sets it to zero, which shows the whole list.
        return maxCount > 0 ? Math.min(count, maxCount) : count;
    }

    public void addUri(Uri uri) {
        uris.add(uri);
        // A full rebind rather than an insert notification, so every visible cell reloads its
        // image.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {
        // The placeholder goes in first so a recycled cell does not keep showing the previous
        // sticker while the new URI loads.
        holder.previewView.setImageResource(placeholderRes);

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uris.get(position))
                .setAutoPlayAnimations(true)
                .build();

        holder.previewView.setController(controller);
        holder.previewView.setOnClickListener((v) -> {

            // The preview builds its own controller for the same URI rather than reusing the
            // thumbnail's.
            AbstractDraweeController previewController = Fresco.newDraweeControllerBuilder()
                    .setUri(uris.get(position))
                    .setAutoPlayAnimations(true)
                    .build();

            SimpleDraweeView img = new SimpleDraweeView(context);

            FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Both sides become previewSize, giving a square centred in the dialog's frame; the
            // WRAP_CONTENT values passed above are overwritten.
            dp.width = dp.height = previewSize;
            dp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            img.setLayoutParams(dp);

            img.setController(previewController);
            // Uses the context given to the constructor, so that context must be one that can show
            // a dialog window.
            SweetAlertDialog d = new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE);
            d.setCustomView(img);
            // With no confirm button, the dialog only shows the image.
            d.hideConfirmButton();
            d.show();
        });
    }

    @Override
    @NonNull
    public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.editor_sticker_image, parent, false);
        StickerViewHolder holder = new StickerViewHolder(view);
        final ViewGroup.LayoutParams layoutParams = holder.previewView.getLayoutParams();
        // The layout's own size for the preview view is replaced by a thumbSize square, and
        // padding insets the image equally on all four sides.
        layoutParams.width = layoutParams.height = thumbSize;
        holder.previewView.setLayoutParams(layoutParams);
        holder.previewView.setPadding(padding, padding, padding, padding);
        return holder;
    }
}
