// Stand-in for the image picker library: a grid of the device's images (MediaStore) whose thumbnails the caller's ImageEngine draws; returns the picked uris.
package image.picker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import image.picker.engine.loader.ImageEngine;

/**
 * Lists the images (and, with EXTRA_WITH_VIDEO, the videos) of the device, newest first. With a
 * max count of 1 a tap returns that item; otherwise taps mark up to max count items and OK returns
 * them in the order they were tapped. The result extra EXTRA_RESULT holds the uris.
 */
public class ImagePickerActivity extends Activity {

    public static final String EXTRA_MAX_COUNT = "max_count";
    public static final String EXTRA_WITH_VIDEO = "with_video";
    public static final String EXTRA_RESULT = "picked_uris";

    private static ImageEngine engine;

    private final ArrayList<Uri> uris = new ArrayList<>();
    private final ArrayList<String> mimeTypes = new ArrayList<>();
    private final ArrayList<Uri> picked = new ArrayList<>();
    private int maxCount;

    /**
     * Opens the picker for result; the engine draws the thumbnails.
     */
    public static void start(Activity activity, ImageEngine imageEngine, int maxCount, boolean withVideo, int requestCode) {
        engine = imageEngine;
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(EXTRA_WITH_VIDEO, withVideo);
        activity.startActivityForResult(intent, requestCode);
    }

    public static ArrayList<Uri> obtainResult(Intent data) {
        return data.getParcelableArrayListExtra(EXTRA_RESULT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxCount = Math.max(1, getIntent().getIntExtra(EXTRA_MAX_COUNT, 1));
        loadMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (getIntent().getBooleanExtra(EXTRA_WITH_VIDEO, false)) {
            loadMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }

        int cellSize = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return uris.size();
            }

            @Override
            public Object getItem(int position) {
                return uris.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView cell = (ImageView) convertView;
                if (cell == null) {
                    cell = new ImageView(ImagePickerActivity.this);
                    cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                    cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                Uri uri = uris.get(position);
                ColorDrawable placeholder = new ColorDrawable(Color.LTGRAY);
                if ("image/gif".equals(mimeTypes.get(position))) {
                    engine.loadGifThumbnail(ImagePickerActivity.this, cellSize, placeholder, cell, uri);
                } else {
                    engine.loadThumbnail(ImagePickerActivity.this, cellSize, placeholder, cell, uri);
                }
                cell.setAlpha(picked.contains(uri) ? 0.4f : 1f);
                return cell;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Uri uri = uris.get(position);
            if (maxCount == 1) {
                picked.add(uri);
                returnPicked();
            } else {
                if (!picked.remove(uri) && picked.size() < maxCount) {
                    picked.add(uri);
                }
                view.setAlpha(picked.contains(uri) ? 0.4f : 1f);
                setTitle(picked.size() + "/" + maxCount);
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (maxCount > 1) {
            Button done = new Button(this);
            done.setText(android.R.string.ok);
            done.setOnClickListener(v -> returnPicked());
            root.addView(done);
        }
        setContentView(root);
    }

    private void loadMedia(Uri collection) {
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor cursor = getContentResolver().query(collection, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
                mimeTypes.add(cursor.getString(1));
            }
        }
    }

    private void returnPicked() {
        if (picked.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putParcelableArrayListExtra(EXTRA_RESULT, picked);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
