/*
 * Collects free-hand strokes from touch events while drawing mode is on. A down starts a path,
 * moves extend it with smoothed curves, and up or cancel stores it with a snapshot of the current
 * paint. onDraw paints every stored stroke in order, then the one in progress with the live paint.
 * Undo and redo move strokes between the drawn and redo lists and report each change to the
 * listener.
 */
package ja.burhanrashid52.photoeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;

import java.util.ArrayList;
import java.util.List;

/**
 * The brush layer: free-hand strokes, each with the size, colour and opacity set when it was
 * drawn, kept in a drawn list and a redo list. Touches are taken only in drawing mode.
 */
public class BrushDrawingView extends View {

    /**
     * Ordered oldest first; the last entry is what undo takes.
     */
    private final List<Stroke> drawnStrokes = new ArrayList<>();
    private final List<Stroke> redoStrokes = new ArrayList<>();
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path currentPath;
    private float lastX, lastY;
    private boolean brushDrawMode;
    /**
     * Kept apart from the paint because setBrushColor overwrites the alpha and must put it back.
     */
    private int opacity = 255;
    private BrushViewChangeListener brushViewChangeListener;

    private static class Stroke {
        final Path path;
        final Paint paint;

        Stroke(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    public BrushDrawingView(Context context) {
        super(context);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeWidth(25);
        brushPaint.setColor(0xFF000000);
    }

    void setBrushViewChangeListener(BrushViewChangeListener brushViewChangeListener) {
        this.brushViewChangeListener = brushViewChangeListener;
    }

    public void setBrushDrawingMode(boolean brushDrawMode) {
        this.brushDrawMode = brushDrawMode;
    }

    public void setBrushSize(float size) {
        brushPaint.setStrokeWidth(size);
    }

    public void setBrushColor(@ColorInt int color) {
        brushPaint.setColor(color);
        // setColor replaces the alpha with the colour's own; with opacity 128, a colour of
        // 0xFF000000 ends up at alpha 128.
        brushPaint.setAlpha(opacity);
    }

    /**
     * @param opacity 0 to 255
     */
    public void setOpacity(int opacity) {
        this.opacity = opacity;
        brushPaint.setAlpha(opacity);
    }

    /**
     * Undo: moves the newest stroke to the redo list.
     *
     * @return true if strokes are left to undo
     */
    boolean undo() {
        if (!drawnStrokes.isEmpty()) {
            redoStrokes.add(drawnStrokes.remove(drawnStrokes.size() - 1));
            invalidate();
            if (brushViewChangeListener != null) {
                brushViewChangeListener.onViewRemoved(this);
            }
        }
        // The return is computed after the move, so undoing the last stroke returns false.
        return !drawnStrokes.isEmpty();
    }

    /**
     * Redo: draws the newest undone stroke again.
     *
     * @return true if strokes are left to redo
     */
    boolean redo() {
        if (!redoStrokes.isEmpty()) {
            drawnStrokes.add(redoStrokes.remove(redoStrokes.size() - 1));
            invalidate();
            if (brushViewChangeListener != null) {
                brushViewChangeListener.onViewAdd(this);
            }
        }
        return !redoStrokes.isEmpty();
    }

    /**
     * Clears all strokes, drawn and undone.
     */
    void clearAll() {
        redoStrokes.clear();
        // Redo strokes are cleared first; clear alone keeps them for redo.
        clear();
    }

    /**
     * Clears the drawn strokes.
     */
    void clear() {
        drawnStrokes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Stroke stroke : drawnStrokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
        if (currentPath != null) {
            // The unfinished stroke uses the live paint, so a size or colour change mid-stroke
            // shows in it at once.
            canvas.drawPath(currentPath, brushPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!brushDrawMode) {
            // Returning false for the down means this view gets no further events of that gesture.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(x, y);
                lastX = x;
                lastY = y;
                if (brushViewChangeListener != null) {
                    brushViewChangeListener.onStartDrawing();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    // Each move draws a curve to the midpoint of the last and new points, with the
                    // last point as control; from (0,0) to (10,4) the curve ends at (5,2).
                    currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentPath != null) {
                    // Ends the path at the lifting point so the last half-segment left by the
                    // midpoint curves is drawn.
                    currentPath.lineTo(x, y);
                    // The paint is copied so later changes to size, colour or opacity leave this
                    // stroke as drawn.
                    drawnStrokes.add(new Stroke(currentPath, new Paint(brushPaint)));
                    currentPath = null;
                    if (brushViewChangeListener != null) {
                        brushViewChangeListener.onStopDrawing();
                        brushViewChangeListener.onViewAdd(this);
                    }
                }
                break;
        }
        invalidate();
        return true;
    }
}
