/*
 * Handles broadcasts that start or stop LockService, forward phone call states to it, announce an
 * app update, and start it after boot. onReceive tests one case at a time in a fixed order: a
 * toggleService extra, a nonzero nightMode extra, the package-replaced action, a phone state
 * extra, then boot completed. After a start or stop, an active MainActivity is brought forward
 * with updateButtons set.
 */
package com.lorralia.pocketLock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class MyBroadcastReceiver extends BroadcastReceiver {
    /**
     * Delivers the call state as an extra on a startService intent, which the service receives in
     * its start command handling.
     */
    private void sendCallStateToService(Context context, int callState) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), LockService.class);

        serviceIntent.putExtra("callState", callState);
        context.startService(serviceIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent;
        String action = intent.getAction();
        // Missing extras read as false and 0, so broadcasts without them fall through to the
        // action and phone-state checks.
        boolean toggleService = intent.getBooleanExtra("toggleService", false);
        String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        int nightMode = intent.getIntExtra("nightMode", 0);

        if(toggleService) {
            // Toggles according to whether AppUtils reports the service running right now.
            if(AppUtils.isServiceRunning(context)) {
                serviceIntent = new Intent(context, LockService.class);
                context.stopService(serviceIntent);
                
                Toast.makeText(context, "Pocket Lock stopped", Toast.LENGTH_SHORT).show();
            } else {
                serviceIntent = new Intent(context, LockService.class);
                context.startService(serviceIntent);
                
                Toast.makeText(context, "Pocket Lock started", Toast.LENGTH_SHORT).show();
            }
            
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver context, and
            // SINGLE_TOP hands the intent to an existing top instance instead of stacking a new
            // one.
            if(MainActivity.isActive) {
                serviceIntent = new Intent(context, MainActivity.class);
                
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                serviceIntent.putExtra("updateButtons", true);

                context.startActivity(serviceIntent);
            }
        } else if(nightMode != 0) {
            // nightMode 2 stops the service and any other nonzero value starts it, whatever its
            // current state.
            if(nightMode == 2) {
                context.stopService(new Intent(context, LockService.class));
                
                Toast.makeText(context, "Pocket Lock stopped", Toast.LENGTH_SHORT).show();
            } else {
                context.startService(new Intent(context, LockService.class));
                
                Toast.makeText(context, "Pocket Lock started", Toast.LENGTH_SHORT).show();
            }

            if(MainActivity.isActive) {
                serviceIntent = new Intent(context, MainActivity.class);
                
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                serviceIntent.putExtra("updateButtons", true);

                context.startActivity(serviceIntent);
            }
        } else if(action.equalsIgnoreCase("android.intent.action.MY_PACKAGE_REPLACED")) {
            String updateNotificationTitle = context.getString(R.string.titleUpdateNotification);
            String updateNotificationText = context.getString(R.string.textUpdateNotification);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_notification_icon).setContentTitle(updateNotificationTitle).setContentText(updateNotificationText)
                    .setTicker(updateNotificationTitle + "\n" + updateNotificationText).setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true);

            // Request code and notification id are both fixed at 1, so a later update replaces the
            // earlier notification and its pending intent is updated in place.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notificationBuilder.build());
        } else if(extraState != null && !extraState.isEmpty()) {
            // Forwarded only while the service runs, since startService would otherwise create it;
            // ringing and off-hook both send 2, idle sends 1, and other states send nothing.
            if(AppUtils.isServiceRunning(context)) {
                if(extraState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    sendCallStateToService(context, 2);
                } else if(extraState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    sendCallStateToService(context, 1);
                } else if(extraState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    sendCallStateToService(context, 2);
                }
            }
        } else if(action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Starts on boot unless startOnBoot has been set to false.
            if(preferences.getBoolean("startOnBoot", true)) {
                context.startService(new Intent(context, LockService.class));
            }
        }
    }
}
