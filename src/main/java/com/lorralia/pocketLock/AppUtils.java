/*
 * Static helpers used across the app: debug logging under one tag, short toasts, and a check for
 * LockService among running services. It also checks the usage-stats permission, opens its
 * settings page and brings MainActivity forward afterwards. Last, it builds the service
 * notification, whose tap broadcasts a toggle to MyBroadcastReceiver. The running flag passed to
 * buildNotification chooses both the text and whether the notification can be swiped away.
 */
package com.lorralia.pocketLock;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.lorralia.pocketLock.receiver.MyBroadcastReceiver;

public class AppUtils {

    public static void log(String message) {
        Log.d("PocketLock", message);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit asks for every running service the platform reports. A
        // match is by class name only, so a ComponentName for LockService in that list counts as
        // running.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (LockService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing. Any mode other than MODE_ALLOWED,
        // such as ignored or default, counts as no access.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    public static void requestUsageAccess(Context context) {
        // NEW_TASK lets this start from a context that is not an activity, such as a service or
        // receiver.
        context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // The user granted usage access in the settings screen: bring the main screen back
    public static void onUsageAccessGranted(Context context) {
        // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of stacking a
        // second copy on top.
        context.startActivity(new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    // Notification 2 of LockService; a tap toggles the service through MyBroadcastReceiver
    public static Notification buildNotification(Context context, boolean running) {
        Intent toggleIntent = new Intent(context, MyBroadcastReceiver.class).putExtra("toggleService", true);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 2 and refreshes its extras.
        // The running and stopped notifications therefore send the same toggle broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Only the running notification is ongoing, so the stopped one can be dismissed by the
        // user.
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(running ? R.string.textRunningNotification
                        : R.string.textStoppedNotification))
                .setOngoing(running)
                .setContentIntent(pendingIntent)
                .build();
    }

    // The store's public key for the product is not in the source and none may be made here, so
    // the key is empty: no purchase verifies and the Pro check stays in force.
    public static String getPublicKey(String product) {
        return "";
    }
}
