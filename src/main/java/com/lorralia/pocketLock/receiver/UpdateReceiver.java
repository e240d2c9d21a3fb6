/*
 * Posts a notification with a title and text taken from string resources, plays the default sound,
 * and opens MainActivity when tapped.
 */
package com.lorralia.pocketLock.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lorralia.pocketLock.AppUtils;
import com.lorralia.pocketLock.MainActivity;
import com.lorralia.pocketLock.R;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.log("App update received");
        final String title =context.getString(R.string.titleUpdateNotification);
        final String message = context.getString(R.string.textUpdateNotification);
        // setAutoCancel removes the notification once it is tapped, and the ticker joins the title
        // and message with a newline.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(title + "\n" + message)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true);
        Intent appIntent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT with request code 1 reuses the same PendingIntent across posts.
        builder.setContentIntent(PendingIntent.getActivity(context, 1, appIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed at 1, so each later post replaces the earlier notification instead of
        // adding another.
        notificationManager.notify(1, builder.build());
    }
}
