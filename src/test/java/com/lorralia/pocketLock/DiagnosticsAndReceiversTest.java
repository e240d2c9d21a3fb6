/*
 * Robolectric tests for the Diagnostics screen and the app's broadcast entry points: boot, low
 * battery, phone state, package replacement, the notification toggle and the night-mode alarms.
 * They also check the MyAdmin manifest entry. Each test works on the application and its default
 * preferences. Helpers fake LockService as running through the ActivityManager shadow, send
 * broadcasts and then drain the main looper, and take the next started or stopped service intent
 * from the application shadow. Started and stopped intents wait in queues, so each helper call
 * uses up one entry, and an empty queue gives null.
 */
package com.lorralia.pocketLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.lorralia.pocketLock.pref.NightModeScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsAndReceiversTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application and fresh preferences, so each test
        // starts from the default settings unless it writes its own.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void setServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // AppUtils.isServiceRunning compares only the class name, so a ComponentName for
        // LockService is enough to make the service look running.
        info.service = new ComponentName(app, LockService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper. Idling runs the receivers before
        // the test checks their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Null once the queue is empty, which lets a test assert that nothing was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String nextStoppedService() {
        Intent intent = shadowOf(app).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    // Robolectric's SensorManager, unlike Android's, accepts a listener for a missing sensor, so
    // the device gets all four sensors that Diagnostics reads
    private Diagnostics launchDiagnostics() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_PROXIMITY, Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LIGHT}) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        // setup runs the activity through create, start and resume, so its text views are filled
        // before the test reads them. Sensor power reads as 0, which gives the 0.00 mA lines
        // checked below.
        return Robolectric.buildActivity(Diagnostics.class).setup().get();
    }

    private String text(Diagnostics activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void diagnosticsShowsDeviceSensorsThresholdsAndSettings() {
        // Only the upside-down angle and the lock delay are set here. Every other line shows
        // defaults, for example an unlock delay of 400 ms, sensor mode 3 for both locking and
        // unlocking, and a table angle of 70°.
        prefs.edit().putString("upsideDownLockAngle", "30").putString("lockDelay", "800").commit();
        Diagnostics activity = launchDiagnostics();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

        assertEquals("Android version: " + Build.VERSION.RELEASE, text(activity, R.id.textAndroidVersion));
        assertEquals("Phone model: " + Build.MODEL, text(activity, R.id.textPhoneModel));
        assertEquals("Proximity sensor power: 0.00 mA", text(activity, R.id.textProximityPower));
        assertEquals("Light sensor power: 0.00 mA", text(activity, R.id.textLightPower));
        // A gravity reading of (0, 9.8, 0.5) is sent to the screen's listener, which shows each
        // axis to two decimals.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gravity).setValues(new float[]{0f, 9.8f, 0.5f}).setTimestamp(1).build(), gravity);
        assertEquals("Gravity: x 0.00, y 9.80, z 0.50", text(activity, R.id.textGravityValue));
        // Both expected thresholds equal 9.8 × sin(angle): 9.8 × 0.5 = 4.90 at 30°, and 9.8 ×
        // 0.940 ≈ 9.21 at 70°.
        assertEquals("Upside-down lock threshold: 4.90 m/s² at 30°", text(activity, R.id.textUpsideDownLockThreshold));
        assertEquals("Table lock threshold: 9.21 m/s² at 70°", text(activity, R.id.textTableLockThreshold));
        assertEquals("Accelerometer: false, locking sensor: 3, unlocking sensor: 3, aggressive mode: false,"
                + " face-down lock: true, lock safety: true", text(activity, R.id.textLockMethod));
        assertEquals("Lock delay: 800 ms, unlock delay: 400 ms", text(activity, R.id.textDelays));
        assertEquals("Usage access: true", text(activity, R.id.textUsageStats));
    }

    @Test
    public void diagnosticsLockNowNeedsDeviceAdmin() {
        Diagnostics activity = launchDiagnostics();
        // With no active admin the button only shows a toast. After MyAdmin is made active, the
        // same click locks the keyguard.
        activity.findViewById(R.id.buttonLockScreen).performClick();
        assertEquals("Unable to lock due to device manager", ShadowToast.getTextOfLatestToast());

        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, MyAdmin.class));
        activity.findViewById(R.id.buttonLockScreen).performClick();
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void bootStartsWhenSetAndRearmsNightMode() {
        // With both night-mode times stored, boot is expected to start the service and leave two
        // alarms scheduled.
        prefs.edit().putLong("nightModeOff", 1000L).putLong("nightModeOn", 2000L).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LockService.class.getName(), nextStartedService());
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // startOnBoot was not written before the first boot, so its default must be on for that
        // boot to start the service. Turning it off makes the next boot start nothing.
        prefs.edit().putBoolean("startOnBoot", false).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextStartedService());
    }

    @Test
    public void lowBatteryStopsARunningServiceWhenSet() {
        setServiceRunning();
        // The default setting stops a running service on low battery. With keyLowBatteryOff
        // cleared, the same broadcast stops nothing.
        broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals(LockService.class.getName(), nextStoppedService());

        prefs.edit().putBoolean(app.getString(R.string.keyLowBatteryOff), false).commit();
        broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        assertNull(nextStoppedService());
    }

    @Test
    public void phoneStatePassesTheCallStateToARunningService() {
        String[] states = {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE};
        // Expected callState extras, in order: ringing and off-hook both send 2, idle sends 1.
        int[] sent = {2, 2, 1};
        Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // While the service is not running, a phone-state broadcast starts nothing.
        broadcast(phoneState.putExtra(TelephonyManager.EXTRA_STATE, states[0]));
        assertNull(nextStartedService());

        setServiceRunning();
        for (int i = 0; i < states.length; i++) {
            // The same intent is reused; putExtra replaces the state on each pass, and each pass
            // queues one service start carrying callState.
            broadcast(phoneState.putExtra(TelephonyManager.EXTRA_STATE, states[i]));
            assertEquals(sent[i], shadowOf(app).getNextStartedService().getIntExtra("callState", 0));
        }
    }

    @Test
    public void appUpdatePostsTheUpdateNotification() throws Exception {
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The update notification is posted under id 1, and sending its content intent opens
        // MainActivity.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.titleUpdateNotification), shadowOf(notification).getContentTitle().toString());
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toggleAndNightModeAlarmsStartAndStopTheService() throws Exception {
        // The stopped notification's tap starts the service; once the service is faked as running,
        // the same tap stops it. The looper is idled after each send because the PendingIntent
        // delivers a broadcast.
        AppUtils.buildNotification(app, false).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockService.class.getName(), nextStartedService());

        setServiceRunning();
        AppUtils.buildNotification(app, true).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockService.class.getName(), nextStoppedService());

        // The scheduler's off PendingIntent stops the service and its on PendingIntent starts it,
        // each through a broadcast drained by idling.
        NightModeScheduler scheduler = new NightModeScheduler(app);
        scheduler.createOffIntent().send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockService.class.getName(), nextStoppedService());
        scheduler.createOnIntent().send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockService.class.getName(), nextStartedService());
    }

    @Test
    public void myAdminIsTheDeviceAdminWithForceLock() throws Exception {
        ResolveInfo resolveInfo = new ResolveInfo();
        // Reads MyAdmin's receiver entry from the manifest, with its metadata, so DeviceAdminInfo
        // can parse the linked policy list. The receiver must require BIND_DEVICE_ADMIN and
        // declare force-lock but not wipe-data.
        resolveInfo.activityInfo = app.getPackageManager().getReceiverInfo(
                new ComponentName(app, MyAdmin.class), PackageManager.GET_META_DATA);
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, resolveInfo.activityInfo.permission);
        assertTrue(new DeviceAdminInfo(app, resolveInfo).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
        assertFalse(new DeviceAdminInfo(app, resolveInfo).usesPolicy(DeviceAdminInfo.USES_POLICY_WIPE_DATA));
    }
}
