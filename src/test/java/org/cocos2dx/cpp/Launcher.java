/*
 * Launches AppActivity once, as a launcher tap would, and prints what that launch left behind. It
 * reports whether the two data folders exist under external storage, the device id, and every
 * service the app asked to start. It asserts nothing, so it serves as a run-and-read entry point.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start (README): launches AppActivity under Robolectric as a device would and tells what it did. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        AppActivity activity = LaunchedApp.launch();
        File ext = Environment.getExternalStorageDirectory();
        for (String dir : new String[] { "pororocon_data", "pororocon_pic" }) {
            System.out.println("data folder " + new File(ext, dir) + (new File(ext, dir).isDirectory() ? " made" : " missing"));
        }
        System.out.println("device id " + AppActivity.deviceId);
        Intent service;
        // getNextStartedService removes each intent it returns, so the loop drains the queue and
        // stops at null.
        while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            System.out.println("service started: " + service);
        }
    }
}
