/*
 * Presents a bottom sheet listing sticker packs, where the user picks a pack or creates a new
 * named one. The choice goes to the listener given at construction, and then the sheet closes.
 * setupDialog inflates the sheet and wires the pack list and the add button. It then starts
 * StickerPackLoader, whose result is appended to StickerPackAdapter, and registers a layout
 * listener that recomputes how many previews fit per row. An instance built without a listener
 * dismisses itself in onCreate. New pack ids come from an incrementing counter in Prefs.
 */
package com.didi.createstickers.packs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.didi.createstickers.Prefs;
import com.didi.createstickers.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class StickerPickerDialog extends BottomSheetDialogFragment {

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Swiping the sheet fully down hides it; dismissing then also removes the fragment
            // instead of leaving an invisible dialog.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };


    private RecyclerView packsView;
    private StickerPackAdapter packAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Null when the system recreates the sheet through the no-argument constructor.
     */
    private StickerPackAdapter.OnPackSelectedListener packListener;

    public StickerPickerDialog(StickerPackAdapter.OnPackSelectedListener packListener) {

        this.packListener = packListener;
    }

    /** The form the system uses to recreate the sheet, which then has no listener. */
    public StickerPickerDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated sheet has no listener to pass a choice to, so it closes.
        if (packListener == null) {
            dismiss();
        }
    }



    private void updateColumnCount() {
        // Finds how many preview cells fit across the first visible row. For example, width 620
        // with 100-pixel cells gives 6, which is capped to 5; a row narrower than one cell still
        // gets 1.
        int cellSize = getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);

        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        PackViewHolder viewHolder = (PackViewHolder) packsView.findViewHolderForAdapterPosition(firstVisibleItemPosition);

        // Before any row is laid out, or with no packs, there is no holder and the column count
        // stays as it was.
        if (viewHolder != null) {
            int width = viewHolder.imageList.getMeasuredWidth() / cellSize;
            int spanCount = Math.min(5, Math.max(width, 1));

            packAdapter.setColumnCount(spanCount);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sticker_picker_dialog, null);
        dialog.setContentView(contentView);

        // The inflated view's parent is the sheet container; the hide callback and a 700-pixel
        // peek height apply only when its behavior is a BottomSheetBehavior.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
            ((BottomSheetBehavior) behavior).setPeekHeight(700);
            contentView.requestLayout();
        }

        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        packsView = contentView.findViewById(R.id.rvPacks);

        // Each pack tap is forwarded to the outer listener and then closes the sheet.
        packAdapter = new StickerPackAdapter(
                (name, identifier, uniqueId) -> {
                    packListener.onPackSelected(name,identifier,uniqueId);
                    dismiss();
                }
        );
        packsView.setAdapter(packAdapter);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        packsView.setLayoutManager(layoutManager);

        contentView.findViewById(R.id.add_new).setOnClickListener(button -> {

            EditText addnew = new EditText(getContext());
            addnew.setHint(R.string.pack_name);
            addnew.setId(R.id.add_new);

            SweetAlertDialog d = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE);
            d.setTitleText(getString(R.string.add_new_pack));
            d.setConfirmText(getString(R.string.ok));
            d.setCustomView(addnew);
            d.setConfirmClickListener(sDialog -> {
                String packName = addnew.getText().toString();
                if (packName.length() > 0) {

                    // new pack
                    int packId = Prefs.getInt("identifier", 1);


                    // The stored counter defaults to 1, so the first new pack gets id 2; the
                    // counter is saved before use, so the next pack gets the next number.
                    packId++;

                    Prefs.putInt("identifier", packId);
                    // The name is kept under a key built from the id, e.g. "2-name".
                    Prefs.putString(packId + "-name", packName);




                    String uniqueId = String.valueOf(packId);

                    // if is saditi, need to add user id before pack id
                    if(Prefs.getBoolean("saditi", false)) {
                        // With the flag set, the unique id becomes the stored user id, a dot and
                        // the pack id, e.g. "u5.2"; StickerPackAdapter later takes the part after
                        // the dot back out.
                        uniqueId = Prefs.getString("USER_ID", "") + "." + uniqueId;
                    }

                    // The listener gets the bare id as identifier and the possibly prefixed one as
                    // uniqueIdentifier, matching what a pack tap sends.
                    packListener.onPackSelected(packName, String.valueOf(packId), uniqueId);
                    sDialog.dismissWithAnimation();
                    dismiss();

                } else {
                    // An empty name keeps the dialog open with a short notice, and the counter is
                    // not advanced.
                    Toast.makeText(getContext(), getString(R.string.pack_name_needed), Toast.LENGTH_SHORT).show();

                }
            });
            d.show();
        });

        // Runs on every layout pass of the list, so the column count follows width changes; the
        // adapter's equality check keeps this from rebinding each time.
        packsView.getViewTreeObserver().addOnGlobalLayoutListener(this::updateColumnCount);

        // Loaded packs are appended to the adapter, so they appear only once the loader reports
        // them.
        StickerPackLoader packLoader = new StickerPackLoader(packs -> {
           packAdapter.addPacks(packs);
        }, getContext(),null);
        packLoader.execute();

    }
}
