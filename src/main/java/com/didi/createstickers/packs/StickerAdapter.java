/*
 * Shows the stickers of one StickerPack in a grid. Each cell gets a fixed square size and padding,
 * shows a placeholder until Fresco loads the sticker's URI, and forwards taps to the click
 * listener. When a count listener is given, each cell's delete button opens a confirmation dialog.
 * Confirming deletes the sticker's file, renames later files down by one, drops the last list
 * entry, lowers a stored counter and reports the new count. The changed flag records an edit or a
 * replaced pack for callers to read.
 */
package com.didi.createstickers.packs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.didi.createstickers.R;
import com.didi.createstickers.Prefs;
import com.didi.createstickers.Sticker;
import com.didi.createstickers.StickerPack;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class StickerAdapter extends RecyclerView.Adapter<StickerViewHolder> {

    private final int imageSize;
    private final int placeholderRes;
    /**
     * maxCount is only ever set to 0 in this class, so getItemCount always returns the full
     * sticker count.
     */
    private int padding, maxCount;
    private @NonNull
    StickerPack pack;
    private OnStickerClickListener clickListener;
    private OnStickerCountListener countListener;

    /**
     * Becomes true on a confirmed removal or an accepted setPack, and setChanged is the only way
     * to clear it.
     */
    private boolean changed;

    public interface OnStickerClickListener {
        void onStickerClicked(Sticker sticker);
    }

    public interface OnStickerCountListener {
        void onCountChanged(int count);
    }

    public StickerAdapter(int placeholderRes,
                          int imageSize,
                          int padding,
                          @NonNull StickerPack pack,
                          OnStickerCountListener countListener,
                          OnStickerClickListener clickListener) {
        this.imageSize = imageSize;
        this.padding = padding;
        this.maxCount = 0;
        this.placeholderRes = placeholderRes;
        this.pack = pack;
        this.changed = false;
        this.countListener = countListener;
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull StickerViewHolder holder, final int position) {
        holder.previewView.setImageResource(placeholderRes);
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(StickerUris.getStickerUri(pack.identifier, pack.getStickers().get(position).fileName))
                .setAutoPlayAnimations(true)
                .build();
        holder.previewView.setController(controller);
        if (clickListener != null) {
            holder.previewView.setOnClickListener((v) -> clickListener.onStickerClicked(pack.getStickers().get(position)));
        }
        if (countListener != null) {
            holder.deleteButton.setOnClickListener((v) -> removeSticker(holder.previewView.getContext(), position));
        } else {
            // With no count listener the grid is read-only and the delete button is hidden.
            holder.deleteButton.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        View imageRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_image, parent, false);
        StickerViewHolder holder = new StickerViewHolder(imageRow);
        ViewGroup.LayoutParams layoutParams = holder.previewView.getLayoutParams();
        layoutParams.height = imageSize;
        layoutParams.width = imageSize;
        holder.previewView.setLayoutParams(layoutParams);
        holder.previewView.setPadding(padding, padding, padding, padding);
        return holder;
    }

    /**
     * Entries named 0.webp are placeholders and cannot be removed, so they only get an error
     * dialog. For other entries the preview is read through the content URI, falling back to the
     * placeholder drawable if opening fails.
     */
    private void removeSticker(Context context, int position) {
        if (!pack.getStickers().get(position).fileName.equals("0.webp")) {
            Drawable imageDrawable;
            Uri uri = StickerUris.getStickerUri(pack.identifier, pack.getStickers().get(position).fileName);
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                imageDrawable = Drawable.createFromStream(inputStream, uri.toString());
            } catch (IOException e) {
                imageDrawable = context.getResources().getDrawable(placeholderRes);
            }
            SweetAlertDialog alertDialog = new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
            alertDialog.setTitleText(R.string.remove_sticker);
            alertDialog.setCustomImage(imageDrawable);
            alertDialog.setContentText(context.getString(R.string.remove_sticker_text));
            // The confirm button is labelled cancel and only closes the dialog; the cancel button,
            // labelled remove, performs the deletion.
            alertDialog.setConfirmText(context.getString(R.string.cancel));
            alertDialog.setCancelButton(R.string.remove, dialog -> {
                changed = true;
                // Sticker files are named id-N.webp, id being the pack number after the
                // "<USER_ID>." prefix, with N counting from 1 after the 0.webp placeholders
                // that pad a short pack, so list position p maps to N = p + 1 - placeholders.
                File root = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // The text after the last '.' of the identifier serves both as the file name
                // prefix and as the Prefs key below.
                String id = pack.identifier.substring(pack.identifier.lastIndexOf('.') + 1);
                // For example, position 3 in a list with two 0.webp entries gives num = 3 + 1 - 2
                // = 2.
                int num = position + 1;
                for (Sticker sticker : pack.getStickers()) {
                    if (sticker.fileName.equals("0.webp")) num--;
                }
                // Deletes file N, then moves each later file down by one. With 5 stickers and
                // position 1: delete -2, rename -3 to -2, -4 to -3, -5 to -4. The loop bound reads
                // the size before the list entry is removed, so this must stay ahead of the
                // removal. Each name now holds another image, so its cached one is evicted.
                new File(root, id + "-" + num + ".webp").delete();
                // shift the following sticker files down by one
                for (int i = num + 1; i <= pack.getStickers().size(); i++) {
                    Fresco.getImagePipeline().evictFromCache(StickerUris.getStickerUri(pack.identifier, id + "-" + num + ".webp"));
                    (new File(root, id + "-" + i + ".webp")).renameTo(new File(root, id + "-" + (num++) + ".webp"));
                }
                // The names from this position on now hold the following stickers, so the name
                // that no file has any more is the last one.
                pack.getStickers().remove(pack.getStickers().size() - 1);
                // Removal is announced at the tapped position even though the last entry was
                // removed. The range change then rebinds the later cells so they show the renamed
                // files.
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, pack.getStickers().size());
                // Decrements the per-pack counter stored under id; when no value is stored, the
                // default of 1 makes it 0.
                Prefs.putInt(id, Prefs.getInt(id, 1) - 1);
                countListener.onCountChanged(pack.getStickers().size());
                dialog.dismiss();
            });
            alertDialog.show();
        } else {
            SweetAlertDialog alertDialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
            alertDialog.setTitleText(R.string.remove_sticker);
            alertDialog.setContentText(context.getString(R.string.cant_remove));
            alertDialog.setConfirmText(context.getString(R.string.ok));
            alertDialog.show();
        }
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public int getItemCount() {
        // A positive maxCount would cap the count, for example 10 stickers with a cap of 6 shows
        // 6.
        int count = pack.getStickers().size();
        return maxCount > 0 ? Math.min(count, maxCount) : count;
    }

    /**
     * The new pack is accepted only when its sticker count differs from the current one, or when
     * it has exactly 3 stickers. For example, 5 replacing 5 is ignored and keeps the old pack and
     * flag, while 3 replacing 3 is accepted.
     */
    public void setPack(StickerPack pack) {
        if (pack.getStickers().size() != this.pack.getStickers().size() || pack.getStickers().size() == 3) {
            this.pack = pack;
            changed = true;
            notifyDataSetChanged();
        }
    }

    public boolean isChanged() {
        return changed;
    }
}
