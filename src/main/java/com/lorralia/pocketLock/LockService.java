/*
 * Runs in the background, watches the proximity sensor and the gravity or accelerometer sensor,
 * turns the screen off when the phone is covered or tilted past set angles, and wakes it when it
 * is uncovered or turned back. onSensorChanged detects edges in each reading and calls
 * postLock/postUnlock or their cancel methods, which schedule lockRunnable or unlockRunnable on
 * one Handler after the configured delay. lockRunnable either vetoes the lock (call, rotation,
 * alarm, excluded foreground app) or locks through device admin or a tiny screen timeout, and
 * unlockRunnable wakes the screen with a short bright wake lock. ScreenReceiver switches between
 * the locking and unlocking sensor sets as the screen turns on and off. Settings are read in
 * onStartCommand and kept current by onSharedPreferenceChanged, and lock safety stops the service
 * after rapid repeated locks.
 */
package com.lorralia.pocketLock;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.lorralia.pocketLock.pref.AppPreferences;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LockService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private ActivityManager activityManager;
    private PowerManager powerManager;
    private PowerManager.WakeLock screenOnWakeLock;
    private PowerManager.WakeLock partialWakeLock;

    private SharedPreferences prefs;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private Sensor gravitySensor;
    private Sensor accelerometer;
    private Handler handler;
    private Toast waveToast;
    /**
     * Screen-off timeout in ms to restore after the alternate lock method sets it to 2; read in
     * onCreate.
     */
    private int originalScreenTimeout;
    private Vibrator vibrator;
    private ToneGenerator toneGenerator;


    /**
     * Sensor set used while the screen is on, as applyLockingMode reads it: 0 none, 1 proximity, 2
     * motion, 3 both.
     */
    private int lockingSensorMode;
    private HashSet<String> excludedApps;
    private int gravityRate;
    boolean lockscreenLockEnabled;
    private boolean persistentNotificationEnabled;
    boolean useAccelerometer;
    boolean aggressiveMode;
    boolean lockSafetyEnabled;
    /**
     * Times of the last locks, holding up to five; created only when lock safety is enabled, and a
     * new list empties the window.
     */
    List<Long> lockTimestamps;
    float upsideDownLockAngle;
    float tableLockAngle;

    private String foregroundPackage = "";
    /**
     * Start of the next usage-stats query window; moved to the current time after each query, so
     * every query only covers the time since the one before.
     */
    private long lastUsageQuery = 0;
    /**
     * Counts locks and unlocks together; kept in preferences under "lockNum".
     */
    private int lockCount;
    boolean usageAccessGranted;

    private float proximityReading;
    private float tiltXReading;
    private float tiltYReading;

    /**
     * A quarter of the proximity sensor's maximum range; a lower reading counts as covered.
     * Example: a maximum range of 5 gives 1.25.
     */
    private float proximityThreshold;
    /**
     * Gravity components in m/s² derived from the tilt angles in onStartCommand; a reading below
     * the negative of each one counts as tilted.
     */
    private float upsideDownThreshold;
    private float tableThreshold;

    /**
     * Current and previous covered states; comparing the two gives the edges that post or cancel a
     * lock or unlock.
     */
    private boolean proximityClose;
    private boolean prevProximityClose;

    private boolean tiltedX;
    private boolean tiltedY;
    private boolean prevTiltedX;
    private boolean prevTiltedY;

    /**
     * True from postLock until the runnable finishes or cancelLock runs, so repeated triggers
     * don't post twice; with the alternate lock method it stays true until the screen-off
     * broadcast clears it.
     */
    boolean lockPending;
    boolean unlockPending;

    private boolean proximityRegistered;
    private boolean motionRegistered;
    /**
     * Refreshed from PowerManager on every sensor event; it picks whether an event may lock or
     * unlock.
     */
    private boolean screenOn;
    /**
     * Cleared on screen on or off and set on user present; with lockscreen lock enabled, a set
     * value makes lockRunnable cancel.
     */
    boolean userPresent;

    /**
     * Taken from the start intent's "callState" extra; an intent without it sets 0, the idle
     * state.
     */
    int callState;
    /**
     * Set by ignoreFirstProximity; proximity events within lockIgnore ms of it only update the
     * covered state.
     */
    private long ignoreStartTime;
    /**
     * Stamped when a ringing state arrives; lockRunnable refuses to lock within 1000 ms of it when
     * phone lock is on.
     */
    long lastCallEndTime;
    /**
     * Reflection handles used to start watching the usage-stats permission in onCreate and stop it
     * in onDestroy.
     */
    Class<?> appOpsClass;
    Object appOpsService, appOpsListener;
    BroadcastReceiver screenReceiver;

    /**
     * Constant names match preference keys so valueOf(key) maps a changed key; any other key makes
     * valueOf throw, and the change handler returns early.
     */
    public enum PrefKey {
        excludedApps,
        lockscreenLock,
        gravityRate,
        useAccelerometer,
        aggressiveMode,
        tableLockAngle,
        upsideDownLockAngle,
        persistentNotification,
        lockSafety
    }

    // Queries the hidden AudioSystem API through reflection
    public static boolean isStreamActive(int stream) {
        // Stays false when the class or method can't be found or the call throws, so a missing API
        // never blocks a lock.
        boolean state = false;
        try {
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");
            if (audioSystem != null) {
                Method method = audioSystem.getDeclaredMethod("isStreamActive", int.class, int.class);
                if (method != null) {
                    state = (Boolean) method.invoke(null, stream, 0);
                }
            }
        } catch (Exception e) {
            AppUtils.log(e.toString());
        }
        return state;
    }

    /**
     * Checks the veto conditions in order; the first that matches clears lockPending and skips the
     * lock. Landscape is detected as display height smaller than width.
     */
    private Runnable lockRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppPreferences.phoneLock.getValue(LockService.this) && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                AppUtils.log("Canceled due to call");
                lockPending = false;
            } else if (AppPreferences.phoneLock.getValue(LockService.this) && lastCallEndTime + 1000 > System.currentTimeMillis()) {
                AppUtils.log("Waiting after call end");
                lockPending = false;
            } else if (AppPreferences.rotateLock.getValue(getApplicationContext()) &&
                    getResources().getDisplayMetrics().heightPixels < getResources().getDisplayMetrics().widthPixels) {
                AppUtils.log("Canceled due to rotation");
                lockPending = false;
            } else if (lockscreenLockEnabled && userPresent) {
                AppUtils.log("Canceled due to user present");
                lockPending = false;
            } else if (AppPreferences.alarmLock.getValue(LockService.this) && isStreamActive(AudioManager.STREAM_ALARM)) {
                AppUtils.log("Cancel due to alarm");
                lockPending = false;
            } else {
                // The foreground app is only checked while userPresent holds, and only when an
                // exclusion list exists, which avoids a usage-stats query on most locks.
                if (userPresent && !excludedApps.isEmpty()) {
                    AppUtils.log("Checking for apps");
                    foregroundPackage = getForegroundPackage();
                    if (excludedApps.contains(foregroundPackage)) {
                        AppUtils.log("Canceled due to package name " + foregroundPackage);
                        lockPending = false;
                        return;
                    }
                }
                // Vibrates or beeps before the lock, because the screen is about to go dark.
                vibrateOrBeep(true);
                if (!AppPreferences.useAlternateLockMethod.getValue(LockService.this)) {
                    if (devicePolicyManager.isAdminActive(adminComponent)) {
                        devicePolicyManager.lockNow();
                    } else {
                        showNoDeviceAdminNotification();
                    }
                } else {
                    // Alternate method: shorten the screen timeout, restore it later if still unchanged
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 2);
                    // After 10 s, restores the saved timeout only if the setting still reads 2, so
                    // a timeout the user changed in between is kept.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Settings.System.getInt(getContentResolver(),
                                    Settings.System.SCREEN_OFF_TIMEOUT, 60000) == 2) {
                                Settings.System.putInt(getContentResolver(),
                                        Settings.System.SCREEN_OFF_TIMEOUT, originalScreenTimeout);
                            }
                        }
                    }, 10000);
                }
                AppUtils.log("Locked!");

                // With the alternate method the screen turns off later, so its locks are counted
                // in ScreenReceiver's screen-off case rather than here.
                if (lockSafetyEnabled && !AppPreferences.useAlternateLockMethod.getValue(LockService.this)) {
                    checkTooManyLocks();
                }
                // The count is saved for each of the first 19 locks and then every 20th (20, 40,
                // …), which limits writes; onDestroy saves the final value.
                lockCount++;
                // Once locked, the sensors switch to the set that detects the phone being taken
                // out.
                applyUnlockingMode();
                if (lockCount % 20 == 0 || lockCount < 20) {
                    prefs.edit().putInt("lockNum", lockCount).apply();
                }

                // Under the alternate method lockPending stays set until the screen-off broadcast,
                // so readings during the short timeout can't post another lock.
                if (!AppPreferences.useAlternateLockMethod.getValue(LockService.this)) {
                    lockPending = false;
                }
            }
        }
    };

    /**
     * Wakes the screen unless a call is off-hook with phone lock enabled; either way it releases
     * the partial wake lock that postUnlock took.
     */
    private Runnable unlockRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppPreferences.phoneLock.getValue(LockService.this) && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                AppUtils.log("Canceled due to call");
                unlockPending = false;
                if (partialWakeLock.isHeld()) {
                    partialWakeLock.release();
                }
            } else {
                vibrateOrBeep(false);
                // ACQUIRE_CAUSES_WAKEUP turns the screen on and ON_AFTER_RELEASE keeps it on after
                // the 25 ms hold ends.
                screenOnWakeLock.acquire(25);
                if (screenOnWakeLock.isHeld()) {
                    screenOnWakeLock.release();
                }
                AppUtils.log("Unlocked!");

                lockCount++;
                // With the screen back on, the sensors return to the locking set.
                applyLockingMode();

                // This wake lock kept the CPU running during the unlock delay while the screen was
                // off.
                if (partialWakeLock.isHeld()) {
                    partialWakeLock.release();
                    AppUtils.log("WL released");
                }

                unlockPending = false;
            }
        }
    };

    private void sendUpdateButtonsBroadcast() {
        // Lets the UI refresh its start/stop controls; sent on each full start and on destroy.
        sendBroadcast(new Intent("com.lorralia.pocketLock:UPDATE_BUTTONS"));
    }

    public void postLock() {
        // Does nothing while a lock is already pending, so edge and aggressive-mode triggers don't
        // stack; the delay comes from lockDelay.
        if (!lockPending) {
            lockPending = true;
            handler.postDelayed(lockRunnable, AppPreferences.lockDelay.getValue(this));
            AppUtils.log("Lock posted");
        }
    }

    public void vibrateOrBeep(boolean lock) {
        // Sound code 1 vibrates, 2 beeps, 3 does both, and other values do nothing; the beep is
        // skipped if the tone generator failed to init.
        int sound = lock ? AppPreferences.lockSound.getValue(this) :
                AppPreferences.unlockSound.getValue(this);

        if ((sound == 3 || sound == 2) && toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 1000);
        }
        if (sound == 3 || sound == 1) {
            vibrator.vibrate(200);
        }
    }

    public void cancelLock() {
        // Since lockPending can stay true after an alternate-method lock has already run,
        // restoring the timeout here also undoes a timeout already set to 2.
        if (lockPending) {
            handler.removeCallbacks(lockRunnable);
            if (AppPreferences.useAlternateLockMethod.getValue(LockService.this)) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, originalScreenTimeout);
            }
            lockPending = false;
            AppUtils.log("Lock unposted");
        }
    }

    public void postUnlock() {
        // The wake lock is taken even when an unlock is already pending, so the CPU stays awake
        // during the delay with the screen off.
        if (!partialWakeLock.isHeld()) {
            partialWakeLock.acquire();
            AppUtils.log("WL acquired");
        }
        if (!unlockPending) {
            unlockPending = true;
            handler.postDelayed(unlockRunnable, AppPreferences.unlockDelay.getValue(this));
            AppUtils.log("Unlock posted");
        }
    }

    public void cancelUnlock() {
        // The wake lock is released whether or not an unlock was pending, balancing postUnlock.
        if (unlockPending) {
            handler.removeCallbacks(unlockRunnable);
            unlockPending = false;
            AppUtils.log("Unlock unposted");
        }
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
            AppUtils.log("WL released");
        }
    }

    public void applyLockingMode() {
        // Values outside 0–3 leave the registrations unchanged.
        switch (lockingSensorMode) {
            case 0:
                unregisterProximity();
                unregisterMotion();
                break;
            case 1:
                unregisterMotion();
                registerProximity();
                break;
            case 2:
                unregisterProximity();
                registerMotion();
                break;
            case 3:
                registerProximity();
                registerMotion();
                break;
        }
    }

    public void applyUnlockingMode() {
        // Like applyLockingMode, but proximity goes through ignoreFirstProximity so the reading
        // that follows the lock, within lockIgnore ms, can't unlock at once.
        switch (AppPreferences.unlockingSensor.getValue(this)) {
            case 0:
                unregisterProximity();
                unregisterMotion();
                break;
            case 1:
                unregisterMotion();
                ignoreFirstProximity();
                break;
            case 2:
                unregisterProximity();
                registerMotion();
                break;
            case 3:
                ignoreFirstProximity();
                registerMotion();
                break;
        }
    }

    public void registerProximity() {
        // registerListener returns false on failure, leaving the flag false so a later call tries
        // again.
        if (!proximityRegistered) {
            proximityRegistered = sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            AppUtils.log("Proximity registered");
        }
    }

    public void ignoreFirstProximity() {
        // The ignore window starts even when proximity is already registered and registerProximity
        // does nothing.
        ignoreStartTime = System.currentTimeMillis();
        AppUtils.log("Will ignore 1st");
        registerProximity();
    }

    public void registerMotion() {
        // gravityRate is in ms; times 1000 it becomes the sampling period in µs, so 100 gives
        // 100000. The sensor choice follows useAccelerometer, which unregisterMotion must still
        // match.
        if (!motionRegistered) {
            if (useAccelerometer) {
                motionRegistered = sensorManager.registerListener(this, accelerometer, gravityRate * 1000);
                AppUtils.log("Accelerometer registered");
            } else {
                motionRegistered = sensorManager.registerListener(this, gravitySensor, gravityRate * 1000);
                AppUtils.log("Gravity registered");
            }
        }
    }

    public void unregisterProximity() {
        if (proximityRegistered) {
            sensorManager.unregisterListener(this, proximitySensor);
            proximityRegistered = false;
            AppUtils.log("Proximity deregistered");
        }
    }

    public void unregisterMotion() {
        if (motionRegistered) {
            if (useAccelerometer) {
                sensorManager.unregisterListener(this, accelerometer);
                AppUtils.log("Accelerometer deregistered");
            } else {
                sensorManager.unregisterListener(this, gravitySensor);
                AppUtils.log("Gravity deregistered");
            }
            motionRegistered = false;
        }
    }

    public String getForegroundPackage() {
        // From Lollipop, returns "" without usage access. Among entries with foreground time it
        // picks the one with the latest last-used stamp, and if none appeared since the last query
        // it falls back to the last known package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!usageAccessGranted) {
                return "";
            }
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, lastUsageQuery, time);
            lastUsageQuery = time;

            if (usageStats != null && !usageStats.isEmpty()) {
                UsageStats recentStats = null;
                long mostRecentlyUsed = 0;
                for (UsageStats stats : usageStats) {
                    if (stats.getTotalTimeInForeground() != 0) {
                        long stamp = stats.getLastTimeUsed();
                        if (stamp > mostRecentlyUsed) {
                            mostRecentlyUsed = stamp;
                            recentStats = stats;
                        }
                    }
                }
                if (recentStats != null) {
                    AppUtils.log(recentStats.getPackageName());
                    return recentStats.getPackageName();
                }
            }
            return foregroundPackage;
        } else {
            // Before Lollipop, the top activity of the newest running task gives the package, or
            // "" when no task is listed.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(2);
            return (!tasks.isEmpty()) ? tasks.get(0).topActivity.getPackageName() : "";
        }
    }

    public void showNoDeviceAdminNotification() {
        // Posts notification 3 opening MainActivity, then stops the service because lockNow can't
        // work without admin rights.
        String contentTitle = getString(R.string.titleNoDeviceAdminNotification);
        String contentText = getString(R.string.textNoDeviceAdminNotification);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setTicker(contentTitle + "\n" + contentText)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 3,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(3, mBuilder.build());
        stopSelf();
    }

    // Stops the service when 5 locks happen within 10 seconds
    public void checkTooManyLocks() {
        // Keeps a sliding window of the five newest lock times. Example: locks at 0, 2, 4, 6 and 9
        // s span 9000 ms ≤ 10000, so the service stops; a sixth lock drops the oldest.
        lockTimestamps.add(System.currentTimeMillis());
        if (lockTimestamps.size() > 5) {
            lockTimestamps.remove(0);
        }
        if (lockTimestamps.size() == 5
                && lockTimestamps.get(4) - lockTimestamps.get(0) <= 10000) {
            AppUtils.log("Stopped due to too many locks");
            // The alternate method may have left the timeout at 2; it is put back before the
            // service stops.
            if (AppPreferences.useAlternateLockMethod.getValue(this)) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, originalScreenTimeout);
            }
            showAntiBrickNotification();
            startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("lockSafety", true));
            stopSelf();
        }
    }

    public void showAntiBrickNotification() {
        // Posts notification 0, whose tap opens MainActivity with the "lockSafety" extra set.
        String contentTitle = getString(R.string.titleAntiBrickNotification);
        String contentText = getString(R.string.textAntiBrickNotification);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setTicker(contentTitle + "\n" + contentText)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).putExtra("lockSafety", true),
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, mBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported; the service is only started.
        return null;
    }

    @SuppressLint("ShowToast")
    @Override
    public void onCreate() {
        // Gets system services and builds the fixed helpers; settings themselves are read in
        // onStartCommand, which always runs after this.
        super.onCreate();

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, MyAdmin.class);

        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Screen wake lock used by unlockRunnable; the partial lock below only keeps the CPU
        // running during unlock delays.
        screenOnWakeLock = powerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                "ScreenOnLock");
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PartialLock");

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor != null) {
            // Without a proximity sensor the threshold stays 0, and no reading falls below it.
            proximityThreshold = proximitySensor.getMaximumRange() / 4;
        }
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Resumes the stored count so saves every 20th lock continue across restarts.
        lockCount = prefs.getInt("lockNum", 0);

        handler = new Handler();
        // The toast is made once and reused for each wave-to-wake.
        waveToast = Toast.makeText(getApplicationContext(),
                getString(R.string.toastTextWaveToWake), Toast.LENGTH_SHORT);

        // A stored timeout of 2 is the value set by the alternate lock method
        originalScreenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        originalScreenTimeout = originalScreenTimeout == 2 ? 60000 : originalScreenTimeout;

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        try {
            // Creation can throw; toneGenerator then stays null and beeps are skipped.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        } catch (Exception ignored) {
            AppUtils.log("Failed to init beep");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Watch for changes of the usage stats permission
            try {
                appOpsClass = Class.forName("android.app.AppOpsManager");
                appOpsService = getSystemService(Context.APP_OPS_SERVICE);

                Class<?> onOpChangedListenerClass = Class.forName("android.app.AppOpsManager$OnOpChangedListener");
                // A dynamic proxy implements the hidden listener interface, and OpChangedHandler
                // receives its calls. If any reflective step fails, watching is simply off.
                appOpsListener = Proxy.newProxyInstance(onOpChangedListenerClass.getClassLoader(),
                        new Class[]{onOpChangedListenerClass}, new OpChangedHandler());
                appOpsClass.getMethod("startWatchingMode", String.class, String.class, onOpChangedListenerClass)
                        .invoke(appOpsService, "android:get_usage_stats", getApplicationInfo().packageName, appOpsListener);
            } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException
                    | ClassNotFoundException ignored) {
            }
        }
        // Gives getForegroundPackage a fallback value before the first lock check.
        foregroundPackage = getForegroundPackage();
        // Created here but registered in onStartCommand, which may run many times.
        screenReceiver = new ScreenReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start carrying an off-hook or ringing call state only records it and returns; any
        // other start, including idle or no extra, reloads every setting.
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            callState = intent.getIntExtra("callState", 0);
            if (callState == TelephonyManager.CALL_STATE_OFFHOOK ||
                    callState == TelephonyManager.CALL_STATE_RINGING) {
                if (callState == TelephonyManager.CALL_STATE_RINGING) {
                    // The ringing time is stored as lastCallEndTime, which starts lockRunnable's
                    // 1000 ms wait.
                    lastCallEndTime = System.currentTimeMillis();
                }
                AppUtils.log("Intent extra received");
                return START_STICKY;
            }
        }

        sendUpdateButtonsBroadcast();

        lockingSensorMode = AppPreferences.lockingSensor.getValue(this);
        // Gravity rate and both angles are kept as strings in preferences and parsed here.
        excludedApps = (HashSet<String>) prefs.getStringSet("excludedApps", new HashSet<String>());
        gravityRate = Integer.parseInt(prefs.getString("gravityRate", getString(R.string.defaultGravityRate)));
        upsideDownLockAngle =
                Integer.parseInt(prefs.getString("upsideDownLockAngle", getString(R.string.defaultUpsideDownLockAngle)));
        tableLockAngle = Integer.parseInt(prefs.getString("tableLockAngle", getString(R.string.defaultTableLockAngle)));
        lockscreenLockEnabled = prefs.getBoolean("lockscreenLock", Boolean.parseBoolean(getString(R.string.defaultLockscreenLock)));
        persistentNotificationEnabled = prefs.getBoolean(
                "persistentNotification", Boolean.parseBoolean(getString(R.string.defaultPersistentNotification)));
        useAccelerometer = prefs.getBoolean("useAccelerometer", Boolean.parseBoolean(getString(R.string.defaultUseAccelerometer)));
        aggressiveMode = prefs.getBoolean("aggressiveMode", Boolean.parseBoolean(getString(R.string.defaultAggressiveMode)));
        lockSafetyEnabled = prefs.getBoolean("lockSafety", Boolean.parseBoolean(getString(R.string.defaultLockSafety)));

        if (persistentNotificationEnabled) {
            startForeground(2, AppUtils.buildNotification(this, true));
            AppUtils.log("Notification shown");
        }
        if (lockSafetyEnabled) {
            lockTimestamps = new ArrayList<>(5);
        }

        // Usage access is only needed to check excluded apps; without it, a request is raised
        // through AppUtils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !excludedApps.isEmpty()) {
            usageAccessGranted = AppUtils.hasUsageAccess(getApplicationContext());
            if (!usageAccessGranted) {
                AppUtils.requestUsageAccess(getApplicationContext());
            }
        }

        // Gravity component thresholds for the configured tilt angles
        upsideDownThreshold = (float) (9.8 * Math.sin(upsideDownLockAngle / 180f * Math.PI));
        // Example: an angle of 30° gives 9.8 × sin 30° = 4.9 m/s².
        tableThreshold = (float) (9.8 * Math.sin(tableLockAngle / 180f * Math.PI));

        prefs.registerOnSharedPreferenceChangeListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        try {
            // Unregistering first stops repeated starts from registering the receiver twice; the
            // exception on the first start is ignored.
            unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        registerReceiver(screenReceiver, filter);

        // The start is assumed to happen with the screen on and the user present. With lockscreen
        // lock on, the sensors wait for the next screen-on broadcast.
        screenOn = true;
        userPresent = true;
        if (!lockscreenLockEnabled) {
            applyLockingMode();
        }
        return START_STICKY;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        AppUtils.log("Setting " + key + " changed");
        // lockingSensor has no PrefKey constant; it is handled here, after which valueOf fails and
        // the method returns.
        switch (key) {
            case "lockingSensor":
                lockingSensorMode = AppPreferences.lockingSensor.getValue(this);
                applyLockingMode();
                break;
        }

        PrefKey prefKey;
        try {
            prefKey = PrefKey.valueOf(key);
        } catch (Exception e) {
            AppUtils.log("Key " + key + " not found in PrefKey");
            return;
        }
        switch (prefKey) {
            case excludedApps:
                excludedApps = (HashSet<String>) prefs.getStringSet("excludedApps", new HashSet<String>());
                break;
            case gravityRate:
                gravityRate = Integer.parseInt(prefs.getString("gravityRate", getString(R.string.defaultGravityRate)));
                // Re-registering is the only way to apply the new sampling period.
                unregisterMotion();
                registerMotion();
                break;
            case upsideDownLockAngle:
                upsideDownLockAngle = Integer.parseInt(prefs.getString("upsideDownLockAngle", getString(R.string.defaultUpsideDownLockAngle)));
                upsideDownThreshold = (float) (9.8 * Math.sin(upsideDownLockAngle / 180f * Math.PI));
                break;
            case tableLockAngle:
                tableLockAngle = Integer.parseInt(prefs.getString("tableLockAngle", getString(R.string.defaultTableLockAngle)));
                tableThreshold = (float) (9.8 * Math.sin(tableLockAngle / 180f * Math.PI));
                break;
            case lockscreenLock:
                lockscreenLockEnabled = prefs.getBoolean("lockscreenLock",
                        Boolean.parseBoolean(getString(R.string.defaultLockscreenLock)));
                // With the setting changed while the phone is in use, the user counts as present;
                // turning it on stops the sensors until the next screen-on.
                userPresent = true;
                if (lockscreenLockEnabled) {
                    unregisterMotion();
                    unregisterProximity();
                } else {
                    applyLockingMode();
                }
                break;
            case persistentNotification:
                persistentNotificationEnabled = prefs.getBoolean("persistentNotification",
                        Boolean.parseBoolean(getString(R.string.defaultPersistentNotification)));
                if (persistentNotificationEnabled) {
                    startForeground(2, AppUtils.buildNotification(this, true));
                } else {
                    stopForeground(true);
                }
                break;
            case useAccelerometer:
                // Unregisters before reading the new flag, so the sensor that is actually
                // registered is the one removed.
                unregisterMotion();
                useAccelerometer = prefs.getBoolean("useAccelerometer",
                        Boolean.parseBoolean(getString(R.string.defaultUseAccelerometer)));
                unregisterProximity();
                applyLockingMode();
                break;
            case aggressiveMode:
                aggressiveMode = prefs.getBoolean("aggressiveMode",
                        Boolean.parseBoolean(getString(R.string.defaultAggressiveMode)));
                break;
            case lockSafety:
                lockSafetyEnabled = prefs.getBoolean("lockSafety",
                        Boolean.parseBoolean(getString(R.string.defaultLockSafety)));
                if (lockSafetyEnabled) {
                    // A fresh list drops any lock times left from before.
                    lockTimestamps = new ArrayList<>(5);
                }
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Checked on every event, so the service never needs its own screen-state field kept in
        // sync.
        screenOn = powerManager.isScreenOn();

        if (event.sensor.getType() == Sensor.TYPE_GRAVITY ||
                event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // In device axes values[1] runs along the screen's long side and values[2] out of its
            // face, so a negative values[1] means top-down and a negative values[2] means
            // face-down.
            tiltXReading = event.values[1];
            tiltYReading = event.values[2];

            prevTiltedX = tiltedX;
            if (tiltXReading < -upsideDownThreshold) {
                tiltedX = true;
            } else if (tiltXReading >= -upsideDownThreshold) {
                tiltedX = false;
            }
            // The face-down state is only updated when face-down lock is on; otherwise tiltedY
            // keeps its last value and every use of it is gated by the same setting.
            if (AppPreferences.faceDownLock.getValue(this)) {
                prevTiltedY = tiltedY;
                if (tiltYReading < -tableThreshold) {
                    tiltedY = true;
                } else if (tiltYReading >= -tableThreshold) {
                    tiltedY = false;
                }
            }

            if (screenOn) {
                // Turning the phone back while a lock is pending cancels it, unless proximity is
                // registered and still covered.
                if (lockPending && AppPreferences.faceDownLock.getValue(this) && !tiltedY && !tiltedX) {
                    if (!proximityRegistered || !proximityClose) {
                        cancelLock();
                    }
                } else if ((AppPreferences.faceDownLock.getValue(this) && tiltedY && !prevTiltedY) ||
                        (tiltedX && !prevTiltedX) ||
                        aggressiveMode && (AppPreferences.faceDownLock.getValue(this) && tiltedY ||
                                tiltedX)) {
                    // Tilt locks on the rising edge only, except in aggressive mode, where any
                    // tilted reading posts again (postLock ignores repeats).
                    postLock();
                }
            } else {
                // With the screen off, tilting again drops a pending unlock, and leaving a tilt
                // posts one unless the sensor is still covered.
                if (unlockPending && (AppPreferences.faceDownLock.getValue(this) && tiltedY || tiltedX)) {
                    cancelUnlock();
                } else if ((AppPreferences.faceDownLock.getValue(this) && !tiltedY && prevTiltedY ||
                        !tiltedX && prevTiltedX) && (!proximityRegistered || !proximityClose)) {
                    postUnlock();
                }
            }
        } else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            proximityReading = event.values[0];
            prevProximityClose = proximityClose;
            // The threshold splits readings into covered and uncovered, and comparing with the
            // previous state gives edges.
            if (proximityReading < proximityThreshold) {
                proximityClose = true;
                AppUtils.log("Close");
            } else if (proximityReading >= proximityThreshold) {
                proximityClose = false;
                AppUtils.log("!Close");
            }

            // Inside the ignore window only the state above is updated, so the first reading after
            // registration becomes the baseline and not an edge.
            if (ignoreStartTime + AppPreferences.lockIgnore.getValue(this) > System.currentTimeMillis()) {
                AppUtils.log("Prox event canceled");
            } else if (screenOn) {
                // Uncovering with the screen on cancels the lock; wave-to-wake shows the toast for
                // 500 ms as feedback.
                if (!proximityClose && prevProximityClose) {
                    cancelLock();
                    if (AppPreferences.waveToWake.getValue(this)) {
                        waveToast.show();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.log("Waved to wake");
                                waveToast.cancel();
                            }
                        }, 500);
                    }
                } else if (proximityClose && !prevProximityClose) {
                    postLock();
                }
            } else {
                // With the screen off, covering drops a pending unlock and uncovering posts one.
                if (proximityClose && !prevProximityClose) {
                    cancelUnlock();
                } else if (!proximityClose && prevProximityClose) {
                    postUnlock();
                }
            }
        }
    }

    // Schedules a restart of the service after the task is swiped away
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // An alarm restarts this service 4 s later on elapsed time; ELAPSED_REALTIME doesn't wake
        // a sleeping device to fire.
        PendingIntent service = PendingIntent.getService(
                this,
                7,
                new Intent(getApplicationContext(), getClass()).setPackage(getPackageName()),
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 4000,
                service);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        // Removes all sensor listeners at once, whichever set was registered.
        sensorManager.unregisterListener(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                appOpsClass.getMethod("stopWatchingMode", Class.forName("android.app.AppOpsManager$OnOpChangedListener"))
                        .invoke(appOpsService, appOpsListener);
            } catch (Exception ignored) {
            }
        }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        // Drops pending lock, unlock and timeout-restore runnables, so none runs after the service
        // is gone.
        handler.removeCallbacksAndMessages(null);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        // commit writes synchronously so the final count survives the process ending.
        prefs.edit().putInt("lockNum", lockCount).commit();

        // Leaves foreground and reposts notification 2 built with false, only when it was shown
        // and admin rights are active.
        if (persistentNotificationEnabled && devicePolicyManager.isAdminActive(adminComponent)) {
            stopForeground(true);
            ((NotificationManager) getApplicationContext().getSystemService(
                    Context.NOTIFICATION_SERVICE)).notify(2, AppUtils.buildNotification(getApplicationContext(), false));
        }
        sendUpdateButtonsBroadcast();
        super.onDestroy();
    }

    /**
     * Screen on clears userPresent and arms the locking sensors. Screen off arms the unlocking
     * sensors, and under the alternate method it restores the timeout, ends the pending lock and
     * counts it for lock safety. User present, with lockscreen lock on, stops all sensors while
     * the phone is in use.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    userPresent = false;
                    applyLockingMode();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    userPresent = false;
                    applyUnlockingMode();
                    if (AppPreferences.useAlternateLockMethod.getValue(LockService.this)) {
                        AppUtils.log("Screen timeout reset");
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, originalScreenTimeout);
                        lockPending = false;
                        if (lockSafetyEnabled) {
                            checkTooManyLocks();
                        }
                    }
                    break;
                case Intent.ACTION_USER_PRESENT:
                    userPresent = true;
                    if (lockscreenLockEnabled) {
                        unregisterMotion();
                        unregisterProximity();
                    }
                    break;
            }
        }
    }

    // Handles AppOpsManager.OnOpChangedListener calls made through a dynamic proxy
    public class OpChangedHandler implements InvocationHandler {
        public void handleOpChanged(String op, String packageName) {
            // Its arguments are ignored; access is checked again from scratch.
            usageAccessGranted = AppUtils.hasUsageAccess(getApplicationContext());
            if (usageAccessGranted && !excludedApps.isEmpty()) {
                AppUtils.onUsageAccessGranted(LockService.this);
            } else if (!excludedApps.isEmpty()) {
                AppUtils.requestUsageAccess(getApplicationContext());
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                if (args != null && method.getName().equals("onOpChanged") && args[0] instanceof String && args[1] instanceof String) {
                    handleOpChanged((String) args[0], (String) args[1]);
                } else if (method.getName().equals("hashCode")) {
                    // The handler's own identity hash stands in for the proxy's.
                    return super.hashCode();
                } else if (method.getName().equals("equals")) {
                    return proxy == args[0];
                }
            } catch (Exception ignored) {
            }
            return null;
        }
    }
}
