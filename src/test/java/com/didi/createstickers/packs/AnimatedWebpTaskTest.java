/*
 * Tests that AnimatedWebpTask settles on the highest encoder quality whose output stays under a
 * size limit in kB, and that it returns null when no quality fits. noise writes seeded random PNG
 * frames into the app's cache folder. encode rebuilds the same animation with AnimatedWebpEncoder
 * at a chosen quality. The test compares the task's output file byte for byte against those
 * encodings to learn which quality the task used.
 */
package com.didi.createstickers.packs;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.didi.createstickers.AnimatedWebpEncoder;
import com.didi.createstickers.RealImagesMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealImagesMedia.class)
public class AnimatedWebpTaskTest {

    private final File cache = RuntimeEnvironment.getApplication().getCacheDir();

    /**
     * Fills a 128×128 bitmap from a fixed seed, so each run writes the same PNG and the encodings
     * can be repeated exactly; random noise also compresses poorly, so size depends strongly on
     * quality.
     */
    private Uri noise(String name, long seed) throws Exception {
        Random random = new Random(seed);
        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 128; y++) {
                // 0xff000000 makes every pixel fully opaque, and nextInt(0xffffff) supplies the
                // RGB part below 0xffffff.
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        File file = new File(cache, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Encodes each uri as one frame with the same settings on every call; the search below relies
     * on the same quality giving the same bytes as the task's own encoding.
     */
    private byte[] encode(ArrayList<Uri> uris, int quality) throws Exception {
        AnimatedWebpEncoder encoder = new AnimatedWebpEncoder(12);
        encoder.setQuality(quality);
        for (Uri uri : uris) {
            encoder.addFrame(MediaStore.Images.Media.getBitmap(RuntimeEnvironment.getApplication().getContentResolver(), uri), 0, 0, 100);
        }
        return encoder.encode();
    }

    /** The result is the highest quality whose size stays under the limit; no quality fits 0 kB. */
    @Test
    public void qualityClimbsBackToTheLastSizeUnderTheLimit() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(noise("a.png", 1), noise("b.png", 2)));
        // The limit is the quality-87 size in whole kB by integer division, e.g. 45 300 bytes
        // gives 45, so some quality below 100 has to fit.
        int limit = encode(uris, 87).length / 1000;
        File out = new AnimatedWebpTask(RuntimeEnvironment.getApplication().getContentResolver(), cache,
                new File(cache, "out.webp"), uris, 100, limit, null).doInBackground();
        byte[] bytes = Files.readAllBytes(out.toPath());
        int quality = 100;
        // Steps down from 100 until an encoding equals the task's output, which yields the quality
        // the task chose.
        while (!Arrays.equals(bytes, encode(uris, quality))) {
            quality--;
        }
        // The chosen quality must be below 100 and its size in kB within the limit.
        assertTrue(quality < 100 && bytes.length / 1000 <= limit);
        // The next quality up must not fit, which shows the task climbed back to the last size
        // under the limit.
        assertTrue(encode(uris, quality + 1).length / 1000 >= limit);

        // With a 0 kB limit no encoding is small enough, so the task gives null instead of a file.
        assertNull(new AnimatedWebpTask(RuntimeEnvironment.getApplication().getContentResolver(), cache,
                new File(cache, "none.webp"), uris, 100, 0, null).doInBackground());
    }
}
