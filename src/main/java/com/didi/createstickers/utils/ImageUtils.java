/*
 * Static bitmap helpers for the sticker pipeline: scaling, cropping, flipping, rotating, EXIF
 * orientation correction, masking to SVG-path shapes from string resources, rounding corners,
 * centering one bitmap on another, and composing a bordered image with an inner shadow. The border
 * path chains private helpers. createBlurredShadow spreads the input's silhouette into a larger
 * alpha mask. buildInnerShadowMask and applyAlphaMatrix carve out and fade an inner shadow.
 * copyAsMask turns any bitmap into a hard alpha-only copy, and createBorder assembles these into
 * one buffer. The helpers return new bitmaps, and roundCorners recycles its input when it replaces
 * it.
 */
package com.didi.createstickers.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import androidx.annotation.AnyRes;
import androidx.core.graphics.PathParser;
import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

public class ImageUtils {


    /**
     * Draws the input bitmap with a border of the given color and an inner shadow onto {@code canvasOut} and returns
     * the composed bitmap. The border follows the shape of the input bitmap; if {@code noShape} is true the bitmap's
     * own shape is not cut out of the border mask.
     */

    public static Bitmap drawBorderedBitmap(final Bitmap bitmapIn, final float borderSize, final int borderColor,
                                            final float shadowSize, final float shadowOpacity, final boolean noShape, final Canvas canvasOut) {
        // Only this paint's flags reach createBorder, which builds its own paints; the paint
        // itself is used just for the final draw onto canvasOut.
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        final RectF imageRectF = new RectF(0, 0, bitmapIn.getWidth(), bitmapIn.getHeight());
        // Both offsets equal -borderSize because imageRectF starts at 0,0; e.g. with borderSize
        // 10, a 100x100 input yields a 120x120 result drawn at (-10, -10), which puts the input
        // back at (0, 0) on canvasOut.
        final float offsetW = imageRectF.left - borderSize;
        final float offsetH = imageRectF.top - borderSize;
        final Bitmap shadowMask = createBorder(bitmapIn, paint, borderSize, imageRectF, borderColor, shadowSize,
                shadowOpacity, noShape, offsetW, offsetH);
        canvasOut.drawBitmap(shadowMask, offsetW, offsetH, paint);
        return shadowMask;
    }

