package ja.burhanrashid52.photoeditor.tools;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text editor's field, showing the outer shadow the text layer will get.
 */
public class DidiEditText extends AppCompatEditText {

    public DidiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the outer shadow; a width of 0 removes it.
     */
    public void setOuterShadow(float width, float dx, float dy, @ColorInt int color) {
        setShadowLayer(width, dx, dy, color);
    }
}
