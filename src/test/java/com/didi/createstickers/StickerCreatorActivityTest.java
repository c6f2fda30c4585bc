/*
 * Drives the still-sticker creator through whole flows: choosing or naming a pack, then a picker,
 * eraser and editor chain that ends in an exported WebP. The chain's answers are supplied by hand
 * through Robolectric's started-activity records, and each step waits for the saved file. Shared
 * helpers, several used by other test classes, make solid PNG inputs, locate and decode sticker
 * files, reach the pack chooser sheet and poll the main looper. The tests check file names, pack
 * counters, shapes, removal with renumbering, the send intent, the chooser after recreation and a
 * full pack.
 */
package com.didi.createstickers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.packs.StickerPickerDialog;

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
import java.util.ArrayList;
import java.util.Collections;

import image.picker.ImagePickerActivity;
import ja.burhanrashid52.photoeditor.EditImageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealImagesMedia.class)
public class StickerCreatorActivityTest {

    /**
     * Each of up to 1000 rounds runs queued main-thread work without advancing the clock, then
     * sleeps 10 ms so background work can finish; it fails with "timed out" after about 10 s.
     */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static Uri png(String name, int color) throws Exception {
        // A solid 300x300 bitmap written as PNG into the cache directory; reusing a name
        // overwrites the earlier file.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static File stickerFile(String name) {
        // Stickers are named <pack>-<n>.webp in the external Pictures directory.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
    }

