/*
 * Offsets a plain SeekBar by min, so callers set and receive values in their own range, and the
 * listener hears each progress change as min + progress.
 */
package com.elritix.facedetection.Seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** The editor's single-thumb bar over a range; its value is reported as both left and right. */
public class RangeSeekBar extends SeekBar {
    /**
     * The value at progress 0.
     */
    private float min;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    // With min -50 and max 50, progress 30 reports -20 as both values.
                    listener.onRangeChanged(RangeSeekBar.this, min + progress, min + progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    // There is a single thumb, so it is always reported as the left one.
                    listener.onStartTrackingTouch(RangeSeekBar.this, true);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(RangeSeekBar.this, true);
                }
            }
        });
    }

    /** A new range reports nothing; the value that follows it does. */
    public void setRange(float min, float max) {
        // setMax can clamp the progress and fire onProgressChanged with a value from the old
        // range, so the listener is held back until min and max are both set.
        OnRangeChangedListener l = listener;
        listener = null;
        this.min = min;
        setMax(Math.round(max - min));
        listener = l;
    }

    public void setProgress(float value) {
        super.setProgress(Math.round(value - min));
    }

    @Override
    public synchronized void setProgress(int value) {
        setProgress((float) value);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }
}
