package com.miraria.trackcargps.service.pushnotify;

import android.app.NotificationManager;
import android.content.Context;

public class PushNotificationHelper {

    /**
     * Removes the app's shown notifications. The system keeps the tracking service's foreground
     * notification.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
