/*
 * Builds a full-screen dialog for entering and styling text, and returns the result through the
 * TextEditor callback when Done is tapped. showWithStyle packs the starting text, color, size,
 * gravity and shadow into the argument bundle, and onViewCreated reads them back into fields and
 * the preview DidiEditText. One seek bar and one color picker are shared by two modes, chosen by
 * shadowEnabled: text size and color, or shadow width and shadow color. Done hides the keyboard,
 * dismisses the dialog and passes the current field values to the listener.
 */
package ja.burhanrashid52.photoeditor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.Objects;

import ja.burhanrashid52.photoeditor.adapters.ColorPickerAdapter;
import ja.burhanrashid52.photoeditor.tools.DidiEditText;
import ja.burhanrashid52.photoeditor.tools.DidiTextView;

public class TextEditorDialogFragment extends DialogFragment {

    /**
     * Used as the fragment-manager tag in showWithStyle; the EXTRA_ keys below name the argument
     * entries that showWithStyle writes and onViewCreated reads.
     */
    public static final String TAG = TextEditorDialogFragment.class.getSimpleName();
    public static final String EXTRA_INPUT_TEXT = "extra_input_text";
    public static final String EXTRA_COLOR_CODE = "extra_color_code";
    public static final String EXTRA_TEXT_SIZE = "extra_text_size";
    public static final String EXTRA_GRAVITY = "extra_gravity";
    public static final String EXTRA_SHADOW_WIDTH = "extra_shadow_text_width";
    public static final String EXTRA_SHADOW_COLOR = "extra_shadow_color_code";

    private InputMethodManager inputMethodManager;
    private TextEditor textEditor;
    /**
     * Current style values, which start from the arguments and are changed by the controls; onDone
     * receives exactly these values.
     */
    private int textSize = 40, colorCode, shadowColorCode;
    private float shadowWidth = 0;
    private int gravity = Gravity.CENTER;
    private DidiEditText editText;
    private TextView shadowText;
    private RecyclerView colorPickerRecyclerView;
    private LinearLayout shadowArea;
    private ImageButton alignButton;
    private IndicatorSeekBar sizeSeekBar;
    private Typeface typeface;

    private ImageView shadowButton;
    /**
     * When true, the seek bar and color picker edit the shadow instead of the text size and color.
     */
    private boolean shadowEnabled = false;


    // Callback to listener if user is done with text editing
    public interface TextEditor {
        /**
         * Called only for non-empty text, after the dialog has already been dismissed.
         */
        void onDone(@NonNull String inputText, @ColorInt int colorCode, @Nullable Typeface typeface, int textSize, float shadowWidth, int shadowColor, int gravity);
    }

    public void setTextEditor(TextEditor textEditor) {
        this.textEditor = textEditor;
    }

