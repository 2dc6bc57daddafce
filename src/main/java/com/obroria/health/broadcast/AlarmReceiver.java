/*
 * Turns each received broadcast into one status-bar notification that opens LaunchActivity when
 * tapped. onReceive hands straight to notify, which builds the notification text from string
 * resources and posts it under a fixed id.
 */
package com.obroria.health.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.obroria.health.R;
import com.obroria.health.activities.LaunchActivity;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Fetched again on every notify call, so it holds nothing between broadcasts.
     */
    private  NotificationManager manager;
    @Override
    public void onReceive(Context context, Intent intent) {
        notify(context);
    }


    public void notify(Context context){
        manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        // Tapping the notification opens the app's start page, which shows the main tabs after its checks
        Intent playIntent = new Intent(context,LaunchActivity.class);
        // Request code 1 with FLAG_UPDATE_CURRENT makes repeated alarms reuse one PendingIntent
        // and update it in place.
        final PendingIntent intent = PendingIntent.getActivity(context, 1,
                playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.alarm_notify))
                .setSmallIcon(R.mipmap.ic_launcher).setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(intent)
                .setAutoCancel(true); // after click, dismiss the notification

        // The fixed id 1 replaces an alarm notification that is still showing instead of stacking
        // another.
        manager.notify(1, builder.build());
    }
}
