/*
 * Receives a shared sticker pack archive, shows its stickers in a grid and saves it as a numbered
 * pack. A link carrying an id is first resolved through Firebase and downloaded. importPack then
 * empties the packReceived cache folder, reads the name and sticker count with extractZip, and
 * starts ZipStickerImporter, which reports through onFileExtracted, onImportFinished and
 * onImportFailed. addStickerPack copies the extracted files into the app's pictures folder under
 * the next identifier, updates counters in Prefs and fires the enable-sticker-pack intent. Its
 * result ends in a dialog that restarts EntryActivity.
 */
package com.didi.createstickers.packs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.didi.createstickers.R;
import com.didi.createstickers.Prefs;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StickerPackReceiverActivity extends AppCompatActivity implements ZipStickerImporter.ImportListener {

    private GridLayoutManager gridLayoutManager;
    /**
     * Holds the last applied column count. It starts at 0, so the first layout pass always applies
     * a count.
     */
    private int spanCount;
    private BottomFadingRecyclerView stickerList;
    private StickerImageAdapter stickerAdapter;

    private ImageView trayImage;

    private TextView addToStickersButton;

    /**
     * Set only by onImportFinished; until then addStickerPack asks the user to wait.
     */
    private boolean stickersLoaded = false;

    /**
     * Number of stickers the importer reported; zero after loading means there is nothing to save.
     */
    private int stickerCount = 0;
    /**
     * Number of .webp entries found by extractZip, used as the progress bar maximum.
     */
    private int webpCount = 0;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Columns are the list width divided by the sticker image size, rounded down by
            // integer division; for example, 1000 px over 240 px gives 4.
            updateSpanCount(stickerList.getWidth() / stickerList.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size));
        }
    };
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        private void updateDividerVisibility(RecyclerView recyclerView) {
            // An offset above zero means the content has moved off the top, which is when the
            // divider is shown.
            boolean scrollEnabled = recyclerView.computeVerticalScrollOffset() > 0;
            if (divider != null) {
                divider.setVisibility(scrollEnabled ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            updateDividerVisibility(recyclerView);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            updateDividerVisibility(recyclerView);
        }
    };

    private void enableStickerPack(int identifier) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        // The id is the numeric identifier, prefixed with the stored USER_ID and a dot when the
        // saditi flag is set. Identifier 7 with USER_ID u1 gives u1.7; otherwise it is 7.
        intent.putExtra("sticker_pack_id", (Prefs.getBoolean("saditi", false)  ? Prefs.getString("USER_ID", "") + "." : "") + identifier);
        intent.putExtra("sticker_pack_authority", "com.didi.createstickers.stickercontentprovider");
        intent.putExtra("sticker_pack_name", packName);
        try {
            // The result comes back in onActivityResult, which does not check the request code.
            startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException e) {
            // The pack is already saved by this point, so when no app handles the action the user
            // is told to add it later, and the dialog returns to EntryActivity.
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
            showResultDialog(SweetAlertDialog.NORMAL_TYPE, getString(R.string.pack_successfuly_added_please_add_to_whatsapp_later));
        }
    }

    /**
     * Copies in 1024-byte chunks until read reports the end; dst is created or truncated, and both
     * streams close even when a write throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Deletes the files directly inside dir without recursing, so a folder that still holds files
     * stays; every exception is swallowed and the caller goes on.
     */
    private void clearDirectory(File dir) {
        try {
            if(dir.exists()) {
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Any dismissal finishes this screen and starts EntryActivity as a fresh task, so back does
     * not return to a pack that was already handled.
     */
    private void showResultDialog(int alertType, String str) {
        SweetAlertDialog pDialog = new SweetAlertDialog(this, alertType);
        pDialog.setContentText(str);
        pDialog.setOnDismissListener(dialog -> {
            finish();
            Intent intent = new Intent(this, EntryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
        pDialog.show();
    }

    /**
     * Returns true as soon as the uri has an id and the lookup starts, whatever its outcome; false
     * tells onCreate to import the uri itself. The record at shared_packs/<id> gives the storage
     * id and name. The archive shared_packs/<storage id>.stickers is downloaded into a cache temp
     * file, and its content uri goes to importPack.
     */
    private boolean downloadSharedPack(Uri uri) {
        String id = uri.getQueryParameter("id");
        if (id != null) {
            findViewById(R.id.downloadPB).setVisibility(View.VISIBLE);
            FirebaseDatabase.getInstance().getReference().child("shared_packs").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // A cancelled read only hides the spinner; nothing is imported.
                    findViewById(R.id.downloadPB).setVisibility(View.GONE);
                }

                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists() && snapshot.child("firebase_storage_id").exists()) {
                        final String firebase_storage_id = snapshot.child("firebase_storage_id").getValue().toString();
                        final String pack_name = snapshot.child("pack_name").getValue().toString();
                        ((TextView) findViewById(R.id.pack_name)).setText(pack_name);
                        StorageReference firebase_storageRef = FirebaseStorage.getInstance().getReference().child("shared_packs").child(firebase_storage_id + ".stickers");
                        try {
                            // createTempFile gives a unique name in the cache folder, so one
                            // download never overwrites another.
                            File local_file = File.createTempFile("packDownloaded", "stickers", getCacheDir());
                            FileDownloadTask download_task = firebase_storageRef.getFile(local_file);

                            download_task.addOnSuccessListener(taskSnapshot -> {
                                findViewById(R.id.downloadPB).setVisibility(View.GONE);
                                // getUriForFile needs a provider declared with the package name as
                                // authority that covers the cache directory; otherwise it throws.
                                Uri uri = FileProvider.getUriForFile(StickerPackReceiverActivity.this, getApplicationContext().getPackageName(), local_file);
                                importPack(uri, "pack_received_link");
                            });

                            download_task.addOnFailureListener(e1 -> {
                                findViewById(R.id.downloadPB).setVisibility(View.GONE);
                                Toast.makeText(StickerPackReceiverActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            });

                        } catch (IOException e1) {
                            findViewById(R.id.downloadPB).setVisibility(View.GONE);
                            Toast.makeText(StickerPackReceiverActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                            e1.printStackTrace();
                        }
                    } else {
                        // A missing record, or a record without a storage id, ends here.
                        findViewById(R.id.downloadPB).setVisibility(View.GONE);
                        Toast.makeText(StickerPackReceiverActivity.this, R.string.pack_doesnt_exist, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return true;
        }
        return false;
    }

    private void initProgressBar() {
        // With no .webp entries, the maximum stays as the layout set it.
        if (webpCount > 0) {
            ProgressBar loadingTopPB = findViewById(R.id.loadingTopPB);
            loadingTopPB.setMax(webpCount);
            loadingTopPB.setProgress(0);
        }
    }

    /**
     * Order matters. The cache folder is emptied first so files from an earlier pack don't mix in.
     * extractZip then fills packName, which the event logs, and webpCount. The uri is opened again
     * for the importer because extractZip used up its own stream.
     */
    private void importPack(Uri uri, String eventName) {
        try {
            // The same folder is read later by addStickerPack, which copies from it and then
            // clears it.
            File dir = new File(getCacheDir() + File.separator + "packReceived");
            clearDirectory(dir);
            dir.mkdir();

            // The trailing separator is needed because extractZip appends file names by string
            // concatenation.
            extractZip(uri, dir.getPath() + "/");

            Bundle bundle = new Bundle();
            bundle.putString("item_id", eventName);
            bundle.putString("pack_name", packName);
            // The event is logged under the name passed in, pack_received or pack_received_link,
            // so the two routes can be counted apart.
            FirebaseAnalytics.getInstance(StickerPackReceiverActivity.this).logEvent(eventName, bundle);

            InputStream stream = getContentResolver().openInputStream(uri);
            // The importer gets the fresh stream, the destination folder and the uri; its progress
            // returns through this activity's ImportListener methods.
            new ZipStickerImporter(this, stream, dir.getPath() + "/").execute(uri);
            initProgressBar();
        }
        catch (Exception e) {
            // Any failure here, including a uri that cannot be opened, shows the pack-not-found
            // toast.
            e.printStackTrace();
            Toast.makeText(this, R.string.pack_doesnt_exist, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateSpanCount(int maxSpanCount) {
        // Skipping equal counts avoids a full adapter rebind on every layout pass.
        if (this.spanCount != maxSpanCount) {
            gridLayoutManager.setSpanCount(maxSpanCount);
            this.spanCount = maxSpanCount;
            if (stickerAdapter != null) {
                stickerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Built up by extractZip and read by the analytics event, addStickerPack and
     * enableStickerPack. It starts empty, so the first append is the name itself.
     */
    String packName = "";
    // Reads the pack name from the .txt entry and counts the .webp stickers in the archive.
    public void extractZip(Uri uri, String dstDir) {
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             ZipInputStream s = new ZipInputStream(inputStream)) {
            for (ZipEntry ze; (ze = s.getNextEntry()) != null;) {
                if (ze.getName().endsWith(".txt")) {
                    // The entry is saved as name.txt whatever its own name, copied byte by byte
                    // while the stream is positioned on it, and then read back.
                    try (FileOutputStream out = new FileOutputStream(dstDir + "name.txt")) {
                        for (int c = s.read(); c != -1; c = s.read()) {
                            out.write(c);
                        }
                        s.closeEntry();
                    }
                    try (BufferedReader reader = new BufferedReader(new FileReader(dstDir + "name.txt"))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines join with no separator, so a file with lines My and Pack gives
                            // MyPack; a second .txt entry would append to the same name.
                            packName += line;
                        }
                    } catch (IOException ignored) {
                    }
                } else if (ze.getName().endsWith(".webp")) {
                    // .webp entries are only counted here; no sticker file is written by this
                    // method.
                    webpCount++;
                }
            }
        } catch (Exception ignored) {
        }
        // Falls back when no .txt entry held text, including when the archive could not be read at
        // all, since those exceptions are ignored.
        if(packName.length() == 0) packName = "~ Pack ~";
        ((TextView) findViewById(R.id.pack_name)).setText(packName);
    }

    /**
     * Looked up in onCreate after the scroll listener is attached, hence the null check in that
     * listener.
     */
    private View divider;

    public void addStickerPack(View view) {
        if (stickerCount < 0) {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Saving waits for onImportFinished, which sets both this flag and stickerCount.
        if (!stickersLoaded) {
            Toast.makeText(this, getString(R.string.please_wait_unti), Toast.LENGTH_SHORT).show();
            return;
        }
        if (stickerCount == 0) {
            Toast.makeText(this, getString(R.string.no_stickers_found), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The new pack takes the stored identifier plus one, with a default of 1, so the first
            // pack is 2. A stored 3 gives pack 4, with files 4-1.webp, 4-2.webp and so on.
            int tmp = Prefs.getInt("identifier", 1) + 1;
            String tmpStr = String.valueOf(tmp);
            File packDir = new File(getCacheDir() + File.separator + "packReceived");
            if (packDir.exists()) {
                int current_stickers = Prefs.getInt("current_stickers", 0);
                // The Prefs key equal to the identifier holds the next sticker index for that
                // pack, starting at 1.
                int modified_index = Prefs.getInt(tmpStr, 1);
                File [] files = packDir.listFiles();
                for (File file : files) {
                    if (file.getName().endsWith(".webp")) {
                        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        File dest = new File(dir, tmpStr + "-" + modified_index + ".webp");
                        if (dest.exists()) {
                            dest.delete();
                        }
                        copyFile(file, dest);
                        modified_index++;
                        current_stickers++;
                    } else if (file.getName().endsWith(".tray")) {
                        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        File dest = new File(dir, tmpStr + "-tray.webp");
                        if (dest.exists()) {
                            dest.delete();
                        }
                        copyFile(file, dest);
                        Prefs.putInt(tmpStr + "-tray", Prefs.getInt(tmpStr + "-tray", 0) + 1);
                    }
                }
                Prefs.putInt("current_stickers", current_stickers);

                // The counter and the identifier are saved only after every copy succeeds. A
                // failure partway leaves them unchanged, so a retry reuses the same numbers and the
                // delete-before-copy replaces its files.
                Prefs.putInt(tmpStr, modified_index);
                Prefs.putInt("identifier", tmp);
                // The name is stored under <id>-name, for example 4-name.
                Prefs.putString(tmp + "-name", packName);

                // Sent after saving, so a missing receiving app still leaves a stored pack.
                enableStickerPack(tmp);

                // The cache folder is cleared last; a failed copy jumps to the catch and leaves
                // the files in place for a retry.
                clearDirectory(packDir);
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onImportFailed() {
        // Posted with runOnUiThread so the importer may report from another thread. stickersLoaded
        // stays false, so the add button keeps asking the user to wait.
        runOnUiThread(() -> {
            addToStickersButton.setText(getString(R.string.error));
            findViewById(R.id.loadingTopPB).setVisibility(View.GONE);
            findViewById(R.id.loadingBottomPB).setVisibility(View.GONE);
        });
    }

    @Override
    public void onFileExtracted(String path, int progress) {
        // Paths that do not end in .webp are treated as the tray image; progress is the importer's
        // own count, measured against webpCount.
        if (stickerAdapter != null) {
            if (path.endsWith(".webp")) {
                // Every pack is extracted under the same names, so an earlier pack's image may
                // still be cached under this one's uri.
                Fresco.getImagePipeline().evictFromCache(Uri.fromFile(new File(path)));
                stickerAdapter.addUri(Uri.fromFile(new File(path)));
                ((ProgressBar) findViewById(R.id.loadingTopPB)).setProgress(progress);
            } else {
                trayImage.setImageURI(Uri.fromFile(new File(path)));
            }
        }
    }

    @Override
    public void onImportFinished(int count) {
        // Only this call enables saving: addStickerPack checks stickersLoaded and then this count.
        stickerCount = count;
        stickersLoaded = true;
        addToStickersButton.setText(getString(R.string.add_as_stickers_pack));
        findViewById(R.id.loadingTopPB).setVisibility(View.GONE);
        findViewById(R.id.loadingBottomPB).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an add_successful extra counts as success; a cancelled or empty result falls to the
        // add-later message.
        if (data != null && data.hasExtra("add_successful")) {
            showResultDialog(SweetAlertDialog.SUCCESS_TYPE, getString(R.string.pack_successfuly_added));
        } else {
            showResultDialog(SweetAlertDialog.NORMAL_TYPE, getString(R.string.pack_successfuly_added_please_add_to_whatsapp_later));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_receiver);

        // A shared stream takes priority over the intent data; with neither, only an error toast
        // is shown.
        Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            uri = getIntent().getData();
            if (uri == null) {
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }

        // Uses one column until the first layout pass gives the real width.
        gridLayoutManager = new GridLayoutManager(this, 1);

        stickerList = findViewById(R.id.sticker_list);
        stickerList.setLayoutManager(gridLayoutManager);
        // The listener stays registered, so later width changes also reach updateSpanCount.
        stickerList.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        stickerList.addOnScrollListener(scrollListener);

        divider = findViewById(R.id.divider);

        addToStickersButton = findViewById(R.id.add_to_my_stickers_button);

        if (stickerAdapter == null) {
            // Built once per activity instance, with the error drawable and image sizes taken from
            // resources.
            stickerAdapter = new StickerImageAdapter(this, R.drawable.sticker_error, getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size), getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size_big), getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_padding));
            stickerList.setAdapter(stickerAdapter);
        }

        trayImage = findViewById(R.id.tray_image);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(R.string.title_activity_sticker_pack_details_single_pack);
        }

        final String action = getIntent().getAction();
        final Uri referringUri = getIntent().getData();

        // Work starts only for a VIEW action with data; other launches show the empty screen.
        if (Intent.ACTION_VIEW.equals(action) && referringUri != null) {
            // A link with an id downloads first; any other uri is imported directly, preferring
            // the EXTRA_STREAM uri found above.
            if (!downloadSharedPack(getIntent().getData())) {
                importPack(uri, "pack_received");
            }
        }
    }
}
