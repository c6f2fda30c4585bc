/*
 * Exercises the animated sticker creator end to end. Frames come in through the image picker, are
 * stored as pickTemp/<position>.webp in the cache and are combined into one multi-frame WebP in a
 * chosen pack. The helpers open the activity with frame and size limits, lay out the frame list to
 * reach a cell, answer the picker and read back a frame's colour. Each pick is awaited until the
 * loading spinner hides, so files are in place before they are checked. A further test routes a
 * video through a local converter configured through remote config, using GifMovie to read the
 * returned GIF.
 */
package com.didi.createstickers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.packs.FrameAdapter;
import com.didi.createstickers.packs.StickerDownloadTaskTest;
import com.didi.createstickers.packs.StickerViewHolder;
import com.facebook.animated.webp.WebPImage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import converter.ConverterServer;
import image.picker.ImagePickerActivity;

import static com.didi.createstickers.StickerCreatorActivityTest.idleUntil;
import static com.didi.createstickers.StickerCreatorActivityTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealImagesMedia.class, GifMovie.class})
public class StickerAnimatedCreatorActivityTest {

    // max_frames caps the frames and max_size caps the sticker size; both go in as long extras.
    static StickerAnimatedCreatorActivity open(long maxFrames, long maxSize) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), StickerAnimatedCreatorActivity.class)
                .putExtra("max_frames", maxFrames).putExtra("max_size", maxSize);
        return Robolectric.buildActivity(StickerAnimatedCreatorActivity.class, intent).setup().get();
    }

    static StickerViewHolder cell(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.frame_list);
        // Measuring unconstrained, then laying out at 1080x1920, creates the view holders so a
        // position can be found. An off-screen position yields null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return (StickerViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** Taps the add cell (after `frames` frames) and answers the picker. */
    static void pickFrames(Activity activity, int frames, int pickerMax, Uri... picked) throws InterruptedException {
        // The cell at index frames is the add cell, because frames fill positions 0 to frames-1.
        cell(activity, frames).previewView.performClick();
        answerPicker(activity, pickerMax, picked);
    }

    static void answerPicker(Activity activity, int pickerMax, Uri... picked) throws InterruptedException {
        // Asserting EXTRA_MAX_COUNT checks that the activity asked only for the frames still
        // allowed, for example 3 - 2 = 1.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(pickerMax, pick.getIntExtra(ImagePickerActivity.EXTRA_MAX_COUNT, 0));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(ImagePickerActivity.EXTRA_RESULT, new ArrayList<>(Arrays.asList(picked))));
        // The activity processes picked images in the background while loadingPB is visible;
        // waiting for it to hide means the frame files are written.
        idleUntil(() -> activity.findViewById(R.id.loadingPB).getVisibility() != View.VISIBLE);
    }

    static int frameColor(Activity activity, int position) throws Exception {
        // Frame files are named by their current list position, so this checks both content and
        // order.
        byte[] bytes = Files.readAllBytes(new File(new File(activity.getCacheDir(), "pickTemp"), position + ".webp").toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(256, 256);
    }

    @Test
    public void threeFramesBecomeOneAnimatedStickerInAPack() throws Exception {
        // A limit of 5 frames and a size of 300, compared below against the file size in thousands
        // of bytes.
        StickerAnimatedCreatorActivity activity = open(5, 300);
        pickFrames(activity, 0, 5, png("a.png", Color.RED), png("b.png", Color.GREEN), png("c.png", Color.BLUE));
        RecyclerView list = activity.findViewById(R.id.frame_list);
        // Three frames plus the add cell, which stays because 3 is below the limit of 5.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(Color.GREEN, frameColor(activity, 1));

        activity.findViewById(R.id.create_button).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("pack_picker") != null);
        Dialog sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pack_picker")).getDialog();
        RecyclerView packs = sheet.findViewById(R.id.rvPacks);
        idleUntil(() -> packs.getAdapter().getItemCount() > 0);
        packs.measure(0, 0);
        packs.layout(0, 0, 1080, 1920);
        // The first row of the pack chooser is pack 1, so the sticker is saved as 1-1.webp.
        packs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File sticker = StickerCreatorActivityTest.stickerFile("1-1.webp");
        byte[] bytes = Files.readAllBytes(sticker.toPath());
        // Integer division of the length by 1000 must stay at or under the max_size of 300.
        assertTrue(bytes.length / 1000 <= 300);
        assertEquals(3, WebPImage.create(bytes).getFrameCount());
        // the platform's decoder reads it too, from the first frame
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(256, 256));
        // The pack counter starts at 1 by default and goes to 2 after one sticker is added.
        assertEquals(2, (int) Prefs.getInt("1", 1));
        assertTrue(activity.isFinishing());
    }

    /** Files stay named by position through a removal and a move; the add cell shows below the maximum. */
    @Test
    public void removeAndMoveKeepFilesInStepAndTheAddCellOnlyBelowMaxFrames() throws Exception {
        StickerAnimatedCreatorActivity activity = open(3, 300);
        // The first pick may take all 3 frames; the second, at the add cell after 2 frames, may
        // take only 1.
        pickFrames(activity, 0, 3, png("a.png", Color.RED), png("b.png", Color.GREEN));
        pickFrames(activity, 2, 1, png("c.png", Color.BLUE));
        RecyclerView list = activity.findViewById(R.id.frame_list);
        // At the limit of 3 frames the add cell is gone, so the count is just the frames.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Color.BLUE, frameColor(activity, 2));

        cell(activity, 1).deleteButton.performClick();
        // Pressing the dialog's cancel_button goes through with the removal, as the following
        // checks show.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two frames remain plus the add cell, which returns now that the count is below 3.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Color.RED, frameColor(activity, 0));
        assertEquals(Color.BLUE, frameColor(activity, 1));
        // The last frame moved down to 1.webp, so no file is left at the old last position.
        assertFalse(new File(new File(activity.getCacheDir(), "pickTemp"), "2.webp").exists());

        // Calling onMoveItem directly stands for a drag; the frame files are swapped on disk at
        // once.
        WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), FrameAdapter.class).onMoveItem(0, 1);
        assertEquals(Color.BLUE, frameColor(activity, 0));
        assertEquals(Color.RED, frameColor(activity, 1));

        // the add cell asks for the one frame left; the edit button replaces frame 0
        pickFrames(activity, 2, 1, png("d.png", Color.GREEN));
        cell(activity, 0).editButton.performClick();
        answerPicker(activity, 1, png("e.png", Color.YELLOW));
        assertEquals(Color.YELLOW, frameColor(activity, 0));
        assertEquals(Color.RED, frameColor(activity, 1));
        assertEquals(Color.GREEN, frameColor(activity, 2));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** With the converter's table in remote config, a video comes back as a GIF: one frame each. */
    @Test
    public void aVideoGoesThroughTheConverterAndItsGifGivesTheFrames() throws Exception {
        // The converter's table is written into a remote_config.json in a temporary directory,
        // which the firebase.dir property then names.
        File dir = Files.createTempDirectory("firebase").toFile();
        int port = StickerDownloadTaskTest.freePort();
        Files.write(new File(dir, "remote_config.json").toPath(),
                new JSONObject().put("converter_parts", StickerDownloadTaskTest.table(port)).toString().getBytes());
        System.setProperty("firebase.dir", dir.getPath());
        // A local converter listens on the free port that the table names, so the remote-config
        // entry leads to it.
        ConverterServer converter = new ConverterServer(StickerDownloadTaskTest.table(port), 12, 0, "s");
        try {
            FirebaseRemoteConfig.getInstance().fetchAndActivate();
            StickerAnimatedCreatorActivity activity = open(5, 300);
            // the converter hands back what it gets: a GIF under a video's name
            File video = new File(activity.getCacheDir(), "clip.mp4");
            try (InputStream in = getClass().getResourceAsStream("/three_frames.gif")) {
                Files.copy(in, video.toPath());
            }
            cell(activity, 0).previewView.performClick();
            // peek leaves the intent queued, so answerPicker can still take it; the flag shows
            // video was offered because a converter is configured.
            assertTrue(shadowOf(activity).peekNextStartedActivityForResult().intent.getBooleanExtra(ImagePickerActivity.EXTRA_WITH_VIDEO, false));
            // The file is shared by content URI, using the package name as the FileProvider
            // authority.
            answerPicker(activity, 5, FileProvider.getUriForFile(activity, activity.getPackageName(), video));
            // Three frames from the GIF plus the add cell, since 3 is below 5.
            assertEquals(4, ((RecyclerView) activity.findViewById(R.id.frame_list)).getAdapter().getItemCount());
            assertEquals(Color.RED, frameColor(activity, 0));
            assertEquals(Color.BLUE, frameColor(activity, 2));
        } finally {
            converter.stop();
            // Resetting the config to an empty object and fetching again means later tests in the
            // same process see no converter.
            Files.write(new File(dir, "remote_config.json").toPath(), "{}".getBytes());
            FirebaseRemoteConfig.getInstance().fetchAndActivate();
            System.clearProperty("firebase.dir");
        }
    }
}