    private static Bitmap createBorder(Bitmap bitmapIn, Paint paint, float borderSize, RectF imageRectF, int borderColor, float
            shadowSize, float shadowOpacity, boolean noShape, float offsetW, float offsetH) {
        /*
        * Builds the border from a blurred silhouette of the input bitmap, cuts an inner shadow out of it and, unless
        * noShape is set, the input's own shape; then draws the border, the bitmap and its inner shadow into one buffer.
        */

        final Paint auxPaint = new Paint(paint.getFlags());
        final Canvas auxCanvas = new Canvas();
        auxPaint.setColor(borderColor);
        // The blurred silhouette is borderSize larger on every side, and it sets the size of every
        // later buffer in this method.
        final Bitmap shadowMask = createBlurredShadow(bitmapIn, auxPaint, borderSize, imageRectF, offsetW, offsetH);
        final Bitmap shadowMaskReturn = Bitmap.createBitmap(shadowMask.getWidth(), shadowMask.getHeight(),
                Bitmap.Config.ALPHA_8);
        auxCanvas.setBitmap(shadowMaskReturn);
        // The border mask starts as a hard-edged copy of the blurred silhouette, with every
        // nonzero alpha pushed to full.
        auxCanvas.drawBitmap(copyAsMask(shadowMask, auxPaint, false), 0, 0, auxPaint);
        // CLEAR removes from the border mask the inner shadow of the blurred silhouette, scaled by
        // shadowOpacity, which thins its inside edge.
        auxPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        auxCanvas.drawBitmap(applyAlphaMatrix(buildInnerShadowMask(shadowMask, auxPaint, shadowSize), auxPaint, false,
                shadowOpacity), 0, 0, auxPaint);
        auxPaint.setXfermode(null);
        // reset the transfer mode so the following draws are not cleared
        if (!noShape) {
            // Clears the input's own silhouette at the input's position inside the larger mask, so
            // the border is left as a ring around it.
            auxPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            auxCanvas.drawBitmap(copyAsMask(bitmapIn, auxPaint, false), null, offsetRect(imageRectF, -offsetW, -offsetH),
                    auxPaint);
            auxPaint.setXfermode(null); // reset the transfer mode so the following draws are not cleared
        }

        /*
        * Draw everything with the base bitmap
        */
        final Bitmap shadowMaskReturnBuffer = Bitmap.createBitmap(shadowMaskReturn.getWidth(), shadowMaskReturn.getHeight(),
                bitmapIn.getConfig());
        auxCanvas.setBitmap(shadowMaskReturnBuffer);
        // The negative inset grows the input's rectangle by borderSize on every side, e.g.
        // (10,10,110,110) becomes (0,0,120,120), so the ALPHA_8 mask fills the buffer and is
        // painted in borderColor, the paint's color.
        auxCanvas.drawBitmap(shadowMaskReturn, null,
                insetRect(offsetRect(imageRectF, -offsetW, -offsetH), -borderSize, -borderSize), auxPaint);
        // The input is drawn over the border at its offset position, and its own faded inner
        // shadow is drawn on top of it.
        auxCanvas.drawBitmap(bitmapIn, null, offsetRect(imageRectF, -offsetW, -offsetH), auxPaint);
        auxCanvas.drawBitmap(applyAlphaMatrix(buildInnerShadowMask(bitmapIn, auxPaint, shadowSize), auxPaint, false, shadowOpacity),
                null, offsetRect(imageRectF, -offsetW, -offsetH), auxPaint);
        return shadowMaskReturnBuffer;
    }

