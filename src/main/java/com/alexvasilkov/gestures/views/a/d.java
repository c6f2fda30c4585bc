package com.alexvasilkov.gestures.views.a;

/**
 * Implemented by views that hand their controller to outside code.
 */
public interface d {
    com.alexvasilkov.gestures.GestureController getController();
}
