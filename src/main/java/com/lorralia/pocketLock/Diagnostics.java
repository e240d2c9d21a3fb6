/*
 * Shows a diagnostics screen with the OS version and phone model, live readings and rated power
 * draw of the proximity, gravity, accelerometer and light sensors, lock thresholds worked out from
 * the saved angle preferences, and the current locking preferences. onCreate binds the views,
 * looks up the four default sensors and registers this activity as their listener. onSensorChanged
 * then writes each reading into its text view. Listening stops in onPause and starts again in
 * onResume, so readings only change while the screen is in front. A button locks the device at
 * once, but only while the app's admin component is active.
 */
package com.lorralia.pocketLock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorralia.pocketLock.pref.AppPreferences;

/**
 * Listens to sensor events itself, so one onSensorChanged serves all four sensors and a single
 * unregisterListener(this) stops them all.
 */
public class Diagnostics extends Activity implements SensorEventListener {

    /**
     * These fields are filled by ButterKnife.bind in onCreate and stay null until then, so no view
     * may be touched before that call.
     */
    @BindView(R.id.textAndroidVersion) TextView textAndroidVersion;
    @BindView(R.id.textPhoneModel) TextView textPhoneModel;
    @BindView(R.id.textProximityValue) TextView textProximityValue;
    @BindView(R.id.textProximityPower) TextView textProximityPower;
    @BindView(R.id.textGravityValue) TextView textGravityValue;
    @BindView(R.id.textGravityPower) TextView textGravityPower;
    @BindView(R.id.textAccelerationValue) TextView textAccelerationValue;
    @BindView(R.id.textAccelerationPower) TextView textAccelerationPower;
    @BindView(R.id.textUpsideDownLockThreshold) TextView textUpsideDownLockThreshold;
    @BindView(R.id.textTableLockThreshold) TextView textTableLockThreshold;
    @BindView(R.id.textLightValue) TextView textLightValue;
    @BindView(R.id.textLightPower) TextView textLightPower;
    @BindView(R.id.textLockMethod) TextView textLockMethod;
    @BindView(R.id.textDelays) TextView textDelays;
    @BindView(R.id.textUsageStats) TextView textUsageStats;
    @BindView(R.id.buttonLockScreen) Button buttonLockScreen;
    @BindView(R.id.buttonGib) Button buttonGivePro;

    SensorManager sensorManager;
    /**
     * getDefaultSensor returns null for a sensor the device lacks, so any of these may be null.
     * The Registered flags record whether listening actually began.
     */
    Sensor proximitySensor, gravitySensor, accelerometerSensor, lightSensor;
    boolean proximityRegistered, gravityRegistered, accelerometerRegistered, lightRegistered;

