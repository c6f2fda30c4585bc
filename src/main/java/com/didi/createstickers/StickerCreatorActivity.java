/*
 * Makes stickers one at a time for a chosen pack through a chain of activity results. onCreate
 * sets up the list and the shape spinner, then opens the pack picker. Choosing a pack fills
 * packName, packId and packIdentifier and starts the first add. Each add runs PICK_IMAGE, then
 * ERASE_IMAGE, then EDIT_IMAGE, then ImageExportTask, then saveSticker and addToPack, and showPack
 * reloads the pack so the list and count follow. addToPack is static and is also used by the
 * animated creator; it names files from a per-pack counter kept in Prefs.
 */
package com.didi.createstickers;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.didi.createstickers.packs.StickerAdapter;
import com.didi.createstickers.packs.StickerPackReceiverActivity;
import com.didi.createstickers.packs.StickerPickerDialog;
import com.didi.createstickers.packs.StickerUris;
import com.didi.createstickers.utils.AdHelper;
import com.didi.createstickers.utils.ImageExportTask;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import image.picker.ImagePickerActivity;
import ja.burhanrashid52.photoeditor.EditImageActivity;

/**
 * Makes single stickers for one pack. The pack is chosen first; then each sticker goes from the
 * image picker through the background eraser and the photo editor, is exported as a 512x512 WebP
 * (optionally cut to a shape) and saved into the pack. The pack's stickers are listed and can be
 * removed, and a changed pack can be sent to WhatsApp.
 */
public class StickerCreatorActivity extends BaseActivity {

    /**
     * The request codes tell the results apart in onActivityResult; ADD_PACK is the result of the
     * enable-pack intent.
     */
    private static final int PICK_IMAGE = 1, ERASE_IMAGE = 2, EDIT_IMAGE = 3, ADD_PACK = 200;

    /**
     * Spinner labels in ImageExportTask's shape order: position 0 is no shape, position n is the
     * task's shapeIndex n.
     */
    private static final String[] SHAPES = {"-", "heart", "star", "shape1", "shape2", "shape3",
            "shape4", "shape5", "shape6", "circle", "shape7", "shape8"};

