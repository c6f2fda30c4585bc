package com.alexvasilkov.gestures.views.a;

/**
 * Implemented by views that let outside code reach their position animator.
 */
public interface a {
    com.alexvasilkov.gestures.animation.ViewPositionAnimator getPositionAnimator();
}
