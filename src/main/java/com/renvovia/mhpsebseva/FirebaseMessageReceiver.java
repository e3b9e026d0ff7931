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
        if (remoteMessage.b() != null) {
            String msgLog = "Message notification payload : " + remoteMessage.c();
            showNotification(remoteMessage.b().c(), remoteMessage.b().a(), remoteMessage);
        }
    }

    private void showNotification(String title, String body, RemoteMessage remoteMessage) {
        Intent notificationIntent = new Intent(this, Notifications.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("update", remoteMessage.a().get("update"));
        notificationIntent.putExtra("version", remoteMessage.a().get("version"));
        notificationIntent.putExtra("msgOnly", remoteMessage.a().get("msgOnly"));
        notificationIntent.putExtra("msg", remoteMessage.a().get("msg"));

        int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "ntfChnl_fbGlobalNtf")
                .t(R.drawable.ic_notf)
                .e(true)
                .q(true)
                .r(NotificationCompat.PRIORITY_HIGH)
                .g(contentIntent)
                .j(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .i(title)
                .h(body)
                .t(R.drawable.ic_notf);

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("ntfChnl_fbGlobalNtf", "utility_app", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(/*notification id*/0, notificationBuilder.a());

    }

}
