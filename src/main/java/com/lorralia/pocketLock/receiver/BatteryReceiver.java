/*
 * Stops the lock service and shows a toast whenever a broadcast arrives, provided the
 * low-battery-off preference is enabled and the service is running.
 */
package com.lorralia.pocketLock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorralia.pocketLock.AppUtils;
import com.lorralia.pocketLock.LockService;
import com.lorralia.pocketLock.R;

public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.log("Battery state broadcast received");
        // If you get a battery state changed notification
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default comes from a string resource parsed with parseBoolean, so anything other
        // than "true" (ignoring case) counts as false. The intent's contents are never inspected.
        if(prefs.getBoolean(context.getString(R.string.keyLowBatteryOff), Boolean.parseBoolean(context.getString(R.string.defaultLowBatteryOff)))) {
            if (AppUtils.isServiceRunning(context)) {
                context.stopService(new Intent(context, LockService.class));
                AppUtils.showToast(context, "Pocket Lock stopped due to low battery");
            }
        }
    }
}