    /**
     * Registers all four sensors at normal rate and keeps each result. registerListener returns
     * false for a missing sensor, and a false flag then keeps that sensor's power line from being
     * filled in. Called from onCreate and again from onResume after onPause dropped every
     * registration.
     */
    public void registerSensors() {
        proximityRegistered = sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        gravityRegistered = sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        accelerometerRegistered = sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        lightRegistered = sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);
        // Must follow setContentView, because binding looks the ids up in the layout that call
        // sets.
        ButterKnife.bind(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // The sensor fields must be assigned before this call, since registerSensors reads them.
        registerSensors();

        // Display Android version and phone model
        textAndroidVersion.setText(getString(R.string.os_version, Build.VERSION.RELEASE));
        textPhoneModel.setText(getString(R.string.phone_model, Build.MODEL));

        // Display all sensor data
        if(proximityRegistered)
            textProximityPower.setText(getString(R.string.prox_power_usage, proximitySensor.getPower()));
        // As with proximity above, power is read only after a successful registration, which keeps
        // getPower off a null sensor; a missing sensor leaves the layout's own text.
        if(gravityRegistered)
            textGravityPower.setText(getString(R.string.grav_power_usage, gravitySensor.getPower()));
        if(accelerometerRegistered)
            textAccelerationPower.setText(getString(R.string.accel_power_usage, accelerometerSensor.getPower()));

        // Angles are stored as strings. Integer.parseInt throws NumberFormatException if the
        // stored text is not a whole number, and the int result widens to float for the
        // trigonometry below.
        float upsideDownAngle =
                Integer.parseInt(prefs.getString("upsideDownLockAngle",
                        getString(R.string.defaultUpsideDownLockAngle)));
        float tableAngle =
                Integer.parseInt(prefs.getString("tableLockAngle",
                        getString(R.string.defaultTableLockAngle)));

        // Converts degrees to radians and scales the sine by 9.8, the pull of gravity in m/s². For
        // example, 30 degrees gives sin(π/6) × 9.8 = 0.5 × 9.8 = 4.9.
        float upsideDownThreshold = (float) (Math.sin(upsideDownAngle / 180f * (float) Math.PI) * 9.8);
        float tableThreshold = (float) (Math.sin((tableAngle / 180f) * (float) Math.PI) * 9.8);

        // Each threshold is shown next to the angle it came from, so the format takes the float
        // threshold first and the angle second.
        textUpsideDownLockThreshold.setText(getString(R.string.upside_down_thresh,
                upsideDownThreshold, upsideDownAngle));
        textTableLockThreshold.setText(getString(R.string.table_thresh,
                tableThreshold, tableAngle));

        if(lightRegistered)
            textLightPower.setText(getString(R.string.light_power_usage, lightSensor.getPower()));


        // Display locking method and all related prefs
        textLockMethod.setText(getString(R.string.lock_method,
                prefs.getBoolean("useAccelerometer",
                        Boolean.parseBoolean(getString(R.string.defaultUseAccelerometer))),
                AppPreferences.lockingSensor.getValue(this),
                AppPreferences.unlockingSensor.getValue(this),
                prefs.getBoolean("aggressiveMode",
                        Boolean.parseBoolean(getString(R.string.defaultAggressiveMode))),
                prefs.getBoolean("faceDownLock",
                        Boolean.parseBoolean(getString(R.string.defaultFaceDownLock))),
                prefs.getBoolean("lockSafety",
                        Boolean.parseBoolean(getString(R.string.defaultLockSafety))))
        );

        // The delays are shown as the raw stored strings, without parsing.
        textDelays.setText(getString(R.string.delays,
                prefs.getString("lockDelay", getString(R.string.defaultLockDelay)),
                prefs.getString("unlockDelay", getString(R.string.defaultUnlockDelay))));

        // Usage-stats access is checked only on Lollipop and later; on older systems the view
        // keeps its layout text.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            textUsageStats.setText(getString(R.string.usage_stats, AppUtils.hasUsageAccess(this)));

        // Declared final so the click listener below can capture it.
        final DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // lockNow is allowed only while this admin component is active, which is why the click
        // handler checks isAdminActive first.
        final ComponentName adminComponent = new ComponentName(this, MyAdmin.class);

        buttonLockScreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (devicePolicyManager.isAdminActive(adminComponent)) {
                    devicePolicyManager.lockNow();
                } else {
                    AppUtils.showToast(Diagnostics.this, "Unable to lock due to device manager");
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // One call removes this listener from all four sensors, so none keep reporting while the
        // screen is hidden.
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Restores the registrations that onPause removed.
        registerSensors();
        super.onResume();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are told apart by sensor type. Proximity and light report one value in values[0],
        // while gravity and acceleration report x, y and z in values[0] to values[2]. Events
        // arrive on the main thread, so views can be set directly.
        if(event.sensor.getType() == Sensor.TYPE_PROXIMITY)
            textProximityValue.setText(getString(R.string.prox_val, event.values[0]));
        if(event.sensor.getType() == Sensor.TYPE_GRAVITY)
            textGravityValue.setText(getString(R.string.grav_val,
                    event.values[0], event.values[1], event.values[2]));
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            textAccelerationValue.setText(getString(R.string.accel_val,
                    event.values[0], event.values[1], event.values[2]));
        if(event.sensor.getType() == Sensor.TYPE_LIGHT)
            textLightValue.setText(getString(R.string.light_val, event.values[0]));
    }

    /**
     * Accuracy changes are ignored; only the raw values are shown.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

}
