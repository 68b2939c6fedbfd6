/*
 * Checks push registration and delivery. A first launch starts registration, and the GCM service
 * then reports the token to Backend.pushTokens. A later launch with a stored id sends the token
 * itself. setPush stays false when the backend does not answer, and listeners hear of registration
 * and unregistration. GCM and Firebase messages become notifications, and a GCM error becomes a
 * toast.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import backend.Backend;

import com.google.firebase.messaging.RemoteMessage;
import com.lanrilia.project.pororocon.GCMIntentService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PushTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences common() {
        return app().getSharedPreferences(app().getPackageName(), 0);
    }

    private static GCMIntentService gcm() {
        // The service is only created; tests call onHandleIntent directly, so each intent is
        // handled on the test thread before the next line.
        return Robolectric.buildService(GCMIntentService.class).create().get();
    }

    private static Notification notification(Context context) {
        // Notification id 0 is read. A later notification under the same id replaces it, as the
        // picture-less check below relies on.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void firstStartRegistersAndGcmServiceSendsTheToken() {
        AppActivity activity = LaunchedApp.launch();
        shadowOf(activity.getApplication()).getNextStartedService(); // the billing bind
        // Started services come out in start order, so the second one is the registration request.
        Intent registration = shadowOf(activity.getApplication()).getNextStartedService();

        gcm().onHandleIntent(registration);

        // The token is stored under the device id as "A" followed by the registration id.
        assertEquals("A" + registration.getStringExtra("registration_id"), Backend.pushTokens.get(AppActivity.deviceId));
        assertTrue(common().getBoolean("setPush", false));
    }

    @Test
    public void laterStartWithIdSendsTheTokenItself() {
        // curVer already "1.0" marks a later start. setPush false makes it still send the known id
        // from the GCM preferences.
        common().edit().putString("curVer", "1.0").putBoolean("setPush", false).commit();
        app().getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "known-id").commit();

        LaunchedApp.launch();

        assertEquals("Aknown-id", Backend.pushTokens.get(AppActivity.deviceId));
        assertTrue(common().getBoolean("setPush", false));
    }

    @Test
    public void setPushStaysFalseWhenTheBackendDoesNotAnswer() {
        // Started first so stop acts on a running backend; finally restarts it for later tests.
        LaunchedApp.backend();
        Backend.stop();
        try {
            gcm().onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "x"));
            assertFalse(common().getBoolean("setPush", false));
        } finally {
            LaunchedApp.backend();
        }
    }

    @Test
    public void registrationAndUnregistrationTellTheListener() {
        LaunchedApp.backend();
        // An array cell lets the lambdas count calls.
        int[] told = new int[1];
        GCMIntentService.registerID(app(), () -> told[0]++);
        // registerID starts a service intent, which is then fed to the service by hand so the
        // listener runs.
        gcm().onHandleIntent(shadowOf((android.app.Application) app()).getNextStartedService());
        assertEquals(1, told[0]);
        GCMIntentService.unRegisterID(app(), () -> told[0]++);
        gcm().onHandleIntent(shadowOf((android.app.Application) app()).getNextStartedService());
        assertEquals(2, told[0]);
    }

    @Test
    public void gcmMessageBecomesNotificationAndErrorAToast() {
        GCMIntentService service = gcm();
        service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "New stickers"));

        Notification n = notification(service);
        assertEquals("PororoCon", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New stickers", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AppActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(n.contentIntent).isImmutable()); // as Android 12 asks

        service.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // The toast is posted to the main looper, so it appears only after idling.
        ShadowLooper.idleMainLooper();
        assertEquals("SERVICE_NOT_AVAILABLE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fcmMessageBecomesNotificationWithItsPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 gets a free port; the 8x8 PNG is served at /p.png for the message's image URL.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/p.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        images.start();
        try {
            MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            service.onMessageReceived(message("http://127.0.0.1:" + images.getAddress().getPort() + "/p.png"));
            Notification n = notification(service);
            assertEquals("channel", n.getChannelId());
            assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Come and play", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertTrue(shadowOf(n.contentIntent).isImmutable());

            service.onMessageReceived(message(null));
            // Without an image key, the replacing notification has no picture.
            assertNull(notification(service).extras.getParcelable(Notification.EXTRA_PICTURE));
        } finally {
            images.stop(0);
        }
    }

    private static RemoteMessage message(String image) {
        // title and message are always set; image only when a URL is given.
        Bundle data = new Bundle();
        data.putString("title", "Hello");
        data.putString("message", "Come and play");
        if (image != null) {
            data.putString("image", image);
        }
        return new RemoteMessage(data);
    }
}
