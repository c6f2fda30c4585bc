/*
 * Runs the background-eraser screen under Robolectric against real PNG files written to the app
 * cache. It covers brush erasing, undo and start over, colour-tolerance auto clear, lasso keep,
 * trimming on save, rotate and crop, and the results returned when leaving. Helpers build a test
 * image from filled rectangles, start the activity with its first-visit preference and trim extra,
 * and turn bitmap pixel coordinates into view touches through the image matrix. Each test then
 * asserts the alpha or colour of chosen pixels in the edited or saved bitmap.
 */
package com.didi.createstickers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import guide.view.tutorial.showcase.TutorialGuide;

import static com.didi.createstickers.StickerCreatorActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealImagesMedia.class)
public class EraseBackgroundActivityTest {

    /** A transparent PNG of the given size with each {color, left, top, right, bottom} filled. */
    static Uri png(String name, int width, int height, int[]... rects) throws Exception {
        // The new ARGB_8888 bitmap starts fully transparent, so pixels outside every rectangle
        // have alpha 0; right and bottom are exclusive, so {BLUE, 412, 362, 612, 662} fills 200 x
        // 300 pixels.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        for (int[] r : rects) {
            paint.setColor(r[0]);
            new Canvas(bitmap).drawRect(r[1], r[2], r[3], r[4], paint);
        }
        // Files are named within the shared cache directory, so two calls with the same name
        // overwrite the earlier image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static Uri fullImage(int color) throws Exception {
        return png("source.png", 1024, 1024, new int[]{color, 0, 0, 1024, 1024});
    }

    static EraseBackgroundActivity start(Uri uri, boolean firstVisit, boolean trim) {
        Prefs.init(RuntimeEnvironment.getApplication());
        // Stored before the activity is built so its first-visit check reads it; true makes the
        // tutorial run.
        Prefs.putBoolean("first_time_erase", firstVisit);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EraseBackgroundActivity.class)
                .setData(uri).putExtra("CropBitmapTransparency", trim);
        // setup() takes the activity through create, start and resume, and idling the main looper
        // then runs work posted during start-up.
        EraseBackgroundActivity activity = Robolectric.buildActivity(EraseBackgroundActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Touches the image where the brush (drawn `offset` above the finger) lands on bitmap pixel x, y. */
    static void touch(EraseBackgroundActivity a, int action, float x, float y, boolean withOffset) {
        float[] p = {x, y};
        // Converts bitmap pixels to view coordinates, so test points stay valid whatever scale the
        // image is shown at.
        a.drawableView.getImageMatrix().mapPoints(p);
        long now = SystemClock.uptimeMillis();
        // With the offset, the finger goes lower by the brush offset so the brush, drawn that far
        // above it, lands on x, y; taps use the bare point.
        MotionEvent e = MotionEvent.obtain(now, now, action, p[0], p[1] + (withOffset ? a.drawableView.getBrushOffset() : 0), 0);
        a.drawableView.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A single tap on bitmap pixel x, y. */
    static void tap(EraseBackgroundActivity a, float x, float y) {
        touch(a, MotionEvent.ACTION_DOWN, x, y, false);
        touch(a, MotionEvent.ACTION_UP, x, y, false);
    }

    /** Drags the brush along the lines through bitmap points {x, y, x, y, ...}, in steps of a tenth. */
    static void stroke(EraseBackgroundActivity a, float... points) {
        touch(a, MotionEvent.ACTION_DOWN, points[0], points[1], true);
        // Each segment is split into ten MOVE events, so 200,512 to 800,512 moves 60 pixels a
        // step; points needs an even length of at least two.
        for (int i = 2; i < points.length; i += 2) {
            for (int step = 1; step <= 10; step++) {
                touch(a, MotionEvent.ACTION_MOVE, points[i - 2] + (points[i] - points[i - 2]) * step / 10,
                        points[i - 1] + (points[i + 1] - points[i - 1]) * step / 10, true);
            }
        }
        touch(a, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1], true);
    }

    static Bitmap decode(Uri uri) throws Exception {
        try (FileInputStream in = new FileInputStream(uri.getPath())) {
            return BitmapFactory.decodeStream(in);
        }
    }

    static int alpha(Bitmap bitmap, int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y));
    }

    static Intent saveAndWait(EraseBackgroundActivity a) throws InterruptedException {
        a.findViewById(R.id.saveButton).performClick();
        // The result is read only once the activity is finishing, since saving completes after the
        // click returns.
        idleUntil(a::isFinishing);
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void erasedStrokeIsSavedWithTransparentPixels() throws Exception {
        EraseBackgroundActivity a = start(fullImage(Color.BLUE), true, false);
        // First visit: the tutorial chain runs, a tap moves it on, back closes it without a next step.
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // The newest decor child is the tutorial overlay; clicking it moves the chain to its next
        // step, which becomes the new last child.
        decor.getChildAt(decor.getChildCount() - 1).performClick();
        View step = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(step instanceof TutorialGuide && ((TutorialGuide) step).isShowing());
        a.onBackPressed();
        assertFalse(((TutorialGuide) step).isShowing());
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof TutorialGuide);
        // The default true makes this fail if closing the tutorial never wrote the key.
        assertFalse(Prefs.getBoolean("first_time_erase", true));

        stroke(a, 200, 512, 800, 512);
        // The undo button's label is the number of steps that can be undone.
        assertEquals("1", ((Button) a.findViewById(R.id.undoButton)).getText().toString());
        Intent result = saveAndWait(a);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The default false means the extra must be present and true.
        assertTrue(result.getBooleanExtra("isErased", false));
        Bitmap saved = decode(result.getData());
        assertEquals(1024, saved.getWidth());
        assertEquals(0, alpha(saved, 500, 512));
        // A pixel 18 rows below the stroke line is still erased, so the brush reaches at least
        // that far; (500,200) and (100,512) lie outside it and keep full blue.
        assertEquals(0, alpha(saved, 700, 530));
        assertEquals(Color.BLUE, saved.getPixel(500, 200));
        assertEquals(Color.BLUE, saved.getPixel(100, 512));
        assertEquals(Color.BLUE, saved.getPixel(900, 900));
    }

    @Test
    public void undoRestoresAndCountsDownAndStartOverReloads() throws Exception {
        EraseBackgroundActivity a = start(fullImage(Color.RED), false, false);
        Button undo = a.findViewById(R.id.undoButton);
        stroke(a, 200, 300, 800, 300);
        stroke(a, 200, 700, 800, 700);
        assertEquals("2", undo.getText().toString());
        undo.performClick();
        assertEquals("1", undo.getText().toString());
        // The later stroke, at row 700, is undone first; row 300 stays erased until the next undo.
        assertEquals(255, alpha(a.drawableView.currentBitmap, 500, 700));
        assertEquals(0, alpha(a.drawableView.currentBitmap, 500, 300));
        undo.performClick();
        assertEquals("0", undo.getText().toString());
        // At a count of zero the button is disabled.
        assertFalse(undo.isEnabled());
        assertEquals(255, alpha(a.drawableView.currentBitmap, 500, 300));

        stroke(a, 200, 300, 800, 300);
        a.findViewById(R.id.resetButton).performClick();
        assertEquals(255, alpha(a.drawableView.currentBitmap, 500, 300));
        // Start over reloads the image and leaves one history entry, the size it has before any
        // edit; one edit makes it two in the tests below.
        assertEquals(1, a.drawableView.undoHistory.size());
    }

    @Test
    public void autoClearTakesColoursWithinToleranceOnly() throws Exception {
        // The default tolerance is 20 and its bounds exclusive: red 119 joins a tap on 100, red 120 does not.
        Uri uri = png("bands.png", 1024, 1024, new int[]{Color.rgb(120, 100, 100), 0, 0, 1024, 1024},
                new int[]{Color.rgb(100, 100, 100), 400, 400, 500, 600}, new int[]{Color.rgb(119, 100, 100), 500, 400, 600, 600});
        EraseBackgroundActivity a = start(uri, false, false);
        a.findViewById(R.id.autoClearButton).performClick();
        tap(a, 450, 500);
        // Auto clear finishes after the tap returns; its result adds a second history entry.
        idleUntil(() -> a.drawableView.undoHistory.size() == 2);

        Bitmap result = a.drawableView.currentBitmap;
        // (420,420) is the tapped grey and (590,590) the red 119 block that joins it; (610,500)
        // and (450,390) are red 120 background beside and above the blocks and stay opaque.
        assertEquals(0, alpha(result, 420, 420));
        assertEquals(0, alpha(result, 590, 590));
        assertEquals(255, alpha(result, 610, 500));
        assertEquals(255, alpha(result, 450, 390));
    }

    @Test
    public void autoClearReachesEveryBranchAndClearsOnlyAroundTheFill() throws Exception {
        // A block of the tapped colour with two one-pixel prongs on top, a stray pixel inside it and
        // a white square apart.
        int tapped = Color.rgb(100, 100, 100);
        // The prongs are one pixel wide at x 400 and 410, rows 300 to 399; the stray pixel at
        // 550,500 has red 200, far outside the tolerance.
        Uri uri = png("prongs.png", 1024, 1024, new int[]{Color.rgb(120, 100, 100), 0, 0, 1024, 1024},
                new int[]{tapped, 400, 400, 600, 600}, new int[]{tapped, 400, 300, 401, 400}, new int[]{tapped, 410, 300, 411, 400},
                new int[]{Color.rgb(200, 100, 100), 550, 500, 551, 501}, new int[]{Color.WHITE, 800, 800, 900, 900});
        EraseBackgroundActivity a = start(uri, false, false);
        a.findViewById(R.id.autoClearButton).performClick();
        // a tap just left of the image fills nothing
        tap(a, -5, 500);
        // A miss adds no history entry, so the test waits for the progress bar to hide instead.
        idleUntil(() -> a.drawableView.progressBar.getVisibility() != View.VISIBLE);
        assertEquals(1, a.drawableView.undoHistory.size());

        // The clock moves on a second so the next tap stands apart in time from the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(a, 450, 500);
        idleUntil(() -> a.drawableView.undoHistory.size() == 2);
        Bitmap result = a.drawableView.currentBitmap;
        // The fill follows the one-pixel prong at x 410 and clears the stray pixel it surrounds,
        // while the separate white square keeps its colour.
        assertEquals(0, alpha(result, 410, 350));
        assertEquals(0, alpha(result, 550, 500));
        assertEquals(Color.WHITE, result.getPixel(850, 850));
    }

    @Test
    public void selectToKeepKeepsOnlyTheLassoInside() throws Exception {
        EraseBackgroundActivity a = start(fullImage(Color.GREEN), false, false);
        a.findViewById(R.id.selectButton).performClick();
        // The lasso ends 10 pixels short of its start at 300,300, and the square inside still
        // counts as enclosed.
        stroke(a, 300, 300, 700, 300, 700, 700, 300, 700, 300, 310);

        Bitmap result = a.drawableView.currentBitmap;
        assertEquals(Color.GREEN, result.getPixel(500, 500));
        assertEquals(0, alpha(result, 100, 100));
        assertEquals(0, alpha(result, 900, 500));
        // Select mode turns itself off after one lasso, which adds one history entry.
        assertFalse(a.selectToKeepActive);
        assertEquals(2, a.drawableView.undoHistory.size());
    }

    @Test
    public void saveTrimsTransparentBordersAndFailsOnAnEmptyImage() throws Exception {
        Uri uri = png("trim.png", 1024, 1024, new int[]{Color.BLUE, 412, 362, 612, 662});
        Bitmap saved = decode(saveAndWait(start(uri, false, true)).getData());
        // With trim on, only the 200 x 300 blue rectangle is left of the 1024 square.
        assertEquals(200, saved.getWidth());
        assertEquals(300, saved.getHeight());

        Uri empty = png("empty.png", 1024, 1024);
        EraseBackgroundActivity a = start(empty, false, true);
        Intent result = saveAndWait(a);
        // A fully transparent image is not saved: the result is cancelled and carries the input
        // Uri; the default true makes the isErased check require the extra to be false.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(empty, result.getData());
        assertFalse(result.getBooleanExtra("isErased", true));
    }

    @Test
    public void rotateThenCropAWindowMovedByTouch() throws Exception {
        // A wide image is padded into a square: an opaque band across the middle.
        EraseBackgroundActivity a = start(png("wide.png", 1024, 512, new int[]{Color.BLUE, 0, 0, 1024, 512}), false, false);
        a.findViewById(R.id.cropButton).performClick();
        a.findViewById(R.id.rotateButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Drag the crop window's bottom-right corner 256 image pixels to the left.
        CropImageView crop = a.findViewById(R.id.cropImageView);
        // The crop view fits the square image into its smaller side and centres it, so x, y is the
        // image's bottom-right corner in view pixels; the drag starts one pixel inside and moves
        // 256 image pixels left, leaving a 768 x 1024 window.
        float scale = Math.min(crop.getWidth(), crop.getHeight()) / 1024f;
        float x = (crop.getWidth() + 1024 * scale) / 2, y = (crop.getHeight() + 1024 * scale) / 2;
        long now = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - 1, y - 1, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x - 1 - 256 * scale, y - 1, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x - 1 - 256 * scale, y - 1, 0));
        a.findViewById(R.id.cropOKButton).performClick();

        // The band now stands upright (x 256..768); the 768 x 1024 crop is re-centred at x 128.
        Bitmap result = a.drawableView.currentBitmap;
        assertEquals(1024, result.getWidth());
        assertEquals(1024, result.getHeight());
        // After re-centring the band spans x 256 + 128 = 384 to 768 + 128 = 896: (512,30) and
        // (850,512) fall inside it, (300,512) outside.
        assertEquals(255, alpha(result, 512, 30));
        assertEquals(255, alpha(result, 850, 512));
        assertEquals(0, alpha(result, 300, 512));
        // The erase view is shown again once the crop is confirmed.
        assertEquals(View.VISIBLE, a.drawableView.getVisibility());
    }

    @Test
    public void leavingWithoutErasingReturnsTheOriginal() throws Exception {
        // Nothing is written under this name, so loading the image fails.
        Uri unreadable = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.png"));
        EraseBackgroundActivity broken = start(unreadable, false, false);
        // The failure finishes the activity during start-up with a toast and returns the same Uri
        // marked not erased.
        assertTrue(broken.isFinishing());
        assertEquals("Can't delete background", ShadowToast.getTextOfLatestToast());
        assertEquals(unreadable, shadowOf(broken).getResultIntent().getData());
        assertFalse(shadowOf(broken).getResultIntent().getBooleanExtra("isErased", true));

        Uri uri = fullImage(Color.BLUE);
        EraseBackgroundActivity a = start(uri, false, false);
        a.onBackPressed();
        // Back with no edits opens a confirmation dialog; its cancel button leaves with RESULT_OK
        // and the untouched source Uri.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        ShadowActivity shadow = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(uri, shadow.getResultIntent().getData());
        assertFalse(shadow.getResultIntent().getBooleanExtra("isErased", true));
    }
}
