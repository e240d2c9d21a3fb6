/*
 * Lets the user choose, in a dialog, which sensors lock and which unlock the phone, each as a code
 * from 0 to 3 stepped with back and forward buttons, plus whether motion is read from the
 * accelerometer or the gravity sensor. Going by the explanation texts, 0 means none, 1 proximity,
 * 2 motion and 3 both. onBindDialogView reads the saved codes and probes the device's sensors,
 * updateWarnings clamps the codes to what the device has, updateExplanation renders a code as a
 * label and a sentence, and onDialogClosed saves both codes and the motion choice on Save.
 */
package com.lorralia.pocketLock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

public class LockSelectionPreference extends DialogPreference implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Constructor for the LockSelectionPreference
     */
    public LockSelectionPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The codes live under their own keys, written in onDialogClosed, rather than under this
        // preference's key.
        setPersistent(false);
        setDialogLayoutResource(R.layout.lock_selection_preference);
        setDialogIcon(R.drawable.ic_launcher);
        setPositiveButtonText("Save");
        setNegativeButtonText(android.R.string.cancel);
    }
    
    /**
     * Branches are tested in order so only the first missing-sensor case applies; each clamps both
     * codes to values the device can serve, e.g. without a proximity sensor 1 and 3 become 2, and
     * without a usable motion sensor 2 and 3 become 1.
     */
    public void updateWarnings() {
        if(!hasProximitySensor && !hasGravitySensor && !hasAccelerometer) {
            sensorWarning.setText("Warning: your phone does not appear to have a proximity, gravity, or acceleration sensor");
            sensorWarning.setVisibility(View.VISIBLE);
            
            lockingSensor = 0;
            unlockingSensor = 0;
        } else if(!hasProximitySensor) {
            sensorWarning.setText("Warning: your phone does not appear to have a proximity sensor");
            sensorWarning.setVisibility(View.VISIBLE);
            
            if(lockingSensor == 1 || lockingSensor == 3) {
                lockingSensor = 2;
            }
            
            if(unlockingSensor == 1 || unlockingSensor == 3) {
                unlockingSensor = 2;
            }
        } else if(!hasGravitySensor && !hasAccelerometer) {
            sensorWarning.setText("Warning: your phone does not appear to have a gravity sensor or accelerometer");
            sensorWarning.setVisibility(View.VISIBLE);

            if(lockingSensor >= 2) {
                lockingSensor = 1;
            }
            
            if(unlockingSensor >= 2) {
                unlockingSensor = 1;
            }
        } else if(!hasGravitySensor && !useAccelerometer) {
            sensorWarning.setText("Warning: your phone does not appear to have a gravity sensor, please select accelerometer from the motion sensor drop-down");
            sensorWarning.setVisibility(View.VISIBLE);

            if(lockingSensor >= 2) {
                lockingSensor = 1;
            }
            
            if(unlockingSensor >= 2) {
                unlockingSensor = 1;
            }
        } else {
            sensorWarning.setVisibility(View.GONE);
        }
        
        // Both labels are refreshed because either code may have been changed above.
        updateExplanation(lockSelectorText);
        updateExplanation(unlockSelectorText);
    }
    
    /**
     * Picks the code by which label view was passed; a view matching neither keeps 4, which no
     * case handles, so nothing changes.
     */
    protected void updateExplanation(TextView textView) {
        int selectedSensor = 4;
        
        if(textView.equals(lockSelectorText)) {
            selectedSensor = lockingSensor;
        } else if(textView.equals(unlockSelectorText)) {
            selectedSensor = unlockingSensor;
        }

        // Case 0 uses a separate label for each side, while cases 1 to 3 share one label and
        // differ only in the sentence; cases 2 and 3 name the accelerometer or gravity sensor
        // according to useAccelerometer.
        switch(selectedSensor) {
            case 0:
                if(textView.equals(lockSelectorText)) {
                    textView.setText(R.string.textDoNotLock);
                    lockExplanation.setText(Html.fromHtml("Pocket Lock will <b>not lock</b> your phone"));
                } else if(textView.equals(unlockSelectorText)) {
                    textView.setText(R.string.textDoNotUnlock);
                    unlockExplanation.setText(Html.fromHtml("Pocket Lock will <b>not unlock</b> your phone"));
                }
                break;
            case 1:
                textView.setText(R.string.textProximity);
                
                if(textView.equals(lockSelectorText)) {
                    lockExplanation.setText(Html.fromHtml("Pocket Lock will lock your phone when the <b>proximity sensor</b> is covered"));
                } else if(textView.equals(unlockSelectorText)) {
                    unlockExplanation.setText(Html.fromHtml("Pocket Lock will unlock your phone when the <b>proximity sensor</b> is uncovered"));
                }
                    
                break;
            case 2:
                if(useAccelerometer) {
                    textView.setText(R.string.textAccelerometer);

                    if(textView.equals(lockSelectorText)) {
                        lockExplanation.setText(Html.fromHtml("Pocket Lock will lock your phone when the <b>accelerometer</b> detects the phone is upside down (or face down)"));
                    } else if(textView.equals(unlockSelectorText)) {
                        unlockExplanation.setText(Html.fromHtml("Pocket Lock will unlock your phone when the <b>accelerometer</b> detects the phone is not upside down (or face down)"));
                    }
                } else {
                    textView.setText(R.string.textGravity);

                    if(textView.equals(lockSelectorText)) {
                        lockExplanation.setText(Html.fromHtml("Pocket Lock will lock your phone when the <b>gravity sensor</b> detects the phone is upside down (or face down)"));
                    } else if(textView.equals(unlockSelectorText)) {
                        unlockExplanation.setText(Html.fromHtml("Pocket Lock will unlock your phone when the <b>gravity sensor</b> detects the phone is not upside down (or face down)"));
                    }
                }

                break;
            case 3:
                textView.setText(R.string.textBoth);
                
                if(useAccelerometer) {
                    if(textView.equals(lockSelectorText)) {
                        lockExplanation.setText(Html.fromHtml("Pocket Lock will lock your phone when the <b>the accelerometer or proximity sensor</b> detects the screen is covered or the phone is upside down (or face down)"));
                    } else if(textView.equals(unlockSelectorText)) {
                        unlockExplanation.setText(Html.fromHtml("Pocket Lock will unlock your phone when the <b>the accelerometer and proximity sensors</b> detect the screen is uncovered and the phone is not upside down (or face down)"));
                    }
                } else {
                    if(textView.equals(lockSelectorText)) {
                        lockExplanation.setText(Html.fromHtml("Pocket Lock will lock your phone when the <b>the gravity or proximity sensor</b> detects the screen is covered or the phone is upside down (or face down)"));
                    } else if(textView.equals(unlockSelectorText)) {
                        unlockExplanation.setText(Html.fromHtml("Pocket Lock will unlock your phone when the <b>the gravity and proximity sensors</b> detect the screen is uncovered and the phone is not upside down (or face down)"));
                    }
                }
                
                break;
        }
    }
    
    /**
     * Programmatically gets the views from the inflated dialog layout
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        
        // Codes are stored as strings in this preference's shared preferences, so they are parsed
        // here, with defaults taken from string resources.
        preferences = getSharedPreferences();
        
        lockingSensor = Integer.parseInt(preferences.getString("lockingSensor", getContext().getString(R.string.defaultLockingSensor)));
        unlockingSensor = Integer.parseInt(preferences.getString("unlockingSensor", getContext().getString(R.string.defaultUnlockingSensor)));

        lockBackButton = (ImageButton) view.findViewById(R.id.buttonLockSelectorBack);
        lockForwardButton = (ImageButton) view.findViewById(R.id.buttonLockSelectorForward);
        unlockBackButton = (ImageButton) view.findViewById(R.id.buttonUnlockSelectorBack);
        unlockForwardButton = (ImageButton) view.findViewById(R.id.buttonUnlockSelectorForward);
        lockSelectorText = (TextView) view.findViewById(R.id.textLockSelector);
        unlockSelectorText = (TextView) view.findViewById(R.id.textUnlockSelector);
        lockExplanation = (TextView) view.findViewById(R.id.textLockExplanation);
        unlockExplanation = (TextView) view.findViewById(R.id.textUnlockExplanation);
        sensorWarning = (TextView) view.findViewById(R.id.sensorWarning);
        gravityWarning = (TextView) view.findViewById(R.id.gravityWarning);
        motionSensorSpinner = (Spinner) view.findViewById(R.id.spinnerMotionSensor);
        
        lockBackButton.setOnClickListener(this);
        lockForwardButton.setOnClickListener(this);
        unlockBackButton.setOnClickListener(this);
        unlockForwardButton.setOnClickListener(this);
        
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        
        SharedPreferences advancedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A sensor counts as present when getDefaultSensor returns one of that type.
        hasGravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null;
        hasAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        // The motion choice is read from the default shared preferences, falling back to a boolean
        // string resource.
        useAccelerometer = (advancedPreferences.getBoolean("useAccelerometer", Boolean.parseBoolean(getContext().getString(R.string.defaultUseAccelerometer))));
        
        hasProximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
        
        ArrayAdapter<CharSequence> motionSensorAdapter = ArrayAdapter.createFromResource(getContext(), R.array.motionSensors, android.R.layout.simple_spinner_item);
        
        motionSensorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        motionSensorSpinner.setAdapter(motionSensorAdapter);
        motionSensorSpinner.setOnItemSelectedListener(this);
        // Position 0 is the accelerometer and any other the gravity sensor, matching
        // onItemSelected; since updateWarnings is called from onItemSelected here, the first
        // warning, clamping and explanation texts depend on the spinner reporting this selection.
        motionSensorSpinner.setSelection(useAccelerometer ? 0 : 1);
    }
    
    @Override
    public void onClick(View v) {
        // With none of the three sensors the buttons do nothing, and updateWarnings has already
        // set both codes to 0.
        if(hasProximitySensor || hasGravitySensor || hasAccelerometer) {
            switch(v.getId()) {
                case R.id.buttonLockSelectorBack:
                    if(lockingSensor > 0) {
                        // Without a usable motion sensor the only codes offered are 0 and 1, so
                        // back jumps to 0 and forward to 1; otherwise without proximity they are 0
                        // and 2; with everything present the code steps by one, e.g. 2 back gives
                        // 1.
                        if(!hasGravitySensor && (!hasAccelerometer || !useAccelerometer)) {
                            lockingSensor = 0;
                        } else if(!hasProximitySensor) {
                            lockingSensor = 0;
                        } else {
                            lockingSensor--;
                        }

                        updateExplanation(lockSelectorText);
                    }
                    
                    break;
                case R.id.buttonLockSelectorForward:
                    if(lockingSensor < 3) {
                        // Forward example: with no proximity sensor but a usable motion sensor, 0
                        // goes to 2 and 2 stays 2; with all sensors, 2 goes to 3 and 3 is held by
                        // the < 3 check.
                        if(!hasGravitySensor && (!hasAccelerometer || !useAccelerometer)) {
                            lockingSensor = 1;
                        } else if(!hasProximitySensor) {
                            lockingSensor = 2;
                        } else {
                            lockingSensor++;
                        }
                        
                        updateExplanation(lockSelectorText);
                    }
                    
                    break;
                case R.id.buttonUnlockSelectorBack:
                    // The same stepping rules as the locking buttons, applied to the unlocking
                    // code.
                    if(unlockingSensor > 0) {
                        if(!hasGravitySensor && (!hasAccelerometer || !useAccelerometer)) {
                            unlockingSensor = 0;
                        } else if(!hasProximitySensor) {
                            unlockingSensor = 0;
                        } else {
                            unlockingSensor--;
                        }
                        
                        updateExplanation(unlockSelectorText);
                    }
                    break;
                case R.id.buttonUnlockSelectorForward:
                    if(unlockingSensor < 3) {
                        if(!hasGravitySensor && (!hasAccelerometer || !useAccelerometer)) {
                            unlockingSensor = 1;
                        } else if(!hasProximitySensor) {
                            unlockingSensor = 2;
                        } else {
                            unlockingSensor++;
                        }

                        updateExplanation(unlockSelectorText);
                    }
                    break;
            }
        }
    }
    
    /**
     * Sets the persistent value of the preference
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            SharedPreferences.Editor editor = getEditor();
            
            editor.putString("lockingSensor", Integer.toString(lockingSensor));
            editor.putString("unlockingSensor", Integer.toString(unlockingSensor));
            editor.putBoolean("useAccelerometer", useAccelerometer);
            // commit writes synchronously; Cancel saves nothing, and the codes are read again on
            // the next bind.
            editor.commit();
        }
    }
    
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Changing the motion choice re-runs updateWarnings, which may clamp codes, e.g. choosing
        // gravity on a device without a gravity sensor turns 2 or 3 into 1; gravityWarning is
        // shown only for the gravity choice.
        switch(position) {
            case 0:
                useAccelerometer = true;
                updateWarnings();
                gravityWarning.setVisibility(View.GONE);
                
                break;
            default:
                useAccelerometer = false;
                updateWarnings();
                gravityWarning.setVisibility(View.VISIBLE);
                
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    /**
     * Adds a neutral button to allow the user to reset to defaults
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setNeutralButton("Default", this);
    }
    
    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // Done after super.showDialog because the button exists only once the dialog is shown; a
        // listener set on the Button itself replaces the builder's handler, which would close the
        // dialog on tap.
        Button neutralButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new DefaultSensorClickListener(this));
    }

    ImageButton lockBackButton;
    ImageButton lockForwardButton;
    ImageButton unlockBackButton;
    ImageButton unlockForwardButton;
    Spinner motionSensorSpinner;
    
    TextView lockSelectorText;
    TextView unlockSelectorText;
    TextView lockExplanation;
    TextView unlockExplanation;
    TextView sensorWarning;
    TextView gravityWarning;
    
    /**
     * Sensor codes 0 to 3, shared by the buttons, updateWarnings and updateExplanation.
     */
    int lockingSensor;
    int unlockingSensor;
    
    /**
     * Set on each bind from the sensor probe in onBindDialogView.
     */
    boolean hasProximitySensor;
    boolean hasGravitySensor;
    boolean hasAccelerometer;
    boolean useAccelerometer;
    
    SharedPreferences preferences;
}
