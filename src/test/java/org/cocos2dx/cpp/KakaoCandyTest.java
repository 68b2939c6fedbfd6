/*
 * Checks how AppActivity treats an invite link whose query carries kakaoCandy and id. Opening the
 * app with the device's own id and switch 0 shows one reward dialog, and the same link again shows
 * nothing. A link delivered through onNewIntent ends its dialog with a restart request. A foreign
 * id or switch 1 shows nothing and leaves Backend.kakaoRewarded empty.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class KakaoCandyTest {

    private String id;

    @Before
    public void learnDeviceId() {
        // Launch first so AppActivity.deviceId is set before it is read. Clearing the reward
        // record and dialog history keeps an earlier test's reward from suppressing this test's
        // dialog.
        LaunchedApp.launch();
        id = AppActivity.deviceId;
        Backend.kakaoRewarded.clear();
        ShadowAlertDialog.reset();
    }

    private static Intent link(int candy, String id) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("kakaolink://app?kakaoCandy=" + candy + "&id=" + id));
    }

    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has appeared since the last reset.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void inviteLinkGivesCandyOncePerDevice() {
        ActivityController<AppActivity> c = LaunchedApp.controller(link(0, id));
        assertEquals("카카오톡 친구초대 결과로\n50캔디가 지급되었습니다.", shownMessage());

        // Resetting first means the null below proves the second link raised no dialog, rather
        // than finding the first one still recorded.
        ShadowAlertDialog.reset();
        c.newIntent(link(0, id));
        assertNull(shownMessage());
    }

    @Test
    public void newIntentAsksForRestart() {
        ActivityController<AppActivity> c = LaunchedApp.controller(new Intent(Intent.ACTION_MAIN));
        c.newIntent(link(0, id));
        // Only the ending is checked, so the part naming the reward can change freely.
        assertTrue(shownMessage().endsWith("\n앱을 다시 실행해주세요."));
    }

    @Test
    public void otherDeviceOrSwitchGetsNothing() {
        LaunchedApp.controller(link(0, "someoneelse"));
        LaunchedApp.controller(link(1, id));
        assertNull(shownMessage());
        // Neither launch may reward, so the shared record must still be empty.
        assertTrue(Backend.kakaoRewarded.isEmpty());
    }
}
