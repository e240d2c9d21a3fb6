package com.lorralia.pocketLock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorralia.pocketLock.AppUtils;
import com.lorralia.pocketLock.LockService;
import com.lorralia.pocketLock.pref.NightModeScheduler;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.log("Boot broadcast received");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // If you get a boot completed notification
        if (prefs.getBoolean("startOnBoot", true)) {
            context.startService(new Intent(context, LockService.class));
            AppUtils.showToast(context, "Pocket Lock started");
        }
        // Get night mode times from preferences
        long offTime = prefs.getLong("nightModeOff", -1);
        long onTime = prefs.getLong("nightModeOn", -1);
        // Get the Night Mode Scheduler
        NightModeScheduler nightModeScheduler = new NightModeScheduler(context);
        // If there was an alarm saved, set it back up
        if (offTime != -1) nightModeScheduler.scheduleOffAlarm(offTime);
        if (onTime != -1) nightModeScheduler.scheduleOnAlarm(onTime);
    }
}
