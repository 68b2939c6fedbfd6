/*
 * Launches AppActivity through LaunchedApp and checks its start-up effects: two folders under
 * external storage, a 32-character device id, and the external path pointing at the data folder
 * with a trailing slash. It also checks that the NDK helper's receiver is this activity, that
 * curVer "1.0" is stored in preferences, and that two services are started.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.easyndk.classes.AndroidNDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startMakesFoldersAndIdAndAsksForPush() {
        AppActivity activity = LaunchedApp.launch();

        File ext = Environment.getExternalStorageDirectory();
        assertTrue(new File(ext, "pororocon_data").isDirectory());
        assertTrue(new File(ext, "pororocon_pic").isDirectory());
        assertEquals(32, AppActivity.deviceId.length());
        assertEquals(ext.getAbsolutePath() + "/pororocon_data/", activity.getExternalPath());
        assertSame(activity, AndroidNDKHelper.receiver);
        assertEquals("1.0", activity.getSharedPreferences(activity.getPackageName(), 0).getString("curVer", ""));

        // Started services are read in order, so the billing bind must come before the push
        // registration service Intent.
        Intent bind = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.android.vending.billing.InAppBillingService.BIND", bind.getAction());
        Intent gcm = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", gcm.getAction());
        assertEquals("com.lanrilia.project.pororocon.GCMIntentService", gcm.getComponent().getClassName());
    }
}
