package com.alexvasilkov.gestures.views.a;

/**
 * Implemented by views that hand their controller to outside code.
 */
public interface d {
    i.a.a.a getController();
}
