package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The editing surface: the source image (id 1) at index 0, a spare layer over it at index 1, and
 * the brush layer at index 2, where DidiPhotoEditor re-attaches it before saving. Text, emoji and
 * image layers are added above them.
 */
public class PhotoEditorView extends RelativeLayout {

    static final int SOURCE_ID = 1;

    private final ImageView source;
    private final BrushDrawingView brushDrawingView;

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        source = new ImageView(context);
        source.setId(SOURCE_ID);
        source.setAdjustViewBounds(true);
        source.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams sourceParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sourceParams.addRule(CENTER_IN_PARENT, TRUE);
        addView(source, sourceParams);

        addView(new View(context), alignedToSource());

        brushDrawingView = new BrushDrawingView(context);
        addView(brushDrawingView, alignedToSource());
    }

    private LayoutParams alignedToSource() {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT, TRUE);
        params.addRule(ALIGN_TOP, SOURCE_ID);
        params.addRule(ALIGN_BOTTOM, SOURCE_ID);
        return params;
    }

    public ImageView getSource() {
        return source;
    }

    public BrushDrawingView getBrushDrawingView() {
        return brushDrawingView;
    }
}
