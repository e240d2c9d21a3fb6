package com.lorralia.pocketLock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorralia.pocketLock.AppUtils;
import com.lorralia.pocketLock.LockService;

public class MyBroadcastReceiver extends BroadcastReceiver {

    // Toggles the service on request, or starts/stops it when a night mode alarm fires
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.log("Broadcast received");
        boolean shouldTogglePocketLock = intent.getBooleanExtra("toggleService", false);
        int nightModeStatus = intent.getIntExtra("nightMode", 0);
        if (shouldTogglePocketLock) {
            if (AppUtils.isServiceRunning(context)) { // If Pocket Lock is running
                context.stopService(new Intent(context, LockService.class)); // Stop Pocket Lock
                AppUtils.showToast(context, "Pocket Lock stopped");
            } else { // If Pocket Lock is not running
                context.startService(new Intent(context, LockService.class)); // Start Pocket Lock
                AppUtils.showToast(context, "Pocket Lock started");
            }
        } else if (nightModeStatus != 0){
            if (nightModeStatus == 2) { // If the night mode setting is off
                context.stopService(new Intent(context, LockService.class)); // Stop Pocket Lock
                AppUtils.showToast(context, "Pocket Lock stopped");
            } else { // If the night mode setting is on
                context.startService(new Intent(context, LockService.class)); // Start Pocket Lock
                AppUtils.showToast(context, "Pocket Lock started");
            }
        }
    }
}
