/*
 * Tests, under Robolectric, a screen that previews a sticker pack opened from a .stickers zip file
 * or from a shared-pack link, and then adds that pack. Helpers write zips of solid-colour WebP
 * stickers to disk, start the activity with an ACTION_VIEW intent, and run the main looper until
 * loading ends. Loading counts as ended once the add button's label becomes the add-as-pack text.
 * One test follows a pack from preview, through the enable request and its result, into the stored
 * pack list. A second resolves a link through a JSON database kept in the folder named by the
 * firebase.dir property, and a third holds background tasks back to test the add button before
 * loading and on an empty pack.
 */
package com.didi.createstickers.packs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.Prefs;
import com.didi.createstickers.R;
import com.didi.createstickers.StickerPack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.didi.createstickers.StickerCreatorActivityTest.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StickerPackReceiverActivityTest {

    @After
    public void tearDown() {
        // The link test sets this property, which turns the database read on, so clearing it keeps
        // any later test reading with no store folder, where the read is cancelled.
        System.clearProperty("firebase.dir");
    }

    /**
     * Fills the bitmap with a single colour, so that any pixel of a decoded sticker can be
     * compared with the colour it was built from.
     */
    private static byte[] webp(int color) {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, 90, out);
        return out.toByteArray();
    }

    /**
     * A .stickers zip: the given number of .webp stickers, a .tray, and a .txt name unless null.
     * The stickers' colours differ by position and by the pack's size.
     */
    private static File zip(File file, int stickers, String name) throws Exception {
        // The paths name subfolders such as in/ or storage/shared_packs/ that a fresh files dir
        // lacks, and FileOutputStream would fail without them.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < stickers; i++) {
                zip.putNextEntry(new ZipEntry("s" + i + ".webp"));
                // Example: in a 3-sticker pack, s2 is rgb(120, 200, 120); in a 5-sticker pack, s2
                // is rgb(120, 200, 200), so two packs never share that sticker's colour.
                zip.write(webp(Color.rgb(60 * i, 200, 40 * stickers)));
            }
            // The tray entry is written in every case, so even a pack with no stickers has a tray.
            zip.putNextEntry(new ZipEntry("pack.tray"));
            zip.write(webp(Color.BLUE));
            if (name != null) {
                zip.putNextEntry(new ZipEntry("name.txt"));
                zip.write(name.getBytes("UTF-8"));
            }
        }
        return file;
    }

    private static StickerPackReceiverActivity open(Uri data) {
        // setup() takes the activity through create, start and resume, so its loading is already
        // started when this returns.
        return Robolectric.buildActivity(StickerPackReceiverActivity.class, new Intent(Intent.ACTION_VIEW, data)).setup().get();
    }

    /** Runs the main looper until the importer (a background task) has finished. */
    private static void awaitLoaded(StickerPackReceiverActivity activity) throws InterruptedException {
        TextView button = activity.findViewById(R.id.add_to_my_stickers_button);
        String added = activity.getString(R.string.add_as_stickers_pack);
        // Polls at most 500 times, about 5 seconds in all; each pass sleeps and then idles the
        // main looper so that the task's result, posted there, can reach the UI.
        for (int i = 0; i < 500 && !added.contentEquals(button.getText()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here, showing the button's label, if loading never finished within the polling
        // limit.
        assertEquals(added, button.getText().toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void receivedZipIsPreviewedAddedSentAndListed() throws Exception {
        File file = zip(new File(RuntimeEnvironment.getApplication().getFilesDir(), "in/friends.stickers"), 3, "Friends");
        StickerPackReceiverActivity activity = open(Uri.fromFile(file));
        awaitLoaded(activity);
        assertEquals("Friends", text(activity, R.id.pack_name));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.sticker_list)).getAdapter().getItemCount());
        // Position 2 of a 3-sticker pack must show rgb(120, 200, 120), the colour that zip gave
        // s2.
        assertShows(activity.findViewById(R.id.sticker_list), 2, Color.rgb(120, 200, 120));
        assertNotNull(((ImageView) activity.findViewById(R.id.tray_image)).getDrawable());

        activity.findViewById(R.id.add_to_my_stickers_button).performClick();
        // Taking the next started activity also removes it from the queue, so the restart read
        // further down is the following one.
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", enable.getAction());
        assertEquals("Friends", enable.getStringExtra("sticker_pack_name"));
        String id = enable.getStringExtra("sticker_pack_id");

        // A successful add result makes the activity show a dialog; only once that dialog is
        // dismissed and the looper idles does the activity finish and start EntryActivity.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, new Intent().putExtra("add_successful", true));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), restart.getComponent().getClassName());

        StickerPack added = null;
        // The stored list may hold other packs as well, so the added one is found by the id taken
        // from the enable intent.
        for (StickerPack pack : StickerPackLoader.loadStickerPacks(activity)) {
            if (pack.identifier.equals(id)) {
                added = pack;
            }
        }
        assertEquals("Friends", added.name);
        assertEquals(3, added.getStickers().size());
        // The tray file name is built from the text after the identifier's last dot: an identifier
        // ending in .7 gives 7-tray.webp.
        assertEquals(added.identifier.substring(added.identifier.lastIndexOf('.') + 1) + "-tray.webp", added.trayImage);

        // a second pack, extracted under the same file names, shows its own images
        StickerPackReceiverActivity second = open(Uri.fromFile(zip(new File(file.getParentFile(), "more.stickers"), 5, "More")));
        awaitLoaded(second);
        // With 5 stickers, s2 is rgb(120, 200, 200), so this fails if the preview shows the first
        // pack's s2, which has the same file name.
        assertShows(second.findViewById(R.id.sticker_list), 2, Color.rgb(120, 200, 200));
    }

    @Test
    public void linkIsFetchedFromTheSharedPacksStore() throws Exception {
        // The store mirrors the shared-packs layout: database.json maps the link id p1 to storage
        // id st42, and the zip sits at storage/shared_packs/st42.stickers.
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase");
        zip(new File(store, "storage/shared_packs/st42.stickers"), 2, "Linked");
        try (FileOutputStream out = new FileOutputStream(new File(store, "database.json"))) {
            out.write("{\"shared_packs\": {\"p1\": {\"firebase_storage_id\": \"st42\", \"pack_name\": \"Linked\"}}}".getBytes("UTF-8"));
        }

        // No store folder: the service is offline and the read is cancelled.
        StickerPackReceiverActivity offline = open(Uri.parse("https://example.com/shared_packs?id=p1"));
        // The read is posted to the main looper, so idling delivers its cancellation; the progress
        // bar is then hidden and no name is filled in.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, offline.findViewById(R.id.downloadPB).getVisibility());
        assertEquals("", text(offline, R.id.pack_name));

        // With the property set, FirebaseDatabase.folder() returns the store, so reads now find
        // database.json.
        System.setProperty("firebase.dir", store.getPath());
        StickerPackReceiverActivity activity = open(Uri.parse("https://example.com/shared_packs?id=p1"));
        awaitLoaded(activity);
        assertEquals("Linked", text(activity, R.id.pack_name));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.sticker_list)).getAdapter().getItemCount());

        // An id that is missing from shared_packs gives a snapshot that does not exist, and the
        // activity answers with a toast.
        open(Uri.parse("https://example.com/shared_packs?id=nope"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.pack_doesnt_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addWaitsForLoadingAndRefusesAnEmptyPack() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is held in this list instead of being run, so held.get(0) is the first
        // activity's loader and held.get(1) the second's, each run only when the test calls it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        StickerPackReceiverActivity activity = open(Uri.fromFile(zip(new File(dir, "in/a.stickers"), 1, "A")));
        activity.findViewById(R.id.add_to_my_stickers_button).performClick();
        // Pressing add while loading is still held back gives a please-wait toast and no enable
        // intent.
        assertEquals(activity.getString(R.string.please_wait_unti), ShadowToast.getTextOfLatestToast());
        held.get(0).run();
        awaitLoaded(activity);

        // No stickers and no name: the fallback name shows and nothing is added.
        int identifier = Prefs.getInt("identifier", 1);
        // Reading the identifier counter just before lets the last assertion prove that refusing
        // an empty pack leaves it unchanged.
        StickerPackReceiverActivity empty = open(Uri.fromFile(zip(new File(dir, "in/empty.stickers"), 0, null)));
        held.get(1).run();
        awaitLoaded(empty);
        assertEquals("~ Pack ~", text(empty, R.id.pack_name));
        empty.findViewById(R.id.add_to_my_stickers_button).performClick();
        assertEquals(empty.getString(R.string.no_stickers_found), ShadowToast.getTextOfLatestToast());
        // Null means no enable intent was started for the empty pack.
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertEquals(identifier, (int) Prefs.getInt("identifier", 1));
    }
}
