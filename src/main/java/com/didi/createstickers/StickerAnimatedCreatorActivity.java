package com.didi.createstickers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.packs.AnimatedWebpTask;
import com.didi.createstickers.packs.FrameAdapter;
import com.didi.createstickers.packs.StickerDownloadTask;
import com.didi.createstickers.packs.StickerPickerDialog;
import com.didi.createstickers.utils.ImageExportTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import image.picker.ImagePickerActivity;

/**
 * Makes one animated sticker. Frames are picked (images, a GIF, or a video that the converter
 * turns into a GIF), exported as 512x512 WebP files named by position in cache/pickTemp, ordered
 * by drag, replaced or removed, then encoded as one animated WebP of at most max_size kilobytes
 * and saved into a pack chosen from the pack sheet.
 */
public class StickerAnimatedCreatorActivity extends BaseActivity implements FrameAdapter.FrameListener {

    private static final int PICK_FRAMES = 1, REPLACE_FRAME = 2;
    /**
     * Longest video, in seconds, that the converter is asked to keep.
     */
    private static final int MAX_VIDEO_SECONDS = 10;

    private final ArrayList<Uri> frames = new ArrayList<>();
    private int maxFrames, maxSizeKb, replacePosition = -1;
    /**
     * Milliseconds each frame shows; a GIF brings its own.
     */
    private int frameDuration = 200;
    /**
     * The converter's parts table from remote config; empty when videos are not offered.
     */
    private String converterParts;
    private FrameAdapter frameAdapter;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_animated_creator);
        maxFrames = (int) getIntent().getLongExtra("max_frames", 100);
        maxSizeKb = (int) getIntent().getLongExtra("max_size", 300);
        converterParts = FirebaseRemoteConfig.getInstance().getString("converter_parts");
        progress = findViewById(R.id.loadingPB);
        RecyclerView frameList = findViewById(R.id.frame_list);
        frameList.setLayoutManager(new GridLayoutManager(this, 4));
        frameAdapter = new FrameAdapter(getLayoutInflater(), R.drawable.sticker_error, frames, this, maxFrames);
        RecyclerViewDragDropManager dragDropManager = new RecyclerViewDragDropManager();
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setInitiateOnMove(false);
        frameList.setAdapter(dragDropManager.createWrappedAdapter(frameAdapter));
        dragDropManager.attachRecyclerView(frameList);
    }

    @Override
    public void onAddClicked() {
        ImagePickerActivity.start(this, new GlideImageLoader(), maxFrames - frames.size(), !converterParts.isEmpty(), PICK_FRAMES);
    }

    @Override
    public void onFrameClicked(Uri uri, int position) {
        // a long press drags the frame; its edit button replaces it
    }

    @Override
    public void onFrameChanged(Uri uri, int position) {
        replacePosition = position;
        ImagePickerActivity.start(this, new GlideImageLoader(), 1, false, REPLACE_FRAME);
    }

    @Override
    public void onFrameMoved(int fromPosition, int toPosition) {
        renameFrames("move-");
        renameFrames("");
    }

    /**
     * FrameAdapter has renamed the later files down by one; the list follows them.
     */
    @Override
    public void onFrameRemoved(int position) {
        for (int i = position; i < frames.size(); i++) {
            frames.set(i, Uri.fromFile(new File(new File(getCacheDir(), "pickTemp"), i + ".webp")));
            Fresco.getImagePipeline().evictFromCache(frames.get(i));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == PICK_FRAMES || requestCode == REPLACE_FRAME) && resultCode == RESULT_OK && data != null) {
            if (requestCode == PICK_FRAMES) {
                replacePosition = -1;
            }
            exportFrames(ImagePickerActivity.obtainResult(data));
        }
    }

    /**
     * Videos go through the converter first, one at a time; then every picked item becomes WebP
     * frames. The kept frames are moved aside meanwhile, as the export names its files from 0.
     */
    private void exportFrames(ArrayList<Uri> picked) {
        progress.setVisibility(View.VISIBLE);
        for (int i = 0; i < picked.size(); i++) {
            String type = getContentResolver().getType(picked.get(i));
            if (type != null && type.startsWith("video/")) {
                convertVideo(picked, i);
                return;
            }
        }
        boolean firstPick = frames.isEmpty();
        renameFrames("move-");
        new ImageExportTask(this, picked, firstPick, 0, (uris, duration) -> {
            progress.setVisibility(View.GONE);
            if (uris == null) {
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            } else if (replacePosition >= 0 && !uris.isEmpty()) {
                frames.set(replacePosition, uris.get(0));
            } else {
                for (int i = 0; i < uris.size() && frames.size() < maxFrames; i++) {
                    frames.add(uris.get(i));
                }
            }
            if (duration != -1) {
                frameDuration = duration;
            }
            renameFrames("move-");
            renameFrames("");
            frameAdapter.notifyDataSetChanged();
        }).execute();
    }

    private void convertVideo(ArrayList<Uri> picked, int index) {
        File video = new File(getCacheDir(), "video");
        try (InputStream in = getContentResolver().openInputStream(picked.get(index));
             OutputStream out = new FileOutputStream(video)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            progress.setVisibility(View.GONE);
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        new StickerDownloadTask(new File(getCacheDir(), "video-" + index + ".gif"), video, converterParts, MAX_VIDEO_SECONDS, gif -> {
            if (gif == null) {
                progress.setVisibility(View.GONE);
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            } else {
                picked.set(index, FileProvider.getUriForFile(this, getPackageName(), gif));
                exportFrames(picked);
            }
        }).execute();
    }

    /**
     * Renames each frame's file to prefix + position, the names FrameAdapter keeps in step when
     * prefix is empty.
     */
    private void renameFrames(String prefix) {
        File dir = new File(getCacheDir(), "pickTemp");
        for (int i = 0; i < frames.size(); i++) {
            File file = new File(dir, prefix + i + ".webp");
            new File(frames.get(i).getPath()).renameTo(file);
            frames.set(i, Uri.fromFile(file));
            Fresco.getImagePipeline().evictFromCache(frames.get(i));
        }
    }

    public void createSticker(View view) {
        progress.setVisibility(View.VISIBLE);
        new AnimatedWebpTask(getContentResolver(), getCacheDir(), new File(getCacheDir(), "animated.webp"), frames, frameDuration, maxSizeKb, file -> {
            progress.setVisibility(View.GONE);
            if (file == null) {
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
            new StickerPickerDialog((name, identifier, uniqueIdentifier) -> saveSticker(file, identifier, uniqueIdentifier))
                    .show(getSupportFragmentManager(), "pack_picker");
        }).execute();
    }

    private void saveSticker(File sticker, String packId, String packIdentifier) {
        if (StickerCreatorActivity.addToPack(this, sticker, packId, packIdentifier)) {
            Toast.makeText(this, R.string.pack_successfuly_added_please_add_to_whatsapp_later, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
