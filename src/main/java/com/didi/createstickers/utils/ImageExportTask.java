/*
 * Runs in the background to turn each picked image URI into one or more 512x512 WebP files in the
 * "pickTemp" folder under the app cache, then hands the resulting file URIs and a per-frame
 * duration to the listener on the main thread. doInBackground calls exportImages, which prepares
 * the folder and the blank base bitmap. It then sends GIFs to exportGif, which writes one file per
 * frame, and other images through EXIF orientation correction. Both routes pass each bitmap
 * through processFrame and the same compress-and-write loop, and they share exportedIndex so file
 * names count up across all inputs. exportImages must set blankBitmap and decodeOptions before
 * processFrame runs; exportGif writes frameDuration, which onPostExecute reads.
 */
package com.didi.createstickers.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.didi.createstickers.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class ImageExportTask extends AsyncTask<Void, Void, ArrayList<Uri>> {
    private Context context;
    private ExportListener listener;
    private ArrayList<Uri> uris;
    private boolean overwrite;
    /**
     * 0 and -1 both mean no shape mask, which gives scale-to-fit plus rounded corners; any other
     * value n selects shapeNames[n - 1], so the masked values run from 1 to 11.
     */
    private int shapeIndex;
    /**
     * Milliseconds per frame of the last GIF that reached the division in exportGif; stays -1 when
     * no GIF got that far, and is passed to the listener either way.
     */
    private int frameDuration = -1;
    /**
     * Base image that every frame is centered on; decoded in exportImages, decoded again in
     * processFrame's retry path, and recycled once all inputs are done.
     */
    private Bitmap blankBitmap;
    /**
     * inScaled false makes the resource decode at its stored pixel size instead of being scaled
     * for screen density.
     */
    BitmapFactory.Options decodeOptions;
    /**
     * ImageUtils.applyShapeMask looks up each name as a string resource holding SVG path data.
     */
    private String[] shapeNames = {
            "heart",
            "star",
            "shape1",
            "shape2",
            "shape3",
            "shape4",
            "shape5",
            "shape6",
            "circle",
            "shape7",
            "shape8",
    };

    public ImageExportTask(Context context, ArrayList<Uri> uris, boolean overwrite, int shapeIndex,
                           ExportListener listener) {
        this.context = context;
        this.listener = listener;
        this.uris = uris;
        this.overwrite = overwrite;
        this.shapeIndex = shapeIndex;

    }

    /**
     * Writes every frame of the GIF at uri as its own WebP file, named from exportedIndex upward,
     * appends the file URIs to uris and returns the next unused index. An exception anywhere is
     * printed and ends the frame loop, so frames written before it stay in the list and the
     * returned index counts only those.
     */
    private int exportGif(ArrayList<Uri> uris, File tempDir, int exportedIndex, Uri uri) {

        try (InputStream gifStream = context.getContentResolver().openInputStream(uri)) {
            Movie movie =
                    Movie.decodeStream(gifStream);
            // Movie supplies the total duration in milliseconds and the native size that Glide is
            // asked to decode at.
            int duration = movie.duration();
            GifDrawable gifDrawable =
                    (GifDrawable) Glide.with(context)
                            .asDrawable().
                            load(uri)
                            .submit(movie.width(), movie.height())
                            .get();

            // the frame decoder is private inside Glide's GifDrawable, so it is read by reflection
            Drawable.ConstantState state = gifDrawable.getConstantState();
            Field frameLoaderField = state.getClass().getDeclaredField("frameLoader");
            frameLoaderField.setAccessible(true);

            Object frameLoader = frameLoaderField.get(state);
            Field gifDecoderField = frameLoader.getClass().getDeclaredField("gifDecoder");
            gifDecoderField.setAccessible(true);
            StandardGifDecoder gifDecoder = (StandardGifDecoder) gifDecoderField.get(frameLoader);
            // Integer division, e.g. a 1000 ms GIF with 10 frames gives 100 ms per frame, and 1000
            // ms with 3 frames gives 333.
            frameDuration = duration / gifDecoder.getFrameCount();
            // Glide has already decoded frame 0 for the drawable: the index goes back before it
            gifDecoder.resetFrameIndex();
            for (int i = 0; i < gifDecoder.getFrameCount(); i++) {
                // Each pass first moves the decoder to the next frame and then renders it, so
                // after the reset the first pass yields frame 0.
                gifDecoder.advance();
                Bitmap bit = gifDecoder.getNextFrame();
                Bitmap bmp = processFrame(bit);

                ByteArrayOutputStream stream;
                int quality = 100;
                // Quality starts at 100 and drops by one per pass until the output is at most 100
                // in whole thousands of bytes: 100,999 bytes gives 100 and stops, while 101,000
                // gives 101 and compresses again.
                do {
                    stream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.WEBP, quality, stream);
                    quality--;
                } while (stream.size() / 1000 > 100);
                byte[] byteArray = stream.toByteArray();

                // GIF frames never get the "modified-" prefix that still images get when overwrite
                // is false.
                String fileName = exportedIndex + ".webp";
                File outFile = new File(tempDir, fileName);
                // Any earlier file with the same number is replaced.
                if (outFile.exists())
                    outFile.delete();
                outFile.createNewFile();
                try (FileOutputStream fileOutputStream = new FileOutputStream(outFile)) {
                    fileOutputStream.write(byteArray);
                    fileOutputStream.flush();
                }
                bmp.recycle();

                Uri outUri = Uri.fromFile(outFile);
                uris.add(outUri);
                // Evicting the URI from Fresco's cache keeps views that load the same file path
                // from showing an image cached from an earlier export with that name.
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.evictFromCache(outUri);
                exportedIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exportedIndex;

    }

    private ArrayList<Uri> exportImages() {
        // This fresh list becomes the task result; the input list is reached through this.uris
        // because the local name shadows the field.
        ArrayList<Uri> uris = new ArrayList<>();

        try {
            File tempDir = new File(context.getCacheDir(), "pickTemp");

            // With overwrite set, every file already in the folder is deleted first; without it,
            // old files stay and still images are written under a "modified-" prefix.
            if (tempDir.exists()) {
                if (overwrite) {
                    for (String s : tempDir.list()) {
                        File file = new File(tempDir, s);
                        file.delete();
                    }
                }
            } else
                tempDir.mkdir();

            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inScaled = false;
            blankBitmap = BitmapFactory.
                    decodeResource(context.getResources(), R.drawable.blank_512, decodeOptions);
            // Numbering runs across inputs, e.g. a 3-frame GIF followed by a photo yields 0.webp,
            // 1.webp, 2.webp and then 3.webp, or modified-3.webp without overwrite.
            int exportedIndex = 0;
            for (int i = 0; i < this.uris.size(); i++) {
                String ext = getFileExtension(this.uris.get(i));
                // The branch follows the MIME type reported by the ContentResolver, not the URI's
                // path; an unknown type gives a null extension and takes the still-image path.
                if (ext != null && ext.contains("gif")) {
                    exportedIndex = exportGif(uris, tempDir, exportedIndex, this.uris.get(i));
                } else {

                    // The full image is decoded, then rotated or flipped according to its EXIF
                    // orientation tag.
                    Bitmap bit = ImageUtils.
                            correctOrientation(context, MediaStore.Images.Media
                                    .getBitmap(context.getContentResolver(), this.uris.get(i)), this.uris.get(i));
                    Bitmap bmp = processFrame(bit);
                    // A null frame ends the whole export at once, even if files for earlier inputs
                    // were already written.
                    if (bmp == null) {
                        return null;
                    }
                    ByteArrayOutputStream stream;
                    int quality = 100;
                    do {
                        stream = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.WEBP, quality, stream);
                        quality--;
                    } while (stream.size() / 1000 > 100);
                    byte[] byteArray = stream.toByteArray();

                    String fileName = exportedIndex + ".webp";
                    if (!overwrite)
                        fileName = "modified-" + fileName;
                    File outFile = new File(tempDir, fileName);
                    if (outFile.exists())
                        outFile.delete();
                    outFile.createNewFile();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(outFile)) {
                        fileOutputStream.write(byteArray);
                        fileOutputStream.flush();
                    }
                    bmp.recycle();

                    Uri outUri = Uri.fromFile(outFile);
                    uris.add(outUri);
                    ImagePipeline imagePipeline = Fresco.getImagePipeline();
                    imagePipeline.evictFromCache(outUri);
                    exportedIndex++;
                }
            }
            // Reached only after every input has been processed.
            blankBitmap.recycle();
            return uris;

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The listener receives null when an IOException or an unprocessable still stops the
        // export.
        return null;
    }

    /**
     * Turns one source bitmap into a 512x512 frame on the blank base and recycles the source on
     * success, or returns null when even the retry fails.
     */
    private Bitmap processFrame(Bitmap bit) {
        Bitmap bmp;
        if (shapeIndex == 0 || shapeIndex == -1) {
            // Keeps the aspect ratio, e.g. 1024x768 becomes 512x384, which is later centered on
            // the blank base.
            bmp = ImageUtils.scaleToFit(bit, 512, 512);
        } else {
            // Crops the center to a square and scales it to 512x512 before the shape is cut out,
            // so shaped frames fill the whole square.
            bmp = ThumbnailUtils.extractThumbnail(bit, 512, 512);
            bmp = ImageUtils.applyShapeMask(context, bmp, shapeNames[shapeIndex - 1]);
        }
        try {
            bmp = ImageUtils.overlayCentered(blankBitmap, bmp);

        } catch (RuntimeException r) {
            try {
                blankBitmap = BitmapFactory.
                        decodeResource(context.getResources(), R.drawable.blank_512, decodeOptions);
                bmp = ImageUtils.scaleToFit(bit, 512, 512);
                if (shapeIndex != 0 && shapeIndex != -1)
                    bmp = ImageUtils.applyShapeMask(context, bmp, shapeNames[shapeIndex - 1]);

                bmp = ImageUtils.overlayCentered(blankBitmap, bmp);
            } catch (Exception ignored) {
                return null;
            }
        }
        // The overlay takes the base bitmap's size, so this stretches it to exactly 512x512,
        // without keeping the aspect ratio, only when the base has another size.
        if (bmp.getHeight() != 512 || bmp.getWidth() != 512) {
            bmp = ImageUtils.resizeBitmap(bmp, 512, 512);
        }
        // Only unshaped frames get rounded corners, and roundCorners leaves a frame unchanged when
        // its corners are already mostly transparent.
        if (shapeIndex == 0 || shapeIndex == -1)
            bmp = ImageUtils.roundCorners(bmp, 512);

        // The source is recycled only after every step that reads it, so callers must not use it
        // afterwards.
        bit.recycle();

        return bmp;
    }

    @Override
    protected ArrayList<Uri> doInBackground(Void... voids) {
        return exportImages();
    }

    public String getFileExtension(Uri uri) {
        ContentResolver cR = context.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Maps the resolver's MIME type, e.g. "image/gif", to an extension such as "gif"; an
        // unknown type gives null.
        return mime.getExtensionFromMimeType(cR.getType(uri));
    }

    @Override
    protected void onPostExecute(ArrayList<Uri> uris) {
        // Runs on the main thread; uris is null when the export failed, and the duration is -1
        // unless a GIF was processed.
        listener.onExported(uris, frameDuration);
    }

    public interface ExportListener {
        void onExported(ArrayList<Uri> uris, int duration);
    }

}
