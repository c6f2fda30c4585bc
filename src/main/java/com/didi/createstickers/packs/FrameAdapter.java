/*
 * Displays frame images followed by an add cell, and lets the user open, edit, delete and
 * drag-reorder frames. The frames list passed in is kept by reference and changed in place by
 * removal and moves, so the caller sees the same order. Every user action is forwarded to
 * FrameListener. Deletion also keeps the cached files in the pickTemp folder, which are named by
 * position, aligned by shifting later files down one index. Drag start and drag finish rebind all
 * cells so click handlers capture current positions.
 */
package com.didi.createstickers.packs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.didi.createstickers.R;
import com.didi.createstickers.utils.ImageUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

import java.io.File;
import java.util.ArrayList;

public class FrameAdapter extends RecyclerView.Adapter<StickerViewHolder> implements DraggableItemAdapter<StickerViewHolder> {

    private final LayoutInflater inflater;
    private ArrayList<Uri> frames;
    /**
     * Once frames.size() reaches this value, getItemCount drops the add cell.
     */
    private int maxFrames;
    private final int placeholderRes;

    private FrameListener listener;

    public interface FrameListener {
        void onAddClicked();
        void onFrameClicked(Uri uri, int position);
        void onFrameChanged(Uri uri, int position);
        void onFrameMoved(int fromPosition, int toPosition);
        void onFrameRemoved(int position);
    }

    public FrameAdapter(@NonNull LayoutInflater inflater, int placeholder, @NonNull ArrayList<Uri> frames, FrameListener frameListener, int maxFramesCount) {
        this.inflater = inflater;
        placeholderRes = placeholder;
        this.frames = frames;
        this.listener = frameListener;
        this.maxFrames = maxFramesCount;
        // Ids come from getItemId, which returns the position, so ids follow positions rather than
        // frame content.
        setHasStableIds(true);
    }

    /**
     * Deletion runs only when the button labelled with R.string.remove is pressed. It deletes the
     * cached file for pos, plain or modified-, then renames each later file down one slot. With 4
     * frames and pos 1, files 2 and 3 become 1 and 2, matching the list after frames.remove(pos).
     */
    private void showRemoveDialog(Context context, Drawable drawable, int pos) {
        SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
        pDialog.setTitleText(R.string.remove_frame);
        pDialog.setCustomImage(drawable);
        pDialog.setContentText(context.getString(R.string.remove_frame_text));
        pDialog.setConfirmText(context.getString(R.string.cancel));
        pDialog.setCancelButton(R.string.remove, dialog -> {
            File dir = new File(context.getCacheDir(), "pickTemp");
            File actual = new File(dir, pos + ".webp");
            if (!actual.exists()) {
                actual = new File(dir, "modified-" + pos + ".webp");
            }
            actual.delete();
            for (int i = pos + 1; i < frames.size(); i++) {
                File mAct = new File(dir, "modified-" + i + ".webp");
                if (mAct.exists()) {
                    mAct.renameTo(new File(dir, "modified-" + (i - 1) + ".webp"));
                }
                File aAct = new File(dir, i + ".webp");
                if (aAct.exists()) {
                    aAct.renameTo(new File(dir, (i - 1) + ".webp"));
                }
                notifyItemMoved(i, i - 1);
            }
            frames.remove(pos);
            notifyDataSetChanged();
            // The listener hears of the removal only after the list and the files agree.
            listener.onFrameRemoved(pos);
            dialog.dismiss();
        });
        pDialog.show();
    }

    private void replaceFrame(Uri uri, int pos) {
        listener.onFrameChanged(uri, pos);
    }

    @Override
    public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {
        // The holder's adapter position is captured, so the click lambdas keep the index from this
        // bind; after a move they need a rebind, which the drag callbacks force.
        final int pos = holder.getAdapterPosition();
        // Index frames.size() is the add cell, which exists only while there are fewer frames than
        // maxFrames.
        if (pos == frames.size()) {
            holder.previewView.setOnClickListener((v) -> listener.onAddClicked());
            holder.previewView.setImageResource(R.drawable.plus_gif_button);
            // The plus image is loaded through a Fresco controller with auto-play so an animated
            // resource plays.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(ImageUtils.getResourceUri(holder.previewView.getContext(), R.drawable.plus_gif_button)).setAutoPlayAnimations(true).build();
            holder.previewView.setController(controller);
        } else {
            // The placeholder shows until the frame uri has loaded.
            holder.previewView.setImageResource(placeholderRes);
            holder.previewView.setImageURI(frames.get(pos));
            holder.indexView.setVisibility(View.VISIBLE);
            // Shown numbers are 1-based: position 0 reads 1.
            holder.indexView.setText(String.valueOf(pos + 1));
            holder.previewView.setOnClickListener((v) -> listener.onFrameClicked(frames.get(pos), pos));
            holder.deleteButton.setOnClickListener(view -> {
                showRemoveDialog(holder.previewView.getContext(), holder.previewView.getDrawable(), pos);
            });
            holder.editButton.setOnClickListener(view -> {
                replaceFrame(frames.get(pos), pos);
            });
        }
    }

    @Override
    @NonNull
    public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 is a frame cell; the add cell reports -1 from getItemViewType and gets the
        // placeholder layout.
        View view = viewType == 0 ?
                inflater.inflate(R.layout.sticker_item_frame, parent, false) :
                inflater.inflate(R.layout.frame_placeholder, parent, false);
        return new StickerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // With maxFrames 5, three frames give 4 cells including the add cell, and five frames give
        // 5 cells with no add cell.
        return frames.size() == maxFrames ? frames.size() : frames.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == frames.size() ? -1 : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Remove then insert at toPosition: moving [A,B,C] from 0 to 2 gives [B,C,A]. Cached files
        // are not renamed here; the listener receives both indices.
        Uri elem = frames.remove(fromPosition);
        frames.add(toPosition, elem);
        listener.onFrameMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanStartDrag(@NonNull StickerViewHolder vh, int actionState, int direction, int layoutPosition) {
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(@NonNull StickerViewHolder vh, int layoutPosition) {
        return null;
    }

    @Override
    public boolean onCheckCanDrop(int fromPos, int toPos) {
        // Refuses drops onto the add cell's index, so no frame lands after it.
        return toPos != frames.size();
    }

    @Override
    public void onItemDragStarted(int column) {
        // Full rebinds around a drag refresh the captured positions and the index labels.
        notifyDataSetChanged();
    }

    @Override
    public void onItemDragFinished(int fromSpanSize, int toSpanSize, boolean viewPort) {
        notifyDataSetChanged();
    }
}
