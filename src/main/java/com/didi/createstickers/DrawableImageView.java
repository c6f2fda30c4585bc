/*
 * Lets the user cut pixels out of a bitmap shown in the view in three ways: erase strokes drawn
 * with a clearing paint, a lasso that keeps only what lies inside the traced path, and a tap that
 * flood-fills a similar-coloured region to transparent on a background task. Touches are mapped
 * from screen to bitmap coordinates through the inverted image matrix, and strokes and lassos are
 * lifted by brushOffset. All drawing goes into currentBitmap through drawCanvas, which drawLayer
 * rebinds. saveState snapshots each finished change into undoHistory, and undo redraws the
 * previous snapshot into a fresh layer.
 */
package com.didi.createstickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class DrawableImageView extends AppCompatImageView {
    public Canvas drawCanvas;
    /**
     * Snapshots, oldest first; the last entry is the bitmap the shown layer was last copied from.
     * saveState keeps at most 10, and the undo button shows the size minus one as the number of
     * undo steps.
     */
    public ArrayList<Bitmap> undoHistory;
    public Boolean selecting = false;
    ProgressBar progressBar;
    /**
     * Snapshot that drawLayer last copied into the layer. The lasso cut reads from it, so the
     * dashed outline painted on the layer does not end up in the result.
     */
    Bitmap sourceBitmap;
    /**
     * While either flag is true, onTouchMove records the point but draws nothing.
     */
    Boolean isZooming = false;
    Boolean isPanning = false;
    float lastX = 0;
    float lastY = 0;
    float currentX = 0;
    float currentY = 0;
    /**
     * Screen pixels the touch point is lifted by; startWithBitmap replaces this default with the
     * R.dimen.offset resource.
     */
    float brushOffset = 300f;
    /**
     * Set by any move that draws; onTouchUp takes a snapshot only when it is true.
     */
    Boolean hasChanges = false;
    /**
     * Mutable layer that drawCanvas paints on and the view shows; the flood fill reads it and
     * onPostExecute replaces it.
     */
    Bitmap currentBitmap;
    float tapThreshold;
    Context context;
    DisplayMetrics metrics;
    Path strokePath = new Path();
    /**
     * Bitmap pixels a move must cover on at least one axis before it is drawn.
     */
    private float minMoveDistance = 5;
    private ImageView handle;
    private Button selectorButton;
    private Button undoButton;
    private Paint brushPaint;
    private Paint glowPaint;
    private Path selectionPath;
    private Path selectionGlowPath;
    private Paint dashedPaint;
    /**
     * Starts as identity in startWithBitmap, so drawLayer copies the source pixel for pixel while
     * it stays that way.
     */
    Matrix transformMatrix;

    /**
     * Per-channel colour tolerance for the flood fill; it is static, so setBrushSize on any
     * instance changes it for all.
     */
    private static float colorTolerance = 20;

    public DrawableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        metrics = this.getResources().getDisplayMetrics();


        this.context = context;
    }

    /**
     * Inverts the image matrix to go from view to bitmap coordinates, after lifting the touch by
     * brushOffset and before adding the scroll. With an identity image matrix, no scroll and
     * offset 300, a touch at y 900 maps to bitmap y 600.
     */
    final float[] mapToImageOffset(MotionEvent e) {
        final int index = e.getActionIndex();
        final float[] coords = new float[]{e.getX(index), e.getY(index) - brushOffset};
        final Matrix matrix = new Matrix();
        getImageMatrix().invert(matrix);
        matrix.postTranslate(getScrollX(), getScrollY());
        matrix.mapPoints(coords);
        return coords;
    }

    /**
     * Same mapping without the lift, so a flood fill targets the pixel under the finger.
     */
    final float[] mapToImage(MotionEvent e) {
        final int index = e.getActionIndex();
        final float[] coords = new float[]{e.getX(index), e.getY(index)};
        final Matrix matrix = new Matrix();
        getImageMatrix().invert(matrix);
        matrix.postTranslate(getScrollX(), getScrollY());
        matrix.mapPoints(coords);
        return coords;
    }

    /**
     * Resets the history to the given bitmap and builds the paints. setUndoButton must be called
     * first, since the button is used here, and drawCanvas is not set until drawLayer, saveState
     * or undo runs.
     */
    public void startWithBitmap(Bitmap sourceBitmap) {

        brushOffset = this.getResources().getDimension(R.dimen.offset);

        undoHistory = new ArrayList<>();
        undoHistory.add(sourceBitmap);

        brushPaint = new Paint();
        brushPaint.setColor(Color.RED);

        brushPaint.setStrokeWidth(60);

        brushPaint.setDither(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setPathEffect(new CornerPathEffect(10));
        brushPaint.setAntiAlias(true);

        transformMatrix = new Matrix();

        selectionPath = new Path();
        selectionGlowPath = new Path();
        selectionPath.setFillType(Path.FillType.EVEN_ODD);
        selectionGlowPath.setFillType(Path.FillType.EVEN_ODD);

        // Only the start bitmap is in the history, so there is nothing to undo yet.
        undoButton.setText(String.valueOf(0));
        undoButton.setEnabled(false);

        dashedPaint = new Paint();
        dashedPaint.setAntiAlias(true);
        dashedPaint.setDither(true);
        dashedPaint.setColor(Color.argb(248, 18, 140, 126));
        // Dashes of 30 on and 50 off, starting 15 into the pattern.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{30, 50}, 15));
        dashedPaint.setStrokeWidth(12);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeJoin(Paint.Join.ROUND);
        dashedPaint.setStrokeCap(Paint.Cap.ROUND);

        // The glow copies the dashed style but is wider, white and blurred; onTouchMove draws it
        // first so the dashed line sits on top.
        glowPaint = new Paint();
        glowPaint.set(dashedPaint);
        glowPaint.setColor(Color.argb(235, 255, 255, 255));
        glowPaint.setStrokeWidth(16);
        glowPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
    }

    public void saveState() {

        try {

            // Mutable ARGB_8888 copy of the layer as it is now. It becomes the new snapshot and
            // the source of a fresh blank layer, which drawLayer fills and shows.
            Bitmap previousBitmap = Bitmap.createBitmap(this.currentBitmap).copy(Bitmap.Config.ARGB_8888, true);
            this.drawLayer(Bitmap.createBitmap(previousBitmap.getWidth(), previousBitmap.getHeight(), previousBitmap.getConfig())
                    , previousBitmap);
            undoHistory.add(previousBitmap);

            undoButton.setEnabled(true);

        } catch (Exception e) {

        }

        // If copying fails nothing is added, but trimming and the label still run. With one add
        // per call, recycling and removing the oldest keeps the history at 10 or fewer.
        if (undoHistory.size() > 10) {
            undoHistory.get(0).recycle();
            undoHistory.remove(0);

        }

        undoButton.setText(String.valueOf(undoHistory.size() - 1));
    }

    /**
     * Copies source into layer and makes layer the shown, drawable bitmap.
     */
    public void drawLayer(Bitmap layer, Bitmap source) {

        this.drawCanvas = new Canvas(layer);

        this.sourceBitmap = source;
        this.currentBitmap = layer;
        // The clearing mode is dropped for the copy, or the source would be erased rather than
        // drawn. It is restored afterwards, so every later stroke with brushPaint erases.
        brushPaint.setXfermode(null);

        this.drawCanvas.drawBitmap(source, transformMatrix, brushPaint);
        brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.setImageBitmap(this.currentBitmap);
    }

    public float getBrushOffset() {
        return this.brushOffset;
    }

    public float getBrushSize() {
        return this.brushPaint.getStrokeWidth();
    }

    /**
     * Logs, redraws and hands the floored tap point to a new fill task; each tap starts its own
     * task.
     */
    public void onFloodFillTouch(MotionEvent motionEvent) {
        Log.e("touch", "called");
        this.currentX = this.mapToImage(motionEvent)[0];
        this.currentY = this.mapToImage(motionEvent)[1];
        invalidate();
        Log.e("touch", "points: " + currentX + " , " + currentY);
        // Math.floor keeps a point left of or above the image negative. Out-of-range points are
        // rejected in doInBackground.
        Point click = new Point((int) Math.floor(this.currentX), (int) Math.floor(this.currentY));
        new FloodFillTask(this).execute(click);
        Log.e("touch", "after exe called");

    }

    /**
     * Only sets the anchor for the movement check; no path starts until a move passes it.
     */
    public void onTouchDown(MotionEvent motionEvent) {
        if (motionEvent == null) return;

        float x = this.mapToImageOffset(motionEvent)[0];
        float y = this.mapToImageOffset(motionEvent)[1];
        this.lastX = x;
        this.lastY = y;

    }

    public void onTouchMove(MotionEvent motionEvent) {

        if (motionEvent == null) return;

        // The point is stored even while zooming or panning, but lastX and lastY are not, so the
        // first move afterwards is measured from the old anchor.
        this.currentX = this.mapToImageOffset(motionEvent)[0];
        this.currentY = this.mapToImageOffset(motionEvent)[1];

        if (isZooming || isPanning) {
            return;
        }
        float dx = Math.abs(this.currentX - this.lastX);
        float dy = Math.abs(this.currentY - this.lastY);
        // Example: anchor (10, 10) and point (13, 16) give dx 3 and dy 6, so the move is drawn
        // because dy reaches 5.
        if (dx >= minMoveDistance || dy >= minMoveDistance) {
            if (this.selecting) {
                // The first move that passes only starts the lasso; segments are drawn from the
                // second move on.
                if (this.selectionPath.isEmpty()) {
                    this.selectionPath.moveTo(this.currentX, this.currentY);
                    this.selectionGlowPath.moveTo(this.currentX, this.currentY);
                } else {
                    this.selectionPath.lineTo(this.currentX, this.currentY);
                    this.selectionGlowPath.lineTo(this.currentX, this.currentY);

                    // The outline is painted into the layer itself; onTouchUp clears the layer
                    // before cutting.
                    this.drawCanvas.drawPath(this.selectionGlowPath, this.glowPaint);
                    this.drawCanvas.drawPath(this.selectionGlowPath, this.dashedPaint);
                }
            } else {
                if (this.strokePath.isEmpty()) {
                    this.strokePath.moveTo(this.currentX, this.currentY);
                } else {
                    this.strokePath.lineTo(this.currentX, this.currentY);
                }

                // The whole stroke is redrawn on each move; with the clearing mode, repeating
                // already cleared parts changes nothing.
                this.drawCanvas.drawPath(this.strokePath, this.brushPaint);
            }
            invalidate();


            // The anchor moves only when a move is drawn, so small moves add up until one passes
            // the threshold.
            this.lastX = this.currentX;
            this.lastY = this.currentY;
            this.hasChanges = true;
        }
    }

    public void onTouchUp(MotionEvent motionEvent) {

        if (motionEvent == null) return;
        this.currentX = this.mapToImageOffset(motionEvent)[0];
        this.currentY = this.mapToImageOffset(motionEvent)[1];
        invalidate();
        // A fresh path, so the next stroke is not joined to this one.
        this.strokePath = new Path();
        if (this.selecting) {
            // Cuts out the lasso. It clears the layer, fills the path opaque as a mask, then draws
            // the last snapshot with SRC_IN so its pixels survive only where the mask has alpha.
            this.drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            Paint paint = new Paint();

            paint.setAntiAlias(true);

            this.drawCanvas.drawPath(this.selectionPath, paint);
            paint.setColor(Color.RED);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            this.drawCanvas.drawBitmap(this.sourceBitmap, 0, 0, paint);
            // The paths are rebuilt with the even-odd rule so the next lasso starts empty.
            selectionPath = new Path();
            selectionGlowPath = new Path();
            selectionPath.setFillType(Path.FillType.EVEN_ODD);
            selectionGlowPath.setFillType(Path.FillType.EVEN_ODD);

            // Clicks the button given to setSelector, which must have been called before a lasso
            // ends.
            this.selectorButton.performClick();
        }
        // A hasChanges set during a lasso also leads to a snapshot here, taken after the cut.
        if (this.hasChanges) {
            this.saveState();
            this.hasChanges = false;
        }
    }

    /**
     * Needs at least two entries: the last is the current state, so the one before it is redrawn.
     * Example: [A, B, C] redraws B, drops C and shows 1 on the button.
     */
    public void undo() {

        if (this.undoHistory.size() > 1) {
            int lastLayerIndex = this.undoHistory.size() - 2;
            Bitmap lastLayer = this.undoHistory.get(lastLayerIndex);
            // A fresh layer is drawn from the snapshot, so the snapshot itself stays unmodified
            // for later undos.
            Bitmap newLayer = Bitmap.createBitmap(lastLayer.getWidth(), lastLayer.getHeight(), lastLayer.getConfig());
            this.drawLayer(newLayer, lastLayer);
            invalidate();

            this.undoHistory.remove(this.undoHistory.size() - 1);
            undoButton.setText(String.valueOf(undoHistory.size() - 1));
            // With only the start bitmap left, nothing remains to undo.
            if (this.undoHistory.size() == 1) {
                undoButton.setEnabled(false);
            }

        } else {
            Log.e("Undo Exc, array size: ", String.valueOf(this.undoHistory.size()));

        }
    }

    /**
     * Sets the flood-fill colour tolerance for every instance, since the field is static. A value
     * of 20 accepts channels within 19 of the tapped colour.
     */
    public void setBrushSize(int brushSize) {
        colorTolerance = brushSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setBrushOffset(float offset) {
        this.brushOffset = offset;
    }

    public void setHandel(ImageView h) {
        this.handle = h;
    }

    /**
     * Requires startWithBitmap to have created brushPaint. The width is in bitmap pixels, since
     * strokes are drawn on the bitmap's own canvas.
     */
    public void setPaintSize(int per) {

        this.brushPaint.setStrokeWidth(per);
        invalidate();
    }

    public void setSelector(Button selectorButton) {
        this.selectorButton = selectorButton;
    }


    public void setUndoButton(Button button) {
        this.undoButton = button;

        button.setOnClickListener(v -> undo());
    }

    /**
     * Runs the fill off the UI thread on a copy of currentBitmap. It holds the view weakly, and
     * the fill helpers read the target colour fields that doInBackground sets on the same thread.
     */
    private static class FloodFillTask extends AsyncTask<Point, Bitmap, Bitmap> {
        private WeakReference<DrawableImageView> viewRef;
        int imageWidth, imageHeight, targetAlpha, targetRed, targetGreen, targetBlue;

        FloodFillTask(DrawableImageView view) {
            Log.e("touch", "init");
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("touch", "preexecute");
            // progressBar must be assigned before a fill starts; it is shown here and hidden in
            // onPostExecute.
            viewRef.get().progressBar.setVisibility(View.VISIBLE);

            Log.e("touch", "bitmapsaved");
        }

        @Override
        protected Bitmap doInBackground(Point... params) {
            Log.e("touch", "inbackground");

            // The fill works on a mutable ARGB_8888 copy, so the shown layer is not changed until
            // onPostExecute swaps it in.
            Bitmap copy = viewRef.get().currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
            this.imageWidth = copy.getWidth();
            this.imageHeight = copy.getHeight();
            Point p = params[0];
            // A tap outside the bitmap returns null, and onPostExecute then leaves the layer as it
            // is.
            if (p.x < 0 || p.x >= imageWidth || p.y < 0 || p.y >= imageHeight) {
                copy.recycle();
                return null;
            }
            if (copy.getPixel(p.x, p.y) == Color.TRANSPARENT) {
                // Tapped on a transparent area, return early
                copy.recycle();
                return null;
            }
            // Each channel of the tapped colour becomes a target that matchesColor compares
            // against.
            int tapColor = copy.getPixel(p.x, p.y);
            targetAlpha = Color.alpha(tapColor);
            targetRed = Color.red(tapColor);
            targetGreen = Color.green(tapColor);
            targetBlue = Color.blue(tapColor);
            floodFill(copy, p);

            return copy;
        }

        /**
         * Scanline fill: for each seed it walks left to the start of the matching run, then right,
         * clearing each pixel and queuing seeds in the rows above and below. Seeds come from a
         * FIFO queue until it is empty, and cleanupEdges then runs over the box gathered along the
         * way.
         */
        void floodFill(Bitmap copy, Point point) {
            int startX = point.x, startY = point.y;
            int leftX = startX;
            int rightX = startX;
            int topY = startY;
            int bottomY = startY;
            Queue<Point> queue = new LinkedList<>();
            while (true) {
                int x = point.x, y = point.y;
                while (x > 0 && matchesColor(copy.getPixel(x - 1, y)))
                    x--;
                // These flags queue only one seed per contiguous matching run in the rows above
                // and below; a break in the run resets the flag, so the next run gets its own
                // seed.
                boolean spanUp = false, spanDown = false;
                while (x < imageWidth && matchesColor(copy.getPixel(x, y))) {
                    copy.setPixel(x, y, Color.TRANSPARENT); // Fill the pixel with transparency

                    if (!spanUp && y > 0 && matchesColor(copy.getPixel(x, y - 1))) {
                        queue.add(new Point(x, y - 1));
                        spanUp = true;
                    } else if (spanUp && y > 0 && !matchesColor(copy.getPixel(x, y - 1))) {
                        spanUp = false;
                    }

                    if (!spanDown && y < imageHeight - 1 && matchesColor(copy.getPixel(x, y + 1))) {
                        queue.add(new Point(x, y + 1));
                        spanDown = true;
                    } else if (spanDown && y < imageHeight - 1 && !matchesColor(copy.getPixel(x, y + 1))) {
                        spanDown = false;
                    }
                    x++;
                }
                // x is now one past the run's right end; only that value and the row widen the box
                // handed to cleanupEdges.
                if (x < leftX) {
                    leftX = x;
                } else if (x > rightX) {
                    rightX = x;
                }

                if (y < topY) {
                    topY = y;
                } else if (y > bottomY) {
                    bottomY = y;
                }

                point = queue.poll();
                if (point == null) {
                    this.cleanupEdges(copy, leftX, topY, rightX, bottomY);
                    return;
                }
            }
        }

        private boolean matchesColor(int color) {
            int alpha = Color.alpha(color);
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            return withinTolerance(alpha, red, green, blue);
        }

        /**
         * Each of the four channels must lie strictly within colorTolerance of its target. With
         * tolerance 20 and target red 100, red values 81 to 119 pass, while 80 and 120 fail.
         */
        private boolean withinTolerance(int alpha, int red, int green, int blue) {
            return (targetAlpha - DrawableImageView.colorTolerance) < alpha && alpha < (targetAlpha + DrawableImageView.colorTolerance) &&
                    (targetRed - DrawableImageView.colorTolerance) < red && red < (targetRed + DrawableImageView.colorTolerance) &&
                    (targetGreen - DrawableImageView.colorTolerance) < green && green < (targetGreen + DrawableImageView.colorTolerance) &&
                    (targetBlue - DrawableImageView.colorTolerance) < blue && blue < (targetBlue + DrawableImageView.colorTolerance);
        }

        /**
         * Clears leftover pixels that have many transparent neighbours. Marked pixels keep their
         * colour during the scan, so they do not count as transparent for later neighbourhoods.
         * Every marked pixel is cleared in the second loop.
         */
        void cleanupEdges(Bitmap copy, int leftX, int topY, int rightX, int bottomY) {

            // Reads all pixels into one array, so the neighbourhood checks index memory rather
            // than calling getPixel.
            int imageWidth = copy.getWidth();
            int imageHeight = copy.getHeight();
            int[] pixels = new int[imageWidth * imageHeight];
            boolean[] marked = new boolean[pixels.length];

            copy.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            // rightX and bottomY are exclusive bounds here.
            for (int y = topY; y < bottomY; y++) {
                for (int x = leftX; x < rightX; x++) {
                    int idx = imageWidth * y + x;
                    int clr = pixels[idx];
                    // Radius 3 gives up to a 7 by 7 block, 49 pixels including the centre, and
                    // fewer at the image edges.
                    int[] colors = this.extractNeighborhood(
                            pixels, x, y, 3);
                    if (clr != 0) {
                        int transparentCount = 0;
                        for (int c : colors) {
                            if (c == 0) {
                                transparentCount++;
                            }
                        }


                        // The count is always divided by 50, whatever the block size, so six or
                        // more transparent pixels mark the pixel: 6/50 is 0.12, while 5/50 is
                        // exactly 0.1 and does not mark it.
                        if ((transparentCount / 50d) > 0.1d) {
                            marked[idx] = true; // marks the pixel to be cleared below
                        }
                    }
                }
            }
            for (int i = 0; i < pixels.length; i++) {
                if (marked[i]) {
                    pixels[i] = 0;
                }
            }
            copy.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        }

        /**
         * Copies the block of pixels within radius of the centre, clamped to the image, row by row
         * into a new array, using the width and height set in doInBackground.
         */
        int[] extractNeighborhood(int[] pixels, int centreX, int centreY, int radius) {
            int lowX = (centreX - radius < 0) ? 0 : centreX - radius;
            int highX = (centreX + radius > imageWidth - 1) ? imageWidth - 1 : centreX + radius;
            int lowY = centreY - radius < 0 ? 0 : centreY - radius;
            int highY = (centreY + radius > imageHeight - 1) ? imageHeight - 1 : centreY + radius;
            // Example: centre (1, 1) with radius 3 in a 100 by 100 image clamps to x and y 0 to 4,
            // giving 5 by 5 = 25 entries.
            int dx = highX - lowX + 1;
            int dy = highY - lowY + 1;
            int[] colors = new int[dx * dy];
            int p = 0;
            for (int y = lowY; y <= highY; y++) {
                System.arraycopy(
                        pixels, imageWidth * y + lowX,
                        colors, p, dx
                );
                p += dx;
            }
            return colors;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Log.e("touch", "post exe");
            super.onPostExecute(result);
            DrawableImageView view = viewRef.get();
            // A view collected while the fill ran has nothing left to show the result in.
            if (view == null) {
                return;
            }
            view.progressBar.setVisibility(View.INVISIBLE);

            // A null result means the tap was outside the bitmap or on a transparent pixel, so
            // nothing is swapped or saved.
            if (result != null) {
                view.currentBitmap = result;
                // saveState snapshots the filled bitmap and rebinds drawCanvas to a fresh copy, so
                // later strokes draw on the filled image.
                view.saveState();
                view.invalidate();
            }
        }

        @Override
        protected void onProgressUpdate(Bitmap... progress) {
            super.onProgressUpdate(progress);
        }
    }
}
