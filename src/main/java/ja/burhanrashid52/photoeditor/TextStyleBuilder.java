package ja.burhanrashid52.photoeditor;

import android.graphics.Typeface;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects a text layer's style (color, font, size in sp, gravity) and applies it to a TextView.
 */
public class TextStyleBuilder {

    private final Map<TextStyle, Object> values = new HashMap<>();

    public enum TextStyle {
        SIZE,
        COLOR,
        GRAVITY,
        FONT_FAMILY
    }

    public void withTextSize(float size) {
        values.put(TextStyle.SIZE, size);
    }

    public void withTextColor(@ColorInt int color) {
        values.put(TextStyle.COLOR, color);
    }

    public void withGravity(int gravity) {
        values.put(TextStyle.GRAVITY, gravity);
    }

    public void withTextFont(@Nullable Typeface typeface) {
        values.put(TextStyle.FONT_FAMILY, typeface);
    }

    /**
     * Applies every value that was set to the view.
     */
    void applyStyle(TextView textView) {
        for (Map.Entry<TextStyle, Object> entry : values.entrySet()) {
            switch (entry.getKey()) {
                case SIZE:
                    textView.setTextSize((Float) entry.getValue());
                    break;
                case COLOR:
                    textView.setTextColor((Integer) entry.getValue());
                    break;
                case GRAVITY:
                    textView.setGravity((Integer) entry.getValue());
                    break;
                case FONT_FAMILY:
                    textView.setTypeface((Typeface) entry.getValue());
                    break;
            }
        }
    }

    /**
     * @return the values set so far, by key
     */
    Map<TextStyle, Object> getValues() {
        return values;
    }
}
