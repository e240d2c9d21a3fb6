/*
 * Robolectric tests that drive LockService with fake sensors, broadcasts and time. setUp gives the
 * device a proximity sensor with range 5 and a gravity sensor, and makes MyAdmin an active admin.
 * It also turns off useAlternateLockMethod and sets lockIgnore to 0. start creates the service and
 * sends it one start command. Tests push values with cover, uncover and tilt, move the main looper
 * forward by exact milliseconds with idle, and read results from the keyguard, wake locks,
 * preferences, notifications, toasts, registered receivers and started intents. The timings
 * checked are a 1000 ms lock delay and a 400 ms wake delay.
 */
package com.lorralia.pocketLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorralia.pocketLock.pref.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    // The alarm stream is active (the platform's hidden AudioSystem query, as LockService makes it)
    @Implements(AudioSystem.class)
    public static class AlarmSounding {
        @Implementation
        protected static boolean isStreamActive(int stream, int inPastMs) {
            // Reports only the alarm stream as active, whatever the time window. Checks on any
            // other stream still find it silent.
            return stream == AudioManager.STREAM_ALARM;
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private SensorManager sensorManager;
    private Sensor proximity, gravity;
    private ServiceController<LockService> controller;
    private LockService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 makes uncover's value 5 read as far and cover's value 0 read as
        // near.
        shadowOf(proximity).setMaximumRange(5f);
        gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensorManager).addSensor(proximity);
        shadowOf(sensorManager).addSensor(gravity);
        // Granted before every test so locks can succeed; one test removes it again to check the
        // failure path.
        grantAdmin();
        // Written explicitly so every test starts from the same lock method; the alternate-method
        // test turns it back on.
        prefs.edit().putBoolean("useAlternateLockMethod", false).putString("lockIgnore", "0").commit();
    }

    private void grantAdmin() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, MyAdmin.class));
    }

    private void start() {
        // No flags and start id 1; later start commands in these tests use id 2.
        controller = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    private void send(Sensor sensor, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build(), sensor);
    }

    private void cover() {
        send(proximity, 0f);
    }

    private void uncover() {
        send(proximity, 5f);
    }

    private void tilt(float y, float z) {
        // x is always 0; y runs along the screen from bottom to top and z points out of the
        // screen, in m/s².
        send(gravity, 0f, y, z);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle(0);
    }

    private void idle(long millis) {
        // idleFor runs each main-looper task that falls due within the span, so a delayed lock or
        // wake fires at an exact millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    private void unlockKeyguard() {
        // Clears the shadow keyguard after a lock so a later lock can be seen.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void coveringLocksAfterTheDelayAndUncoveringFirstCancels() {
        start();
        // A cover removed after 500 ms cancels the pending lock. A new cover locks at 1000 ms, not
        // at 999, and raises lockNum to 1.
        cover();
        idle(500);
        uncover();
        idle(1000);
        assertFalse(locked());

        cover();
        idle(999);
        assertFalse(locked());
        idle(1);
        assertTrue(locked());
        assertEquals(1, prefs.getInt("lockNum", 0));
    }

    @Test
    public void alternateMethodShortensTheScreenTimeout() {
        // With the alternate method the keyguard stays unlocked. The lock instead sets
        // screen_off_timeout to 2, and it still counts in lockNum.
        prefs.edit().putBoolean("useAlternateLockMethod", true).commit();
        start();
        cover();
        idle(1000);
        assertFalse(locked());
        assertEquals(2, Settings.System.getInt(app.getContentResolver(), "screen_off_timeout", 0));
        assertEquals(1, prefs.getInt("lockNum", 0));
    }

    @Test
    public void upsideDownAndFaceDownLock() {
        start();
        // y = -9 puts the top of the phone pointing down, and holding it for the delay locks.
        tilt(-9f, 0f);
        idle(1000);
        assertTrue(locked());

        unlockKeyguard();
        // Upright first, then face-down (z = -9.8). Turning face-up after 500 ms cancels the lock;
        // a later face-down held for 1000 ms locks.
        tilt(9.8f, 0f);
        tilt(0f, -9.8f);
        idle(500);
        tilt(0f, 9.8f);
        idle(1000);
        assertFalse(locked());
        tilt(0f, -9.8f);
        idle(1000);
        assertTrue(locked());
    }

    @Test
    public void uncoveringWithTheScreenOffWakesAfterTheUnlockDelay() {
        start();
        cover();
        idle(1000);
        // The screen is off after a lock. Uncovering acquires screenOnWakeLock only once 400 ms
        // have passed: none at 399, one at 400.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        broadcast(Intent.ACTION_SCREEN_OFF);
        PowerManager.WakeLock screenOnWakeLock = ReflectionHelpers.getField(service, "screenOnWakeLock");
        uncover();
        idle(399);
        assertEquals(0, shadowOf(screenOnWakeLock).getTimesHeld());
        idle(1);
        assertEquals(1, shadowOf(screenOnWakeLock).getTimesHeld());
    }

    @Test
    public void noLockDuringACallOrJustAfterIt() {
        start();
        // Faked as running so the phone-state receiver sends each call state to the service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LockService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        PowerManager.WakeLock screenOnWakeLock = ReflectionHelpers.getField(service, "screenOnWakeLock");
        PowerManager.WakeLock partialWakeLock = ReflectionHelpers.getField(service, "partialWakeLock");

        for (String state : new String[]{TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
            idle(0);
            // The broadcast only queues a service start, so its intent is fed into the live
            // service instance here.
            controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(true);
            cover();
            idle(1000);
            assertFalse(locked());
            // Taken out with the screen off: no wake during the call, a wake after it
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
            uncover();
            idle(400);
            // During an off-hook call, covering does not lock and uncovering does not wake.
            // Straight after the call (idle), covering still does not lock, but uncovering wakes
            // after 400 ms. The partial wake lock is not held in either state.
            assertEquals(state.equals(TelephonyManager.EXTRA_STATE_IDLE) ? 1 : 0, shadowOf(screenOnWakeLock).getTimesHeld());
            assertFalse(partialWakeLock.isHeld());
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void noLockInLandscapeWithRotateLock() {
        // In the landscape configuration, covering for the full delay does not lock.
        start();
        cover();
        idle(1000);
        assertFalse(locked());
    }

    @Test
    public void noLockWhileTheUserIsPresentWithLockscreenLock() {
        // With lockscreenLock on, no sensor listener is registered at start and none after
        // USER_PRESENT, so a cover sent between SCREEN_ON and USER_PRESENT cannot lock.
        prefs.edit().putBoolean("lockscreenLock", true).commit();
        start();
        assertFalse(shadowOf(sensorManager).hasListener(service));
        broadcast(Intent.ACTION_SCREEN_ON);
        cover();
        broadcast(Intent.ACTION_USER_PRESENT);
        idle(1000);
        assertFalse(locked());
        assertFalse(shadowOf(sensorManager).hasListener(service));
    }

    @Test
    @Config(shadows = AlarmSounding.class)
    public void noLockWhileAnAlarmSounds() {
        // With the alarm stream reported active, covering for the full delay does not lock.
        start();
        cover();
        idle(1000);
        assertFalse(locked());
    }

    private void setUsageAccess(int mode) {
        // Sets the usage-stats op mode that AppUtils.hasUsageAccess reads.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void noLockWhileAnExcludedAppIsInFront() {
        prefs.edit().putStringSet("excludedApps", Collections.singleton("com.example.game")).commit();
        // Access is granted, and a daily usage entry marks the excluded package as last used 1 s
        // before the service starts. Covering for the full delay then does not lock.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.game")
                        .setFirstTimeStamp(now - 2000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - 1000)
                        .setTotalTimeInForeground(1000).build());
        start();
        cover();
        idle(1000);
        assertFalse(locked());
    }

    @Test
    public void revokedUsageAccessIsAskedForAgainOnlyWhileRunning() {
        prefs.edit().putStringSet("excludedApps", Collections.singleton("com.example.game")).commit();
        start();
        // Revoking access while the service runs with an excluded app set opens the usage-access
        // settings. After destroy, allowing and then revoking access opens nothing.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        controller.destroy();
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void waveToWakeAndTooManyLocksStopTheService() {
        start();
        // Five cycles, each covering for the full delay and then uncovering, and each uncover
        // shows the wave-to-wake toast. After the fifth cycle the service stops itself, posts
        // notification 0 and opens MainActivity with lockSafety set to true.
        for (int i = 0; i < 5; i++) {
            cover();
            idle(1000);
            uncover();
            assertEquals(app.getString(R.string.toastTextWaveToWake), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(shadowOf(notifications()).getNotification(0));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("lockSafety", false));
    }

    @Test
    public void lockWithoutDeviceAdminNotifiesAndStops() {
        ((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).removeActiveAdmin(new ComponentName(app, MyAdmin.class));
        // Without an active admin the cover does not lock; notification 3 is posted instead and
        // the service stops itself.
        start();
        cover();
        idle(1000);
        assertFalse(locked());
        assertNotNull(shadowOf(notifications()).getNotification(3));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationWhileRunningThenStoppedOneWhoseTapStartsAgain() throws Exception {
        start();
        // The foreground notification uses id 2. After destroy, id 2 holds the stopped text, and
        // its tap starts the service again through the toggle broadcast.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        controller.destroy();
        Notification stopped = shadowOf(notifications()).getNotification(2);
        assertEquals(app.getString(R.string.textStoppedNotification), shadowOf(stopped).getContentText().toString());

        stopped.contentIntent.send();
        idle(0);
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void settingsTakeEffectWhileRunningAndTaskRemovalRestarts() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // An accelerometer is added for this test only, so useAccelerometer can move the listener
        // between gravity and accelerometer.
        shadowOf(sensorManager).addSensor(accelerometer);
        start();
        assertTrue(shadowOf(sensorManager).hasListener(service, gravity));
        // Preference changes take effect while the service runs. Each commit moves the listener at
        // once, and setting the locking sensor to 1 drops gravity and keeps proximity.
        prefs.edit().putBoolean("useAccelerometer", true).commit();
        assertTrue(shadowOf(sensorManager).hasListener(service, accelerometer));
        assertFalse(shadowOf(sensorManager).hasListener(service, gravity));
        prefs.edit().putBoolean("useAccelerometer", false).commit();
        assertTrue(shadowOf(sensorManager).hasListener(service, gravity));
        assertFalse(shadowOf(sensorManager).hasListener(service, accelerometer));
        AppPreferences.lockingSensor.set(app, 1);
        assertFalse(shadowOf(sensorManager).hasListener(service, gravity));
        assertTrue(shadowOf(sensorManager).hasListener(service, proximity));

        // Turning persistentNotification off takes the service out of the foreground.
        prefs.edit().putBoolean("persistentNotification", false).commit();
        assertTrue(shadowOf(service).isForegroundStopped());

        // Removing the task, with a null intent, must leave an alarm scheduled.
        service.onTaskRemoved(null);
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // Started again while running: the screen receiver stays registered once
        controller.startCommand(0, 2);
        int screenReceivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Counts registered receivers whose filter includes SCREEN_OFF; registering again on
            // the second start command would make this 2.
            screenReceivers += wrapper.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF) ? 1 : 0;
        }
        assertEquals(1, screenReceivers);
    }
}
