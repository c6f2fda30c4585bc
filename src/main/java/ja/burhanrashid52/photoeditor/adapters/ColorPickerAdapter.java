/*
 * Shows a fixed palette of twelve colours as RecyclerView swatches and reports which one is
 * tapped. Binding paints each item's background from the palette by its position. The click
 * handler, set up once per holder, looks the colour up again by the holder's current position and
 * passes the colour, the adapter and the position to the listener.
 */
package ja.burhanrashid52.photoeditor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.R;

/**
 * A row of colour swatches; a tap hands the colour to the listener.
 */
public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ViewHolder> {

    /**
     * Palette order is item order: position i shows and reports COLORS[i], and the array length is
     * the item count, so adding a colour here adds a swatch.
     */
    private static final int[] COLORS = {
            Color.BLACK, Color.WHITE, Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, 0xFF9C27B0, Color.MAGENTA, 0xFF795548, Color.GRAY
    };

    private final LayoutInflater inflater;
    /**
     * Null until set; taps are dropped while it is null, and setting it later takes effect on the
     * next tap without rebinding.
     */
    private OnColorPickerClickListener onColorPickerClickListener;

    public interface OnColorPickerClickListener {
        void onColorPickerClick(@ColorInt int colorCode, ColorPickerAdapter adapter, int position);
    }

    public ColorPickerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setOnColorPickerClickListener(OnColorPickerClickListener onColorPickerClickListener) {
        this.onColorPickerClickListener = onColorPickerClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        return new ViewHolder(inflater.inflate(R.layout.color_picker_item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.colorPickerView.setBackgroundColor(COLORS[position]);
    }

    @Override
    public int getItemCount() {
        return COLORS.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final View colorPickerView;

        ViewHolder(View itemView) {
            super(itemView);
            colorPickerView = itemView.findViewById(R.id.color_picker_view);
            // The handler is attached once per holder, not per bind, so it reads the position at
            // tap time; NO_POSITION (-1) is skipped so the array is never indexed with it.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (onColorPickerClickListener != null && position != RecyclerView.NO_POSITION) {
                    onColorPickerClickListener.onColorPickerClick(COLORS[position], ColorPickerAdapter.this, position);
                }
            });
        }
    }
}
