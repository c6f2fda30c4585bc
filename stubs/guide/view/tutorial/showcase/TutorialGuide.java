// Stand-in for the tutorial guide view (not served): a dimmed overlay that frames a target view, shows a title and text beside it, and on a tap calls its listener with the target.
package guide.view.tutorial.showcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

public class TutorialGuide extends FrameLayout {

    public enum Alignment { center }

    public enum DismissType { anywhere }

    public interface GuideListener {
        void onDismiss(View view);
    }

    private final View target;
    private final GuideListener listener;
    private final LinearLayout message;
    private final Rect targetRect = new Rect();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private int indicatorColor = Color.WHITE;
    private final ViewTreeObserver.OnGlobalLayoutListener placer = this::place;

    private TutorialGuide(Builder builder) {
        super(builder.context);
        // A guide is built around a target: without one, build() throws (callers catch it).
        target = Objects.requireNonNull(builder.targetView, "target view");
        listener = builder.guideListener;
        dp = getResources().getDisplayMetrics().density;
        message = new LinearLayout(getContext());
        message.setOrientation(LinearLayout.VERTICAL);
        message.setBackgroundColor(Color.WHITE);
        message.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (8 * dp));
        message.addView(text(builder.title, 18, Typeface.BOLD));
        message.addView(text(builder.contentText, 14, Typeface.NORMAL));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = (int) (16 * dp);
        addView(message, params);
        // DismissType.anywhere: a tap on the overlay or the message closes the step.
        setOnClickListener(v -> dismiss());
    }

    private TextView text(String value, int sp, int style) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTypeface(null, style);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public void setCircleInnerIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    /** Covers the activity's window, above its content. */
    public void show() {
        ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView())
                .addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        getViewTreeObserver().addOnGlobalLayoutListener(placer);
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    /** Removes the overlay, then tells the listener which target's step ended. */
    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        getViewTreeObserver().removeOnGlobalLayoutListener(placer);
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) {
            listener.onDismiss(target);
        }
    }

    /** Alignment.center: the message is centred under the target, or above it when it does not fit. */
    private void place() {
        int[] own = new int[2];
        int[] its = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(its);
        targetRect.set(its[0] - own[0], its[1] - own[1], its[0] - own[0] + target.getWidth(), its[1] - own[1] + target.getHeight());
        int margin = (int) (16 * dp);
        float x = targetRect.centerX() - message.getWidth() / 2f;
        message.setX(Math.max(margin, Math.min(x, getWidth() - margin - message.getWidth())));
        float y = targetRect.bottom + margin * 2;
        if (y + message.getHeight() > getHeight()) {
            y = Math.max(0, targetRect.top - margin * 2 - message.getHeight());
        }
        message.setY(y);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(targetRect, Region.Op.DIFFERENCE);
        canvas.drawColor(0xB0000000);
        canvas.restore();
        // A line from the target to the message, with a ring at the target's end.
        float cx = targetRect.centerX();
        float cy = message.getY() > targetRect.bottom ? targetRect.bottom : targetRect.top;
        float my = message.getY() > targetRect.bottom ? message.getY() : message.getY() + message.getHeight();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * dp);
        canvas.drawLine(cx, cy, cx, my, paint);
        canvas.drawCircle(cx, cy, 6 * dp, paint);
        paint.setColor(indicatorColor);
        canvas.drawCircle(cx, cy, 4 * dp, paint);
        super.dispatchDraw(canvas);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String contentText;
        private View targetView;
        private GuideListener guideListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        /** center is the one alignment (see place()). */
        public Builder setAlignment(Alignment alignment) {
            return this;
        }

        /** anywhere is the one dismiss type (see the click listener). */
        public Builder setDismissType(DismissType dismissType) {
            return this;
        }

        public Builder setTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        public Builder setGuideListener(GuideListener guideListener) {
            this.guideListener = guideListener;
            return this;
        }

        public TutorialGuide build() {
            return new TutorialGuide(this);
        }
    }
}
