/*
 * Stand-in for the GCM client library's GCMBaseIntentService (see GCMRegistrar): it turns the
 * intents GCM delivers into onRegistered, onUnregistered, onMessage and onError calls.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (REGISTRATION.equals(intent.getAction())) {
            String id = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (id != null) {
                prefs(context).putString(GCMRegistrar.REG_ID, id).commit();
                onRegistered(context, id);
            } else if (error != null) {
                // Each error goes straight to onError here; the GCM library retries
                // SERVICE_NOT_AVAILABLE with backoff instead.
                onError(context, error);
            } else {
                prefs(context).remove(GCMRegistrar.REG_ID).commit();
                onUnregistered(context, intent.getStringExtra("unregistered"));
            }
        } else if (RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    private static android.content.SharedPreferences.Editor prefs(Context context) {
        return context.getSharedPreferences(GCMRegistrar.PREFS, Context.MODE_PRIVATE).edit();
    }
}
