/*
 * Strips drawables from a view and, depth first, from all its descendants, then empties each group
 * that allows it.
 */
package bnw.project.wallpaper.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

public class RecycleUtils {

    /** Walks the view tree and lets go of its drawables. */
    public static void recursiveRecycle(View root) {
        if (root == null) {
            return;
        }
        if (root.getBackground() != null) {
            // Clearing the callback stops the drawable holding a reference back to the view.
            root.getBackground().setCallback(null);
            root.setBackground(null);
        }
        if (root instanceof ImageView) {
            ((ImageView) root).setImageDrawable(null);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                recursiveRecycle(group.getChildAt(i));
            }
            // AdapterView rejects removeAllViews, so its children stay attached.
            if (!(root instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }
}