    static Bitmap decode(String sticker) throws Exception {
        try (FileInputStream in = new FileInputStream(stickerFile(sticker))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    static Dialog sheet(StickerCreatorActivity activity) {
        // The pack chooser is the dialog fragment tagged pack_picker; this fails if it has not
        // been shown yet.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pack_picker")).getDialog();
    }

    /** Starts the creator and waits for the pack chooser's rows. */
    static StickerCreatorActivity openCreator() throws InterruptedException {
        return awaitChooser(Robolectric.buildActivity(StickerCreatorActivity.class).setup().get());
    }

    static StickerCreatorActivity awaitChooser(StickerCreatorActivity activity) throws InterruptedException {
        // Idling first lets the chooser fragment attach before its dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView packs = sheet(activity).findViewById(R.id.rvPacks);
        idleUntil(() -> packs.getAdapter().getItemCount() > 0);
        // Laying out at 1080x1920 creates the row views that clickPack reaches with getChildAt.
        packs.measure(0, 0);
        packs.layout(0, 0, 1080, 1920);
        return activity;
    }

    /**
     * Taps a chooser row; the idle runs the follow-up, either the picker launch or a dialog.
     */
    static void clickPack(StickerCreatorActivity activity, int row) {
        ((RecyclerView) sheet(activity).findViewById(R.id.rvPacks)).getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the picker, the eraser (erased, or null for a cancel) and the editor as those screens
     * would, then waits for the export to be saved as the given sticker file.
     */
    static void makeSticker(StickerCreatorActivity activity, Uri picked, Uri erased, Uri edited, File saved) throws Exception {
        // Each step's intent appears only after the previous result is delivered, so the results
        // must go in the order picker, eraser, editor.
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(ImagePickerActivity.EXTRA_RESULT, new ArrayList<>(Collections.singletonList(picked))));
        Intent erase = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EraseBackgroundActivity.class.getName(), erase.getComponent().getClassName());
        assertEquals(picked, erase.getData());
        // A null erased URI cancels the eraser, so the editor must receive the picked image
        // itself; otherwise it receives the erased one.
        shadow.receiveResult(erase, erased == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                erased == null ? null : new Intent(activity, StickerCreatorActivity.class).setData(erased).putExtra("isErased", true));
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(erased == null ? picked : erased, edit.getData());
        shadow.receiveResult(edit, Activity.RESULT_OK, new Intent().setData(edited));
        // The export runs off the main thread, so completion is detected by the target file
        // appearing.
        idleUntil(saved::exists);
    }

    /** Lossy WebP may move a channel a little. */
    static void assertColor(int expected, int actual) {
        // Every channel may differ by up to 8; 250 red against an expected 255 passes.
        assertEquals(Color.alpha(expected), Color.alpha(actual), 8);
        assertEquals(Color.red(expected), Color.red(actual), 8);
        assertEquals(Color.green(expected), Color.green(actual), 8);
        assertEquals(Color.blue(expected), Color.blue(actual), 8);
    }

    /** Waits until a grid row shows the colour at its centre, as Fresco loads and fades it in. */
    public static void assertShows(RecyclerView list, int row, int color) throws InterruptedException {
        // Rows must be laid out before getChildAt can return them and before the preview has a
        // size to draw.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View preview = list.getChildAt(row).findViewById(R.id.sticker_preview);
        Bitmap shot = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        idleUntil(() -> {
            // Each round advances 50 ms of simulated time so the fade-in can progress, then draws
            // the preview and samples its centre.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            preview.draw(new Canvas(shot));
            int shown = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
            // The summed channel difference must stay under 24; a shown (250, 5, 3) against red
            // gives 5 + 5 + 3 = 13 and passes.
            return Math.abs(Color.red(shown) - Color.red(color)) + Math.abs(Color.green(shown) - Color.green(color))
                    + Math.abs(Color.blue(shown) - Color.blue(color)) < 24;
        });
    }

    static String subtitle(StickerCreatorActivity activity) {
        // The action bar subtitle carries the sticker_count text, compared against the formatted
        // string.
        return activity.getSupportActionBar().getSubtitle().toString();
    }

    @Test
    public void makesTwoStickersIntoANewPackAndSendsIt() throws Exception {
        StickerCreatorActivity activity = openCreator();
        // The add_new entry of the chooser opens a dialog for the new pack's name.
        sheet(activity).findViewById(R.id.add_new).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        // An empty name is refused with the pack_name_needed toast and the dialog stays open.
        nameDialog.findViewById(R.id.confirm_button).performClick();
        assertEquals(activity.getString(R.string.pack_name_needed), ShadowToast.getTextOfLatestToast());
        ((EditText) nameDialog.findViewById(R.id.add_new)).setText("Trip");
        nameDialog.findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new pack becomes pack 2, so its stickers are saved as 2-1.webp and 2-2.webp.
        assertEquals("Trip", activity.getTitle().toString());

        // first image unshaped, erased; the second cut to a circle, the eraser cancelled
        makeSticker(activity, png("a.png", Color.RED), png("erased.png", Color.RED), png("edited.png", Color.RED), stickerFile("2-1.webp"));
        // add_sticker_button starts the next picker, which the second makeSticker call answers.
        activity.findViewById(R.id.add_sticker_button).performClick();
        ((android.widget.Spinner) activity.findViewById(R.id.shape_spinner)).setSelection(9);
        Uri second = png("b.png", Color.BLUE);
        // With the eraser cancelled, the editor returns the picked image unchanged.
        makeSticker(activity, second, null, second, stickerFile("2-2.webp"));

        // Two stickers take the counter for pack 2 to 3, and the list shows 3 items including the
        // placeholder.
        assertEquals(3, (int) Prefs.getInt("2", 1));
        assertEquals(2, (int) Prefs.getInt("current_stickers", 0));
        Bitmap plain = decode("2-1.webp");
        Bitmap circle = decode("2-2.webp");
        assertEquals(512, circle.getWidth());
        assertEquals(512, circle.getHeight());
        // A corner pixel of the circle sticker is fully transparent while its centre keeps the
        // blue, so the shape was applied.
        assertEquals(0, Color.alpha(circle.getPixel(40, 40)));
        assertColor(Color.BLUE, circle.getPixel(256, 256));
        // The same corner stays red in the sticker made with no shape.
        assertColor(Color.RED, plain.getPixel(40, 40));
        RecyclerView list = activity.findViewById(R.id.sticker_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.sticker_count, 3), subtitle(activity));

        activity.findViewById(R.id.add_to_whatsapp_button).performClick();
        Intent send = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", send.getAction());
        // The pack id sent is the stored USER_ID, a dot, then the pack number.
        assertEquals(Prefs.getString("USER_ID", "") + ".2", send.getStringExtra("sticker_pack_id"));
        assertEquals("Trip", send.getStringExtra("sticker_pack_name"));
    }

