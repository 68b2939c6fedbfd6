/*
 * Drives a frame-by-frame animation by reposting itself on a view. start schedules the first run,
 * and each run calls the subclass's onStep; a true result queues the next run about FRAME_TIME
 * milliseconds later. When debug FPS is on at construction, an Fps counter is started, stepped
 * each frame, and stopped once onStep returns false.
 */
package com.elritix.facedetection.GestureImageView.Detectors;

import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class AnimationEngine implements Runnable {
    private static final long FRAME_TIME = 10;
    @Nullable
    private final Fps fps;
    private final View view;

    public AnimationEngine(@NonNull View view) {
        this.view = view;
        // The debug flag is read once here, so changing it later does not affect engines that
        // already exist.
        fps = GestureDebug.isDebugFps() ? new Fps() : null;
    }

    @Override
    final public void run() {
        boolean again = onStep();
        if (fps != null) {
            fps.step();
            if (!again) {
                fps.stop();
            }
        }
        if (again) {
            scheduleNextStep();
        }
    }

    private void scheduleNextStep() {
        // Removing any pending post first keeps at most one step queued, so calling start while
        // running does not double the rate.
        view.removeCallbacks(this);
        // postOnAnimationDelayed needs API 16; older devices fall back to postDelayed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.postOnAnimationDelayed(this, FRAME_TIME);
        } else {
            view.postDelayed(this, FRAME_TIME);
        }
    }

    public void start() {
        if (fps != null) {
            fps.start();
        }
        scheduleNextStep();
    }

    /**
     * @return true if animator's animation is running and we should proceed to next step
     */
    abstract public boolean onStep();
}
