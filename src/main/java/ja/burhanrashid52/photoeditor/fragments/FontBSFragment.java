/*
 * Builds a bottom sheet with two vertical font lists, one filled from the editor's Hebrew fonts
 * and one from its English fonts, each row showing the preview text in its own typeface.
 * setupDialog inflates the layout and passes each list to setupFontList, which gives it its own
 * FontAdapter tagged with the language flag. A row tap reports the flag, the row's index within
 * its own list and the typeface to the listener, if one is set, and then dismisses the sheet.
 */
package ja.burhanrashid52.photoeditor.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import ja.burhanrashid52.photoeditor.DidiPhotoEditor;

/**
 * Bottom sheet with the Hebrew and the English fonts, each row previewing the text in its font.
 * A tap hands (isHebrew, index in its list, font) to the listener and closes the sheet.
 */
public class FontBSFragment extends BottomSheetDialogFragment {

    /**
     * Shown in every row of both lists; the no-argument constructor leaves it empty.
     */
    private String previewText;
    private FontsListener fontsListener;

    public interface FontsListener {
        void onFontPicked(boolean isHebrew, int index, Typeface font);
    }

    public FontBSFragment(String previewText) {
        this.previewText = previewText;
    }

    /**
     * The no-argument form is the one the framework uses when it recreates a fragment, so in that
     * case the preview text stays empty.
     */
    public FontBSFragment() {
        this("");
    }

    public void setFontsListener(FontsListener fontsListener) {
        this.fontsListener = fontsListener;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Inflated without a parent because setContentView makes the dialog its container.
        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_fonts_dialog, null);
        dialog.setContentView(contentView);
        setupFontList(contentView.findViewById(R.id.rvHebrewFonts), true);
        setupFontList(contentView.findViewById(R.id.rvEnglishFonts), false);
    }

    /**
     * Each list needs its own layout manager and adapter; the flag is kept by the adapter so taps
     * can say which list they came from.
     */
    private void setupFontList(RecyclerView recyclerView, boolean isHebrew) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new FontAdapter(DidiPhotoEditor.getFontList(isHebrew, getContext()), isHebrew));
    }

    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.ViewHolder> {
        private final List<Typeface> fonts;
        private final boolean isHebrew;

        FontAdapter(List<Typeface> fonts, boolean isHebrew) {
            this.fonts = fonts;
            this.isHebrew = isHebrew;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_font, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Rows are recycled, so both the typeface and the text are set on every bind.
            holder.txtFont.setTypeface(fonts.get(position));
            holder.txtFont.setText(previewText);
        }

        @Override
        public int getItemCount() {
            return fonts.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView txtFont;

            ViewHolder(View itemView) {
                super(itemView);
                txtFont = itemView.findViewById(R.id.txtFont);
                // The position is read at tap time; NO_POSITION means the row is no longer bound,
                // so that tap neither reports nor dismisses.
                itemView.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (fontsListener != null) {
                        // The index counts within this language's list only, so the receiver needs
                        // isHebrew to know which list it refers to.
                        fontsListener.onFontPicked(isHebrew, position, fonts.get(position));
                    }
                    // The sheet closes after any valid tap, even when no listener is set.
                    dismiss();
                });
            }
        }
    }
}
