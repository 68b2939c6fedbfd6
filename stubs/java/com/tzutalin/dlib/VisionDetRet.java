/* Stand-in for dlib's detection result (see FaceDet): a face's landmark points. */
package com.tzutalin.dlib;

import android.graphics.Point;

import java.util.ArrayList;

public class VisionDetRet {
    private final ArrayList<Point> landmarks = new ArrayList<>();

    public ArrayList<Point> getFaceLandmarks() {
        return landmarks;
    }
}
