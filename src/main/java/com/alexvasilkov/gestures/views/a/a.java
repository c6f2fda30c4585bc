package com.alexvasilkov.gestures.views.a;

/**
 * Implemented by views that let outside code reach their position animator.
 */
public interface a {
    i.a.a.g.c getPositionAnimator();
}
