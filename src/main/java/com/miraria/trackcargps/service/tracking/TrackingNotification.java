/*
 * Puts the tracking service into the foreground with an ongoing notification showing the equipment
 * name and track label, and takes it out of the foreground again. Tapping the notification opens
 * TrackingMapActivity through a PendingIntent. The same number, Integer.MAX_VALUE - 4, is used
 * both as the notification id and as the PendingIntent request code.
 */
package com.miraria.trackcargps.service.tracking;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.miraria.trackcargps.R;
import com.miraria.trackcargps.ui.home.TrackingMapActivity;

import java.util.Locale;

public class TrackingNotification {
    /**
     * Show Foreground Notification
     *
     * @param service TrackingService
     */
    public static void showForegroundNotification(BasicTrackingService service) {
        String subTitle = TrackingParams.getTrackLabel();
        String title = TrackingParams.getEquipName();
        // E.g. title "Truck 5" and label "Running" give the ticker "Truck 5 Running".
        String tickerText = String.format(Locale.ENGLISH, "%s %s", title, subTitle);

        // The bundle stays empty, so the activity is opened without extras.
        Bundle data = new Bundle();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service);

        builder.setContentTitle(title);
        builder.setContentText(subTitle);
        builder.setTicker(tickerText);
        builder.setOngoing(true);

        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(createContentIntent(service, data));

        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);

        // True when no call is ringing or active; then lights use the default, vibration is a
        // zero-length pattern and sound is null, while during a call none of these three is set.
        boolean isMuteNoti = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        if (isMuteNoti) {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
            builder.setVibrate(new long[]{0});
            builder.setSound(null);
        }

        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all action.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // A fixed id means a later call replaces this notification instead of adding another.
        service.startForeground(Integer.MAX_VALUE - 4, notification);
    }

    /**
     * Hide Foreground Notification
     *
     * @param service TrackingService
     */
    public static void hideForegroundNotification(BasicTrackingService service) {
        // Passing true also removes the notification shown by showForegroundNotification.
        service.stopForeground(true);
    }

    /**
     * createContentIntent
     *
     * @param context Context
     * @param data    Bundle
     * @return PendingIntent
     */
    private static PendingIntent createContentIntent(Context context, Bundle data) {
        Intent intent = new Intent(context, TrackingMapActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing TrackingMapActivity on top of the stack;
        // NEW_TASK is needed because the start comes from a service, not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(data);

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code, so only
        // the newest one still works.
        return PendingIntent.getActivity(context, Integer.MAX_VALUE - 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
