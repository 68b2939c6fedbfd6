/*
 * Turns each incoming Firebase data message into a system notification that opens AppActivity when
 * tapped. The title, message and optional image URL come from the data map. When an image URL is
 * present, the picture is downloaded first and shown in big-picture style. Every notification uses
 * id 0, so each new one replaces the one before it.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanrilia.project.pororocon.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Each value is null when its key is missing from the data payload. Title and text are
        // passed through as given.
        String title = remoteMessage.getData().get("title");
        String msg = remoteMessage.getData().get("message");
        String image = remoteMessage.getData().get("image");

        sendNotification(title, msg, image);
    }


    private void sendNotification(String title, String messageBody, String img) {
        Intent intent = new Intent(this, AppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_ONE_SHOT mean the intent can be used only once. Each new
        // notification supplies a new one. Android 12 asks for FLAG_IMMUTABLE or FLAG_MUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        // On Android 8.0 and later, the channel is created the first time only. Later calls find
        // it and reuse its existing settings.
        String channelId = "channel";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = null;

        //android version 8.0이상은 channel 설정이 필요
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, "channel", NotificationManager.IMPORTANCE_DEFAULT);

                channel.setDescription("알림");
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                // Pattern timings in milliseconds: wait 100, vibrate 200, wait 100, vibrate 200.
                channel.setVibrationPattern(new long[]{100, 200, 100, 200});
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                manager.createNotificationChannel(channel);
            }
            // Builders made before Android 8.0 have no channel. There, sound and priority come
            // from the builder itself.
            notificationBuilder = new NotificationCompat.Builder(this, channelId);

        } else {
            notificationBuilder = new NotificationCompat.Builder(this);

        }

        notificationBuilder.setLargeIcon(picture)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)                 // 제목
                .setContentText(messageBody)                 // 내용
                .setAutoCancel(true)                             // 선택시 자동으로 삭제
                .setSound(defaultSoundUri)                       // 알림 소리
                .setContentIntent(pendingIntent);

        // An empty or missing image URL keeps the plain text layout and skips the download.
        if (img != null && !img.equals("")) {
            Bitmap bigPicture = getBitmapfromUrl(img);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 0 means a newer notification overwrites an older one still showing, rather than
        // stacking next to it.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    //이미지 경로 세팅
    public Bitmap getBitmapfromUrl(String imageUrl) {
        // Fetches and decodes the image on the calling thread, so this call blocks until the
        // download ends. Any failure returns null after printing the stack trace.
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream first, then the finally block disconnects,
            // whether decoding succeeds or throws.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