    /**
     * The typeface is carried in this field rather than the bundle, because a Typeface cannot be
     * stored as a plain argument.
     */
    private TextEditorDialogFragment(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Fragments re-created by the framework go through this public no-argument constructor, so
     * typeface stays null on that path.
     */
    public TextEditorDialogFragment() {
    }

    public static TextEditorDialogFragment newInstance(@NonNull AppCompatActivity activity) {
        // Opens an empty editor with white text at size 40, centered, using the default shadow
        // from showWithStyle.
        return showWithStyle(activity,null,"", ContextCompat.getColor(activity, R.color.white), null, 40, Gravity.CENTER);
    }

    /**
     * Creates the dialog, shows it at once and returns it, so the caller can attach a TextEditor
     * after showing.
     */
    public static TextEditorDialogFragment showWithStyle(@NonNull AppCompatActivity activity, DidiTextView view, @NonNull String inputText, @ColorInt int colorCode, @Nullable Typeface typeface, int textSize,int gravity) {
        Bundle args = new Bundle();
        args.putString(EXTRA_INPUT_TEXT, inputText);
        args.putInt(EXTRA_COLOR_CODE, colorCode);
        args.putInt(EXTRA_TEXT_SIZE, textSize);
        args.putInt(EXTRA_GRAVITY, gravity);
        // When an existing text view is being edited, its outer shadow is copied so the preview
        // starts with the same shadow.
        if(view != null){
            args.putInt(EXTRA_SHADOW_COLOR, view.getOuterShadowColor());
            args.putFloat(EXTRA_SHADOW_WIDTH, view.getOuterShadowWidth());
        }else{
            // A new text gets a light gray shadow of width 2, which puts the shadow seek bar at 10
            // (2 * 5).
            args.putInt(EXTRA_SHADOW_COLOR, Color.LTGRAY);
            args.putFloat(EXTRA_SHADOW_WIDTH, 2);
        }
        TextEditorDialogFragment fragment = new TextEditorDialogFragment(typeface);
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_text_dialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to full screen with a transparent background, so
            // whatever lies behind the dialog layout shows through.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            Objects.requireNonNull(dialog.getWindow()).setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        editText = v.findViewById(R.id.add_text_edit_text);
        inputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        TextView addTextDoneTextView = v.findViewById(R.id.add_text_done_tv);
        alignButton = v.findViewById(R.id.align_button);

        shadowButton = v.findViewById(R.id.text_shadow_button);
        shadowText = v.findViewById(R.id.text_shadow_text);
        // Adds the underline flag to the paint flags already present, keeping them.
        shadowText.setPaintFlags(shadowText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        shadowArea = v.findViewById(R.id.text_shadow_area);

        sizeSeekBar = v.findViewById(R.id.textSize);
        // Switches the seek bar and color picker between text size/color and shadow width/color
        shadowArea.setOnClickListener(view -> {
            Animation imageAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            shadowButton.startAnimation(imageAnimation);


            // Leaving shadow mode: the range goes back to 20..100 and the slider goes back to the
            // stored text size. The flag is flipped before setProgress, so the seek listener
            // updates the mode being entered.
            if(shadowEnabled){
                sizeSeekBar.setMin(20);
                sizeSeekBar.setMax(100);
                shadowEnabled = !shadowEnabled;
                sizeSeekBar.setProgress(textSize);
                shadowButton.setImageResource(R.drawable.ic_text_non_shadow);
                shadowText.setText(getContext().getString(R.string.underline_text));

                colorPickerRecyclerView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left));
                sizeSeekBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left));
            }else{

                // Entering shadow mode: the slider shows shadowWidth * 5, so a width of 2 appears
                // as 10 and the full 0..100 range covers widths 0 to 20.
                sizeSeekBar.setMin(0);
                sizeSeekBar.setMax(100);

                shadowEnabled = !shadowEnabled;
                sizeSeekBar.setProgress(shadowWidth * 5);
                shadowButton.setImageResource(R.drawable.ic_text_shadow);
                shadowText.setText(getContext().getString(R.string.shadow));

                colorPickerRecyclerView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right));
                sizeSeekBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right));

            }
        });

        v.findViewById(R.id.pick_font).setOnClickListener(view -> {

            FontBSFragment fontBSFragment;
            // The font sheet previews fonts with the typed text, or with a stock word when the
            // field is empty.
            if(editText.getText().toString().length() > 0){
                fontBSFragment = new FontBSFragment(editText.getText().toString());
            }else{
                fontBSFragment = new FontBSFragment(getString(R.string.text));
            }
            // The chosen font is stored for onDone, applied to the preview and logged as an
            // analytics event named font_pick_hebrew or font_pick_english, with the index sent as
            // a string.
            fontBSFragment.setFontsListener((isHebrew, index, font) -> {
                this.typeface = font;
                editText.setTypeface(font);

                String itemId = "font_pick_";

                Bundle bundle = new Bundle();
                itemId += isHebrew ? "hebrew" : "english";
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
                bundle.putString("font_index", index+"");
                FirebaseAnalytics.getInstance(getActivity()).logEvent(itemId, bundle);

            });

            // The keyboard is hidden before the font sheet opens on top of the dialog.
            if (editText != null) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            fontBSFragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), fontBSFragment.getTag());
        });

        // Setup the color picker for text color
        colorPickerRecyclerView = v.findViewById(R.id.add_text_color_picker_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        colorPickerRecyclerView.setLayoutManager(layoutManager);
        colorPickerRecyclerView.setHasFixedSize(true);
        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(getActivity());

        // One picker serves both modes; in shadow mode the color is applied to the shadow with
        // fixed offsets of 2,2 and the current width.
        colorPickerAdapter.setOnColorPickerClickListener((colorCode, adapter, position) -> {
            if(shadowEnabled){
                shadowColorCode = colorCode;
                editText.setOuterShadow(shadowWidth, 2,2,colorCode);
            }else{
                TextEditorDialogFragment.this.colorCode = colorCode;
                editText.setTextColor(colorCode);
            }
        });
        colorPickerRecyclerView.setAdapter(colorPickerAdapter);
        editText.setText(getArguments().getString(EXTRA_INPUT_TEXT));
        // Missing color or shadow color entries read as 0. A shadow color of 0 is then replaced by
        // white.
        colorCode = getArguments().getInt(EXTRA_COLOR_CODE);

        textSize = getArguments().getInt(EXTRA_TEXT_SIZE, 40);
        gravity = getArguments().getInt(EXTRA_GRAVITY, Gravity.CENTER);

        shadowColorCode = getArguments().getInt(EXTRA_SHADOW_COLOR);
        shadowWidth = getArguments().getFloat(EXTRA_SHADOW_WIDTH);
        if(shadowColorCode == 0){
            shadowColorCode = Color.WHITE;
        }

        // Applies the starting style to the preview before the listeners below can change it.
        editText.setOuterShadow(shadowWidth, 2,2,shadowColorCode);
        editText.setTextSize(textSize);
        editText.setTextColor(colorCode);

        if (typeface != null) {
            editText.setTypeface(typeface);
        }

        // Only three gravity values are recognized. Any other value leaves both the edit text
        // gravity and the align icon as set by the layout.
        switch(gravity){
            case Gravity.CENTER_VERTICAL | Gravity.LEFT:{
                editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                alignButton.setImageResource(R.drawable.align_start);
                break;
            }
            case Gravity.CENTER:{
                alignButton.setImageResource(R.drawable.align_center);
                editText.setGravity(Gravity.CENTER);
                break;
            }
            case Gravity.CENTER_VERTICAL | Gravity.RIGHT:{
                editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                alignButton.setImageResource(R.drawable.align_end);
                break;
            }

        }

        // Focuses the field and sends two toggle requests with SHOW_FORCED to the input method
        // manager, so typing can start at once.
        editText.requestFocus();
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // The slider opens in text-size mode, at the stored size.
        sizeSeekBar.setProgress(textSize);
        sizeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {

                if(shadowEnabled){
                    // Shadow width is progress / 5, so progress 35 gives a width of 7.0. The
                    // shadow is redrawn with the shadow color stored for the current mode.
                    shadowWidth = seekParams.progress/5f;
                    editText.setOuterShadow(shadowWidth, 2,2,shadowColorCode);
                }else{
                    textSize = seekParams.progress;
                    editText.setTextSize(textSize);
                }

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });


        // Cycles the alignment: center -> end -> start -> center
        alignButton.setOnClickListener(v1 -> {

            // A gravity outside these three values matches no case, so clicking does nothing.
            switch(gravity){
                case Gravity.CENTER:{
                    alignButton.setImageResource(R.drawable.align_end);
                    editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

                    gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    break;
                }
                case Gravity.CENTER_VERTICAL | Gravity.LEFT:{
                    alignButton.setImageResource(R.drawable.align_center);
                    editText.setGravity(Gravity.CENTER);
                    gravity = Gravity.CENTER;
                    break;
                }
                case Gravity.CENTER_VERTICAL | Gravity.RIGHT:{
                    alignButton.setImageResource(R.drawable.align_start);
                    editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                    break;
                }

            }
        });





        // The dialog is dismissed whether or not there is text. Empty text, or no listener set,
        // ends the edit without a callback.
        addTextDoneTextView.setOnClickListener(view -> {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            dismiss();
            String inputText = editText.getText().toString();
            if (!TextUtils.isEmpty(inputText) && textEditor != null) {
                textEditor.onDone(inputText, colorCode, typeface, textSize, shadowWidth, shadowColorCode, gravity);
            }
        });
    }





}
