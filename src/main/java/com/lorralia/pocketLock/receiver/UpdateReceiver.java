package com.lorralia.pocketLock.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.a.a.e;

import com.lorralia.pocketLock.AppUtils;
import com.lorralia.pocketLock.MainActivity;
import com.lorralia.pocketLock.R;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.log("App update received");
        final String title =context.getString(R.string.titleUpdateNotification);
        final String message = context.getString(R.string.textUpdateNotification);
        e.d builder = new e.d(context)
                .a(R.drawable.ic_notification_icon)
                .a(title)
                .b(message)
                .c(title + "\n" + message)
                .b(1)
                .b(true);
        Intent appIntent = new Intent(context, MainActivity.class);
        builder.a(PendingIntent.getActivity(context, 1, appIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.a());
    }
}