    /**
     * packId is both the file-name prefix and the Prefs counter key, while packIdentifier is
     * matched against StickerPack.identifier and sent to the messaging app; a null packId means no
     * pack has been chosen yet.
     */
    private String packName, packId, packIdentifier;
    /**
     * Kept across the eraser step so the edit step can fall back to it when the eraser returns no
     * image.
     */
    private Uri pickedImage;
    private StickerPack pack;
    private StickerAdapter stickerAdapter;
    private RecyclerView stickerList;
    private Spinner shapeSpinner;
    private AdHelper adHelper;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_creator);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        stickerList = findViewById(R.id.sticker_list);
        stickerList.setLayoutManager(new GridLayoutManager(this, 4));
        shapeSpinner = findViewById(R.id.shape_spinner);
        shapeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, SHAPES));
        adHelper = new AdHelper(this);
        adHelper.loadAd("ca-app-pub-0000000000000000/0000000000", false);
        // The picker opens at once, and addSticker reopens it for as long as packId stays null.
        choosePack();
    }

    private void choosePack() {
        new StickerPickerDialog((name, identifier, uniqueIdentifier) -> {
            packName = name;
            packId = identifier;
            packIdentifier = uniqueIdentifier;
            setTitle(packName);
            showPack();
            // The view argument is unused, so null starts the first add straight after the pack is
            // chosen.
            addSticker(null);
        }).show(getSupportFragmentManager(), "pack_picker");
    }

    /**
     * Reads the chosen pack again from the stored counters and shows its stickers.
     */
    private void showPack() {
        // The loop does not stop at a match, so the last pack with this identifier wins; with no
        // match, pack keeps its previous value.
        for (StickerPack p : StickerPackFactory.getStickerPacks()) {
            if (p.identifier.equals(packIdentifier)) {
                pack = p;
            }
        }
        // The adapter is created once and later only given the new pack; showCount is handed to it
        // as the count callback.
        if (stickerAdapter == null) {
            stickerAdapter = new StickerAdapter(R.drawable.sticker_error,
                    getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size),
                    getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_padding),
                    pack, this::showCount, null);
            stickerList.setAdapter(stickerAdapter);
        } else {
            stickerAdapter.setPack(pack);
        }
        showCount(pack.getStickers().size());
    }

    private void showCount(int count) {
        getSupportActionBar().setSubtitle(getString(R.string.sticker_count, count));
        // The add-to-WhatsApp button shows only while the adapter reports a change; a successful
        // ADD_PACK result clears that flag.
        findViewById(R.id.add_to_whatsapp_button).setVisibility(stickerAdapter.isChanged() ? View.VISIBLE : View.GONE);
    }

    public void addSticker(View view) {
        if (packId == null) {
            choosePack();
        } else if (pack.getStickers().size() >= 30) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setContentText(getString(R.string.sticker_pack_full))
                    .show();
        } else {
            ImagePickerActivity.start(this, new GlideImageLoader(), 1, false, PICK_IMAGE);
        }
    }

    public void addToWhatsApp(View view) {
        Intent intent = new Intent();
        // The extras name the pack by packIdentifier and the authority of this app's sticker
        // provider, so the messaging app can query it.
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", packIdentifier);
        intent.putExtra("sticker_pack_authority", "com.didi.createstickers.stickercontentprovider");
        intent.putExtra("sticker_pack_name", packName);
        try {
            startActivityForResult(intent, ADD_PACK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            pickedImage = ImagePickerActivity.obtainResult(data).get(0);
            Intent intent = new Intent(this, EraseBackgroundActivity.class);
            intent.setData(pickedImage);
            startActivityForResult(intent, ERASE_IMAGE);
        } else if (requestCode == ERASE_IMAGE) {
            // isErased only tells whether the eraser changed the image; without a result the
            // picked image goes on unerased.
            Intent intent = new Intent(this, EditImageActivity.class);
            // Uses the eraser's image when it returns one and otherwise the picked image, whatever
            // the result code.
            intent.setData(data != null && data.getData() != null ? data.getData() : pickedImage);
            startActivityForResult(intent, EDIT_IMAGE);
        } else if (requestCode == EDIT_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(data.getData());
            // The spinner position is passed as the shape index (0 means no shape), and the frame
            // duration in the callback is ignored.
            new ImageExportTask(this, uris, true, shapeSpinner.getSelectedItemPosition(),
                    (exported, duration) -> saveSticker(exported)).execute();
        } else if (requestCode == ADD_PACK && resultCode == RESULT_OK) {
            // Clears the changed flag so showCount hides the button again until the next change.
            stickerAdapter.setChanged(false);
            showCount(pack.getStickers().size());
        }
    }

    private void saveSticker(ArrayList<Uri> exported) {
        // A null list means the export failed.
        if (exported == null || exported.isEmpty()) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (addToPack(this, new File(exported.get(0).getPath()), packId, packIdentifier)) {
            showPack();
            // The ad is shown only after a successful save, and only when App.isSsaDue() allows
            // it.
            if (App.isSsaDue()) {
                adHelper.showAd();
            }
        }
    }

    /**
     * Copies a sticker into the pack as "<id>-<n>.webp", n being the pack's counter, which then
     * counts on, as StickerPackReceiverActivity.addStickerPack numbers them. False when the copy
     * failed.
     */
    static boolean addToPack(Context context, File sticker, String packId, String packIdentifier) {
        // The counter for each packId starts at 1; for example, packId "p3" with counter 4 gives
        // "p3-4.webp" and the counter becomes 5.
        int index = Prefs.getInt(packId, 1);
        String fileName = packId + "-" + index + ".webp";
        try {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            StickerPackReceiverActivity.copyFile(sticker, new File(dir, fileName));
        } catch (IOException e) {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            // The counter is not advanced on failure, so the next attempt reuses the same name.
            return false;
        }
        Prefs.putInt(packId, index + 1);
        // "current_stickers" counts saved stickers across all packs.
        Prefs.putInt("current_stickers", Prefs.getInt("current_stickers", 0) + 1);
        // A removal may have freed this name earlier, so an older image could still be cached.
        Fresco.getImagePipeline().evictFromCache(StickerUris.getStickerUri(packIdentifier, fileName));
        return true;
    }
}
