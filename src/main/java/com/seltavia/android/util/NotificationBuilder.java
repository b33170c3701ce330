package com.seltavia.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.seltavia.android.R;
import com.seltavia.android.app.ServiceApplication;

/**
 * Builds the notifications of the app, each on its channel
 */
public class NotificationBuilder {

    private Context context;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    /**
     * Builds and shows a notification that opens notificationIntent on top of dashIntent
     */
    public NotificationBuilder(String title, String text, Context context, Intent dashIntent, Intent notificationIntent,
                               int notificationId, String channelId) {
        this.context = context;

        PendingIntent pendingIntent = TaskStackBuilder.create(context)
                .addNextIntent(dashIntent)
                .addNextIntent(notificationIntent)
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = builder(channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        getManager(context).notify(notificationId, notification);
    }

    /**
     * The notification shown while the service connects in the foreground
     */
    public Notification build(String channelId) {
        return builder(channelId)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Connecting")
                .build();
    }

    public static void clearNotification(int notificationId) {
        getManager(ServiceApplication.getAppContext()).cancel(notificationId);
    }

    private NotificationCompat.Builder builder(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getManager(context).createNotificationChannel(
                    new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_chat);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
