/*
 * Stand-in for the GCM client library (Google Cloud Messaging, retired and not served). A small
 * working replacement: register makes a registration id and delivers it, as GCM does, in a
 * REGISTRATION intent to the app's GCMIntentService; the id is kept in preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFS = "com.google.android.gcm";
    static final String REG_ID = "regId";

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        System.out.println("GCM registration asked for (sender " + String.join(",", senderIds) + "), id " + id);
        context.startService(intent(context, GCMBaseIntentService.REGISTRATION).putExtra("registration_id", id));
    }

    public static void unregister(Context context) {
        context.startService(intent(context, GCMBaseIntentService.REGISTRATION).putExtra("unregistered", getRegistrationId(context)));
    }

    private static Intent intent(Context context, String action) {
        return new Intent(action).setClassName(context, context.getPackageName() + ".GCMIntentService");
    }
}
