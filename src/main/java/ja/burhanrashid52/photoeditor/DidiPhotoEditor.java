/*
 * Manages the overlays of a photo editing view: it inflates text, emoji and image views, adds them
 * centered in a PhotoEditorView, and records them in addedViews so undo, redo and clearAll can
 * take them off or put them back, keeping taken-off ones in removedViews. Brush strokes share
 * these two lists, because the BrushDrawingView reports each stroke through the listener methods
 * at the end. Saving hides borders and re-attaches the brush layer on the UI thread, then renders
 * the view on an AsyncTask and hands back a bitmap or a written file. Set listeners before adding
 * views.
 */
package ja.burhanrashid52.photoeditor;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.res.ResourcesCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.didi.createstickers.Prefs;
import com.didi.createstickers.utils.ImageUtils;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import ja.burhanrashid52.photoeditor.tools.DidiTextView;
import ja.burhanrashid52.photoeditor.tools.MultiTouchListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class use to use edit the image and it's properties.
 * It can be used as api like public one
 * User can use various function like.
 * <p>
 * {@link DidiPhotoEditor#addText(String, float, int, TextStyleBuilder)}
 * {@link DidiPhotoEditor#setBrushColor(int)}
 * <p>
 * Here you can save edited image and you can also undo the edited operation one by one
 * <p>
 */
public class DidiPhotoEditor implements BrushViewChangeListener {

    private Context context;
    private PhotoEditorView photoEditorView;
    private BrushDrawingView brushDrawingView;
    /**
     * Ordered oldest to newest, so undo always works on the last entry; besides overlay views it
     * holds one BrushDrawingView entry for each stroke reported through onViewAdd.
     */
    public List<View> addedViews;
    /**
     * Redo stack: undo, the close button and onViewRemoved push here, and redo pops from the end.
     */
    private List<View> removedViews;
    private OnPhotoEditorListener onPhotoEditorListener;
    private OnImageDoubleClickListener onImageDoubleClickListener;
    private Typeface textTypeface;
    private Typeface emojiTypeface;
    private ImageView imageSource;
    private View parentView;
    private final LayoutInflater layoutInflater;
    /**
     * False until the first refreshBrushLayer call; only the constructor sets it back to false.
     */
    private boolean brushLayerAdded = false;

    /**
     * Passed to every MultiTouchListener created by createMultiTouchListener; it is copied from
     * the builder, which defaults it to true.
     */
    private boolean multiTouchEnabled;

    /**
     * Divides by scaledDensity, so 84 px on a screen whose scaledDensity is 3.0 gives 28 sp; the
     * caller in addText truncates the result to an int.
     */
    public static float convertPixelsToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Adds onTextChanged, which is called when the gesture listener of a text view fires its
     * onDoubleClick() callback.
     */
    public interface OnPhotoEditorListener extends ja.burhanrashid52.photoeditor.OnPhotoEditorListener {

        /**
         * Fired from a text view's double click with its root view, current text and color, the
         * font family captured when the text was added, the size in whole sp and the TextView
         * gravity.
         */
        void onTextChanged(View inputView, String text, int colorCode, Typeface fontFamily, int textSize, int gravity);

    }

    /**
     * Receives the root view of an image overlay when it is double clicked; only addImage wires
     * this up.
     */
    public interface OnImageDoubleClickListener {
        void onImageDoubleClicked(View view);
    }

    /**
     * Both callbacks run from onPostExecute of the save task, so they arrive on the main thread
     * after the file is written or the write failed.
     */
    public interface OnSaveListener {

        void onSuccess(@NonNull String imagePath);

        void onFailure(@NonNull Exception exception);
    }

    /**
     * Re-attaches the brush drawing view at index 2, aligned to the top and bottom of the view with id 1.
     * Skipped on the first call.
     */
    private void refreshBrushLayer() {
        // On later calls the brush view is pulled out and put back at child index 2 with fresh
        // rules, so strokes stay layered just above the first two children before a capture.
        if (brushLayerAdded) {
            try {
                // The layout transition is detached while removing and adding so the move is not
                // animated, and it is restored afterwards.
                LayoutTransition transition = photoEditorView.getLayoutTransition();
                photoEditorView.setLayoutTransition(null);
                photoEditorView.removeView(photoEditorView.getBrushDrawingView());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_TOP, PhotoEditorView.SOURCE_ID);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, PhotoEditorView.SOURCE_ID);
                // Inserting at index 2 assumes at least two children already exist; any exception
                // here is swallowed and saving goes on.
                photoEditorView.addView(photoEditorView.getBrushDrawingView(), 2, params);
                photoEditorView.invalidate();
                photoEditorView.setLayoutTransition(transition);
            } catch (Exception ignored) {
            }
        }
        brushLayerAdded = true;
    }

    /**
     * This will update the text on provided view
     *
     * @param view      TextView which you want to update
     * @param text      text to be update
     * @param textSize  size of text to update on view
     * @param textStyle style for the text
     */
    @SuppressWarnings("UnusedReturnValue")
    public void updateText(@NonNull View view, String text, float textSize, int textColor, @Nullable TextStyleBuilder textStyle) {
        DidiTextView textInputTv = view.findViewById(R.id.tvPhotoEditorText);
        // Only views this editor added are updated, and an empty or null text leaves the view
        // unchanged.
        if (textInputTv != null && addedViews.contains(view) && !TextUtils.isEmpty(text)) {
            if (textStyle != null) {
                textStyle.applyStyle(textInputTv);
            }
            // The shadow is reapplied with the new size and color before the text is set, so a
            // caller that only changes the text must still pass the current size and color.
            textInputTv.setOuterShadow(textSize, 2, 2, textColor);
            textInputTv.setText(text);

            // Relayouts the view in place with its existing params so a size change from the new
            // text takes effect without moving it in the child order.
            photoEditorView.updateViewLayout(view, view.getLayoutParams());
            int i = addedViews.indexOf(view);
            if (i > -1) addedViews.set(i, view);
        }
    }

    @UiThread
    private void moveViewToRemoved(View view, ViewType viewType) {
        // Runs when a close button is tapped; a view that is no longer in addedViews, for example
        // one already undone, is ignored.
        if (addedViews.size() > 0) {
            if (addedViews.contains(view)) {
                photoEditorView.removeView(view);
                addedViews.remove(view);
                // Pushing onto removedViews lets redo restore a view closed by its button just
                // like an undone one.
                removedViews.add(view);

                if (onPhotoEditorListener != null) {
                    // The listener gets the number of overlays left after the removal.
                    onPhotoEditorListener.onRemoveViewListener(viewType, addedViews.size());
                }
            }
        }
    }


    @SuppressWarnings("ConstantConditions")
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    public View inflateView(ViewType viewType, boolean shouldBeRemovable) {
        // Returns null only if viewType is not one of TEXT, IMAGE or EMOJI, for example
        // BRUSH_DRAWING.
        View rootView = null;
        switch (viewType) {
            case TEXT:
                rootView = layoutInflater.inflate(com.didi.createstickers.R.layout.view_didi_photo_editor_text, null);
                DidiTextView txtText = rootView.findViewById(R.id.tvPhotoEditorText);
                // The text view is centered only when a default text typeface exists, and that
                // typeface is applied only when an emoji typeface also exists.
                if (txtText != null && textTypeface != null) {
                    txtText.setGravity(Gravity.CENTER);
                    if (emojiTypeface != null) {
                        txtText.setTypeface(textTypeface);
                    }
                }
                break;
            case IMAGE:
                rootView = layoutInflater.inflate(R.layout.view_photo_editor_image, null);
                break;
            case EMOJI:
                rootView = layoutInflater.inflate(com.didi.createstickers.R.layout.view_didi_photo_editor_emoji, null);
                TextView txtEmoji = rootView.findViewById(R.id.tvPhotoEditorText);
                if (txtEmoji != null) {
                    if (emojiTypeface != null) {
                        txtEmoji.setTypeface(emojiTypeface);
                    }
                    txtEmoji.setGravity(Gravity.CENTER);
                    // Software layering is set on the emoji view so its glyphs draw through the
                    // software pipeline rather than a hardware layer.
                    txtEmoji.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                break;
        }

        if (rootView != null) {
            if (shouldBeRemovable) {
                final View finalRootView = rootView;
                // The ViewType tag is what undo and redo read to tell the listener which kind of
                // view moved; views made non-removable carry no tag, so their undo and redo send
                // no callback.
                rootView.setTag(viewType);
                final ImageView imgClose = rootView.findViewById(com.didi.createstickers.R.id.imgPhotoEditorClose);

                if (imgClose != null) {
                    // The lambda captures both the view and its type, so tapping close later
                    // routes through moveViewToRemoved with the right ViewType.
                    imgClose.setOnClickListener(view -> moveViewToRemoved(finalRootView, viewType));
                }
            } else {
                // This line dereferences the close button directly, so any layout inflated as
                // non-removable must contain imgPhotoEditorClose.
                rootView.findViewById(com.didi.createstickers.R.id.imgPhotoEditorClose).setVisibility(View.GONE);
                ImageView borderImgv = rootView.findViewById(com.didi.createstickers.R.id.imgPhotoEditorBorder);
                if (borderImgv != null) {
                    borderImgv.setVisibility(View.GONE);
                }
            }
        }
        return rootView;
    }

    /**
     * BuilderClass which will allow you to configure DidiPhotoEditor
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static class Builder {

        private Context context;
        private PhotoEditorView photoEditorView;
        private ImageView source;
        private View rootView;
        private BrushDrawingView brushDrawingView;
        private boolean supportMultiTouch;
        private Typeface defaultTextTypeface;
        private Typeface defaultEmojiTypeface;

        /**
         * Building a PhotoEditor which requires a Context and PhotoEditorView object
         *
         * @param context         will be used to resolve LayoutInflater
         * @param photoEditorView to let us initialize required views
         */
        public Builder(Context context, PhotoEditorView photoEditorView) {
            // Source image and brush layer are taken from the given PhotoEditorView at build time,
            // so that view must already hold both.
            this.context = context;
            this.photoEditorView = photoEditorView;
            this.source = photoEditorView.getSource();
            this.brushDrawingView = photoEditorView.getBrushDrawingView();
            // Multi touch is on unless setMultiTouchEnabled(false) is called before build.
            supportMultiTouch = true;
        }

        /**
         * Enable/Disable multi touch on added views
         *
         * @param enabled true to support multi touch
         * @return current builder
         */
        public Builder setMultiTouchEnabled(boolean enabled) {
            this.supportMultiTouch = enabled;
            return this;
        }

        /**
         * This will return the instance of PhotoEditor
         *
         * @return object of DidiPhotoEditor
         */
        public DidiPhotoEditor build() {
            return new DidiPhotoEditor(this);
        }
    }

    /**
     * Constructor
     */
    private DidiPhotoEditor(Builder builder) {
        // Every field is copied from the builder, so changing the builder after build has no
        // effect on this editor.
        context = builder.context;
        photoEditorView = builder.photoEditorView;
        imageSource = builder.source;
        parentView = builder.rootView;
        brushDrawingView = builder.brushDrawingView;
        multiTouchEnabled = builder.supportMultiTouch;
        textTypeface = builder.defaultTextTypeface;
        emojiTypeface = builder.defaultEmojiTypeface;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Registering here makes each brush stroke call onViewAdd and onViewRemoved, which keeps
        // brush history in the same undo lists as overlays.
        brushDrawingView.setBrushViewChangeListener(this);
        addedViews = new ArrayList<>();
        removedViews = new ArrayList<>();
        brushLayerAdded = false;
    }

    /**
     * Converts a code like "0x1F600" to the emoji it stands for
     *
     * @param emojiCode hex code point with a two character prefix
     * @return the emoji, or an empty string if the code can't be parsed
     */
    private static String decodeEmojiCode(String emojiCode) {
        String emoji = "";
        try {
            // substring(2) drops the two-character prefix and the rest is read as base 16, so
            // "0x1F600" is parsed from "1F600"; a remainder that is not hex throws
            // NumberFormatException and the empty string is returned.
            int code = Integer.parseInt(emojiCode.substring(2), 16);
            // Character.toChars yields a surrogate pair for code points above 0xFFFF, so the
            // result may be two chars long.
            emoji = new String(Character.toChars(code));
        } catch (NumberFormatException ignored) {
        }
        return emoji;
    }

    /**
     * This will gives you emoji list which will work almost all platform
     *
     * @return list of string emoji unicode
     */
    public static ArrayList<String> getEmojiList(Context context) {
        ArrayList<String> list = new ArrayList<>();
        String[] emojis = context.getResources().getStringArray(R.array.photo_editor_emoji);
        // Every array entry produces one list element, even when decoding fails and yields an
        // empty string, so positions match the resource array.
        for (String emojiUnicode : emojis) {
            list.add(decodeEmojiCode(emojiUnicode));
        }
        return list;
    }

    /**
     * The flag picks one of two fixed font sets, added in the listed order; a font whose load
     * throws is skipped, so later fonts move up one index.
     */
    public static ArrayList<Typeface> getFontList(boolean arabicFonts, Context context) {
        ArrayList<Typeface> list = new ArrayList<>();
        if (arabicFonts) {
            addFontToList(list, context, com.didi.createstickers.R.font.h0_gan_clm);
            addFontToList(list, context, com.didi.createstickers.R.font.h1_rubik_bold);
            addFontToList(list, context, com.didi.createstickers.R.font.h2_frank_ruhl_libre_medium);
            addFontToList(list, context, com.didi.createstickers.R.font.h3_secular_one);
            addFontToList(list, context, com.didi.createstickers.R.font.h4_suez_one);
            addFontToList(list, context, com.didi.createstickers.R.font.h5_david_libre_medium);
            addFontToList(list, context, com.didi.createstickers.R.font.h6_josef);
            addFontToList(list, context, com.didi.createstickers.R.font.h7_lilach);
            addFontToList(list, context, com.didi.createstickers.R.font.h8_makabiyg);
            addFontToList(list, context, com.didi.createstickers.R.font.h9_migdalfontwin);
            addFontToList(list, context, com.didi.createstickers.R.font.h10_nehama);
            addFontToList(list, context, com.didi.createstickers.R.font.h11_patchsans);
            addFontToList(list, context, com.didi.createstickers.R.font.h12_patchserif);
            addFontToList(list, context, com.didi.createstickers.R.font.h13_varela_round);
            addFontToList(list, context, com.didi.createstickers.R.font.h14_paskol);
        } else {
            addFontToList(list, context, com.didi.createstickers.R.font.t1_12_go);
            addFontToList(list, context, com.didi.createstickers.R.font.t2_12tonsushi);
            addFontToList(list, context, com.didi.createstickers.R.font.t3_actionj);
            addFontToList(list, context, com.didi.createstickers.R.font.t4_timeline);
            addFontToList(list, context, com.didi.createstickers.R.font.t5_albam);
            addFontToList(list, context, com.didi.createstickers.R.font.t6_baileysc);
            addFontToList(list, context, com.didi.createstickers.R.font.t7_batmfo);
            addFontToList(list, context, com.didi.createstickers.R.font.t8_billd);
            addFontToList(list, context, com.didi.createstickers.R.font.h8_makabiyg);
            addFontToList(list, context, com.didi.createstickers.R.font.t9_chlorinp);
            addFontToList(list, context, com.didi.createstickers.R.font.t10_chlorinr);
            addFontToList(list, context, com.didi.createstickers.R.font.t11_comep);
            addFontToList(list, context, com.didi.createstickers.R.font.t12_ethnocen);
            addFontToList(list, context, com.didi.createstickers.R.font.t13_eutemia);
            addFontToList(list, context, com.didi.createstickers.R.font.t14_firestar);
            addFontToList(list, context, com.didi.createstickers.R.font.t15_vtcbelialsbladeshadow);
            addFontToList(list, context, com.didi.createstickers.R.font.t16_ghosts_full);
            addFontToList(list, context, com.didi.createstickers.R.font.t17_grotb);
            addFontToList(list, context, com.didi.createstickers.R.font.t18_hearrg);
            addFontToList(list, context, com.didi.createstickers.R.font.t19_jokewood);
            addFontToList(list, context, com.didi.createstickers.R.font.t20_kinkee);
            addFontToList(list, context, com.didi.createstickers.R.font.t21_neck_candy);
            addFontToList(list, context, com.didi.createstickers.R.font.t22_newcrack);
            addFontToList(list, context, com.didi.createstickers.R.font.t23_nfs_by_jltv);
            addFontToList(list, context, com.didi.createstickers.R.font.t24_obelixprob_cyr);
            addFontToList(list, context, com.didi.createstickers.R.font.t25_ohmygodstars);
            addFontToList(list, context, com.didi.createstickers.R.font.t26_pentagon);
            addFontToList(list, context, com.didi.createstickers.R.font.t27_vtcbelialsblade3d);
            addFontToList(list, context, com.didi.createstickers.R.font.t28_proclamate_ribbon);
        }
        return list;
    }

    private static void addFontToList(ArrayList<Typeface> fontTypefaceList, Context context, int fontId) {
        try {
            // Any exception from loading is swallowed, and the list simply lacks that font.
            Typeface typeFace = ResourcesCompat.getFont(context, fontId);
            fontTypefaceList.add(typeFace);
        } catch (Exception ignored) {
        }
    }


    /**
     * Adds the view centered in the PhotoEditorView and records it as added
     */
    private void addViewToParent(View view, ViewType viewType) {
        // Every overlay starts wrap-content and centered; later positioning comes from its
        // MultiTouchListener, not from these params.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        photoEditorView.addView(view, params);
        // The view is appended last, which makes it the first one undo will take off.
        addedViews.add(view);
        if (onPhotoEditorListener != null) {
            // The reported count includes the view just added.
            onPhotoEditorListener.onAddViewListener(viewType, addedViews.size());
        }
    }

    @SuppressWarnings("all")
    private void clearBrushCache() {
        // clearAll calls this after emptying the lists, so brush strokes are wiped together with
        // overlays.
        if (brushDrawingView != null) brushDrawingView.clearAll();
    }

    private Bitmap createViewBitmap(View v) {
        try {
            // Creating a bitmap throws when the view has zero width or height, for example before
            // layout, and the catch then tries the drawing cache instead.
            Bitmap screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screenshot);
            v.draw(canvas);
            return screenshot;
        } catch (Exception e) {
            // The fallback turns the drawing cache on, copies it as a mutable bitmap and turns the
            // cache off again, so the result does not share the cache's bitmap.
            v.setDrawingCacheEnabled(true);
            Bitmap screenshot = v.getDrawingCache();
            Bitmap copy = screenshot.copy(screenshot.getConfig(), true);
            v.setDrawingCacheEnabled(false);
            return copy;
        }
    }

    @NonNull
    private MultiTouchListener createMultiTouchListener() {
        // A new listener is built for every overlay and is handed the editor listener current at
        // this moment, so a listener set later does not reach views already added.
        return new MultiTouchListener(
                parentView,
                photoEditorView,
                imageSource,
                multiTouchEnabled,
                onPhotoEditorListener);
    }

    /**
     * Add a specific text  to our PhotoEditorView
     *
     * @param text      text to display in PhotoEditorView
     * @param textSize  size of text in your PhotoEditorView
     * @param textStyle style for our text, use to provide styling like color/size/font
     */
    @SuppressWarnings("Unused")
    @SuppressLint("ClickableViewAccessibility")
    public void addText(String text, @Nullable float textSize, int textColor, TextStyleBuilder textStyle) {
        // Brush mode is switched off first so the next touches move the new text instead of
        // drawing a stroke.
        brushDrawingView.setBrushDrawingMode(false);
        final View textRootView = inflateView(ViewType.TEXT, true);
        final DidiTextView textInputTv = textRootView.findViewById(R.id.tvPhotoEditorText);
        final ImageView imgClose = textRootView.findViewById(com.didi.createstickers.R.id.imgPhotoEditorClose);
        final ImageView imgTextBorder = textRootView.findViewById(com.didi.createstickers.R.id.imgPhotoEditorBorder);
        final FrameLayout frmBorder = textRootView.findViewById(com.didi.createstickers.R.id.frmBorder);
        // textStyle must not be null, since its values are read here; the font family found now is
        // the one later reported by onTextChanged, even if updateText restyles the view.
        final Typeface fontFamily = (Typeface) textStyle.getValues().get(TextStyleBuilder.TextStyle.FONT_FAMILY);
        textInputTv.setOuterShadow(textSize, 2, 2, textColor);
        textStyle.applyStyle(textInputTv);
        textInputTv.setText(text);
        imgTextBorder.setVisibility(View.VISIBLE);
        // Tapping the border button opens a color picker; confirming applies a 5.0 border in the
        // picked color to the text and tints the button icon with the same color using SRC_IN.
        imgTextBorder.setOnClickListener(v -> {
            ColorPickerDialog.Builder dialog = new ColorPickerDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            dialog.setPreferenceName("editor_color_pick");
            dialog.setTitle(com.didi.createstickers.R.string.pick_custom_color);
            dialog.setPositiveButton(context.getString(com.didi.createstickers.R.string.ok), (ColorEnvelopeListener) (envelope, fromUser) -> {
                textInputTv.setTextBorder(5.0F, envelope.getColor());
                imgTextBorder.setColorFilter(envelope.getColor(), PorterDuff.Mode.SRC_IN);
                textInputTv.invalidate();
            });
            dialog.setNegativeButton(context.getString(com.didi.createstickers.R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());
            dialog.attachAlphaSlideBar(true);
            dialog.attachBrightnessSlideBar(true);
            dialog.show();
        });
        final MultiTouchListener multiTouchListener = createMultiTouchListener();
        multiTouchListener.setOnGestureControl(new MultiTouchListener.OnGestureControl() {
            @Override
            public void onDoubleClick() {
                // A double click always shows the border and buttons and sets the tag to true, so
                // the next single click hides them.
                frmBorder.setBackgroundResource(com.didi.createstickers.R.drawable.rounded_border_tv);
                imgClose.setVisibility(View.VISIBLE);
                imgTextBorder.setVisibility(View.VISIBLE);
                frmBorder.setTag(true);
                String text = textInputTv.getText().toString();
                int currentTextColor = textInputTv.getCurrentTextColor();
                // The size is reported in sp, truncated: a text size of 84 px with scaledDensity
                // 3.0 reports 28.
                int sizeInSp = (int) convertPixelsToSp(textInputTv.getContext(), textInputTv.getTextSize());
                if (onPhotoEditorListener != null)
                    onPhotoEditorListener.onTextChanged(textRootView, text, currentTextColor, fontFamily, sizeInSp, textInputTv.getGravity());
            }

            @Override
            public void onClick() {
                // The frame's tag holds whether the border is showing; a null tag counts as
                // hidden, so the first click shows the border and stores true.
                boolean isBackgroundVisible = frmBorder.getTag() != null && (boolean) frmBorder.getTag();
                frmBorder.setBackgroundResource(isBackgroundVisible ? 0 : com.didi.createstickers.R.drawable.rounded_border_tv);
                imgClose.setVisibility(isBackgroundVisible ? View.GONE : View.VISIBLE);
                imgTextBorder.setVisibility(isBackgroundVisible ? View.GONE : View.VISIBLE);
                frmBorder.setTag(!isBackgroundVisible);
            }
        });
        // One listener handles dragging, scaling and the gesture callbacks for the whole root
        // view.
        textRootView.setOnTouchListener(multiTouchListener);
        addViewToParent(textRootView, ViewType.TEXT);
    }


    /**
     * This add the emoji on PhotoEditorView
     *
     * @param emojiName unicode of the emoji
     */
    public void addEmoji(String emojiName) {
        brushDrawingView.setBrushDrawingMode(false);
        final View emojiRootView = inflateView(ViewType.EMOJI, true);
        final TextView emojiTextView = emojiRootView.findViewById(R.id.tvPhotoEditorText);
        final FrameLayout frmBorder = emojiRootView.findViewById(com.didi.createstickers.R.id.frmBorder);
        final ImageView imgClose = emojiRootView.findViewById(com.didi.createstickers.R.id.imgPhotoEditorClose);
        // setTextSize with a single argument uses sp units, so every emoji starts at 56 sp.
        emojiTextView.setTextSize(56);
        emojiTextView.setText(emojiName);
        final MultiTouchListener multiTouchListener = createMultiTouchListener();
        multiTouchListener.setOnGestureControl(new MultiTouchListener.OnGestureControl() {
            // A double click on an emoji does nothing; only single clicks toggle its border and
            // close button.
            @Override
            public void onDoubleClick() {
            }

            @Override
            public void onClick() {
                boolean isBackgroundVisible = frmBorder.getTag() != null && (boolean) frmBorder.getTag();
                frmBorder.setBackgroundResource(isBackgroundVisible ? 0 : com.didi.createstickers.R.drawable.rounded_border_tv);
                imgClose.setVisibility(isBackgroundVisible ? View.GONE : View.VISIBLE);
                frmBorder.setTag(!isBackgroundVisible);
            }
        });
        emojiRootView.setOnTouchListener(multiTouchListener);
        addViewToParent(emojiRootView, ViewType.EMOJI);
    }

    /**
     * This will add image on PhotoEditorView
     *
     * @param desiredImage
     */
    public void addImage(Bitmap desiredImage) {

        // Unlike addText and addEmoji, brush drawing mode is left as it is here.
        final View imageRootView = inflateView(ViewType.IMAGE, true);
        final ImageView imageView = imageRootView.findViewById(R.id.imgPhotoEditorImage);
        final FrameLayout frmBorder = imageRootView.findViewById(com.didi.createstickers.R.id.frmBorder);
        final ImageView imgClose = imageRootView.findViewById(com.didi.createstickers.R.id.imgPhotoEditorClose);
        imageView.setImageBitmap(desiredImage);
        final MultiTouchListener multiTouchListener = createMultiTouchListener();
        multiTouchListener.setOnGestureControl(new MultiTouchListener.OnGestureControl() {
            @Override
            public void onDoubleClick() {
                if (onImageDoubleClickListener != null) {
                    // The root view is passed, not the inner ImageView, so callers look up
                    // imgPhotoEditorImage themselves to change the picture.
                    onImageDoubleClickListener.onImageDoubleClicked(imageRootView);
                }
            }

            @Override
            public void onClick() {
                boolean isBackgroundVisible = frmBorder.getTag() != null && (boolean) frmBorder.getTag();
                frmBorder.setBackgroundResource(isBackgroundVisible ? 0 : com.didi.createstickers.R.drawable.rounded_border_tv);
                imgClose.setVisibility(isBackgroundVisible ? View.GONE : View.VISIBLE);
                frmBorder.setTag(!isBackgroundVisible);
            }
        });
        imageRootView.setOnTouchListener(multiTouchListener);
        addViewToParent(imageRootView, ViewType.IMAGE);
        // The hint dialog shows only while the stored flag is still true; the flag is set to false
        // right after showing, so it appears once across launches.
        if (Prefs.getBoolean("first_time_double_click_erase_background", true)) {
            SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE);
            pDialog.setTitleText(context.getString(com.didi.createstickers.R.string.new_feature));
            pDialog.setContentText(context.getString(com.didi.createstickers.R.string.double_click_an_image_to_erase_background));
            pDialog.setConfirmText(context.getString(com.didi.createstickers.R.string.ok));
            pDialog.show();
            Prefs.putBoolean("first_time_double_click_erase_background", false);
        }
    }


    /**
     * Enable/Disable drawing mode to PhotoEditorView to draw anything on canvas/PhotoEditorView
     *
     * @param brushDrawingMode true if brush drawing mode enable
     */
    public void setBrushDrawingMode(boolean brushDrawingMode) {
        if (brushDrawingView != null) {
            // With drawing mode on, the brush layer takes touches and each stroke comes back
            // through onViewAdd.
            brushDrawingView.setBrushDrawingMode(brushDrawingMode);
        }
    }

    /**
     * @param onPhotoEditorListener to get callbacks of PhotoEditorView
     */
    public void setOnPhotoEditorListener(@NonNull OnPhotoEditorListener onPhotoEditorListener) {
        // Call this before adding views: each view's MultiTouchListener keeps the listener that
        // was set when the view was created.
        this.onPhotoEditorListener = onPhotoEditorListener;
    }

    public void setOnImageDoubleClickListener(OnImageDoubleClickListener onImageDoubleClickListener) {
        this.onImageDoubleClickListener = onImageDoubleClickListener;
    }

    /**
     * @param brushSize Size of Brush while drawing on PhotoEditorView
     */
    public void setBrushSize(float brushSize) {
        if (brushDrawingView != null) {
            brushDrawingView.setBrushSize(brushSize);
        }
    }

    /**
     * @param color which you want to draw on PhotoEditorView
     */
    public void setBrushColor(@ColorInt int color) {
        if (brushDrawingView != null) {
            brushDrawingView.setBrushColor(color);
        }
    }


    /**
     * @param brushOpacity opacity of brush while drawing on View
     *                     usually between 0 to 100
     */
    public void setBrushOpacity(@IntRange(from = 0, to = 100) int brushOpacity) {
        if (brushDrawingView != null) {
            // Maps a 0 to 100 percentage onto 0 to 255 and truncates: 50 gives 127.5 and becomes
            // 127, 100 gives 255.
            brushOpacity = (int) ((brushOpacity / 100.0) * 255.0);
            brushDrawingView.setOpacity(brushOpacity);
        }
    }

    /**
     * @return true if undo operation is possible
     */
    public boolean undo() {
        // When the newest entry is the brush layer, the step is delegated to BrushDrawingView.undo
        // and its result is returned directly; the brush view reports the removal back through
        // onViewRemoved.
        if (addedViews.size() > 0) {
            View removeView = addedViews.get(addedViews.size() - 1);
            if (removeView instanceof BrushDrawingView) {
                return brushDrawingView != null && brushDrawingView.undo();
            } else {
                // For an overlay the view leaves both the list and the parent and is pushed onto
                // removedViews for redo.
                addedViews.remove(addedViews.size() - 1);
                photoEditorView.removeView(removeView);
                removedViews.add(removeView);
                if (onPhotoEditorListener != null) {
                    Object tag = removeView.getTag();
                    // Only views tagged with a ViewType by inflateView produce a callback.
                    if (tag != null && tag instanceof ViewType) {
                        onPhotoEditorListener.onRemoveViewListener((ViewType) tag, addedViews.size());
                    }
                }
            }
        }
        // Returns whether anything is left to undo: with one sticker added, one undo empties the
        // list and returns false.
        return addedViews.size() != 0;
    }

    public View getChildView(int index){
       // Indexes the PhotoEditorView's children, which include the source image and brush layer,
       // not the addedViews list.
       return photoEditorView.getChildAt(index);
    }

    public int indexOfChildView(View child){
        return photoEditorView.indexOfChild(child);
    }

    /**
     * @return true if there are no added and no removed views
     */
    public boolean isCacheEmpty() {
        // True both on a fresh editor and right after clearAll, which empties both lists.
        return addedViews.size() == 0 && removedViews.size() == 0;
    }

    public void updateView(View view){
        photoEditorView.updateViewLayout(view, view.getLayoutParams());
        int i = addedViews.indexOf(view);
        if (i > -1) addedViews.set(i, view);
    }

    /**
     * @return true if redo successfully else false
     */
    public boolean redo() {
        if (removedViews.size() > 0) {
            View redoView = removedViews.get(removedViews.size() - 1);
            // As in undo, a brush entry is handed to BrushDrawingView.redo, which is expected to
            // report the restored stroke through onViewAdd.
            if (redoView instanceof BrushDrawingView) {
                return brushDrawingView != null && brushDrawingView.redo();
            } else {
                removedViews.remove(removedViews.size() - 1);
                // A restored overlay is appended as the last child, so it is drawn on top even if
                // it was lower before being removed.
                photoEditorView.addView(redoView);
                addedViews.add(redoView);
                Object tag = redoView.getTag();
                if (onPhotoEditorListener != null && tag != null && tag instanceof ViewType) {
                    onPhotoEditorListener.onAddViewListener((ViewType) tag, addedViews.size());
                }
            }
        }
        // Returns whether further redo steps remain, not whether this one succeeded.
        return removedViews.size() != 0;
    }

    /**
     * Moves the added view at the given index to the top of the PhotoEditorView and to the end of the added list
     */
    public void bringViewToFront(int index) {
        // index refers to addedViews, not to the child list; an index outside the list throws
        // IndexOutOfBoundsException. Re-adding the view makes it the last child, so it is drawn
        // above the others.
        View view = addedViews.remove(index);
        photoEditorView.removeView(view);
        photoEditorView.addView(view);
        addedViews.add(view);
    }

    public void clearBrush(){
        if (brushDrawingView != null) {
            brushDrawingView.clear();
        }
    }

    /**
     * Use to remove all the views which you have added either text,image, emoji or stucker
     * use can also use undo and redo so it only removes view from parent and manage it internally
     */
    public void clearAll() {
        // Removing the brush layer here is undone below, since its entries in addedViews are just
        // markers for strokes.
        for (int i = 0; i < addedViews.size(); i++) {
            photoEditorView.removeView(addedViews.get(i));
        }
        if (addedViews.contains(brushDrawingView)) {
            // The brush layer is put back at the end of the child list; refreshBrushLayer moves it
            // back to index 2 before the next save.
            photoEditorView.addView(brushDrawingView);
        }
        addedViews.clear();
        // Clearing removedViews too means nothing removed here can be brought back with redo.
        removedViews.clear();
        clearBrushCache();
    }

    @Override
    public void onStartDrawing() {
        if (onPhotoEditorListener != null) {
            // Forwards the brush layer's start-of-stroke event to the editor listener as a
            // BRUSH_DRAWING change.
            onPhotoEditorListener.onStartViewChangeListener(ViewType.BRUSH_DRAWING);
        }
    }

    @Override
    public void onStopDrawing() {
        if (onPhotoEditorListener != null) {
            onPhotoEditorListener.onStopViewChangeListener(ViewType.BRUSH_DRAWING);
        }
    }

    @Override
    public void onViewAdd(BrushDrawingView brushDrawingView) {
        if (removedViews.size() > 0) {
            // A new stroke discards the newest redo entry before being recorded, so an older redo
            // can remain available after drawing.
            removedViews.remove(removedViews.size() - 1);
        }
        // The same BrushDrawingView object is appended once per stroke, which is how undo knows
        // the newest step was a stroke.
        addedViews.add(brushDrawingView);
        if (onPhotoEditorListener != null) {
            onPhotoEditorListener.onAddViewListener(ViewType.BRUSH_DRAWING, addedViews.size());
        }
    }

    @Override
    public void onViewRemoved(BrushDrawingView brushDrawingView) {
        if (addedViews.size() > 0) {
            // Whatever is newest in addedViews is popped, and only a non-brush view is also
            // detached from the parent.
            View removeView = addedViews.remove(addedViews.size() - 1);
            if (!(removeView instanceof BrushDrawingView)) {
                photoEditorView.removeView(removeView);
            }
            removedViews.add(removeView);
        }
        if (onPhotoEditorListener != null) {
            // The callback is sent even when addedViews was already empty, with a count of 0.
            onPhotoEditorListener.onRemoveViewListener(ViewType.BRUSH_DRAWING, addedViews.size());
        }
    }

    /**
     * Hides the border, close button and border color button of every child view
     */
    @UiThread
    public void hideViewBorders() {
        // Walks every child, including the source image and brush layer; findViewById returns null
        // for children lacking these ids, so they are skipped.
        for (int i = 0; i < photoEditorView.getChildCount(); i++) {
            View childAt = photoEditorView.getChildAt(i);
            FrameLayout frmBorder = childAt.findViewById(com.didi.createstickers.R.id.frmBorder);
            if (frmBorder != null) {
                // Resource id 0 clears the background, removing the border drawable set by a
                // click.
                frmBorder.setBackgroundResource(0);
            }
            ImageView imgClose = childAt.findViewById(com.didi.createstickers.R.id.imgPhotoEditorClose);
            if (imgClose != null) {
                imgClose.setVisibility(View.GONE);
            }
            ImageView imgTextBorder = childAt.findViewById(com.didi.createstickers.R.id.imgPhotoEditorBorder);
            if (imgTextBorder != null) {
                imgTextBorder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Renders the edited image into a bitmap
     * <p>
     * {@link OnSaveBitmap} will be called with the bitmap, or with an exception if it couldn't be created.
     *
     * @param saveSettings settings for creating the bitmap
     * @param onSaveBitmap callbacks for the result
     */
    @SuppressLint("StaticFieldLeak")
    public void saveBitmap(@NonNull final SaveSettings saveSettings,
                         @NonNull final OnSaveBitmap onSaveBitmap) {
        // onPreExecute runs first on the UI thread, so borders are hidden and the brush layer
        // placed before the background step draws the view.
        AsyncTask<String, String, Bitmap> task = new AsyncTask<String, String, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... strings) {
                if (photoEditorView != null) {
                    try {
                        // When cropping throws, the exception is swallowed and the uncropped
                        // render below is returned instead.
                        if (saveSettings.isCropToContent()) {
                            return ImageUtils.cropToContent(createViewBitmap(photoEditorView));
                        }
                    } catch (Exception ignored) {
                    }
                    return createViewBitmap(photoEditorView);
                }
                // A null bitmap makes onPostExecute call onFailure.
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (bitmap != null) {
                    // Overlays are cleared only after a bitmap exists, so a failed render leaves
                    // the editor as it was.
                    if (saveSettings.isClearViewsEnabled()) {
                        clearAll();
                    }
                    onSaveBitmap.onBitmapReady(bitmap);
                } else {
                    onSaveBitmap.onFailure(new Exception("Failed to load the bitmap"));
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                hideViewBorders();
                refreshBrushLayer();
            }
        };
        task.execute();
    }

    /**
     * Save Image as EditImageExample which you have save on device storage
     *
     * {@link DidiPhotoEditor.OnSaveListener} will be call with saved file path and if any error occurs
     * than it will give you exception with saved file path as null and exception.
     *
     * @param imagePath      path for file in which you want to save the image
     * @param onSaveListener OnSaveListener for saving the callbacks
     */
    @SuppressLint("StaticFieldLeak")
    public void saveImage(@NonNull final String imagePath,
                          @NonNull final SaveSettings saveSettings,
                          @NonNull final OnSaveListener onSaveListener) {
        AsyncTask<String, String, Exception> task = new AsyncTask<String, String, Exception>() {

            @SuppressLint("MissingPermission")
            @Override
            protected Exception doInBackground(String... strings) {
                File file = new File(imagePath);
                // Opening with append false truncates any existing file, and try-with-resources
                // closes the stream on success and failure.
                try (FileOutputStream out = new FileOutputStream(file, false)) {
                    if (photoEditorView != null) {
                        Bitmap finalBitmap;
                        try {
                            if (saveSettings.isCropToContent()) {
                                finalBitmap = ImageUtils.cropToContent(createViewBitmap(photoEditorView));
                            } else {
                                finalBitmap = createViewBitmap(photoEditorView);
                            }
                        } catch (Exception e) {
                            // If cropping or the first render throws, the view is rendered once
                            // more without cropping.
                            finalBitmap = createViewBitmap(photoEditorView);
                        }
                        // Format and quality come from saveSettings; the quality value is passed
                        // to Bitmap.compress unchanged.
                        finalBitmap.compress(saveSettings.getCompressFormat(), saveSettings.getCompressQuality(), out);
                    }
                    out.flush();

                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning the exception, not throwing it, carries the failure to
                    // onPostExecute, which runs on the main thread.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);
                if (e == null) {
                    // As in saveBitmap, views are cleared only after a successful write, before
                    // onSuccess is called.
                    if (saveSettings.isClearViewsEnabled()) {
                        clearAll();
                    }
                    onSaveListener.onSuccess(imagePath);
                } else {
                    onSaveListener.onFailure(e);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Same preparation as saveBitmap: hide borders, then place the brush layer, before
                // the background render starts.
                hideViewBorders();
                refreshBrushLayer();
            }
        };
        task.execute();
    }

}
