/*
 * Queries the app's sticker content provider through the application's resolver and checks the
 * rows and files it serves. Pack metadata and counters come from Prefs, and sticker files are
 * written into the external Pictures directory. Helpers read one column across all rows of a
 * query, read a served file and write a sticker file. Each test sets only the Prefs keys it needs,
 * and setUp sets saditi to false before any query. The tests cover the listing of packs and
 * stickers, unknown packs, padding of small packs with a placeholder from assets, and a custom
 * tray icon.
 */
package com.didi.createstickers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.didi.createstickers.packs.StickerUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class StickerContentProviderTest {

    /**
     * Base content URI; paths such as metadata, metadata/<pack> and stickers/<pack> are appended
     * to it.
     */
    private static final String AUTHORITY = "content://com.didi.createstickers.stickercontentprovider/";
    private ContentResolver resolver;
    private File pictures;

    @Before
    public void setUp() {
        App app = (App) RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Sticker and tray files are written here, where the provider is expected to look for
        // them.
        pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Prefs.putBoolean("saditi", false);
    }

    /**
     * Collects one named column across every row; a query with no rows gives an empty list, and a
     * missing column throws.
     */
    private List<String> column(String uri, String name) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(Uri.parse(AUTHORITY + uri), null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
            }
        }
        return values;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            // The buffer is sized from available() plus 16 bytes of slack; one read fills it, and
            // the copy is cut to the bytes actually read.
            byte[] data = new byte[in.available() + 16];
            int length = in.read(data);
            return java.util.Arrays.copyOf(data, length);
        }
    }

    private void write(String name, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(pictures, name))) {
            out.write(data);
        }
    }

    @Test
    public void servesPacksStickersAndFiles() throws Exception {
        // identifier 2 makes two packs exist, 1 and 2; pack 1 has no name set and appears under
        // the default "Sticker Creator 1".
        Prefs.putInt("identifier", 2);
        Prefs.putString("2-name", "Cats");
        Prefs.putString("stickers-publisher", "Didi");
        // A pack counter of 5 goes with four files, 2-1 to 2-4, since the counter runs one above
        // the number of stickers.
        Prefs.putInt("2", 5);
        for (int i = 1; i <= 4; i++) {
            write("2-" + i + ".webp", new byte[]{(byte) i, 7, 7});
        }

        assertEquals(java.util.Arrays.asList("1", "2"), column("metadata", "sticker_pack_identifier"));
        assertEquals(java.util.Arrays.asList("Sticker Creator 1", "Cats"), column("metadata", "sticker_pack_name"));
        assertEquals(java.util.Arrays.asList("Didi"), column("metadata/2", "sticker_pack_publisher"));
        assertEquals(java.util.Arrays.asList("2-1.webp", "2-2.webp", "2-3.webp", "2-4.webp"),
                column("stickers/2", "sticker_file_name"));
        assertEquals("☕,☕", column("stickers/2", "sticker_emoji").get(0));
        // The file's first byte is its number, so {3, 7, 7} proves the third file was served.
        assertArrayEquals(new byte[]{3, 7, 7}, read(StickerUris.getStickerUri("2", "2-3.webp")));
    }

    @Test
    public void unknownPackHasNoRowsAndNoFiles() {
        // Pack 9 is above identifier, so both queries return no rows.
        assertEquals(0, column("metadata/9", "sticker_pack_identifier").size());
        assertEquals(0, column("stickers/9", "sticker_file_name").size());
        try {
            resolver.openInputStream(StickerUris.getStickerUri("9", "9-1.webp"));
            fail("a file of an unknown pack was served");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void smallPackIsPaddedWithThePlaceholderFromAssets() throws Exception {
        // A counter of 2 means one sticker; the listing is padded with two placeholder entries
        // ahead of 1-1.webp.
        Prefs.putInt("1", 2);
        write("1-1.webp", new byte[]{1});
        assertEquals(java.util.Arrays.asList("0.webp", "0.webp", "1-1.webp"), column("stickers/1", "sticker_file_name"));
        byte[] placeholder = read(StickerUris.getStickerUri("1", "0.webp"));
        // The placeholder comes from the app's assets and is a real WebP, unlike the stub sticker
        // bytes written here.
        assertEquals("RIFF", new String(placeholder, 0, 4, "US-ASCII"));
        assertEquals("WEBP", new String(placeholder, 8, 4, "US-ASCII"));
        assertEquals("tray.png", column("metadata/1", "sticker_pack_icon").get(0));
        // 0x89 is the first byte of the PNG signature, so the default tray icon is served as a
        // PNG.
        assertEquals((byte) 0x89, read(StickerUris.getStickerUri("1", "tray.png"))[0]);
    }

    @Test
    public void customTrayIsServedFromPicturesAndChangesTheVersion() throws Exception {
        Prefs.putInt("1", 6);
        // A tray counter together with a 1-tray.webp in Pictures switches the icon to that file
        // and is expected to give the data version 25.
        Prefs.putInt("1-tray", 2);
        write("1-tray.webp", new byte[]{4, 2});
        assertEquals("1-tray.webp", column("metadata/1", "sticker_pack_icon").get(0));
        assertEquals("25", column("metadata/1", "image_data_version").get(0));
        assertArrayEquals(new byte[]{4, 2}, read(StickerUris.getStickerUri("1", "1-tray.webp")));
    }
}
