/*
 * For each push message, takes the title and text from the notification part if there is one,
 * otherwise from the data keys "title" and "body". A message lacking either is dropped. Otherwise
 * both are stored for FcmNotification, and a notification is posted that reopens App.
 */
package com.zalmelix.thelahorelyceum;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

// Push messages: stores the title and text for FcmNotification (opened by App and Home) and posts a notification that opens the app
public class FcmService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "Notifications";

    @Override
    public void onMessageReceived(RemoteMessage objMessage) {
        String sTitle = objMessage.getData().get("title");
        String sMessage = objMessage.getData().get("body");
        // The notification part takes over even when its title or body is null, and the null check
        // below then drops the message.
        if (objMessage.getNotification() != null) {
            sTitle = objMessage.getNotification().getTitle();
            sMessage = objMessage.getNotification().getBody();
        }
        if (sTitle == null || sMessage == null) return;

        // commit rather than apply, so the text is on disk before the notification can be tapped.
        getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE).edit()
                .putString("NotificationTitle", sTitle)
                .putString("NotificationMessage", sMessage)
                .commit();

        NotificationManager objManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8 onwards. Creating the same channel id on
        // every message just updates the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            objManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        Intent i = new Intent(this, App.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with UPDATE_CURRENT makes every notification share one PendingIntent,
        // which each new message refreshes. FLAG_IMMUTABLE is required on Android 12 and later.
        PendingIntent piOpen = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Each notification takes a new id from App's shared counter, so earlier ones stay in the
        // tray instead of being replaced.
        objManager.notify(App.aiNotification.incrementAndGet(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(sTitle)
                .setContentText(sMessage)
                .setAutoCancel(true)
                .setContentIntent(piOpen)
                .build());
    }
}