    /**
     * Returns an ALPHA_8 mask the size of baseBitmap that stays fully transparent when strength is
     * 0 or less. Otherwise it copies the silhouette and clears it again through an INNER blur of
     * radius strength, so what remains lies along the inside of the silhouette's edges.
     */
    private static Bitmap buildInnerShadowMask(final Bitmap baseBitmap, final Paint basePaint, final float strength) {
        final Bitmap mask = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ALPHA_8);
        if (strength > 0) {
            final Paint auxPaint = new Paint(basePaint.getFlags());
            final Canvas auxCanvas = new Canvas(mask);
            final Bitmap basePaintAsMask = copyAsMask(baseBitmap, auxPaint, false);
            auxCanvas.drawBitmap(basePaintAsMask, 0, 0, auxPaint);
            auxPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            auxPaint.setMaskFilter(new BlurMaskFilter(strength, BlurMaskFilter.Blur.INNER));
            auxCanvas.drawBitmap(basePaintAsMask, 0, 0, auxPaint);
        }
        return mask;
    }

    private static Bitmap applyAlphaMatrix(final Bitmap source, final Paint auxPaint, final boolean keepAlpha, final float alpha) {
        final Paint dest = new Paint(auxPaint.getFlags());
        // The result is alpha-only unless keepAlpha is set; the source is first copied into an
        // ARGB_8888 buffer so the color filter works on full pixels.
        final Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                keepAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ALPHA_8);
        final Bitmap buffer = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas bufferCanvas = new Canvas(buffer);

        bufferCanvas.drawBitmap(source, 0, 0, dest);

        // The color rows pass through unchanged and the alpha row multiplies each pixel's alpha by
        // alpha, e.g. 0.5 halves it, and results above full opacity saturate.
        final ColorMatrix matrix = new ColorMatrix(new float[]{
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, alpha, 0
        });

        dest.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(buffer, 0, 0, dest);
        return result;
    }

    private static Bitmap copyAsMask(final Bitmap baseBitmapMask, final Paint maskPaint, final boolean keepAlpha) {
        // A multiplier of 255 saturates every nonzero alpha, e.g. 1/255 becomes full, so the copy
        // is a hard-edged silhouette.
        return applyAlphaMatrix(baseBitmapMask, maskPaint, keepAlpha, 0xff);
    }

    private static Bitmap createBlurredShadow(final Bitmap baseBitmap, final Paint basePaint, final float shadow,
                                              final RectF baseRect, final float offsetW, final float offsetH) {

        final Paint auxPaint = new Paint(basePaint.getFlags());
        // The mask is larger by shadow on each side, e.g. a 100x100 rectangle with shadow 10 gives
        // 120x120; with shadow 0 or less it is returned empty.
        final Bitmap mask = Bitmap.createBitmap((int) Math.ceil(baseRect.width() + shadow * 2.f),
                (int) Math.ceil(baseRect.height() + shadow * 2.f), Bitmap.Config.ALPHA_8);
        final Canvas auxCanvas = new Canvas(mask);
        if (shadow > 0) {
            auxPaint.setMaskFilter(new BlurMaskFilter(shadow, BlurMaskFilter.Blur.NORMAL));
            // Offsetting by the negated offsets moves the silhouette in by shadow on each side,
            // and the NORMAL blur spreads it outward into that margin.
            auxCanvas.drawBitmap(copyAsMask(baseBitmap, auxPaint, false), null, offsetRect(baseRect, -offsetW, -offsetH), auxPaint);
        }
        return mask;
    }

    /**
     * Works on a copy so the caller's rectangle is untouched; insetRect with negative values grows
     * the rectangle instead of shrinking it.
     */
    private static RectF offsetRect(final RectF rect, final float offsetW, final float offsetH) {
        final RectF offsetR = new RectF(rect);
        offsetR.offset(offsetW, offsetH);
        return offsetR;
    }

    private static RectF insetRect(final RectF rect, final float insetW, final float insetH) {
        final RectF insetR = new RectF(rect);
        insetR.inset(insetW, insetH);
        return insetR;
    }

    /**
     * Looks up the string resource by name, parses its SVG path data, scales the path to the
     * bitmap's size and keeps only the pixels inside it, returning a new ARGB_8888 bitmap.
     */
    public static Bitmap applyShapeMask(Context context, Bitmap bitmap, String name) {
        String svg = getStringResource(context, name);
        Path path = PathParser.createPathFromPathData(svg);
        Path scaledPath = fitPathToSize(path, bitmap.getWidth(), bitmap.getHeight());
        return clipToPath(bitmap, scaledPath);
    }

    private static String getStringResource(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, and getString then throws
        // Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    private static Path fitPathToSize(Path path, float targetWidth, float targetHeight) {
        RectF viewBox = new RectF(0, 0, targetWidth, targetHeight);
        Path copyPath = new Path(path);
        RectF pathBounds = new RectF();
        copyPath.computeBounds(pathBounds, true);
        Matrix matrix = new Matrix();
        // CENTER keeps the path's aspect ratio and centers it; e.g. bounds of 24x20 fitted to
        // 512x512 scale by about 21.33, giving about 512x427 shifted about 43 pixels down.
        matrix.setRectToRect(pathBounds, viewBox, Matrix.ScaleToFit.CENTER);
        copyPath.transform(matrix);
        return copyPath;
    }

    public static Bitmap clipToPath(Bitmap bitmap, Path path) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // The path is drawn opaque first; SRC_IN then keeps the bitmap only where the path drew,
        // leaving the rest transparent with anti-aliased edges.
        canvas.drawPath(path, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Each axis scales on its own, e.g. 600x300 to 512x512 uses factors of 0.853 and 1.707, so
        // the aspect ratio is not kept; filtering is off.
        matrix.postScale((float) targetWidth / width, (float) targetHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    public static Bitmap flipBitmap(Bitmap src, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // A factor of -1 mirrors an axis, and createBitmap shifts the mirrored result back to
        // start at 0,0.
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        // Filtering is on, and 90 or 270 degrees swap the result's width and height.
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Runs only when hasTransparentCorners reports mostly opaque corners. It then paints the
     * bitmap through a shader into a size x size rectangle with an 80-pixel corner radius and
     * recycles the input. In every other case, including any exception, the input is returned
     * unchanged.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int size) {
        try {
            if (hasTransparentCorners(bitmap)) {
                Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                        bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                final Paint paint = new Paint();
                final RectF rectF = new RectF(0, 0, size, size);
                final float roundPx = 80;

                paint.setAntiAlias(true);
                paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

                //recycle the original bitmap
                bitmap.recycle();
                return output;
            }

        } catch (Exception ignored) {
        }

        return bitmap;
    }

    // true when fewer than a quarter of the pixels in the four 80x80 corners are transparent
    private static boolean hasTransparentCorners(Bitmap bitmap) {
        // Only pixels exactly 0, transparent black, count. The four 80x80 corners hold 25,600
        // pixels, so the result is true below 6,400. A bitmap narrower or shorter than 80 throws
        // from getPixel, and below 160 the corners overlap and shared pixels count twice.
        int transparentPixelCount = 0;
        final int transparent = 0;
        int cuadrantSize = 80;
        for (int i = 0; i < cuadrantSize; i++) {
            for (int j = 0; j < cuadrantSize; j++) {
                if (bitmap.getPixel(i, j) == transparent) {
                    transparentPixelCount++;
                }
            }
        }
        for (int i = bitmap.getWidth() - cuadrantSize; i < bitmap.getWidth(); i++) {
            for (int j = 0; j < cuadrantSize; j++) {
                if (bitmap.getPixel(i, j) == transparent) {
                    transparentPixelCount++;
                }
            }
        }

        for (int i = 0; i < cuadrantSize; i++) {
            for (int j = bitmap.getHeight() - cuadrantSize; j < bitmap.getHeight(); j++) {
                if (bitmap.getPixel(i, j) == transparent) {
                    transparentPixelCount++;
                }
            }
        }
        for (int i = bitmap.getWidth() - cuadrantSize; i < bitmap.getWidth(); i++) {
            for (int j = bitmap.getHeight() - cuadrantSize; j < bitmap.getHeight(); j++) {
                if (bitmap.getPixel(i, j) == transparent) {
                    transparentPixelCount++;
                }
            }
        }
        return transparentPixelCount < cuadrantSize * cuadrantSize * 4 * 0.25f;
    }

    /**
     * Fits the bitmap inside the target box keeping its aspect ratio, with the int cast
     * truncating; e.g. 1000x500 into 512x512 gives 512x256, and 500x1000 gives 256x512.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int largeurFinale, int hauteurFinale) {
        float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        float targetAspectRatio = (float) largeurFinale / hauteurFinale;

        int width;
        int height;

        if (targetAspectRatio > aspectRatio) {
            width = (int) (hauteurFinale * aspectRatio);
            height = hauteurFinale;
        } else {
            width = largeurFinale;
            height = (int) (largeurFinale / aspectRatio);
        }

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap overlayCentered(Bitmap bitmap1, Bitmap bitmap2) {
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), bitmap1.getConfig());

        Canvas canvas = new Canvas(resultBitmap);

        // Integer division happens before the float conversion, e.g. a 512x256 overlay on a
        // 512x512 base sits at left 0, top 128; the result takes bitmap1's size and config, and
        // bitmap1 is drawn first underneath.
        float left = Math.abs(bitmap1.getWidth() - bitmap2.getWidth()) / 2;
        float top = Math.abs(bitmap1.getHeight() - bitmap2.getHeight()) / 2;

        canvas.drawBitmap(bitmap1, new Matrix(), null);

        canvas.drawBitmap(bitmap2, left, top, null);

        return resultBitmap;
    }

    public static Uri getResourceUri(Context context, @AnyRes int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + context.getResources().getResourcePackageName(resId)
                + '/' + context.getResources().getResourceTypeName(resId)
                + '/' + context.getResources().getResourceEntryName(resId));
    }

    /**
     * Returns the sub-bitmap bounding every pixel that is not exactly Color.TRANSPARENT; a fully
     * transparent input keeps the full bounds and comes back whole. E.g. content only in columns
     * 20 to 39 and rows 10 to 29 of a 100x100 bitmap gives left 20, top 10, right 40, bottom 30
     * and a 20x20 crop.
     */
    public static Bitmap cropToContent(Bitmap bmp) {
        int left = 0, bottom = bmp.getHeight(), top = 0, right = bmp.getWidth();
        boolean breakL = false, breakH = false, breakB = false, breakR = false;

        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        // Row-major copy with a stride equal to the width, so pixel (i, j) sits at width * j + i.
        bmp.getPixels(
                pixels,
                0,
                bmp.getWidth(),
                0,
                0,
                bmp.getWidth(),
                bmp.getHeight()
        );

        // LEFT
        for (int i = 0; i < bmp.getWidth(); i++) {
            for (int j = 0; j < bmp.getHeight(); j++) {
                if (bmp.getWidth() * j + i < pixels.length) {
                    if (pixels[bmp.getWidth() * j + i] != Color.TRANSPARENT) {
                        breakL = true;
                        break;
                    }
                }
            }
            if (breakL) {
                left = i;
                break;
            }
        }

        // TOP
        for (int j = 0; j < bmp.getHeight(); j++) {
            // The later scans start from bounds already found, so top skips columns left of left,
            // and right and bottom stop at left and top.
            for (int i = left; i < bmp.getWidth(); i++) {
                if (bmp.getWidth() * j + i < pixels.length) {
                    if (pixels[bmp.getWidth() * j + i] != Color.TRANSPARENT) {
                        breakH = true;
                        break;
                    }
                }
            }
            if (breakH) {
                top = j;
                break;
            }
        }

        // RIGHT
        for (int i = bmp.getWidth() - 1; i >= left; i--) {
            for (int j = bmp.getHeight() - 1; j >= top; j--) {
                if (bmp.getWidth() * j + i < pixels.length) {
                    if (pixels[bmp.getWidth() * j + i] != Color.TRANSPARENT) {
                        breakR = true;
                        break;
                    }
                }
            }
            if (breakR) {
                // right and bottom are exclusive, hence the +1, so right - left is the crop width.
                right = i + 1;
                break;
            }
        }

        // BOTTOM
        for (int j = bmp.getHeight() - 1; j >= top; j--) {
            for (int i = bmp.getWidth() - 1; i >= left; i--) {
                if (bmp.getWidth() * j + i < pixels.length) {
                    if (pixels[bmp.getWidth() * j + i] != Color.TRANSPARENT) {
                        breakB = true;
                        break;
                    }

                }
            }
            if (breakB) {
                bottom = j + 1;
                break;
            }
        }

        return Bitmap.createBitmap(bmp, left, top, right - left, bottom - top);
    }

    /**
     * Reads the EXIF orientation from a fresh stream on photoUri and returns a rotated or flipped
     * copy; other orientation values and any exception return the input unchanged.
     */
    public static Bitmap correctOrientation(Context context, Bitmap bitmap, Uri photoUri) {
        try {
            InputStream input = context.getContentResolver().openInputStream(photoUri);
            // openInputStream can return null, and the input is then returned as is.
            if (input == null) {
                return bitmap;
            }
            try {
                ExifInterface ei = new ExifInterface(input);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                return switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(bitmap, 90);
                    case ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(bitmap, 180);
                    case ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(bitmap, 270);
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flipBitmap(bitmap, true, false);
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL -> flipBitmap(bitmap, false, true);
                    default -> bitmap;
                };
            } finally {
                // Closes the stream on both the return path and the exception path.
                input.close();
            }
        } catch (Exception ignored) {}
        return bitmap;
    }

}
