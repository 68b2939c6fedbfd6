package com.elritix.facedetection.GestureImageView.interfaces;

import com.elritix.facedetection.GestureImageView.Controller.GestureController;

public interface GestureView {
    /**
     * Exposes the GestureController attached to this view.
     */
    GestureController getController();
}
