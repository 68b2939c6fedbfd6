/*
 * Gives callers the view's ViewPositionAnimator to animate its position.
 */
package com.elritix.facedetection.GestureImageView.interfaces;

import com.alexvasilkov.gestures.animation.ViewPositionAnimator;

public interface AnimatorView {
    ViewPositionAnimator getPositionAnimator();
}
