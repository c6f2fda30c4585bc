/*
 * Builds an animated WebP from a list of image URIs on a background thread and passes the written
 * file, or null, to a listener on the main thread. buildWebp first finds a quality whose encoded
 * size fits maxSizeKb. It then writes the bytes to a scratch file only to learn their length, and
 * patches the size value in the data until it decodes with one frame per URI. Only then does it
 * write outputFile.
 */
package com.didi.createstickers.packs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.didi.createstickers.AnimatedWebpEncoder;
import com.facebook.animated.webp.WebPImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AnimatedWebpTask extends AsyncTask<Void, Void, File> {

    private ContentResolver resolver;
    private File outputDir, outputFile;
    private ArrayList<Uri> uris;
    private int frameDuration, maxSizeKb;
    private OnWebpCreatedListener listener;

    public interface OnWebpCreatedListener {
        void onWebpCreated(File file);
    }

    public AnimatedWebpTask(ContentResolver resolver, File outputDir, File outputFile, ArrayList<Uri> uris, int frameDuration, int maxSizeKb, OnWebpCreatedListener listener) {
        this.resolver = resolver;
        this.outputDir = outputDir;
        this.listener = listener;
        this.uris = uris;
        this.frameDuration = frameDuration;
        this.outputFile = outputFile;
        this.maxSizeKb = maxSizeKb;
    }

    /**
     * Each encoding pass decodes every bitmap from the resolver again. If the first pass never
     * fits, quality keeps falling by 5 with no lower bound.
     */
    private File buildWebp() throws IOException {
        boolean directCreate = false;
        int quality = 100;
        AnimatedWebpEncoder encoder;
        byte[] webpBytes;
        // Lowers quality by 5 until size / 1000 is at most maxSizeKb. For example, with a limit of
        // 1000 and sizes 1300, 1100 and 900 at qualities 100, 95 and 90, the loop stops at 90.
        do {
            encoder = new AnimatedWebpEncoder(12);
            encoder.setQuality(quality);
            for (Uri uri : uris) {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
                encoder.addFrame(bitmap, 0, 0, frameDuration);
            }
            webpBytes = encoder.encode();
            if (encoder.size / 1000 > maxSizeKb) {
                quality -= 5;
            }
        } while (encoder.size / 1000 > maxSizeKb);

        // Climbs back up one step at a time and keeps a candidate only while it is strictly under
        // the limit. In the example, 90 gives 900 and is kept, 91 gives 940 and is kept, and 92
        // gives 1010 and stops the loop, so the bytes from 91 are used. A result exactly equal to
        // the limit after integer division is not kept.
        if (quality < 100) {
            AnimatedWebpEncoder candidate;
            do {
                candidate = new AnimatedWebpEncoder(12);
                candidate.setQuality(quality);
                for (Uri uri : uris) {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
                    candidate.addFrame(bitmap, 0, 0, frameDuration);
                }
                byte[] candidateBytes = candidate.encode();
                if (candidate.size / 1000 < maxSizeKb) {
                    quality++;
                    encoder = candidate;
                    webpBytes = candidateBytes;
                }
            } while (candidate.size / 1000 < maxSizeKb);
        }

        // The file under outputDir/afl exists only so its length can bound the size search below,
        // and it is deleted straight after.
        File directory = new File(outputDir, "afl");
        directory.mkdir();
        File tempFile = new File(directory, "afl.webp");
        if (tempFile.exists()) {
            tempFile.delete();
        }
        tempFile.createNewFile();
        try (FileOutputStream output = new FileOutputStream(tempFile)) {
            output.write(webpBytes);
            output.flush();
        }
        long length = tempFile.length();
        tempFile.delete();
        long index = encoder.size;
        // try increasing size values until the data decodes with every frame
        while (!directCreate && index <= length) {
            encoder.setFileSize(webpBytes, (int) index);
            try {
                WebPImage webPImage = WebPImage.create(webpBytes);
                if (webPImage.getFrameCount() == uris.size()) {
                    directCreate = true;
                    continue;
                }
            } catch (IllegalArgumentException e) {
                index++;
                continue;
            }
            break;
        }

        // Any failure while replacing outputFile gives null instead of a partial result.
        if (directCreate) {
            try {
                if (outputFile.exists())
                    outputFile.delete();
                outputFile.createNewFile();
                try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    outputStream.write(webpBytes);
                    outputStream.flush();
                }
                return outputFile;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    protected File doInBackground(Void... param) {
        try {
            if (uris == null || uris.size() == 0) {
                return null;
            } else {
                return buildWebp();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(File res) {
        listener.onWebpCreated(res);
    }
}
