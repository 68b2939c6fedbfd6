/*
 * Stand-in for dlib's face detector (dlib-android, not served). A 68-point landmark model and
 * its detector would outgrow everything that calls them, so this one finds no face: the screen
 * then takes its own no-face path (manual edit, default landmark positions).
 */
package com.tzutalin.dlib;

import java.util.ArrayList;
import java.util.List;

public class FaceDet {

    public FaceDet(String landmarkModelPath) {
    }

    public List<VisionDetRet> detect(String imagePath) {
        return new ArrayList<>();
    }
}
