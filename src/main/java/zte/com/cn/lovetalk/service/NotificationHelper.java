/*
 * Posts and removes one ongoing, low-importance notification on a fixed channel and id; tapping it
 * opens the settings screen.
 */
package zte.com.cn.lovetalk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import zte.com.app.lovetalk.R;
import zte.com.cn.lovetalk.SettingsActivity;

/**
 * The ongoing notification that reading is on; tapping it opens the settings screen.
 */
public class NotificationHelper
{
    private static final int NOTIFICATION_ID = 1;

    private static final String CHANNEL_ID = "lovetalk";

    public static void showNotification(Context ctx)
    {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating an existing channel again changes nothing, so every call can create it before
        // posting.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, ctx.getString(R.string.app_name),
            NotificationManager.IMPORTANCE_LOW));
        // The immutable flag is required for pending intents on newer platform targets.
        PendingIntent intent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, SettingsActivity.class),
            PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(ctx.getString(R.string.titleEnable))
            .setContentIntent(intent)
            .setOngoing(true)
            .build();
        // The fixed id makes a repeated post replace the notification instead of adding a second
        // one, and lets cancelNotification remove it.
        manager.notify(NOTIFICATION_ID, notification);
    }

    public static void cancelNotification(Context ctx)
    {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
