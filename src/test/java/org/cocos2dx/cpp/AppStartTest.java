package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.easyndk.classes.AndroidNDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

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

        Intent bind = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.android.vending.billing.InAppBillingService.BIND", bind.getAction());
        Intent gcm = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", gcm.getAction());
        assertEquals("com.lanrilia.project.pororocon.GCMIntentService", gcm.getComponent().getClassName());
    }

    @Test
    public void updateFrom1_9To1_10RegistersForPushAgain() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences common = app.getSharedPreferences(app.getPackageName(), 0);
        common.edit().putString("curVer", "1.9").putBoolean("setPush", true).commit();
        app.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "old-id").commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";

        LaunchedApp.launch();

        assertEquals("1.10", common.getString("curVer", ""));
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // the billing bind
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }
}
