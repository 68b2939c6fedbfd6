/*
 * Holds process-wide debug switches as static flags, all off by default and read and written
 * through static accessors. The private constructor prevents instances. AnimationEngine reads the
 * FPS flag only when an engine is constructed.
 */
package com.elritix.facedetection.GestureImageView.Detectors;

public class GestureDebug {
/*
* 디버그용
*
* */
    private static boolean debugFps = false;
    private static boolean debugAnimator = false;
    private static boolean drawDebugOverlay = false;

    private GestureDebug() {}

    public static boolean isDebugFps() {
        return debugFps;
    }

    /**
     * Affects only engines created after this call.
     */
    public static void setDebugFps(boolean debugFps) {
        GestureDebug.debugFps = debugFps;
    }

    public static boolean isDebugAnimator() {
        return debugAnimator;
    }

    public static void setDebugAnimator(boolean debugAnimator) {
        GestureDebug.debugAnimator = debugAnimator;
    }

    public static boolean isDrawDebugOverlay() {
        return drawDebugOverlay;
    }

    public static void setDrawDebugOverlay(boolean drawDebugOverlay) {
        GestureDebug.drawDebugOverlay = drawDebugOverlay;
    }
}
