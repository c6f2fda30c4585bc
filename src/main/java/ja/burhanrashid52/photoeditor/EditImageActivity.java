/*
 * Opens the image from the intent's data as the editor's source, finishing at once if it can't be
 * read, and wires the brush seek bars and colour list to DidiPhotoEditor. The public methods
 * taking a View start the tools; the text, emoji and image tools turn brush mode off first so the
 * brush layer stops taking touches. Web images and erased layers come back through
 * onActivityResult, told apart by request code, and are read with the same readBitmap. Saving
 * writes a PNG to the cache directory and returns its file uri with RESULT_OK.
 */
package ja.burhanrashid52.photoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.EraseBackgroundActivity;
import com.didi.createstickers.GoogleImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import ja.burhanrashid52.photoeditor.adapters.ColorPickerAdapter;
import ja.burhanrashid52.photoeditor.base.BaseActivity;
import ja.burhanrashid52.photoeditor.fragments.TextEditorDialogFragment;
import ja.burhanrashid52.photoeditor.tools.DidiTextView;

/**
 * Edits the image given as the intent's data: text, emoji, image layers from the web search (a
 * double tap erases a layer's background), brush, undo and redo. Save returns the edited image,
 * cropped to its content, as the result's data.
 */
public class EditImageActivity extends BaseActivity implements DidiPhotoEditor.OnPhotoEditorListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * The two request codes tell onActivityResult whether a result is a new layer or an erased
     * one.
     */
    private static final int PICK_WEB_IMAGE = 1;
    private static final int ERASE_LAYER_BACKGROUND = 2;

    private DidiPhotoEditor photoEditor;
    private View brushTools;
    private boolean brushMode;
    /**
     * The image view whose bitmap went to the eraser; kept across the round trip so the result can
     * replace its bitmap.
     */
    private ImageView erasingLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);
        PhotoEditorView photoEditorView = findViewById(R.id.photoEditorView);
        Bitmap source = readBitmap(getIntent().getData());
        // Without a source there is nothing to edit, so the activity closes before building the
        // editor.
        if (source == null) {
            showMessage(getString(R.string.cant_use_this_image));
            finish();
            return;
        }
        photoEditorView.getSource().setImageBitmap(source);
        photoEditor = new DidiPhotoEditor.Builder(this, photoEditorView).build();
        photoEditor.setOnPhotoEditorListener(this);
        // A double tap on a layer sends it to eraseLayerBackground.
        photoEditor.setOnImageDoubleClickListener(this::eraseLayerBackground);

        brushTools = findViewById(R.id.brushTools);
        ((SeekBar) findViewById(R.id.brushSize)).setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.brushOpacity)).setOnSeekBarChangeListener(this);
        RecyclerView brushColors = findViewById(R.id.brushColors);
        brushColors.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(this);
        // Picking a colour changes the brush colour only; the adapter and position are unused.
        colorPickerAdapter.setOnColorPickerClickListener((colorCode, adapter, position) -> photoEditor.setBrushColor(colorCode));
        brushColors.setAdapter(colorPickerAdapter);
    }

    /**
     * Any exception while opening or reading gives null, and so does data that BitmapFactory can't
     * decode; the stream is closed either way.
     */
    @Nullable
    private Bitmap readBitmap(@Nullable Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gathers the four text settings from the editor dialog into one style for add and update.
     */
    private static TextStyleBuilder textStyle(int colorCode, @Nullable Typeface typeface, int textSize, int gravity) {
        TextStyleBuilder styleBuilder = new TextStyleBuilder();
        styleBuilder.withTextColor(colorCode);
        styleBuilder.withTextFont(typeface);
        styleBuilder.withTextSize(textSize);
        styleBuilder.withGravity(gravity);
        return styleBuilder;
    }

    public void addText(View view) {
        setBrushMode(false);
        // The dialog's shadow width and colour go to the editor directly, apart from the style.
        TextEditorDialogFragment.newInstance(this).setTextEditor((inputText, colorCode, typeface, textSize, shadowWidth, shadowColor, gravity) ->
                photoEditor.addText(inputText, shadowWidth, shadowColor, textStyle(colorCode, typeface, textSize, gravity)));
    }

    /**
     * A tap on a text layer opens the text editor with that layer's text and style.
     */
    @Override
    public void onTextChanged(View inputView, String text, int colorCode, Typeface fontFamily, int textSize, int gravity) {
        // The text view inside the tapped layer gives the dialog the layer's current look.
        DidiTextView textView = inputView.findViewById(R.id.tvPhotoEditorText);
        TextEditorDialogFragment.showWithStyle(this, textView, text, colorCode, fontFamily, textSize, gravity)
                .setTextEditor((inputText, newColorCode, typeface, newTextSize, shadowWidth, shadowColor, newGravity) ->
                        photoEditor.updateText(inputView, inputText, shadowWidth, shadowColor, textStyle(newColorCode, typeface, newTextSize, newGravity)));
    }

    public void addEmoji(View view) {
        setBrushMode(false);
        ArrayList<String> emojis = DidiPhotoEditor.getEmojiList(this);
        // The which index points into the same list the items came from, so the tapped emoji is
        // the one added.
        new AlertDialog.Builder(this)
                .setItems(emojis.toArray(new String[0]), (dialog, which) -> photoEditor.addEmoji(emojis.get(which)))
                .show();
    }

    public void addImage(View view) {
        setBrushMode(false);
        startActivityForResult(new Intent(this, GoogleImageActivity.class), PICK_WEB_IMAGE);
    }

    /**
     * Double tap on an image layer: its bitmap goes to the eraser, and the result replaces it.
     */
    private void eraseLayerBackground(View layer) {
        ImageView imageView = layer.findViewById(R.id.imgPhotoEditorImage);
        // The same cache file is overwritten on each double tap.
        File file = new File(getCacheDir(), "layerImage.png");
        // PNG keeps the layer's transparency; the quality 100 is ignored for this lossless format.
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            ((BitmapDrawable) imageView.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            showMessage(getString(R.string.cant_use_this_image));
            return;
        }
        // Set only after the file is written, so a failed write leaves the previous target in
        // place.
        erasingLayer = imageView;
        Intent intent = new Intent(this, EraseBackgroundActivity.class);
        intent.setData(Uri.fromFile(file));
        startActivityForResult(intent, ERASE_LAYER_BACKGROUND);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or erase, or one returning no intent, changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap = readBitmap(data.getData());
        if (bitmap == null) {
            showMessage(getString(R.string.cant_use_this_image));
        } else if (requestCode == PICK_WEB_IMAGE) {
            photoEditor.addImage(bitmap);
        } else if (requestCode == ERASE_LAYER_BACKGROUND && erasingLayer != null) {
            erasingLayer.setImageBitmap(bitmap);
        }
    }

    public void toggleBrush(View view) {
        setBrushMode(!brushMode);
    }

    private void setBrushMode(boolean brushMode) {
        this.brushMode = brushMode;
        photoEditor.setBrushDrawingMode(brushMode);
        // The size, opacity and colour controls are visible only in brush mode.
        brushTools.setVisibility(brushMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the size and opacity bars have this listener, so any other id is the opacity bar.
        if (seekBar.getId() == R.id.brushSize) {
            photoEditor.setBrushSize(progress);
        } else {
            photoEditor.setBrushOpacity(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void undo(View view) {
        photoEditor.undo();
    }

    public void redo(View view) {
        photoEditor.redo();
    }

    public void saveImage(View view) {
        // The loading indicator is hidden in both callbacks.
        showLoading(getString(R.string.loading));
        // The result is this cache path; onSuccess returns its uri rather than imagePath.
        File file = new File(getCacheDir(), "editImage.png");
        photoEditor.saveImage(file.getPath(), new SaveSettings(Bitmap.CompressFormat.PNG, 100, false, true),
                new DidiPhotoEditor.OnSaveListener() {
                    @Override
                    public void onSuccess(@NonNull String imagePath) {
                        hideLoading();
                        Intent intent = new Intent();
                        // Callers get a file uri to the cache copy, which the next save
                        // overwrites.
                        intent.setData(Uri.fromFile(file));
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        hideLoading();
                        // On failure the activity stays open for another try.
                        showMessage(getString(R.string.error));
                    }
                });
    }

    /**
     * Layer add, remove and change events need no handling here.
     */
    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
    }
}
