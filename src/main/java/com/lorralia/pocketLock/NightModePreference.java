/*
 * Edits two daily night-mode schedules, an "off" time and an "on" time, each with its own switch,
 * inside a dialog. The settings load from the private "nightModePrefs" file when the dialog view
 * is bound and live in the fields while the user edits them. Switch clicks and the two time
 * pickers change only those fields. When Save is pressed, the values are written back and a daily
 * repeating alarm broadcast to MyBroadcastReceiver is set or cancelled for each schedule.
 * showDialog can stack an upgrade alert over the dialog that dismisses it.
 */
package com.lorralia.pocketLock;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Fields hold the working copy of the settings between onBindDialogView and onDialogClosed, so the
 * click handlers and picker callbacks share them.
 */
public class NightModePreference extends DialogPreference implements View.OnClickListener {

	// Settings
	boolean
		nightOff,
		nightOn;
	
	/**
	 * Hours are in 24-hour form, 0 to 23, as both the stored defaults and TimePickerDialog use.
	 */
	int
		offHour,
		offMinute,
		onHour,
		onMinute;
	
	// Controls
	TextView
		offTimeText,
		onTimeText;
	Switch
		offSwitch,
		onSwitch;
	TimePickerDialog
		offTimePicker,
		onTimePicker;
	
	// Misc
	SharedPreferences prefs;
	AlarmManager alarmManager;
	
	public NightModePreference(Context context, AttributeSet attrs){
		super(context, attrs);
		
		// The preference stores no value under its own key; onDialogClosed writes its own set of
		// keys into a separate preferences file.
		setPersistent(false);
		setDialogLayoutResource(R.layout.night_mode_preference_layout);
		setDialogIcon(R.drawable.ic_launcher);
		setPositiveButtonText("Save");
	}
	
	public void updateOffTimeText()
	{
		// Converts the 24-hour value to 12-hour text: offHour 22 gives "10:00 PM", and offHour 0
		// gives 12 because 0 % 12 is 0, so "12:00 AM".
		String amPm = offHour >= 12 ? "PM" : "AM";
		offTimeText.setText(String.format("%02d:%02d %s", offHour % 12 == 0 ? 12 : offHour % 12, offMinute, amPm));
	}
	
	public void updateOnTimeText()
	{
		String amPm = onHour >= 12 ? "PM" : "AM";
		onTimeText.setText(String.format("%02d:%02d %s", onHour % 12 == 0 ? 12 : onHour % 12, onMinute, amPm));
	}
	
	protected void onBindDialogView(View view){
		super.onBindDialogView(view);
		
		// Settings live in their own private file rather than the default preferences, so they are
		// read here by name on every bind.
		prefs = getContext().getSharedPreferences("nightModePrefs", Context.MODE_PRIVATE);
		
		// Get controls
		offSwitch = (Switch)view.findViewById(R.id.switchNightOff);
		onSwitch = (Switch)view.findViewById(R.id.switchNightOn);
		offTimeText = (TextView)view.findViewById(R.id.timeOffPicker);
		onTimeText = (TextView)view.findViewById(R.id.timeOnPicker);
		
		// Get settings and store them
		nightOff = prefs.getBoolean("nightOff", false);
		nightOn = prefs.getBoolean("nightOn", false);
		
		// Unsaved settings default to off at 22:00 and on at 06:00, with both switches unchecked.
		offHour = prefs.getInt("offHour", 22);
		offMinute = prefs.getInt("offMinute", 0);
		onHour = prefs.getInt("onHour", 6);
		onMinute = prefs.getInt("onMinute", 0);
		
		// Initialize and set texts
		offSwitch.setChecked(nightOff);
		onSwitch.setChecked(nightOn);

		updateOffTimeText();
		updateOnTimeText();
		
		// Time picker dialogs that update the texts once a time is chosen
		offTimePicker = new TimePickerDialog(
				getContext(),
				new OnTimeSetListener(){
					public void onTimeSet(TimePicker view, int hour, int minute)
					{
						offHour = hour;
						offMinute = minute;
						updateOffTimeText();
					}
				},
				offHour, offMinute, false);
		
		onTimePicker = new TimePickerDialog(
				getContext(),
				new OnTimeSetListener(){
					public void onTimeSet(TimePicker view, int hour, int minute)
					{
						onHour = hour;
						onMinute = minute;
						updateOnTimeText();
					}
				},
				onHour, onMinute, false);

		// Enable click listeners
		onSwitch.setOnClickListener(this);
		offSwitch.setOnClickListener(this);
		offTimeText.setOnClickListener(this);
		onTimeText.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// A switch's click fires after it has toggled, so isChecked() already gives the new state
		// that is copied into the field.
		switch(v.getId())
		{
			case R.id.switchNightOff:
				nightOff = offSwitch.isChecked();
				break;
			case R.id.switchNightOn:
				nightOn = onSwitch.isChecked();
				break;
			case R.id.timeOffPicker:
				offTimePicker.show();
				break;
			case R.id.timeOnPicker:
				onTimePicker.show();
				break;
		}
	}

