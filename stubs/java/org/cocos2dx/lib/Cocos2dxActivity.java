/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine and the C++ game are not
 * part of this project). It is a plain Activity that loads the game's native library, which
 * here is stubs/native/cocos2dcpp.c: it records each call the Java side makes into the game.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    static {
        System.loadLibrary("cocos2dcpp");
    }

    /** Returns the calls the game received since the last read, one per line, and forgets them. */
    public static native String nativeGameCalls();
}
