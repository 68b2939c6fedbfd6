package bnw.project.wallpaper.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The text view of the face screen's detail text. */
public class CTextView extends TextView {

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