	/**
	 * A cancelled or dismissed dialog skips this block, so edits made since the bind are discarded
	 * and the next bind reloads the saved values.
	 */
	protected void onDialogClosed(boolean positiveResult){
		if(positiveResult){
			// Store the settings
			Editor editor = prefs.edit();
			
			editor.putBoolean("nightOff", nightOff);
			editor.putBoolean("nightOn", nightOn);
			editor.putInt("offHour", offHour);
			editor.putInt("offMinute", offMinute);
			editor.putInt("onHour", onHour);
			editor.putInt("onMinute", onMinute);
			
			editor.apply();
			
			// Reset alarms
			alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
			
			// The two broadcasts differ only in request code, 5 for off and 6 for on, and in the
			// "nightMode" extra, 2 or 1. The fixed codes mean each save reaches the same
			// PendingIntent again, so setRepeating replaces the earlier alarm and cancel removes
			// it.
			Intent turnOffIntent = new Intent(getContext(), MyBroadcastReceiver.class);
			turnOffIntent.putExtra("nightMode", 2);
			PendingIntent pendingIntentOff = PendingIntent.getBroadcast(getContext(), 5, turnOffIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent turnOnIntent = new Intent(getContext(), MyBroadcastReceiver.class);
			turnOnIntent.putExtra("nightMode", 1);
			PendingIntent pendingIntentOn = PendingIntent.getBroadcast(getContext(), 6, turnOnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			if(this.nightOff)
			{
				// Builds today's date at the chosen hour and minute. The seconds and milliseconds
				// keep the current time's values.
				Calendar now = Calendar.getInstance();
			    now.setTimeInMillis(System.currentTimeMillis());
			    now.set(Calendar.HOUR_OF_DAY, offHour);
			    now.set(Calendar.MINUTE, offMinute);
			    // If that moment is now or already past, the first alarm goes to tomorrow. For
			    // example, a save at 23:00 with an off time of 22:00 first fires at 22:00 the next
			    // day.
			    if(now.getTimeInMillis() <= System.currentTimeMillis())
			    {
			    	now.add(Calendar.DAY_OF_MONTH, 1);
			    }
			    
				// RTC_WAKEUP fires on wall-clock time even while the device sleeps, and then
				// repeats every INTERVAL_DAY.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntentOff);
			}
			else
			{
				alarmManager.cancel(pendingIntentOff);
			}
			
			if(this.nightOn)
			{
				Calendar now = Calendar.getInstance();
			    now.setTimeInMillis(System.currentTimeMillis());
			    now.set(Calendar.HOUR_OF_DAY, onHour);
			    now.set(Calendar.MINUTE, onMinute);
			    if(now.getTimeInMillis() <= System.currentTimeMillis())
			    {
			    	now.add(Calendar.DAY_OF_MONTH, 1);
			    }
			    
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntentOn);
			}
			else
			{
				alarmManager.cancel(pendingIntentOn);
			}
		}
	}

	@Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);
		
		// The upgrade flag is read from the default shared preferences, not from the night-mode
		// file.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		// Does not have pro version
		if(!sharedPrefs.getBoolean("isPro", false))
		{
			// Show the upgrade alert and close the dialog
			new AlertDialog.Builder(getContext())
			.setTitle("Get Pro upgrade?")
			.setMessage("To use Night Mode, get the Pro upgrade for Pocket Lock. Tap Upgrade to get the Pro upgrade or restore a previous purchase. Thanks for supporting Pocket Lock and its lone developer!")
			.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
			    // Every button and a cancel all dismiss the preference dialog that
			    // super.showDialog just opened, so night mode can't be edited while "isPro" is
			    // false.
			    public void onClick(DialogInterface dialog, int which) {
			    	getDialog().dismiss();
			    }
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	getDialog().dismiss();
			    }
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					getDialog().dismiss();
				}
			})
			.show();
		}
	}
}
