/*
 * Runs the app's main screen. It starts and stops the locking service, asks for device admin
 * rights before locking, keeps the power button, the toggle and the lock counter in step with the
 * service, and handles the in-app Pro upgrade. Clicks go through onClick, which either starts
 * locking at once or sends the admin request, whose answer returns in onActivityResult. Billing
 * goes through connectBilling, and both the purchase and the restore paths end in verifyPurchases,
 * which stores the Pro flag. A receiver, registered only between onResume and onPause, refreshes
 * the buttons when an UPDATE_BUTTONS broadcast arrives.
 */
package com.lorralia.pocketLock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.lorralia.pocketLock.pref.AppPreferences;

import java.io.IOException;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener, BillingClientStateListener, PurchasesUpdatedListener {

    ToggleButton serviceToggle;
    Button uninstallButton;
    ImageButton powerButton;
    TextView counterText, proText;

    /**
     * Replaced on each connectBilling call and null until the first one, which is why onDestroy
     * checks it.
     */
    BillingClient billingClient;
    SharedPreferences prefs;
    ComponentName adminComponent;
    DevicePolicyManager devicePolicyManager;
    ChangeLogDialogs changeLogDialogs;
    private BroadcastReceiver uiUpdateReceiver;
    NotificationManager notificationManager;
    /**
     * Mirrors whether LockService was running at the last updateButtons call; the power button
     * uses it to choose between start and stop.
     */
    boolean locked;
    static boolean isActive;
    int lockCount;

    /**
     * Returns true at the first purchase whose sku is upgrade and whose signature checks out
     * against the app key. Before returning it saves the Pro flag, shows the Pro text and rebuilds
     * the menu; later purchases are not looked at. An IOException on one purchase is logged and
     * the loop moves on. An empty list gives false and changes nothing.
     */
    private boolean verifyPurchases(List<Purchase> purchases) {
        String key = AppUtils.getPublicKey("upgrade")
                .replace(new String(new byte[]{0x20}), new String(new byte[]{}));

        for (Purchase purchase : purchases) {
            try {
                if (purchase.getSku().equals("upgrade") &&
                        PurchaseVerifier.verifyPurchase(key, purchase.getOriginalJson(), purchase.getSignature())) {
                    AppUtils.log("Pro activated");
                    AppPreferences.pro.set(MainActivity.this, true);
                    AppUtils.showToast(MainActivity.this, getString(R.string.proVerified));
                    proText.setVisibility(View.VISIBLE);
                    // Makes the system call onCreateOptionsMenu again, which now hides the upgrade
                    // item.
                    invalidateOptionsMenu();
                    return true;
                }
            } catch (IOException e) {
                AppUtils.log("Unable to verify purchase due to IOException");
            }
        }
        return false;
    }

    private void updateButtons() {
        // Asks for the running state afresh instead of trusting the locked field, then stores it
        // so the next power-button click acts on the real state.
        boolean isLocked = AppUtils.isServiceRunning(this);
        powerButton.setImageResource(
                isLocked
                ? R.drawable.ic_padlock_button
                : R.drawable.ic_padlock_button_dim);
        locked = isLocked;
        serviceToggle.setChecked(isLocked);
    }

    private boolean hasProPurchase() {
        // Reads the in-app purchases the billing client already knows about. The && skips
        // verification unless the query returned OK, so a failed query counts as no Pro.
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
        return result.getResponseCode() == BillingClient.BillingResponse.OK
                && verifyPurchases(result.getPurchasesList());
    }

    @Override
    public void onBillingServiceDisconnected() {
        AppUtils.log("Billing service disconnected");
    }

    @Override
    public void onBillingSetupFinished(int billingResponseCode) {
        AppUtils.log("MainActivity: onBillingSetupFinished");
        // Runs once the connection from connectBilling is up. A failed setup only shows a toast. A
        // successful setup with a verified purchase needs nothing more, since verifyPurchases has
        // already stored Pro; only success without one shows the upgrade dialog.
        if (billingResponseCode != BillingClient.BillingResponse.OK) {
            AppUtils.log("Billing setup failed");
            AppUtils.showToast(MainActivity.this,
                    "In-app purchasing unavailable, please try again later");
        } else if (!hasProPurchase()) {
            DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Upgrade opens the purchase screen, and its outcome arrives in
                            // onPurchasesUpdated because connectBilling made this activity the
                            // purchases listener. Restore runs the query again and shows a toast
                            // only if no verified purchase turns up.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                BillingFlowParams.Builder builder = new BillingFlowParams.Builder()
                                        .setSku("upgrade").setType(BillingClient.SkuType.INAPP);
                                billingClient.launchBillingFlow(MainActivity.this, builder.build());
                            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                                if (!hasProPurchase()) {
                                    AppUtils.log("Pro not verified");
                                    AppUtils.showToast(MainActivity.this,
                                            getString(R.string.purchaseVerifyFailed));
                                }
                            }
                        }
                    };

            new AlertDialog.Builder(this)
                    .setTitle("Get Pro upgrade")
                    .setIcon(R.drawable.ic_launcher)
                    .setMessage(R.string.proPitchMessage)
                    .setPositiveButton("Upgrade", onClickListener)
                    .setNeutralButton("Restore", onClickListener)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        AppUtils.log("Purchases updated");
        // Any non-OK code, or a null list, ends in the failure toast. An OK list with no valid
        // upgrade purchase returns quietly.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            verifyPurchases(purchases);
        } else {
            AppUtils.showToast(MainActivity.this, getString(R.string.proUpgradeFailed));
        }
    }

    /**
     * Builds a new client on each call. Purchase updates always go to this activity, while setup
     * results go to the given listener: the activity itself for the upgrade paths, or the one-off
     * listener of the consume item.
     */
    public void connectBilling(BillingClientStateListener listener) {
        billingClient = new BillingClient.Builder(this)
                .setListener(MainActivity.this)
                .build();
        billingClient.startConnection(listener);
    }

    /**
     * Stops locking, gives up device admin, then opens the system uninstall screen for this
     * package. Android will not uninstall an app that is still an active device admin, which is
     * why admin is removed first.
     */
    public void uninstall() {
        stopLocking();
        if (devicePolicyManager.isAdminActive(adminComponent))
        // remove if we are an admin
        {
            devicePolicyManager.removeActiveAdmin(adminComponent);
        }
        // if still an admin, remove again and wait a tick before uninstalling
        try {
            if (devicePolicyManager.isAdminActive(adminComponent)) {
                devicePolicyManager.removeActiveAdmin(adminComponent);
                // Blocks the calling thread, the UI thread when reached from a click, for 500 ms
                // before the uninstall screen starts.
                Thread.sleep(500);
            }
        } catch (InterruptedException ex) {
            // ignoring the exception and hoping for the best
        }
        // The package: scheme tells ACTION_DELETE which app to remove, here this one by its own
        // package name.
        Uri uninstallIntentUri = Uri.parse("package:" + this.getPackageName());
        Intent intent = new Intent(Intent.ACTION_DELETE, uninstallIntentUri);
        startActivity(intent);
    }

    /**
     * Compares the sensors the device has with the chosen locking and unlocking sensor values, and
     * shows at most one dialog that rewrites those settings to ones the device supports. Branches
     * are tried in order, so only the first mismatch is reported. The rewrites show that values 1
     * and 3 need proximity, and values 2 and up need gravity or an accelerometer. show() does not
     * wait, so the service starts and the toast appears in every case before the user answers; the
     * new settings apply only when Got it is tapped.
     */
    protected void startLocking() {
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        boolean gravityPresent = (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null);
        boolean accelerometerPresent =
                (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
        boolean useAccelerometer = prefs.getBoolean("useAccelerometer",
                Boolean.parseBoolean(getString(R.string.defaultUseAccelerometer)));
        boolean proximityPresent = (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null);
        final int lockingSensorValue = AppPreferences.lockingSensor.getValue(this);
        final int unlockingSensorValue = AppPreferences.unlockingSensor.getValue(this);

        // Example: a device with only a proximity sensor and a locking value of 3 skips this
        // branch and takes the next one, which rewrites 3 to 1.
        if (!proximityPresent && !gravityPresent && !accelerometerPresent) {
            // No usable sensors at all. Reset to defaults
            new AlertDialog.Builder(this).setTitle("Uh-oh!").setMessage(R.string.noSensors)
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = prefs.edit();
                            AppPreferences.lockingSensor.set(MainActivity.this, 0);
                            AppPreferences.unlockingSensor.set(MainActivity.this, 0);
                            editor.commit();
                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();
        } else if (!gravityPresent && !accelerometerPresent
                && (lockingSensorValue >= 2 || unlockingSensorValue >= 2)) {
            // Gravity and accelerometer are both not present, choose proximity instead
            new AlertDialog.Builder(this)
                    .setTitle("Uh-oh!").setMessage(R.string.onlyProximity)
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (lockingSensorValue >= 2) {
                                AppPreferences.lockingSensor.set(MainActivity.this, 1);
                            }
                            if (unlockingSensorValue >= 2) {
                                AppPreferences.unlockingSensor.set(MainActivity.this, 1);
                            }
                            editor.commit();
                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();
        } else if (!proximityPresent
                && (lockingSensorValue == 1 || lockingSensorValue == 3
                || unlockingSensorValue == 1 || unlockingSensorValue == 3)) {
            // Proximity is not present, choose gravity instead
            new AlertDialog.Builder(this)
                    .setTitle("Uh-oh!")
                    .setMessage(R.string.onlyGravity)
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Both 1 and 3 become 2 here. Reaching this branch means gravity or an
                            // accelerometer exists, since with both missing one of the branches
                            // above would have matched.
                            if (lockingSensorValue == 1 || lockingSensorValue == 3) {
                                AppPreferences.lockingSensor.set(MainActivity.this, 2);
                            }
                            if (unlockingSensorValue == 1 || unlockingSensorValue == 3) {
                                AppPreferences.unlockingSensor.set(MainActivity.this, 2);
                            }
                            editor.commit();
                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();
        } else if (!gravityPresent && !useAccelerometer)
        {
            // Gravity sensor is not present, enable the use of accelerometer
            new AlertDialog.Builder(this)
                    .setTitle("Uh-oh!")
                    .setMessage(R.string.onlyAccelerometer)
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Writes the same useAccelerometer key that startLocking and
                            // Diagnostics read.
                            editor.putBoolean("useAccelerometer", true);
                            editor.commit();
                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();
        }
        startService(new Intent(MainActivity.this, LockService.class));
        AppUtils.showToast(MainActivity.this, "Pocket Lock started");
        notificationManager.cancel(1);
    }

    protected void stopLocking() {
        stopService(new Intent(MainActivity.this, LockService.class));
        AppUtils.showToast(MainActivity.this, "Pocket Lock stopped");
    }

    /**
     * Shown when MainActivity is opened with the lockSafety extra; confirming only clears
     * notification 0.
     */
    public void showLockSafetyDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Anti-brick protection")
                .setIcon(R.drawable.ic_launcher)
                .setMessage(R.string.lockSafetyMessage)
                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Just cancel the notification
                        notificationManager.cancel(0);
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See if this came from a click from the device admin intent
        if (requestCode == 1) {
            // Request code 1 is the one onClick uses for the device-admin prompt, so an approved
            // prompt goes straight on to startLocking. Other codes are ignored.
            if (resultCode == Activity.RESULT_OK) {
                AppUtils.showToast(MainActivity.this, "Device admin enabled");
                startLocking();
            } else {
                AppUtils.showToast(MainActivity.this, "Device admin not enabled");
            }
        }
    }

    @Override
    public void onClick(View v) {
        boolean start;
        switch (v.getId()) {
            case R.id.buttonToggleService:
                // The image button has no checked state, so it flips based on locked, as last set
                // by updateButtons.
                start = !locked;
                break;
            case R.id.buttonServiceToggle2:
                // A ToggleButton has already flipped its checked state when the click arrives, so
                // the new state says whether to start.
                ToggleButton toggle = (ToggleButton) v;
                start = toggle.isChecked();
                break;
            case R.id.uninstallButton:
                // Returns early, skipping the counter refresh below.
                uninstall();
                return;
            default:
                start = true;
        }

        if (start) {
            // Locking needs active admin rights. Without them the system prompt is shown, and
            // startLocking waits for its answer in onActivityResult.
            if (devicePolicyManager.isAdminActive(adminComponent)) {
                startLocking();
            } else {
                // If we reach here, device admin is not currently enabled
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        getString(R.string.deviceAdminPrompt));
                startActivityForResult(intent, 1);
            }
        } else {
            stopLocking();
        }

        // Update lock counter
        lockCount = prefs.getInt("lockNum", 0);
        // The count is read from the lockNum preference each time, and is 0 if it was never
        // written.
        counterText.setText(getString(R.string.lockCounter, lockCount));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three extras are checked in a fixed order and only the first true one acts.
        boolean shouldUpdateButtons = getIntent().getBooleanExtra("updateButtons", false);
        boolean buyPro = getIntent().getBooleanExtra("buyPro", false);
        boolean lockSafety = getIntent().getBooleanExtra("lockSafety", false);
        if (shouldUpdateButtons) {
            // onResume updates the buttons, once the layout and the fields below are set up
        } else if (buyPro) {
            // startConnection reports back asynchronously, so onBillingSetupFinished runs only
            // after this method has finished.
            connectBilling(MainActivity.this);
        } else if (lockSafety) {
            showLockSafetyDialog();
        }
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, MyAdmin.class);
        setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        proText = (TextView) findViewById(R.id.textPro);

        powerButton = (ImageButton) findViewById(R.id.buttonToggleService);
        powerButton.setOnClickListener(this);
        serviceToggle = (ToggleButton) findViewById(R.id.buttonServiceToggle2);
        serviceToggle.setOnClickListener(this);
        uninstallButton = (Button) findViewById(R.id.uninstallButton);
        uninstallButton.setOnClickListener(this);

        // Load preferences on first start
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

        // Check for changelog
        changeLogDialogs = new ChangeLogDialogs(this);
        if (changeLogDialogs.shouldShowChangeLog())
        {
            changeLogDialogs.getChangeLogDialog().show();
        }

        // Instantiate receiver for updating the service toggle button
        uiUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main thread, and only while registered between onResume and onPause,
                // so it may touch the buttons directly.
                updateButtons();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Hide Pro upgrade button
        if (AppPreferences.pro.getValue(this)) {
            // Once Pro is stored the upgrade item is hidden; verifyPurchases makes this run again
            // through invalidateOptionsMenu.
            menu.findItem(R.id.appProUpgrade).setVisible(false);
        }
        MenuItem consume = menu.findItem(R.id.consume);
        consume.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (billingClient != null) {
            // Ends only the client from the latest connectBilling call, since each call replaces
            // the field.
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles extras on a new intent delivered to this running activity; only usageStats is
        // checked here, not the extras that onCreate reads.
        if (intent.getBooleanExtra("usageStats", false)) {
            AppUtils.requestUsageAccess(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.itemPreferences:
                startActivity(new Intent(MainActivity.this, PrefsActivity.class));
                break;
            case R.id.itemFAQ:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://faq.example/")));
                break;
            case R.id.appProUpgrade:
                connectBilling(MainActivity.this);
                break;
            case R.id.fullChangeLog:
                changeLogDialogs.getFullChangeLogDialog().show();
                break;
            case R.id.feedback:
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "feedback@app.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "[Pocket Lock] Feedback");
                startActivity(Intent.createChooser(intent, "Send feedback email..."));
                break;
            case R.id.storeLink:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.lorralia.pocketLock"));
                startActivity(intent);
                break;
            case R.id.diagnostics:
                startActivity(new Intent(MainActivity.this, Diagnostics.class));
                break;
            case R.id.consume:
                // Removes every in-app purchase. After setup it queries purchases and consumes
                // each one asynchronously, then clears the Pro flag at once without waiting for
                // the consume results.
                connectBilling(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int billingResponseCode) {
                        // right here we don't care if the user has a purchase or not
                        // just consume it!
                        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
                        // The purchase list is used only when both the setup code and the query's
                        // own response code are OK.
                        if (billingResponseCode == BillingClient.BillingResponse.OK
                                && result.getResponseCode() == BillingClient.BillingResponse.OK) {
                            for (Purchase purchase : result.getPurchasesList()) {
                                ConsumeResponseListener listener = new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(String purchaseToken, int responseCode) {
                                        AppUtils.log("Purchase consumed");
                                    }
                                };
                                billingClient.consumeAsync(purchase.getPurchaseToken(), listener);
                            }
                            // Runs even when the purchase list was empty, so the Pro flag is
                            // cleared on any successful query.
                            AppPreferences.pro.set(MainActivity.this, false);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        AppUtils.log("Billing service disconnected");
                    }
                });
                break;
            default:
                break;
        }
        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    @Override
    protected void onPause() {
        // Pairs with the registerReceiver call at the end of onResume, so the receiver is
        // registered only while the activity is in front.
        unregisterReceiver(uiUpdateReceiver);
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        updateButtons();
        // Rereads the lockNum preference so the counter is current each time the screen returns.
        lockCount = prefs.getInt("lockNum", 0);
        // Looked up here rather than in onCreate; onClick relies on the first onResume having set
        // it.
        counterText = (TextView) findViewById(R.id.textCounter);
        counterText.setText(getString(R.string.lockCounter, lockCount));
        // If the user has bought the app, remove the Pro badge
        proText.setVisibility(prefs.getBoolean("isPro", false) ? View.GONE : View.VISIBLE);
        // Registered last, after the buttons are already in step, and only for the UPDATE_BUTTONS
        // action.
        registerReceiver(uiUpdateReceiver, new IntentFilter("com.lorralia.pocketLock:UPDATE_BUTTONS"));
    }
}
