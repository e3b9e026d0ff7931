/*
 * Turns each incoming Firebase message that carries a notification payload into a high-priority
 * system notification. Tapping it restarts the app at SplashActivity in a fresh task, with four
 * data-payload fields copied in as string extras. The channel is created before every post. The
 * fixed notification id makes each new message replace the previous one.
 */
package com.renvovia.mhpsebseva;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessageReceiver extends FirebaseMessagingService {
    private String notificationTag = "FBNTF";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages have no notification block, so they produce nothing here.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage);
        }
    }

    private void showNotification(String title, String body, RemoteMessage remoteMessage) {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A key that is missing from the data map gives a null extra, so SplashActivity must
        // accept absent values.
        notificationIntent.putExtra("update", remoteMessage.getData().get("update"));
        notificationIntent.putExtra("version", remoteMessage.getData().get("version"));
        notificationIntent.putExtra("msgOnly", remoteMessage.getData().get("msgOnly"));
        notificationIntent.putExtra("msg", remoteMessage.getData().get("msg"));

        // Request code 0 and the same target make every message share one PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the newest extras, and FLAG_ONE_SHOT lets it fire only
        // once.
        int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "ntfChnl_fbGlobalNtf")
                .setSmallIcon(R.drawable.ic_notf)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentTitle(title)
                .setContentText(body);

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating one with an id that already exists does not
        // add a second channel, so repeating this per message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("ntfChnl_fbGlobalNtf", "utility_app", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The id is always 0, so a later message overwrites the one already shown instead of
        // stacking.
        notificationManager.notify(/*notification id*/0, notificationBuilder.build());

    }

}
