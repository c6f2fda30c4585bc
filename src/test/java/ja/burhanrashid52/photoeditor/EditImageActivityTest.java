/*
 * Tests, under Robolectric, an image editor that lays text, emoji, picked images and brush strokes
 * over a source picture and saves the result. Each test opens the editor on a 200×200 solid blue
 * PNG and then drives it only as a user would: clicks on the tool row by index, the text dialog
 * fragment, alert dialogs, and touch sequences sent to the editor view. After each step the main
 * looper is idled so that posted work and fragment transactions complete. The editor begins with
 * three children, so the first added layer is child 3 and the next one child 4. Checks read view
 * state, the editor drawn into a bitmap, and the pixels of the saved file.
 */
package ja.burhanrashid52.photoeditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.EraseBackgroundActivity;
import com.didi.createstickers.GoogleImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import ja.burhanrashid52.photoeditor.fragments.FontBSFragment;
import ja.burhanrashid52.photoeditor.fragments.TextEditorDialogFragment;
import ja.burhanrashid52.photoeditor.tools.DidiEditText;
import ja.burhanrashid52.photoeditor.tools.DidiTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditImageActivityTest {

    /**
     * Solid blue, so that any pixel differing from it was drawn over the source.
     */
    private static final int SOURCE = Color.BLUE;
    /**
     * The gravity that the first press of the align button gives.
     */
    private static final int RIGHT = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

    private EditImageActivity activity;
    private PhotoEditorView editor;

    /**
     * Writes a solid-colour 200×200 PNG into the cache dir and returns its file Uri; it serves as
     * the source, as the picked web image and as the eraser's result.
     */
    static Uri png(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditImageActivity.class).setData(png("source.png", SOURCE));
        activity = Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();
        // Idling after setup lets work the activity posted during start-up run before the editor
        // view is looked up.
        idle();
        editor = activity.findViewById(R.id.photoEditorView);
    }

    /** The tool row: text, emoji, image, brush, undo, redo, save. */
    private void tool(int index) {
        ((ViewGroup) activity.findViewById(R.id.editTools)).getChildAt(index).performClick();
        // Idling makes dialogs, fragments and results opened by the click exist before the test
        // looks for them.
        idle();
    }

    private View textDialog() {
        idle();
        // The text editor is shown as a DialogFragment tagged TAG; idling first commits that
        // transaction, since otherwise the lookup finds nothing.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TextEditorDialogFragment.TAG)).getView();
    }

    private static View item(RecyclerView list, int index) {
        list.measure(0, 0);
        // A RecyclerView creates no item views until it is measured and laid out, so a fixed
        // 1080×1920 layout is forced before a child is fetched by index.
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    private static void typeAndColor(View dialog, String text, int swatch) {
        ((TextView) dialog.findViewById(R.id.add_text_edit_text)).setText(text);
        // Swatch 2 is the one that the tests later expect to give Color.RED.
        item(dialog.findViewById(R.id.add_text_color_picker_recycler_view), swatch).performClick();
    }

    private static void done(View dialog) {
        dialog.findViewById(R.id.add_text_done_tv).performClick();
        idle();
    }

    private static void seekOneStep(View dialog) {
        // A D-pad-right key press moves the SeekBar by one key step and fires its change listener,
        // as a user drag would.
        dialog.findViewById(R.id.textSize).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    private static void touch(View view, int action, float x, float y, long time) {
        // Each event uses its own time as its down time as well, with no meta state.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger on the editor, which hands it to the layer under it. */
    private void drag(float x0, float y0, float x1, float y1) {
        // Down, a move to the midpoint, a move to the end, then up, each 20 ms apart, so a gesture
        // handler sees a step in between.
        long t = SystemClock.uptimeMillis();
        touch(editor, MotionEvent.ACTION_DOWN, x0, y0, t);
        touch(editor, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, t + 20);
        touch(editor, MotionEvent.ACTION_MOVE, x1, y1, t + 40);
        touch(editor, MotionEvent.ACTION_UP, x1, y1, t + 60);
        idle();
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two taps at the view's centre, with their downs 100 ms apart, which is well inside the
        // platform's double-tap timeout.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y, t);
        touch(view, MotionEvent.ACTION_UP, x, y, t + 10);
        touch(view, MotionEvent.ACTION_DOWN, x, y, t + 100);
        touch(view, MotionEvent.ACTION_UP, x, y, t + 110);
        idle();
    }

    /** The editor's pixel on the stroke that runs along y = 100 of the brush layer (which moves with the tool panel). */
    private int strokePixel(View brush) {
        // Draws the whole editor, so the layers come out as they would on screen; x 30 lies inside
        // the stroke that drag draws from x 5 to 60.
        Bitmap shot = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
        editor.draw(new Canvas(shot));
        return shot.getPixel(30, brush.getTop() + 100);
    }

    /**
     * Counts the pixels inside rect, clipped to the bitmap, that equal color when match is true or
     * differ from it when match is false; a rect that lies fully outside the bitmap counts 0.
     */
    private static int count(Bitmap bitmap, Rect rect, boolean match, int color) {
        int n = 0;
        for (int x = Math.max(0, rect.left); x < Math.min(bitmap.getWidth(), rect.right); x++) {
            for (int y = Math.max(0, rect.top); y < Math.min(bitmap.getHeight(), rect.bottom); y++) {
                if ((bitmap.getPixel(x, y) == color) == match) n++;
            }
        }
        return n;
    }

    @Test
    public void addsTextAndEmojiAndSavesThem() throws Exception {
        open();
        tool(0);
        done(textDialog());
        // Done with empty text adds no layer, so the editor still has only its three starting
        // children.
        assertEquals("an empty text adds nothing", 3, editor.getChildCount());

        tool(0);
        View dialog = textDialog();
        typeAndColor(dialog, "Hi", 2);
        done(dialog);
        View text = editor.getChildAt(3);
        float x = (text.getLeft() + text.getRight()) / 2f, y = (text.getTop() + text.getBottom()) / 2f;
        // Dragging from the layer's centre 110 px upward must move it by exactly that delta,
        // within half a pixel.
        drag(x, y, x, y - 110);
        assertEquals(-110f, text.getTranslationY(), 0.5f);
        ImageView borderColor = text.findViewById(R.id.imgPhotoEditorBorder);
        borderColor.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull("the border colour tints its button", borderColor.getColorFilter());

        tool(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        View emoji = editor.getChildAt(4);
        assertEquals(DidiPhotoEditor.getEmojiList(activity).get(0), ((TextView) emoji.findViewById(R.id.tvPhotoEditorText)).getText().toString());

        // the save's capture runs at once on this thread, not on a worker racing the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Tool 6 is save; it sets RESULT_OK with the saved file's Uri as data.
        tool(6);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(shadow.getResultIntent().getData().getPath());
        // the save is cropped to the opaque source, so layer bounds shift by its corner
        View source = editor.getSource();
        assertEquals(source.getWidth(), saved.getWidth());
        assertEquals(source.getHeight(), saved.getHeight());
        Rect textRect = new Rect(), emojiRect = new Rect();
        text.getHitRect(textRect);
        emoji.getHitRect(emojiRect);
        // Hit rects are in editor coordinates; shifting them by the source's corner maps them onto
        // the cropped saved image.
        textRect.offset(-source.getLeft(), -source.getTop());
        emojiRect.offset(-source.getLeft(), -source.getTop());
        assertTrue("red text", count(saved, textRect, true, Color.RED) > 20);
        assertTrue("emoji drawn", count(saved, emojiRect, false, SOURCE) > 20);
        // The pixel 2 px inside the emoji's corner must be plain source, so the layer's border was
        // not drawn into the save.
        assertEquals("borders hidden", SOURCE, saved.getPixel(emojiRect.left + 2, emojiRect.top + 2));
    }

    @Test
    public void undoAndRedoRunAcrossBrushAndLayers() throws Exception {
        open();
        ShadowActivity shadow = shadowOf(activity);
        tool(2);
        // The image tool starts the image search for a result; returning a green PNG adds that
        // image as layer child 3.
        Intent search = shadow.getNextStartedActivityForResult().intent;
        assertEquals(GoogleImageActivity.class.getName(), search.getComponent().getClassName());
        shadow.receiveResult(search, Activity.RESULT_OK, new Intent().setData(png("web.png", Color.GREEN)));
        idle();
        View image = editor.getChildAt(3);

        tool(3);
        BrushDrawingView brush = editor.getBrushDrawingView();
        // Brush mode is on, so the drag along y = top + 100 draws a black stroke instead of moving
        // a layer.
        drag(5, brush.getTop() + 100, 60, brush.getTop() + 100);
        assertEquals(Color.BLACK, strokePixel(brush));
        // the image tool leaves brush mode, as the text and emoji tools do
        tool(2);
        assertEquals(View.GONE, activity.findViewById(R.id.brushTools).getVisibility());
        // Removes the search intent that this click started, so the eraser intent read later is
        // the next one in the queue.
        shadow.getNextStartedActivityForResult();

        tool(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        idle();
        View emoji = editor.getChildAt(4);

        // Undo pops the shared history newest first: the emoji, then the brush stroke (the pixel
        // turns back to blue), then the image.
        tool(4);
        assertNull(emoji.getParent());
        tool(4);
        assertEquals(SOURCE, strokePixel(brush));
        tool(4);
        assertNull(image.getParent());
        // Redo restores in the opposite order: the image, then the stroke (black again), then the
        // emoji.
        tool(5);
        tool(5);
        assertEquals(Color.BLACK, strokePixel(brush));
        tool(5);
        assertSame(editor, emoji.getParent());
        assertSame(editor, image.getParent());

        // a double tap sends the image layer to the eraser; its result replaces the layer's image
        doubleTap(image);
        Intent erase = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EraseBackgroundActivity.class.getName(), erase.getComponent().getClassName());
        // The eraser gets a file holding the layer's current image, the green PNG.
        assertEquals(Color.GREEN, BitmapFactory.decodeFile(erase.getData().getPath()).getPixel(100, 100));
        shadow.receiveResult(erase, Activity.RESULT_OK, new Intent().setData(png("erased.png", Color.RED)));
        ImageView layer = image.findViewById(R.id.imgPhotoEditorImage);
        // No idle is needed: the result's image replaces the layer's drawable during
        // receiveResult.
        assertEquals(Color.RED, ((BitmapDrawable) layer.getDrawable()).getBitmap().getPixel(100, 100));
    }

    @Test
    public void editingATextKeepsItsStyle() throws Exception {
        open();
        tool(0);
        View dialog = textDialog();
        typeAndColor(dialog, "Hi", 2);
        // One press of align gives RIGHT; the shadow-area click switches the bar to shadow width,
        // so the key step raises the width from 2 to 3.
        dialog.findViewById(R.id.align_button).performClick();
        dialog.findViewById(R.id.text_shadow_area).performClick();
        seekOneStep(dialog);
        done(dialog);
        View layer = editor.getChildAt(3);
        DidiTextView text = layer.findViewById(R.id.tvPhotoEditorText);

        // A double tap on a text layer reopens the dialog, filled with that layer's text and
        // style.
        doubleTap(layer);
        dialog = textDialog();
        DidiEditText edit = dialog.findViewById(R.id.add_text_edit_text);
        assertEquals("Hi", edit.getText().toString());
        assertEquals(Color.RED, edit.getCurrentTextColor());
        assertEquals(RIGHT, edit.getGravity());
        assertEquals(3f, edit.getShadowRadius(), 0);
        edit.setText("Hello");
        done(dialog);

        assertEquals("Hello", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertEquals(RIGHT, text.getGravity());
        assertEquals(3f, text.getOuterShadowWidth(), 0);
        assertEquals(Color.LTGRAY, text.getOuterShadowColor());
        // The shadow step did not change the text size, which is still the 40 sp that the size bar
        // shows.
        assertEquals(40f, DidiPhotoEditor.convertPixelsToSp(activity, text.getTextSize()), 0.01f);
    }

    @Test
    public void textDialogCyclesAlignmentMapsShadowWidthAndPicksAFont() throws Exception {
        open();
        tool(0);
        View dialog = textDialog();
        DidiEditText edit = dialog.findViewById(R.id.add_text_edit_text);
        SeekBar bar = dialog.findViewById(R.id.textSize);
        edit.setText("Hi");

        // Presses cycle through RIGHT, LEFT and CENTER, so after three presses the text is back at
        // CENTER.
        for (int gravity : new int[]{RIGHT, Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER}) {
            dialog.findViewById(R.id.align_button).performClick();
            assertEquals(gravity, edit.getGravity());
        }

        // the bar shows a shadow width of 2 as 10 and steps by 5, one unit of width
        dialog.findViewById(R.id.text_shadow_area).performClick();
        assertEquals(10, bar.getProgress());
        seekOneStep(dialog);
        assertEquals(3f, edit.getShadowRadius(), 0);
        // A second click of the same area turns the bar back to text size, where its progress is
        // the size in sp: 40, and one step gives 45.
        dialog.findViewById(R.id.text_shadow_area).performClick();
        assertEquals(40, bar.getProgress());
        seekOneStep(dialog);
        assertEquals(45f, DidiPhotoEditor.convertPixelsToSp(activity, edit.getTextSize()), 0.01f);

        dialog.findViewById(R.id.pick_font).performClick();
        idle();
        FontBSFragment sheet = null;
        // The font sheet is found by its type, since the test has no tag for it.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FontBSFragment) sheet = (FontBSFragment) fragment;
        }
        View row = item(sheet.getDialog().findViewById(R.id.rvEnglishFonts), 2);
        // Rows of the font list preview the text being typed, here "Hi".
        assertEquals("Hi", ((TextView) row).getText().toString());
        row.performClick();
        idle();
        assertSame(((TextView) row).getTypeface(), edit.getTypeface());
        done(dialog);
        // The chosen Typeface instance carries over from the dialog to the new layer's text when
        // done is pressed.
        assertSame(edit.getTypeface(), ((TextView) editor.getChildAt(3).findViewById(R.id.tvPhotoEditorText)).getTypeface());
    }
}
