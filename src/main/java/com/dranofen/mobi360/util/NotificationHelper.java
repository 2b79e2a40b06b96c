/*
 * Posts and removes one ongoing notification under a fixed id, so each show replaces the previous
 * one rather than adding another. On Android O and later a low-importance channel is registered
 * first on every call, and tapping the notification reopens MainActivity through a pending intent
 * that is immutable where the platform supports it.
 */
package com.dranofen.mobi360.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.activity.MainActivity;

/**
 * The ongoing "running" notification. Tapping it brings MainActivity back.
 */
public class NotificationHelper {
    /**
     * The same id is used for the channel and for the builder; on O and later a notification is
     * only posted into a channel that exists.
     */
    private static final String CHANNEL_ID = "mobi360_running";
    /**
     * Shared by showNotification and cancelNotification, so cancel removes exactly what show
     * posted.
     */
    private static final int NOTIFICATION_ID = 1;

    public static void showNotification(Context context, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            // Creating a channel whose id already exists does not add a second one, so calling
            // this on each show is harmless.
            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets the activity start from a non-activity context; SINGLE_TOP reuses
        // MainActivity when it is already on top instead of stacking a copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with UPDATE_CURRENT keeps one pending intent and refreshes it;
        // FLAG_IMMUTABLE exists only from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.easytransfer_avatar_oneself)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        Logger.debug("Show notification: " + message);
        // Same id as any earlier post, so the text updates in place.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
