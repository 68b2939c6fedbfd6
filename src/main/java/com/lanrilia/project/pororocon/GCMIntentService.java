/*
 * Handles GCM callbacks: registration sends the device's push token to a server, incoming messages
 * become a system notification that opens AppActivity, and errors are shown as a toast. registerID
 * and unRegisterID store one static listener before starting the request, and onRegistered,
 * onUnregistered or the error toast calls it when the request ends. The listener is static because
 * the framework, not the caller, creates the service instance that receives these callbacks.
 */
package com.lanrilia.project.pororocon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import bnw.project.wallpaper.util.HTTPConnector;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.RequestParams;

import org.cocos2dx.cpp.AppActivity;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Bound to the thread that constructs the service, so posted toasts run there rather than on
	 * the worker thread that calls onError.
	 */
	Handler handler = new Handler();

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private Context context;

	public GCMIntentService() {
		super(SENDER_ID);
	}

	public void showToast(String msg, Context context) {
		handler.post(new DisplayToast(msg, context));
	}

	private String pushToken;
	/**
	 * Shared by all instances and replaced on each register or unregister call, so only the latest
	 * caller is notified.
	 */
	private static OnGCMListener onGcm;

	private static void setOnGCMListener(OnGCMListener e) {
		onGcm = e;
	}

	public static void registerID(Context context, OnGCMListener e) {
		setOnGCMListener(e);
		GCMRegistrar.register(context, SENDER_ID);
	}

	public static void unRegisterID(Context context, OnGCMListener e) {
		setOnGCMListener(e);
		GCMRegistrar.unregister(context);
	}

	public interface OnGCMListener {
		public void requestFinished();
	}

	@Override
	protected void onError(Context context, String msg) {
		showToast(msg, context);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Only the RECEIVE action becomes a notification; any other action is ignored.
		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {

			notifyManager(context, intent);

		}
	}

	public void notifyManager(Context context, Intent intent) {
		String msg = intent.getStringExtra("msg");

		Intent i = new Intent();
		i.setClass(this, AppActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("nid", 0);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras for each message.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Notification.Builder with BigTextStyle needs Jelly Bean or later; older systems get the
		// field-based Notification.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			Notification n = new Notification.Builder(context)
			        .setContentTitle(getResources().getText(R.string.app_name))
			        .setContentText(msg)
			        .setSmallIcon(R.drawable.ic_notify)
			        .setStyle(new Notification.BigTextStyle().bigText(msg))
			        .setVibrate(new long[]{500,100,500,100})
			        .setContentIntent(contentIntent)
			        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			        .setAutoCancel(true)
			        .build();

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is fixed at 0, so each new message replaces the previous notification.
			notificationManager.notify(0, n);
		}else{
			Notification n = new Notification();
			n.icon = R.drawable.ic_notify;
			n.tickerText = getResources().getText(R.string.app_name);
			n.when = System.currentTimeMillis();
			n.vibrate = new long[] { 500, 100, 500, 100 };
			n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(context, getResources().getText(R.string.app_name), msg, contentIntent);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(0, n);
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		this.context = context;
		this.pushToken = registrationId;

		RequestParams param = new RequestParams();
		param.put("id", AppActivity.deviceId);
		// The token is sent with an "A" in front, next to the device id held by AppActivity.
		param.put("push", "A" + pushToken);
		String response = HTTPConnector
		.send("https://server.example/set_push.php", param);
		
		// Only a body of exactly "1" counts as success and sets setPush in preferences named after
		// the package; the listener is called either way.
		if (response.length() > 0 && response.equals("1")) {
			SharedPreferences.Editor edit = getSharedPreferences(getPackageName(),
					Context.MODE_PRIVATE).edit();
			edit.putBoolean("setPush", true);
			edit.commit();
		}
		if (onGcm != null) {
			onGcm.requestFinished();
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		this.context = context;
		if (onGcm != null) {
			onGcm.requestFinished();
		}
	}

	private class DisplayToast implements Runnable {
		String mText;
		Context mContext;

		public DisplayToast(String text, Context context) {
			mText = text;
			mContext = context;
		}

		public void run() {
			Toast.makeText(mContext, mText, Toast.LENGTH_LONG).show();

			// An error ends the request too, so the listener is called after its toast.
			if (onGcm != null) {
				onGcm.requestFinished();
			}
		}
	}
}
