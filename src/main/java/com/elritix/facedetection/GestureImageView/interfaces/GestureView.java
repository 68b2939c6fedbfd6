/*
 * Gives callers the view's GestureController for gesture handling.
 */
package com.elritix.facedetection.GestureImageView.interfaces;

import com.alexvasilkov.gestures.GestureController;

public interface GestureView {
    GestureController getController();
}
