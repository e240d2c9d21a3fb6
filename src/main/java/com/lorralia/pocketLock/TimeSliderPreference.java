/*
 * Lets the user choose a millisecond value with a slider for one of three settings, picked by the
 * preference's android:key. On bind it loads texts, the maximum and the default for that key. It
 * then reads the persisted string value and sets up the slider. Each slider move updates the
 * stored field and the label. Save persists the value as a string. The neutral "Default" button
 * moves the slider back to the key's default without closing the dialog.
 */
package com.lorralia.pocketLock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class TimeSliderPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
	TextView explanationText;
	
	TextView warningText,
		currentTimeText,
		minTimeText,
		maxTimeText;
	SeekBar slider;
	
	SharedPreferences prefs;
	
	/**
	 * key is read once from the XML attributes in the constructor and chooses the resources in
	 * onBindDialogView and showDialog.
	 */
	String
		key,
		warning,
		explanation;
	
	/**
	 * All three values are in milliseconds, and maxValue is the slider's upper bound.
	 */
	int 
	maxValue,
	defaultValue,
		currentValue;
	
	public TimeSliderPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		
		setPersistent(true);
		setDialogLayoutResource(R.layout.time_slider_preference_layout);
		setDialogIcon(R.drawable.ic_launcher);
		setPositiveButtonText("Save");
		setNegativeButtonText(android.R.string.cancel);
		key = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
    }
	
	protected void onBindDialogView(View view){
		super.onBindDialogView(view);
		
		prefs = getSharedPreferences();
		
		// Each known key maps to its own explanation, warning, maximum and default strings. The
		// numbers are stored as string resources and parsed here.
		if(key.equals("lockDelay"))
		{
			explanation = getContext().getString(R.string.explanationLockDelay);
			warning = getContext().getString(R.string.warningLockDelay);
			maxValue = Integer.parseInt(getContext().getString(R.string.maxLockDelay));
			defaultValue = Integer.parseInt(getContext().getString(R.string.defaultLockDelay));
		}
		else if(key.equals("unlockDelay"))
		{
			explanation = getContext().getString(R.string.explanationUnlockDelay);
			warning = getContext().getString(R.string.warningUnlockDelay);
			maxValue = Integer.parseInt(getContext().getString(R.string.maxUnlockDelay));
			defaultValue = Integer.parseInt(getContext().getString(R.string.defaultUnlockDelay));
		}
		else if(key.equals("gravityRate"))
		{
			explanation = getContext().getString(R.string.explanationGravityRate);
			warning = getContext().getString(R.string.warningGravityRate);
			maxValue = Integer.parseInt(getContext().getString(R.string.maxGravityRate));
			defaultValue = Integer.parseInt(getContext().getString(R.string.defaultGravityRate));
		}

		// The value is persisted as a string, so it is parsed back. The key's default, turned to
		// text, is used when nothing is stored.
		currentValue = Integer.parseInt(getPersistedString(Integer.toString(defaultValue)));
		
		// Get controls
		explanationText = (TextView)view.findViewById(R.id.textTimerSliderExplanation);
		warningText = (TextView)view.findViewById(R.id.textTimerWarning);
		currentTimeText = (TextView)view.findViewById(R.id.textCurrentTime);
		minTimeText = (TextView)view.findViewById(R.id.textMinTime);
		maxTimeText = (TextView)view.findViewById(R.id.textMaxTime);
		slider = (SeekBar)view.findViewById(R.id.sliderTime);
		
		// Initialize and set texts
		explanationText.setText(explanation);
		warningText.setText(warning);
		// Shows milliseconds as seconds with three decimals, so 1500 gives "1.500 seconds".
		currentTimeText.setText(String.format("%.3f", (float)currentValue/1000) + " seconds");
		minTimeText.setText(Integer.toString(0) + "s");
		// Integer division drops the fraction, so a maximum of 2500 shows "2s".
		maxTimeText.setText(Integer.toString(maxValue/1000) + "s");
		
		// Set up slider
		slider.setMax(maxValue);
		slider.setProgress(currentValue);
		slider.setOnSeekBarChangeListener(this);
	}
	
	protected void onDialogClosed(boolean positiveResult){
		if(positiveResult)
		{
			persistString(String.valueOf(currentValue));
		}
	}
	
	@Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        
        // We use neutral to use it as the default button
        builder.setNeutralButton("Default", this);
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Called for both user drags and setProgress calls, so the Default button also updates
		// currentValue and the label through here.
		currentValue = progress;
		currentTimeText.setText(String.format("%.3f", (float)currentValue/1000) + " seconds");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Nothing
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Nothing
	}
	
	@Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);
		
		if(key.equals("lockDelay"))
		{
			defaultValue = Integer.parseInt(getContext().getString(R.string.defaultLockDelay));
		}
		else if(key.equals("unlockDelay"))
		{
			defaultValue = Integer.parseInt(getContext().getString(R.string.defaultUnlockDelay));
		}
		else if(key.equals("gravityRate"))
		{
			defaultValue = Integer.parseInt(getContext().getString(R.string.defaultGravityRate));
		}
		
		// The button exists only once super.showDialog has shown the dialog. Setting a
		// View.OnClickListener on it keeps a click from closing the dialog, and the value still
		// needs Save to persist.
		AlertDialog dialog = (AlertDialog) getDialog();
		Button defaultButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		defaultButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
	            slider.setProgress(defaultValue);
	        }
		});
	}
}
