/*
 * Holds one row of a sticker pack list: the constructor looks up the title text, the add button
 * and the image container once, so binding code reuses these fields instead of searching the view
 * each time.
 */
package com.didi.createstickers.packs;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.R;

public class PackViewHolder extends RecyclerView.ViewHolder {

    View itemView;
    TextView titleView;
    LinearLayout imageList;
    ImageView addButton;

    PackViewHolder(View view) {
        super(view);
        itemView = view;
        titleView = itemView.findViewById(R.id.sticker_pack_title);
        addButton = itemView.findViewById(R.id.add_button_on_list);
        imageList = itemView.findViewById(R.id.sticker_packs_list_item_image_list);
    }
}
