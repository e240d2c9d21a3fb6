/*
 * Schedules two daily switches, one at the "off" time and one at the "on" time, each with its own
 * enable switch and 12-hour time picker. onBindDialogView loads six shared-preference values into
 * fields (defaults 22:00 off and 06:00 on, both disabled), and switch and picker clicks change
 * only these fields. On Save, onDialogClosed commits them and tells NightModeScheduler to schedule
 * the next occurrence of each enabled time or cancel each disabled one. Without pro, opening shows
 * an upgrade prompt instead of the dialog.
 */
package com.lorralia.pocketLock.pref;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorralia.pocketLock.MainActivity;
import com.lorralia.pocketLock.R;

import java.util.Calendar;
import java.util.Locale;

public class NightModePreference extends DialogPreference implements View.OnClickListener {

    private SharedPreferences prefs;
    private TextView offTimeText, onTimeText;
    private TimePickerDialog offTimePicker, onTimePicker;
    private Switch nightOffSwitch, nightOnSwitch;
    private NightModeScheduler scheduler;
    private boolean nightOffEnabled, nightOnEnabled;
    /**
     * Hours are 0–23 as TimePickerDialog reports them; minutes are 0–59.
     */
    private int onHour, onMinute, offHour, offMinute;

    public NightModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        setDialogLayoutResource(R.layout.night_mode_preference_layout);
        setDialogIcon(R.drawable.ic_launcher);
        setPositiveButtonText("Save");
    }

    public void updateOffTimeText() {
        String amPm = "AM";
        if (offHour >= 12)
            amPm = "PM";
        // Converts 24-hour time to 12-hour text: hour 0 shows "12:00 AM", hour 12 shows "12:00
        // PM", and hour 13 with minute 5 shows "01:05 PM".
        offTimeText.setText(String.format(Locale.US, "%02d:%02d %s", (offHour%12 == 0)? 12 : offHour%12, offMinute, amPm));
    }

    public void updateOnTimeText() {
        String amPm = "AM";
        if (onHour >= 12)
            amPm = "PM";
        // Same conversion as updateOffTimeText, for the on time.
        onTimeText.setText(String.format(Locale.US, "%02d:%02d %s", (onHour%12 == 0)? 12 : onHour%12, onMinute, amPm));
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // bind views
        prefs = getSharedPreferences();
        scheduler = new NightModeScheduler(getContext());
        nightOffEnabled = prefs.getBoolean("nightOff", false);
        nightOnEnabled = prefs.getBoolean("nightOn", false);
        offHour = prefs.getInt("offHour", 22);
        offMinute = prefs.getInt("offMinute", 0);
        onHour = prefs.getInt("onHour", 6);
        onMinute = prefs.getInt("onMinute", 0);

        nightOffSwitch = (Switch) view.findViewById(R.id.switchNightOff);
        nightOnSwitch = (Switch) view.findViewById(R.id.switchNightOn);
        offTimeText = (TextView) view.findViewById(R.id.timeOffPicker);
        onTimeText = (TextView) view.findViewById(R.id.timeOnPicker);

        nightOffSwitch.setChecked(nightOffEnabled);
        nightOnSwitch.setChecked(nightOnEnabled);
        updateOffTimeText();
        updateOnTimeText();

        // The last argument false asks for a 12-hour picker; the chosen time updates only the
        // fields and the label until Save.
        offTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                offHour = hourOfDay;
                offMinute = minute;
                updateOffTimeText();
            }
        }, offHour, offMinute, false);
        onTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                onHour = hourOfDay;
                onMinute = minute;
                updateOnTimeText();
            }
        }, onHour, onMinute, false);
        // One listener serves all four views; onClick tells them apart by ID.
        nightOnSwitch.setOnClickListener(this);
        nightOffSwitch.setOnClickListener(this);
        offTimeText.setOnClickListener(this);
        onTimeText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.switchNightOff:
                // The switch has already toggled by the time the click is delivered, so isChecked
                // gives the new state.
                nightOffEnabled = nightOffSwitch.isChecked();
                break;
            case R.id.timeOffPicker:
                offTimePicker.show();
                break;
            case R.id.switchNightOn:
                nightOnEnabled = nightOnSwitch.isChecked();
                break;
            case R.id.timeOnPicker:
                onTimePicker.show();
                break;
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // commit writes synchronously, so the values are stored before the alarms below are
            // set.
            prefs.edit()
                    .putBoolean("nightOff", nightOffEnabled)
                    .putBoolean("nightOn", nightOnEnabled)
                    .putInt("offHour", offHour)
                    .putInt("offMinute", offMinute)
                    .putInt("onHour", onHour)
                    .putInt("onMinute", onMinute)
                    .commit();
            if (nightOffEnabled) {
                // Takes today at the chosen hour and minute, and moves to tomorrow if that is not
                // after now. Example: at 23:00 an off time of 22:00 schedules 22:00 tomorrow,
                // while 23:30 schedules today.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, offHour);
                calendar.set(Calendar.MINUTE, offMinute);
                if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                scheduler.scheduleOffAlarm(calendar.getTimeInMillis());
            } else {
                scheduler.cancelOffAlarm();
            }
            // Same next-occurrence rule as above, for the on time.
            if (nightOnEnabled) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, onHour);
                calendar.set(Calendar.MINUTE, onMinute);
                if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                scheduler.scheduleOnAlarm(calendar.getTimeInMillis());
            } else {
                scheduler.cancelOnAlarm();
            }
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog is reached only with pro, so onBindDialogView and the save logic never
        // run otherwise.
        if (AppPreferences.pro.isEnabled(getContext())) {
            super.showDialog(state);
        } else {
            new AlertDialog.Builder(getContext())
                    .setTitle("Get Pro upgrade?")
                    .setMessage(R.string.night_mode_upgrade)
                    .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens MainActivity with the buyPro extra; NEW_TASK lets the start
                            // work from a non-Activity context, and SINGLE_TOP reuses an instance
                            // already on top.
                            Intent intent = new Intent(getContext(), MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("buyPro", true);
                            getContext().startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
