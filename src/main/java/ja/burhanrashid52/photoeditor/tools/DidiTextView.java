package ja.burhanrashid52.photoeditor.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text of a text layer, with an outer shadow and an optional border drawn around the letters.
 */
public class DidiTextView extends AppCompatTextView {

    private float borderWidth;
    private int borderColor;

    public DidiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the outer shadow; a width of 0 removes it.
     */
    public void setOuterShadow(float width, float dx, float dy, @ColorInt int color) {
        setShadowLayer(width, dx, dy, color);
    }

    public float getOuterShadowWidth() {
        return getShadowRadius();
    }

    public int getOuterShadowColor() {
        return getShadowColor();
    }

    /**
     * Sets the border drawn around the letters.
     */
    public void setTextBorder(float width, @ColorInt int color) {
        borderWidth = width;
        borderColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (borderWidth > 0 && layout != null) {
            // The letters are first stroked in the border colour, then filled by TextView on top.
            TextPaint paint = getPaint();
            int textColor = paint.getColor();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            canvas.save();
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            layout.draw(canvas);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
        }
        super.onDraw(canvas);
    }
}
