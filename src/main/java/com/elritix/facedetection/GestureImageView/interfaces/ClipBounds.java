/*
 * Implemented by views that can be clipped to bounds, which may be null.
 */
package com.elritix.facedetection.GestureImageView.interfaces;

import android.graphics.RectF;

import androidx.annotation.Nullable;

public interface ClipBounds {
    void clipBounds(@Nullable RectF bounds);
}
