/*
 * Checks that the image picker lists device images from the media store, renders them through
 * Glide and returns the picked URIs in the order they were tapped. A fake ContentProvider,
 * registered under the MediaStore authority, answers queries with two PNG rows and serves file ids
 * 1 and 2 from the FILES array. The test fills FILES first, then registers the provider, then
 * opens the picker. The order matters because openFile reads FILES at the time a URI is opened.
 */
package com.didi.createstickers;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import image.picker.ImagePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /** The device's media store: two images, served from PNG files. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Index is the media id minus one; static so the test can fill it before Robolectric
         * builds the provider.
         */
        static final File[] FILES = new File[2];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Both id and MIME type columns are always present; only the images URI gets rows, any
            // other URI gets an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE});
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                cursor.addRow(new Object[]{1L, "image/png"});
                cursor.addRow(new Object[]{2L, "image/png"});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // The URI's last segment is the id, so .../2 opens FILES[1]. A non-numeric or
                // out-of-range id, or a missing file, is rethrown as IllegalArgumentException.
                return ParcelFileDescriptor.open(FILES[(int) Long.parseLong(uri.getLastPathSegment()) - 1], ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the PNG type, matching the MIME type in the query rows.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update change nothing; the picker only reads from the media
            // store.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void showsTheDeviceImagesThroughGlideAndReturnsThePicked() throws Exception {
        MediaStoreProvider.FILES[0] = new File(StickerCreatorActivityTest.png("red.png", Color.RED).getPath());
        MediaStoreProvider.FILES[1] = new File(StickerCreatorActivityTest.png("blue.png", Color.BLUE).getPath());
        // Registering under MediaStore.AUTHORITY makes the application's resolver route media
        // store queries and opens to this class.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ImagePickerActivity.start(caller, new GlideImageLoader(), 2, false, 7);
        // The picker is never really launched; its intent is taken from the caller's record of
        // started activities and used to build the picker directly.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, request).setup().get();

        // Lets the picker's queued main-thread work, such as filling the grid from the query, run
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Expects the picker's layout to be a LinearLayout holding the grid first and the done
        // button second.
        LinearLayout root = (LinearLayout) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(0);
        ImageView red = (ImageView) grid.getChildAt(0), blue = (ImageView) grid.getChildAt(1);
        // Glide loads off the main thread, so the test polls until both cells hold decoded
        // bitmaps.
        StickerCreatorActivityTest.idleUntil(() -> red.getDrawable() instanceof BitmapDrawable && blue.getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.BLUE, ((BitmapDrawable) blue.getDrawable()).getBitmap().getPixel(5, 5));

        // Blue is tapped before red, so the result is expected as id 2 then id 1, the tap order
        // and not the grid order.
        grid.performItemClick(blue, 1, 1);
        grid.performItemClick(red, 0, 0);
        // The root's second child finishes the selection and sets RESULT_OK with the chosen URIs.
        root.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<Uri> picked = ImagePickerActivity.obtainResult(shadowOf(picker).getResultIntent());
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        assertEquals(Arrays.asList(ContentUris.withAppendedId(images, 2), ContentUris.withAppendedId(images, 1)), picked);
    }
}
