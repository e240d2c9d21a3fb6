/*
 * Robolectric tests for MainActivity that stage the system before each launch and then check what
 * the activity starts, stops, shows or stores. The helpers fake sensors through the SensorManager
 * shadow, an active device admin through the DevicePolicyManager shadow, and LockService as
 * running through the ActivityManager shadow. A test then clicks views or menu items and reads the
 * results from Robolectric's records of started services, activities, toasts and dialogs, or from
 * preferences. The main looper runs paused, so any step whose effect is posted, such as dialog
 * button work, broadcasts or billing callbacks, needs idle() before the assertions can see it.
 */
package com.lorralia.pocketLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorralia.pocketLock.pref.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    /**
     * The component the activity must name in its device-admin request, and the one grantAdmin
     * marks active.
     */
    private ComponentName admin;

    @Before
    public void setUp() {
        // Rebuilt before each test, so every test gets fresh application state and shadows.
        app = RuntimeEnvironment.getApplication();
        admin = new ComponentName(app, MyAdmin.class);
    }

    private MainActivity launch(Intent intent) {
        // setup() runs the activity through create, start and resume, so its views and any launch
        // dialog exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity launchAfterChangeLog() {
        // With versionCode 1 stored, the activity shows no change-log dialog, so the first dialog
        // a test sees comes from its own action, and assertNull on the latest dialog can hold.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("versionCode", 1).commit();
        return launch(null);
    }

    /**
     * Each type adds one sensor to the shadow manager. A test that calls nothing here leaves no
     * sensors at all, which noSensorsAtAllTurnModesOff relies on.
     */
    private void addSensors(int... types) {
        for (int type : types) {
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
        }
    }

    private void grantAdmin() {
        // Makes isAdminActive(admin) true, so the power button starts the service without first
        // asking for admin rights.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
    }

    /**
     * The activity's running check sees only the list set here: one LockService entry when
     * running, otherwise an empty list. Stopping the service does not change this list, so tests
     * flip it by hand.
     */
    private void setServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, LockService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    private Intent nextStartedService() {
        // Pops the next recorded startService intent, or gives null when none is left. Two starts
        // in a row therefore need two calls.
        return shadowOf(app).getNextStartedService();
    }

    private AlertDialog latestDialog() {
        // The most recent dialog from any source, so it reflects whatever the last action opened.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void click(int button) {
        latestDialog().getButton(button).performClick();
        // Button listeners can post their work, so the looper is drained before the caller checks
        // results.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsMainScreenAndChangeLogOnce() {
        // The counter text is built from this stored count: 7 gives "Locks so far: 7".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("lockNum", 7).commit();
        MainActivity activity = launch(null);

        ImageButton powerButton = (ImageButton) activity.findViewById(R.id.buttonToggleService);
        // No service is running here, so the power button shows the dim padlock and the toggle is
        // off.
        assertEquals(R.drawable.ic_padlock_button_dim, shadowOf(powerButton.getDrawable()).getCreatedFromResId());
        assertFalse(((ToggleButton) activity.findViewById(R.id.buttonServiceToggle2)).isChecked());
        assertEquals("Locks so far: 7", ((TextView) activity.findViewById(R.id.textCounter)).getText().toString());
        AlertDialog changeLog = latestDialog();
        assertTrue(changeLog.isShowing());
        // Compares only the first five characters, so the rest of the change log can change
        // without breaking the test.
        assertEquals("1.0: ", shadowOf(changeLog).getMessage().toString().substring(0, 5));

        // A second launch reuses the same preferences, which now mark the log as seen. No new
        // dialog appears, so the latest dialog is still the same object.
        launch(null);
        assertSame(changeLog, latestDialog());
    }

    @Test
    public void powerButtonAndToggleStartLockingWithDeviceAdmin() {
        grantAdmin();
        // With both proximity and gravity present, no sensor warning appears and the click starts
        // the service at once.
        addSensors(Sensor.TYPE_PROXIMITY, Sensor.TYPE_GRAVITY);
        MainActivity activity = launchAfterChangeLog();

        activity.findViewById(R.id.buttonToggleService).performClick();
        assertEquals(LockService.class.getName(), nextStartedService().getComponent().getClassName());
        assertEquals("Pocket Lock started", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());

        // The earlier start was already popped, so this checks a second, separate start made by
        // the toggle.
        activity.findViewById(R.id.buttonServiceToggle2).performClick();
        assertEquals(LockService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void missingSensorsShowDialogWhoseGotItRewritesModes() {
        grantAdmin();
        // Gravity alone: the dialog gives the onlyGravity text, and its positive button stores 2
        // for both modes before starting the service. 2 is also the value the sensor dialog in
        // PrefsActivityTest saves for Gravity.
        addSensors(Sensor.TYPE_GRAVITY);
        MainActivity activity = launchAfterChangeLog();

        activity.findViewById(R.id.buttonToggleService).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("Uh-oh!", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.onlyGravity), shadowOf(dialog).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, (int) AppPreferences.lockingSensor.getValue(app));
        assertEquals(2, (int) AppPreferences.unlockingSensor.getValue(app));
        assertEquals(LockService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void noSensorsAtAllTurnModesOff() {
        grantAdmin();
        // No addSensors call, so the shadow manager has no sensors. The dialog uses the noSensors
        // text and writes 0 to both modes.
        MainActivity activity = launchAfterChangeLog();

        activity.findViewById(R.id.buttonToggleService).performClick();
        assertEquals(app.getString(R.string.noSensors), shadowOf(latestDialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, (int) AppPreferences.lockingSensor.getValue(app));
        assertEquals(0, (int) AppPreferences.unlockingSensor.getValue(app));
    }

    @Test
    public void withoutDeviceAdminTheRequestsAnswerDecides() {
        // No grantAdmin here, so the click asks for admin rights with request code 1 instead of
        // starting the service.
        addSensors(Sensor.TYPE_PROXIMITY, Sensor.TYPE_GRAVITY);
        MainActivity activity = launchAfterChangeLog();

        activity.findViewById(R.id.buttonToggleService).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.deviceAdminPrompt),
                request.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        assertNull(nextStartedService());

        // receiveResult feeds onActivityResult. A cancel only gives a toast and starts nothing.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Device admin not enabled", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedService());

        // The shadow still reports no active admin, so the service start here follows from
        // RESULT_OK alone.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(LockService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void buttonsFollowTheServiceAndStopIt() {
        // Set before the build, so the first button refresh during setup already sees the service
        // running.
        setServiceRunning(true);
        // The controller is kept so the test can pause and resume this same activity later.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.buttonServiceToggle2);
        assertTrue(toggle.isChecked());
        assertEquals(R.drawable.ic_padlock_button, shadowOf(((ImageButton) activity.findViewById(R.id.buttonToggleService))
                .getDrawable()).getCreatedFromResId());

        // While the service is listed as running, the power button stops it instead of starting
        // it.
        activity.findViewById(R.id.buttonToggleService).performClick();
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Pocket Lock stopped", ShadowToast.getTextOfLatestToast());

        setServiceRunning(false);
        // This broadcast makes the activity re-read the running state. idle() lets the receiver
        // run.
        app.sendBroadcast(new Intent("com.lorralia.pocketLock:UPDATE_BUTTONS"));
        idle();
        assertFalse(toggle.isChecked());

        setServiceRunning(true);
        // Resuming refreshes the buttons too, so the toggle follows the running list set just
        // before.
        controller.pause().resume();
        assertTrue(toggle.isChecked());

        // Started with the updateButtons extra, as the older toggle receiver does
        activity = launch(new Intent(app, MainActivity.class).putExtra("updateButtons", true));
        assertTrue(((ToggleButton) activity.findViewById(R.id.buttonServiceToggle2)).isChecked());
    }

    @Test
    public void uninstallDropsAdminAndOpensUninstallScreen() {
        // An admin is granted first so the test can show that uninstalling removes it.
        grantAdmin();
        MainActivity activity = launchAfterChangeLog();

        activity.findViewById(R.id.uninstallButton).performClick();
        // The uninstall button stops the service, removes the admin, and opens the system
        // uninstall screen for the app's own package.
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(admin));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.lorralia.pocketLock", intent.getDataString());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity activity = launchAfterChangeLog();

        // Each getNextStartedActivity pops one record, so each check sees the start from the click
        // just before it.
        shadowOf(activity).clickMenuItem(R.id.itemPreferences);
        assertEquals(PrefsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.diagnostics);
        assertEquals(Diagnostics.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.itemFAQ);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.feedback);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Feedback starts a chooser. The SENDTO intent sits inside it as EXTRA_INTENT.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).clickMenuItem(R.id.storeLink);
        assertEquals("market://details?id=com.lorralia.pocketLock", shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.fullChangeLog);
        assertEquals(app.getString(R.string.titleFullChangeLog), shadowOf(latestDialog()).getTitle().toString());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.consume).isVisible());
    }

    @Test
    public void proUpgradeThroughUnpaidBillingLeavesProOff() {
        // The billing client here owns no purchases, and its purchase flow ends as
        // BILLING_UNAVAILABLE.
        MainActivity activity = launchAfterChangeLog();

        shadowOf(activity).clickMenuItem(R.id.appProUpgrade);
        // Runs the posted billing setup callback before the upgrade dialog is read.
        idle();
        assertEquals("Get Pro upgrade", shadowOf(latestDialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.proUpgradeFailed), ShadowToast.getTextOfLatestToast());

        Intent buyPro = new Intent(app, MainActivity.class).putExtra("buyPro", true);
        // The buyPro extra makes the new activity open the upgrade dialog on launch, and idle()
        // runs its posted billing work.
        activity = launch(buyPro);
        idle();
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.purchaseVerifyFailed), ShadowToast.getTextOfLatestToast());
        // Neither path completes a purchase, so pro stays false and the upgrade item stays in the
        // menu.
        assertFalse(AppPreferences.pro.getValue(app));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.appProUpgrade).isVisible());
    }

    @Test
    public void storedProHidesTheUpgradeItem() {
        // Stored before launch, so the menu is built with pro already on.
        AppPreferences.pro.set(app, true);
        MainActivity activity = launchAfterChangeLog();
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.appProUpgrade).isVisible());
    }

    @Test
    public void lockSafetyDialogAndUsageAccessRequest() {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification with id 0 so the test can see the dialog's positive button cancel
        // it.
        notificationManager.notify(0, new Notification());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("versionCode", 1).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("lockSafety", true)).setup();

        assertEquals("Anti-brick protection", shadowOf(latestDialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(notificationManager).getNotification(0));

        // newIntent reaches the running activity through onNewIntent. The usageStats extra sends
        // the user to the usage access settings.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("usageStats", true));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
