/*
 * Shows a translucent circle over the image where the brush acts. setTouchPoint maps a touch to
 * image coordinates, raised by offset screen pixels, stores it and redraws, and onDraw paints the
 * circle there. The last event is kept so that setBrushOffset can move the circle without a new
 * touch.
 */
package com.didi.createstickers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class BrushImageView extends AppCompatImageView {

    public float touchX = -50, touchY = -50, offset;
    /**
     * Density is truncated to an int before scaling, so on a 2.75 density screen the radius is 2 *
     * 33 = 66.
     */
    public float radius = (int) (this.getResources().getDisplayMetrics().density) * 33;

    DisplayMetrics metrics = this.getResources().getDisplayMetrics();
    int density = (int) metrics.density;
    int alpha = 200;
    boolean useAltColor = false;
    private MotionEvent lastEvent;

    public BrushImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        offset = 300f;
        initBrush(context);
    }

    final float[] mapToImage(MotionEvent e) {
        final int index = e.getActionIndex();
        // The y is raised by offset before the inverse image matrix is applied, so the offset is
        // in screen pixels, not image pixels.
        final float[] coords = new float[]{e.getX(index), e.getY(index) - offset};
        final Matrix matrix = new Matrix();
        getImageMatrix().invert(matrix);
        matrix.postTranslate(getScrollX(), getScrollY());
        matrix.mapPoints(coords);
        return coords;
    }

    public void initBrush(Context context) {
        // Replaces the 300 set in the constructor with the dimension resource, the same one
        // DrawableImageView reads for its own offset.
        offset = this.getResources().getDimension(R.dimen.offset);
        radius = density * 33;
        invalidate();
    }

    public void setTouchPoint(MotionEvent motionEvent) {
        if (motionEvent == null) return;

        this.touchX = this.mapToImage(motionEvent)[0];
        this.touchY = this.mapToImage(motionEvent)[1];
        this.lastEvent = motionEvent;
        invalidate();
    }


    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        super.onDraw(canvas);
        canvas.save();
        Paint p = new Paint();
        if (useAltColor) {
            p.setColor(Color.argb(alpha, 18, 140, 126));
        } else {
            p.setColor(Color.argb(alpha, 255, 0, 0));
        }
        p.setAntiAlias(true);

        canvas.drawCircle(touchX, touchY, radius, p);
    }

    public void setBrushOffset(float offset) {
        this.offset = offset;
        setTouchPoint(lastEvent);
        invalidate();
    }

    public void setPaintSize(int per) {

        // The radius is per times 0.55: 60 gives 33 and 100 gives 55.
        this.radius = per / (100f / 55f);
        invalidate();
    }
}
