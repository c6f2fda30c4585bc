/*
 * Holds the views of one sticker cell. They are looked up by id once at construction so binding
 * code can use the public fields directly, and the base class from the advanced RecyclerView
 * library lets the cell take part in drag handling.
 */
package com.didi.createstickers.packs;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.didi.createstickers.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class StickerViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder {

    public TextView indexView;
    public SimpleDraweeView previewView;
    public ImageButton deleteButton, editButton;

    public StickerViewHolder(View itemView) {
        super(itemView);
        this.indexView = itemView.findViewById(R.id.frame_index);
        this.previewView = itemView.findViewById(R.id.sticker_preview);
        this.deleteButton = itemView.findViewById(R.id.delete_sticker);
        this.editButton = itemView.findViewById(R.id.edit_sticker);
    }
}