    /** Pack 1 of a new install carries the USER_ID prefix; files and counter use the number alone. */
    @Test
    public void removalRenumbersTheFilesAndKeepsThePlaceholder() throws Exception {
        // On a fresh install, saditi is already true before the creator opens.
        assertTrue(Prefs.getBoolean("saditi", false));
        StickerCreatorActivity activity = openCreator();
        // Row 0 of the chooser is pack 1, so stickers go to 1-1.webp and 1-2.webp.
        clickPack(activity, 0);
        makeSticker(activity, png("a.png", Color.RED), null, png("a.png", Color.RED), stickerFile("1-1.webp"));
        activity.findViewById(R.id.add_sticker_button).performClick();
        makeSticker(activity, png("b.png", Color.BLUE), null, png("b.png", Color.BLUE), stickerFile("1-2.webp"));
        RecyclerView list = activity.findViewById(R.id.sticker_list);
        assertShows(list, 1, Color.RED);

        // [0.webp, 1-1 red, 1-2 blue]: the placeholder only gets the "can't remove" dialog
        list.getChildAt(0).findViewById(R.id.delete_sticker).performClick();
        // Row 0 is the placeholder, so the delete button only shows the cant_remove message and
        // the list keeps 3 items.
        assertEquals(activity.getString(R.string.cant_remove),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());

        list.getChildAt(1).findViewById(R.id.delete_sticker).performClick();
        // Pressing the dialog's cancel_button goes through with the removal of the red sticker at
        // row 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stickerFile("1-2.webp").exists());
        // The blue sticker moved from 1-2 to 1-1, so the numbering stays without gaps.
        assertColor(Color.BLUE, decode("1-1.webp").getPixel(256, 256));
        assertEquals(2, (int) Prefs.getInt("1", 1));
        assertEquals(activity.getString(R.string.sticker_count, 2), subtitle(activity));

        activity.findViewById(R.id.add_sticker_button).performClick();
        // The next sticker takes the freed name 1-2.webp, and the counter goes back to 3.
        makeSticker(activity, png("c.png", Color.GREEN), null, png("c.png", Color.GREEN), stickerFile("1-2.webp"));
        assertColor(Color.GREEN, decode("1-2.webp").getPixel(256, 256));
        assertEquals(3, (int) Prefs.getInt("1", 1));
        // each remaining sticker shows its own image, not one cached under its name before
        assertShows(list, 1, Color.BLUE);
        assertShows(list, 2, Color.GREEN);
    }

    @Test
    public void aRecreatedScreenShowsOneWorkingChooser() throws Exception {
        // recreate() rebuilds the activity, and its chooser fragment, before the rows are awaited.
        StickerCreatorActivity activity = awaitChooser(Robolectric.buildActivity(StickerCreatorActivity.class).setup().recreate().get());
        // Exactly one StickerPickerDialog may remain after recreation.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof StickerPickerDialog).count());
        clickPack(activity, 0);
        // A working chooser means choosing a pack launches the image picker.
        assertEquals(ImagePickerActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aFullPackCannotBeChosen() throws Exception {
        // A counter of 31 is expected to count as a full pack.
        Prefs.putInt("1", 31);
        StickerCreatorActivity activity = openCreator();
        clickPack(activity, 0);
        assertEquals(activity.getString(R.string.sticker_pack_full),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString());
        // No activity is started, so choosing a full pack does not lead on to the picker.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
