/*
 * Moves, scales and rotates the view it is attached to by changing its translation, scale and
 * rotation properties rather than its layout. Every event first goes to a GestureDetector that
 * turns taps into onClick and onDoubleClick calls on the gesture control. The masked action then
 * drives the transform: DOWN records the finger, a second finger starts a pinch that snapshots the
 * view's transform, and MOVE either drags or applies the pinch relative to that snapshot. DOWN and
 * UP or CANCEL also notify the editor listener, when the view's tag is a ViewType.
 */
package ja.burhanrashid52.photoeditor.tools;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.ViewType;

/**
 * Touch handling of an added layer: one finger drags it, two fingers scale and rotate it (when
 * multi touch is on); a single tap and a double tap go to the gesture control.
 */
public class MultiTouchListener implements View.OnTouchListener {

    /**
     * Pinch scale is clamped to this range; with a start scale of 1 and fingers going from 100 to
     * 1200 pixels apart, the raw 12 becomes 10.
     */
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 10f;

    private final GestureDetector gestureDetector;
    private final boolean multiTouchEnabled;
    private final OnPhotoEditorListener onPhotoEditorListener;
    /**
     * Read on every tap, so it can be set or replaced after the listener is attached; taps are
     * consumed even while it is null.
     */
    private OnGestureControl onGestureControl;

    // Pointer positions are taken in the parent's coordinates, so the view's own scale and
    // rotation do not distort them.
    private float lastX, lastY;
    /**
     * Snapshot taken when the second finger lands; each pinch MOVE is computed from it and the
     * current finger positions, not from the previous MOVE.
     */
    private float startDistance, startAngle, startScale, startRotation;
    private float startMidX, startMidY, startTranslationX, startTranslationY;
    /**
     * True from a valid two-finger start until the next DOWN, UP or CANCEL; while true,
     * single-finger drags are ignored.
     */
    private boolean pinching;

    public interface OnGestureControl {
        void onClick();

        /**
         * A double tap.
         */
        void onDoubleClick();
    }

    /**
     * parentView and imageSource are not needed for these gestures.
     */
    public MultiTouchListener(@Nullable View parentView, PhotoEditorView photoEditorView, ImageView imageSource,
                              boolean multiTouchEnabled, @Nullable OnPhotoEditorListener onPhotoEditorListener) {
        this.multiTouchEnabled = multiTouchEnabled;
        this.onPhotoEditorListener = onPhotoEditorListener;
        gestureDetector = new GestureDetector(photoEditorView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onGestureControl != null) {
                    onGestureControl.onClick();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (onGestureControl != null) {
                    onGestureControl.onDoubleClick();
                }
                return true;
            }
        });
    }

    /**
     * Sets the gesture control that gets the taps.
     */
    public void setOnGestureControl(OnGestureControl onGestureControl) {
        this.onGestureControl = onGestureControl;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Fed before the transform so taps are still seen, even though this method always returns
        // true and consumes every event.
        gestureDetector.onTouchEvent(event);
        // Views without a ViewType tag still move, but no start or stop callbacks are sent for
        // them.
        ViewType viewType = view.getTag() instanceof ViewType ? (ViewType) view.getTag() : null;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float[] p = toParent(view, event, 0);
                lastX = p[0];
                lastY = p[1];
                pinching = false;
                if (onPhotoEditorListener != null && viewType != null) {
                    onPhotoEditorListener.onStartViewChangeListener(viewType);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the moment the second finger lands starts a pinch; a third finger leaves
                // the running pinch unchanged.
                if (multiTouchEnabled && event.getPointerCount() == 2) {
                    float[] p0 = toParent(view, event, 0);
                    float[] p1 = toParent(view, event, 1);
                    startDistance = distance(p0, p1);
                    startAngle = angle(p0, p1);
                    startMidX = (p0[0] + p1[0]) / 2;
                    startMidY = (p0[1] + p1[1]) / 2;
                    startScale = view.getScaleX();
                    startRotation = view.getRotation();
                    startTranslationX = view.getTranslationX();
                    startTranslationY = view.getTranslationY();
                    // Two fingers on one point give a distance of 0, which MOVE would divide by,
                    // so no pinch starts and MOVE keeps dragging with the first finger.
                    pinching = startDistance > 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    float[] p0 = toParent(view, event, 0);
                    float[] p1 = toParent(view, event, 1);
                    // Scale is relative to the snapshot: start scale 1.5, start distance 200 and
                    // current distance 100 give 0.75; both axes get the same value.
                    float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, startScale * distance(p0, p1) / startDistance));
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                    // Rotation adds the change in the finger line's angle, e.g. 0 to 30 degrees
                    // turns the view 30 more; a jump from 179 to -179 gives -358, which looks the
                    // same as a 2-degree turn.
                    view.setRotation(startRotation + angle(p0, p1) - startAngle);
                    // The view follows the shift of the fingers' midpoint, so it moves while it
                    // scales and turns.
                    view.setTranslationX(startTranslationX + (p0[0] + p1[0]) / 2 - startMidX);
                    view.setTranslationY(startTranslationY + (p0[1] + p1[1]) / 2 - startMidY);
                } else if (!pinching) {
                    float[] p = toParent(view, event, 0);
                    // Drag is incremental: the finger's movement since the last event is added and
                    // the last point is updated.
                    view.setTranslationX(view.getTranslationX() + p[0] - lastX);
                    view.setTranslationY(view.getTranslationY() + p[1] - lastY);
                    lastX = p[0];
                    lastY = p[1];
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Once a finger of the pinch lifts, the layer stays put until the next touch.
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing here lets the next DOWN start a plain drag.
                pinching = false;
                if (onPhotoEditorListener != null && viewType != null) {
                    onPhotoEditorListener.onStopViewChangeListener(viewType);
                }
                break;
        }
        return true;
    }

    /**
     * Maps a pointer from the view's own coordinates through its transform (translation, scale,
     * rotation about the pivot) into the parent's frame, offset by the view's layout position;
     * only differences of such points are used, so that offset cancels.
     */
    private static float[] toParent(View view, MotionEvent event, int pointerIndex) {
        float[] point = {event.getX(pointerIndex), event.getY(pointerIndex)};
        view.getMatrix().mapPoints(point);
        return point;
    }

    private static float distance(float[] p0, float[] p1) {
        return (float) Math.hypot(p1[0] - p0[0], p1[1] - p0[1]);
    }

    /**
     * Angle of the line from pointer 0 to pointer 1, in degrees from the x axis.
     */
    private static float angle(float[] p0, float[] p1) {
        return (float) Math.toDegrees(Math.atan2(p1[1] - p0[1], p1[0] - p0[0]));
    }
}
