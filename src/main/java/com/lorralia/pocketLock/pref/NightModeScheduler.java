/*
 * Schedules two daily repeating wake-up alarms that broadcast to MyBroadcastReceiver with a
 * "nightMode" extra: 1 starts the lock service and 2 stops it. Each first trigger time is saved in
 * the default preferences under nightModeOn or nightModeOff. Cancelling stores -1 instead. The
 * saved times can be read back later to re-create the alarms.
 */
package com.lorralia.pocketLock.pref;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorralia.pocketLock.AppUtils;
import com.lorralia.pocketLock.receiver.MyBroadcastReceiver;

public class NightModeScheduler {

    private Context context;
    private PendingIntent onIntent;
    private AlarmManager alarmManager;
    private PendingIntent offIntent;
    private SharedPreferences prefs;

    public NightModeScheduler(Context ctx) {
        context = ctx;
        // context must be assigned before these calls, since both intent builders use it.
        offIntent = createOffIntent();
        onIntent = createOnIntent();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    // Night mode off
    public PendingIntent createOffIntent() {
        // for turning off night mode:
        Intent nightModeOffIntent = new Intent(context, MyBroadcastReceiver.class);
        nightModeOffIntent.putExtra("nightMode", 2);
        // Request code 5 differs from the on intent's 6, so the two broadcasts are separate
        // PendingIntents; FLAG_UPDATE_CURRENT reuses an existing one and refreshes its extras.
        return PendingIntent.getBroadcast(context, 5, nightModeOffIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void scheduleOffAlarm(final long firstTime) {
        // RTC_WAKEUP treats firstTime as wall-clock milliseconds and wakes the device; scheduling
        // again with the same PendingIntent replaces the earlier alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY, offIntent);
        prefs.edit().putLong("nightModeOff",  firstTime).commit();
        AppUtils.log("Off alarm set");
    }

    // Night mode on
    public PendingIntent createOnIntent() {
        // for turning on night mode:
        Intent nightModeOnIntent = new Intent(context, MyBroadcastReceiver.class);
        nightModeOnIntent.putExtra("nightMode", 1);
        return PendingIntent.getBroadcast(context, 6, nightModeOnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void scheduleOnAlarm(final long firstTime) {
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY, onIntent);
        prefs.edit().putLong("nightModeOn",  firstTime).commit();
        AppUtils.log("On alarm set");
    }

    public void cancelOffAlarm() {
        alarmManager.cancel(offIntent);
        // -1 marks that no alarm is set, and readers of this key skip rescheduling on that value.
        prefs.edit().putLong("nightModeOff",  -1L).commit();
        AppUtils.log("Off alarm canceled");
    }

    public void cancelOnAlarm() {
        alarmManager.cancel(onIntent);
        prefs.edit().putLong("nightModeOn",  -1L).commit();
        AppUtils.log("On alarm canceled");
    }
}
