package com.elritix.facedetection.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

public class Utils {

    public static float getDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Degrees from the +y axis toward +x of the line from (fromX, fromY) to (toX, toY), as
     * EditFaceLandmarkView.getAngle(from, to): a point straight to the right gives 90.
     */
    public static float getAngleFromPosition(float fromX, float fromY, float toX, float toY) {
        return (float) Math.toDegrees(Math.atan2(toX - fromX, toY - fromY));
    }

    /**
     * A mutable copy turned so that a line at the given angle (getAngleFromPosition) lies level;
     * the copy is as big as the turned bounds.
     */
    public static Bitmap getRotateBitmapFromAngle(Bitmap src, float angle) {
        Matrix matrix = new Matrix();
        matrix.setRotate(angle - 90);
        Bitmap turned = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return turned.isMutable() && turned != src ? turned : turned.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** Slope of the line through two points. */
    public static float getGradient(float x1, float y1, float x2, float y2) {
        return (y2 - y1) / (x2 - x1);
    }

    /** Intercept on the y axis of the line through two points. */
    public static float getRemainderValue(float x1, float y1, float x2, float y2) {
        return y1 - getGradient(x1, y1, x2, y2) * x1;
    }

    /** x of (x, y) mirrored in the line y = gradient * x + remainder. */
    public static float getSymmetryX(float gradient, float remainder, float x, float y) {
        float d = (x + (y - remainder) * gradient) / (1 + gradient * gradient);
        return 2 * d - x;
    }

    /** y of (x, y) mirrored in the line y = gradient * x + remainder. */
    public static float getSymmetryY(float gradient, float remainder, float x, float y) {
        float d = (x + (y - remainder) * gradient) / (1 + gradient * gradient);
        return 2 * d * gradient - y + 2 * remainder;
    }

    /** The point dividing a to b in m:n. */
    public static float getInternallyDividingPoint(float a, float b, float m, float n) {
        return (n * a + m * b) / (m + n);
    }

    /**
     * A copy through the contrast and brightness colour matrix of FaceRotateView: contrast 1 and
     * brightness 0 keep the colours; brightness is added to each channel (0..255 scale).
     */
    public static Bitmap changeBitmapContrastBrightness(Bitmap bmp, float contrast, float brightness) {
        float t = 0.5f * (1 - contrast) * 255 + brightness;
        ColorMatrix cm = new ColorMatrix(new float[] { contrast, 0, 0, 0, t, 0, contrast, 0, 0, t, 0, 0, contrast, 0, t,
                0, 0, 0, 1, 0 });
        Bitmap ret = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(ret).drawBitmap(bmp, 0, 0, paint);
        return ret;
    }
}
