/*
 * Robolectric tests for PrefsActivity that open each preference dialog the way a tap does, drive
 * its controls and buttons, and then check what is stored. open() builds a fresh activity each
 * time, keeps it in the activity field, clicks the preference's row through the screen's root
 * adapter, and returns that preference's dialog. Results are read from the default
 * SharedPreferences or through AppPreferences, which read the same store, so each test also checks
 * that the two views agree. Shadows supply sensors, alarms, installed packages and app-ops modes,
 * and the main looper is drained after every click so posted work has run before the checks.
 */
package com.lorralia.pocketLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorralia.pocketLock.pref.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    private Application app;
    /**
     * The store the dialogs write to and AppPreferences reads from. The final test shows number
     * settings held as strings here come back as ints there.
     */
    private SharedPreferences prefs;
    /**
     * Replaced by every open() call, so it always holds the screen of the last dialog opened.
     */
    private PrefsActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void addSensors(int... types) {
        for (int type : types) {
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
        }
    }

    // Opens the screen and taps the preference's row, as the user does
    private Dialog open(String key) {
        activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        // The key must name a DialogPreference, or this cast throws.
        DialogPreference preference = (DialogPreference) screen.findPreference(key);
        ListAdapter adapter = screen.getRootAdapter();
        // Finds the preference's row position and clicks that position, the same route a user tap
        // takes.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                screen.onItemClick(activity.getListView(), null, i, i);
            }
        }
        idle();
        // Null when the preference opened no dialog of its own, as nightMode does without pro.
        return preference.getDialog();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    private String text(Dialog dialog, int id) {
        // The id must be a TextView inside the dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void sensorDialogStepsModesAndSavesThem() {
        addSensors(Sensor.TYPE_PROXIMITY, Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER);
        Dialog dialog = open("lockSelection");
        // With all three sensors present, the lock side starts at Both, the value 3 that the reset
        // later saves.
        assertEquals(app.getString(R.string.textBoth), text(dialog, R.id.textLockSelector));

        // One step back from Both gives Gravity, saved as 2. On the unlock side, forward then back
        // twice is a net one step back, ending at Proximity, saved as 1.
        dialog.findViewById(R.id.buttonLockSelectorBack).performClick();
        assertEquals(app.getString(R.string.textGravity), text(dialog, R.id.textLockSelector));
        dialog.findViewById(R.id.buttonUnlockSelectorForward).performClick();
        dialog.findViewById(R.id.buttonUnlockSelectorBack).performClick();
        dialog.findViewById(R.id.buttonUnlockSelectorBack).performClick();
        assertEquals(app.getString(R.string.textProximity), text(dialog, R.id.textUnlockSelector));
        ((Spinner) dialog.findViewById(R.id.spinnerMotionSensor)).setSelection(0);
        idle();
        assertEquals(app.getString(R.string.textAccelerometer), text(dialog, R.id.textLockSelector));

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, (int) AppPreferences.lockingSensor.getValue(app));
        assertEquals(1, (int) AppPreferences.unlockingSensor.getValue(app));
        assertTrue(prefs.getBoolean("useAccelerometer", false));

        dialog = open("lockSelection");
        // On a fresh dialog the neutral button resets the lock side to Both, and saving then
        // stores 3.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.textBoth), text(dialog, R.id.textLockSelector));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, (int) AppPreferences.lockingSensor.getValue(app));
    }

    @Test
    public void sensorDialogWithoutProximityWarnsAndKeepsServableModes() {
        addSensors(Sensor.TYPE_GRAVITY);
        Dialog dialog = open("lockSelection");
        // With only gravity present, the warning shows and the lock side cannot move off Gravity.
        // Both modes save as 2.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.sensorWarning).getVisibility());
        assertEquals(app.getString(R.string.textGravity), text(dialog, R.id.textLockSelector));
        dialog.findViewById(R.id.buttonLockSelectorForward).performClick();
        assertEquals(app.getString(R.string.textGravity), text(dialog, R.id.textLockSelector));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, (int) AppPreferences.lockingSensor.getValue(app));
        assertEquals(2, (int) AppPreferences.unlockingSensor.getValue(app));
    }

    @Test
    public void angleDialogsShowRangesWarnAndSave() {
        Dialog dialog = open("upsideDownLockAngle");
        assertEquals("90°", text(dialog, R.id.textMinAngle));
        assertEquals("180°", text(dialog, R.id.textMaxAngle));
        assertEquals("120°", text(dialog, R.id.textCurrentAngle));
        SeekBar slider = (SeekBar) dialog.findViewById(R.id.sliderAngle);
        // The shown angle is the minimum plus the progress: 90 + 85 = 175°, high enough to show
        // the warning. Reset puts the progress back at 30, which is 120°.
        slider.setProgress(85);
        assertEquals("175°", text(dialog, R.id.textCurrentAngle));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.textAngleWarning).getVisibility());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(30, slider.getProgress());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.textAngleWarning).getVisibility());
        slider.setProgress(45);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Progress 45 is stored as "45" here, while the table dialog below stores progress 20 as
        // "60", which is 40 + 20.
        assertEquals("45", prefs.getString("upsideDownLockAngle", null));

        dialog = open("tableLockAngle");
        assertEquals("40°", text(dialog, R.id.textMinAngle));
        assertEquals("90°", text(dialog, R.id.textMaxAngle));
        assertEquals("70°", text(dialog, R.id.textCurrentAngle));
        ((SeekBar) dialog.findViewById(R.id.sliderAngle)).setProgress(20);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("60", prefs.getString("tableLockAngle", null));
    }

    @Test
    public void sliderDialogsWarnResetAndSaveWhatTheServiceReads() {
        Dialog dialog = open("lockDelay");
        // Progress counts milliseconds: the reset value 1000 is shown as "1.000 seconds", on a 5 s
        // scale.
        assertEquals("1.000 seconds", text(dialog, R.id.textCurrentTime));
        assertEquals("5s", text(dialog, R.id.textMaxTime));
        SeekBar slider = (SeekBar) dialog.findViewById(R.id.sliderTime);
        slider.setProgress(300);
        // Progress 300, a 300 ms delay, shows the timer warning. Reset to 1000 hides it again.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.textTimerWarning).getVisibility());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1000, slider.getProgress());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.textTimerWarning).getVisibility());
        slider.setProgress(800);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(800, (int) AppPreferences.lockDelay.getValue(app));

        // The three other timer dialogs share the layout and differ only in the explanation text.
        // Each stores its progress as a string under its own key.
        String[] keys = {"unlockDelay", "lockIgnore", "gravityRate"};
        int[] explanations = {R.string.explanationUnlockDelay, R.string.explanationLockIgnore, R.string.explanationGravityRate};
        for (int i = 0; i < keys.length; i++) {
            dialog = open(keys[i]);
            assertEquals(app.getString(explanations[i]), text(dialog, R.id.textTimerSliderExplanation));
            ((SeekBar) dialog.findViewById(R.id.sliderTime)).setProgress(250);
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            assertEquals("250", prefs.getString(keys[i], null));
        }
        // AppPreferences parses the stored "250" back to the int 250.
        assertEquals(250, (int) AppPreferences.unlockDelay.getValue(app));
        assertEquals(250, (int) AppPreferences.lockIgnore.getValue(app));
    }

    @Test
    public void nightModeUpsellsWithoutProAndSchedulesAlarmsWithPro() {
        // Without pro there is no preference dialog, only an upsell whose positive button opens
        // MainActivity with buyPro.
        assertNull(open("nightMode"));
        AlertDialog upsell = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Get Pro upgrade?", shadowOf(upsell).getTitle().toString());
        click(upsell, AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("buyPro", false));

        AppPreferences.pro.set(app, true);
        // Off at midnight, a time already past today: the first alarm is tomorrow's
        prefs.edit().putInt("offHour", 0).commit();
        Dialog dialog = open("nightMode");
        // Turning both switches on sets two alarms. The second round below turns them off again.
        dialog.findViewById(R.id.switchNightOff).performClick();
        dialog.findViewById(R.id.switchNightOn).performClick();
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
            // Each alarm targets MyBroadcastReceiver. Its nightMode extra picks the key that holds
            // its trigger time: 2 means nightModeOff, anything else nightModeOn.
            Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals("com.lorralia.pocketLock.receiver.MyBroadcastReceiver", alarmIntent.getComponent().getClassName());
            assertEquals(alarm.getTriggerAtMs(), prefs.getLong(alarmIntent.getIntExtra("nightMode", 0) == 2 ? "nightModeOff" : "nightModeOn", 0));
        }

        dialog = open("nightMode");
        dialog.findViewById(R.id.switchNightOff).performClick();
        dialog.findViewById(R.id.switchNightOn).performClick();
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Switching both off cancels the alarms and stores -1 as the off time.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(-1L, prefs.getLong("nightModeOff", 0));
    }

    @Test
    public void olderNightModeDialogAlsoSchedulesTheNextOccurrence() {
        AppPreferences.pro.set(app, true);
        // The older preference reads its own nightModePrefs file, so its settings are seeded there
        // and not in the default store.
        app.getSharedPreferences("nightModePrefs", Context.MODE_PRIVATE).edit().putBoolean("nightOff", true).putInt("offHour", 0).commit();
        activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        NightModePreference older = new NightModePreference(activity, null);
        // Added to the screen so it is attached before performClick shows its dialog.
        activity.getPreferenceScreen().addPreference(older);
        older.performClick(activity.getPreferenceScreen());
        click(older.getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs()
                > System.currentTimeMillis());
    }

    /**
     * Registers a package with a MAIN/LAUNCHER activity, so a query for launchable apps includes
     * it.
     */
    private void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName;
        PackageManager packageManager = app.getPackageManager();
        shadowOf(packageManager).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(packageManager).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(main, filter);
    }

    private int clickApp(ListView list, String packageName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // List items must be ApplicationInfo. The row is matched by package name, and the
            // click goes through the list as a tap would.
            if (((ApplicationInfo) list.getAdapter().getItem(i)).packageName.equals(packageName)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return i;
            }
        }
        // Fails the test when the package has no row.
        throw new AssertionError(packageName + " not listed");
    }

    @Test
    public void excludedAppsOneFreeMoreWithProThenUsageAccess() {
        // Runs AsyncTask work inline, so the app list is filled before its count is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Usage stats access stays at its default mode, so saving the selection goes on to the
        // usage access settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        installApp("com.example.game");
        installApp("com.example.maps");
        Dialog dialog = open("appSelector");
        ListView list = (ListView) dialog.findViewById(R.id.appListView);
        assertEquals(3, list.getAdapter().getCount());

        clickApp(list, "com.example.game");
        // Without pro only one app may be picked. The second pick brings up the upsell, and only
        // the first pick is saved.
        clickApp(list, "com.example.maps");
        assertEquals("Get Pro upgrade?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.singleton("com.example.game"), prefs.getStringSet("excludedApps", null));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // With pro the second app is added, and the earlier pick stays in the saved set.
        AppPreferences.pro.set(app, true);
        dialog = open("appSelector");
        list = (ListView) dialog.findViewById(R.id.appListView);
        clickApp(list, "com.example.maps");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(new HashSet<>(List.of("com.example.game", "com.example.maps")), prefs.getStringSet("excludedApps", null));
    }

    @Test
    public void plainSettingsAreOnTheScreenWithTheDefaultsTheCodeReads() {
        activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        String[] booleans = {"lockscreenLock", "persistentNotification", "aggressiveMode", "lockSafety", "startOnBoot",
                app.getString(R.string.keyLowBatteryOff), "alarmLock", "rotateLock", "phoneLock", "faceDownLock",
                "waveToWake", "useAlternateLockMethod"};
        // These defaults come from string resources or AppPreferences, read before the XML
        // defaults are written, and startOnBoot is taken as true.
        boolean[] codeDefaults = {
                Boolean.parseBoolean(app.getString(R.string.defaultLockscreenLock)),
                Boolean.parseBoolean(app.getString(R.string.defaultPersistentNotification)),
                Boolean.parseBoolean(app.getString(R.string.defaultAggressiveMode)),
                Boolean.parseBoolean(app.getString(R.string.defaultLockSafety)),
                true,
                Boolean.parseBoolean(app.getString(R.string.defaultLowBatteryOff)),
                AppPreferences.alarmLock.getValue(app), AppPreferences.rotateLock.getValue(app),
                AppPreferences.phoneLock.getValue(app), AppPreferences.faceDownLock.getValue(app),
                AppPreferences.waveToWake.getValue(app), AppPreferences.useAlternateLockMethod.getValue(app)};
        int lockSound = AppPreferences.lockSound.getValue(app);
        int unlockSound = AppPreferences.unlockSound.getValue(app);

        // Writes the defaults from prefs.xml into the store. Reading each key back with the
        // opposite value as fallback means that a key with no XML default, or an XML default that
        // differs from the code's, fails the test.
        PreferenceManager.setDefaultValues(app, R.xml.prefs, false);
        for (int i = 0; i < booleans.length; i++) {
            assertTrue(booleans[i], activity.findPreference(booleans[i]) instanceof CheckBoxPreference);
            assertEquals(booleans[i], codeDefaults[i], prefs.getBoolean(booleans[i], !codeDefaults[i]));
        }
        assertTrue(activity.findPreference("lockSound") instanceof ListPreference);
        // Writing the XML defaults must not change what AppPreferences returns for the sounds.
        assertEquals(lockSound, (int) AppPreferences.lockSound.getValue(app));
        assertEquals(unlockSound, (int) AppPreferences.unlockSound.getValue(app));
        // The XML defaults must not write the isPro key.
        assertFalse(prefs.contains("isPro"));
    }
}
