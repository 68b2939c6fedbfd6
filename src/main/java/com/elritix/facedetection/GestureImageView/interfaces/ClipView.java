package com.elritix.facedetection.GestureImageView.interfaces;

import android.graphics.RectF;

import androidx.annotation.Nullable;

/**
 * Slightly hacky interface that allows views to be clipped at certain position/size.
 */
public interface ClipView {
    /**
     * Implementations must accept null bounds; alpha is passed with every clip call.
     */
    void clipView(@Nullable RectF bounds, float alpha);
}
