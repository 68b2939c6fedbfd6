package com.elritix.facedetection.GestureImageView.interfaces;

import com.elritix.facedetection.GestureImageView.Animation.ViewPositionAnimator;

/**
 * Views that expose their ViewPositionAnimator through this single getter.
 */
public interface AnimatorView {
    ViewPositionAnimator getPositionAnimator();
}
