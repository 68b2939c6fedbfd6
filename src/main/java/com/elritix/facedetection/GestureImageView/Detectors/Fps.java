package com.elritix.facedetection.GestureImageView.Detectors;

import android.os.SystemClock;
import android.util.Log;

/** Counts an animation's frames and logs its frame rate when it stops (GestureDebug.isDebugFps). */
class Fps {
    private static final String TAG = "GestureFps";

    private long start;
    private int frames;

    void start() {
        start = SystemClock.uptimeMillis();
        frames = 0;
    }

    void step() {
        frames++;
    }

    void stop() {
        long time = SystemClock.uptimeMillis() - start;
        Log.d(TAG, frames + " frames in " + time + " ms: " + (time > 0 ? frames * 1000f / time : 0f) + " fps");
    }
}
