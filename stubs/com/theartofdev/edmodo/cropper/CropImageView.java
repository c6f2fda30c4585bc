// Stand-in for the image cropper library (not served): a bitmap with a crop window moved and resized by touch.
package com.theartofdev.edmodo.cropper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    private static final int NONE = 0, MOVE = 1, LEFT = 2, TOP = 4, RIGHT = 8, BOTTOM = 16;

    private Bitmap bitmap;
    /** The crop window in bitmap pixels. */
    private final RectF window = new RectF();
    private final Matrix imageMatrix = new Matrix();
    private final Paint borderPaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final float handleSize;
    private int dragMode = NONE;
    private float lastX, lastY;

    /**
     * Only View attributes take effect here: the library's own crop attributes such as guidelines,
     * aspect ratio and shape are ignored, and there is no zoom.
     */
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleSize = 24 * getResources().getDisplayMetrics().density;
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(Color.argb(150, 0, 0, 0));
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropRect();
    }

    /** The pixels inside the crop window. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.round(window.left), top = Math.round(window.top);
        int width = Math.max(1, Math.round(window.right) - left);
        int height = Math.max(1, Math.round(window.bottom) - top);
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /** Rotates the image clockwise by the given degrees. */
    public void rotateImage(int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        transform(m);
    }

    /** Flips the image horizontally. */
    public void flipImageHorizontally() {
        Matrix m = new Matrix();
        m.postScale(-1, 1);
        transform(m);
    }

    /** Flips the image vertically. */
    public void flipImageVertically() {
        Matrix m = new Matrix();
        m.postScale(1, -1);
        transform(m);
    }

    /** Resets the crop window to the whole image. */
    public void resetCropRect() {
        // Unlike the library's reset, earlier rotations and flips stay, since transform applies
        // them to the bitmap itself.
        if (bitmap != null) {
            window.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    private void transform(Matrix m) {
        if (bitmap != null) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            resetCropRect();
        }
    }

    /** Fits the bitmap into the view, centred. */
    private void updateMatrix() {
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(bitmap, imageMatrix, null);
        RectF shown = new RectF();
        imageMatrix.mapRect(shown, window);
        Path shade = new Path();
        shade.setFillType(Path.FillType.EVEN_ODD);
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(image);
        shade.addRect(image, Path.Direction.CW);
        shade.addRect(shown, Path.Direction.CW);
        canvas.drawPath(shade, shadePaint);
        canvas.drawRect(shown, borderPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        updateMatrix();
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        float touch = inverse.mapRadius(handleSize);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = NONE;
                if (Math.abs(point[0] - window.left) < touch) dragMode |= LEFT;
                else if (Math.abs(point[0] - window.right) < touch) dragMode |= RIGHT;
                if (Math.abs(point[1] - window.top) < touch) dragMode |= TOP;
                else if (Math.abs(point[1] - window.bottom) < touch) dragMode |= BOTTOM;
                boolean inside = window.contains(point[0], point[1]);
                // An edge counts only within the window's span; elsewhere inside the window moves it.
                if (dragMode != NONE && !new RectF(window.left - touch, window.top - touch,
                        window.right + touch, window.bottom + touch).contains(point[0], point[1])) {
                    dragMode = NONE;
                }
                if (dragMode == NONE && inside) {
                    dragMode = MOVE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drag(point[0] - lastX, point[1] - lastY, touch);
                invalidate();
                break;
            default:
                dragMode = NONE;
                break;
        }
        lastX = point[0];
        lastY = point[1];
        return dragMode != NONE || event.getActionMasked() != MotionEvent.ACTION_DOWN;
    }

    /** Moves the window or the grabbed edges, kept inside the image and at least 2 handles wide. */
    private void drag(float dx, float dy, float minSize) {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        minSize = Math.min(2 * minSize, Math.min(w, h));
        if (dragMode == MOVE) {
            dx = Math.max(-window.left, Math.min(dx, w - window.right));
            dy = Math.max(-window.top, Math.min(dy, h - window.bottom));
            window.offset(dx, dy);
            return;
        }
        if ((dragMode & LEFT) != 0) window.left = Math.max(0, Math.min(window.left + dx, window.right - minSize));
        if ((dragMode & RIGHT) != 0) window.right = Math.min(w, Math.max(window.right + dx, window.left + minSize));
        if ((dragMode & TOP) != 0) window.top = Math.max(0, Math.min(window.top + dy, window.bottom - minSize));
        if ((dragMode & BOTTOM) != 0) window.bottom = Math.min(h, Math.max(window.bottom + dy, window.top + minSize));
    }
}
