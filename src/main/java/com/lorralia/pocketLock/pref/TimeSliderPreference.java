/*
 * Lets the user choose a millisecond duration on a slider and saves it as a string. The
 * android:key attribute picks one of four settings, each with its own explanation, warning text,
 * maximum, warning threshold and default read from string resources. The slider callback keeps
 * time, the seconds label and the warning in step; Save persists time, and a neutral Default
 * button sets the slider to defaultTime.
 */
package com.lorralia.pocketLock.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorralia.pocketLock.R;

public class TimeSliderPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    @BindView(R.id.textTimerSliderExplanation)
    TextView textTimerSliderExplanation;
    @BindView(R.id.textTimerWarning)
    TextView textTimerWarning;
    @BindView(R.id.textCurrentTime)
    TextView textCurrentTime;
    @BindView(R.id.textMinTime)
    TextView textMinTime;
    @BindView(R.id.textMaxTime)
    TextView textMaxTime;
    @BindView(R.id.sliderTime)
    SeekBar sliderTime;
    /**
     * All values are in milliseconds; the slider position is the time itself, in the range 0 to
     * maxTime.
     */
    private int maxTime, defaultTime, time, warningThreshold;
    private String explanation, warning, key;

    public TimeSliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(true);
        setDialogLayoutResource(R.layout.time_slider_preference_layout);
        setDialogIcon(R.drawable.ic_launcher);
        setPositiveButtonText("Save");
        setNegativeButtonText(android.R.string.cancel);
        //noinspection ConstantConditions
        key = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // bind views
        ButterKnife.bind(this, view);

        // An unknown key leaves these fields at 0 or null.
        switch (key) {
            case "lockDelay":
                explanation = getContext().getString(R.string.explanationLockDelay);
                warning = getContext().getString(R.string.warningLockDelay);
                maxTime = Integer.parseInt(getContext().getString(R.string.maxLockDelay));
                // The warning shows below the threshold: 600 ms here, 200 ms for unlockDelay and
                // lockIgnore, and 100 ms for gravityRate.
                warningThreshold = 600;
                defaultTime = Integer.parseInt(getContext()
                        .getString(R.string.defaultLockDelay));
                break;
            case "unlockDelay":
                explanation = getContext().getString(R.string.explanationUnlockDelay);
                warning = getContext().getString(R.string.warningUnlockDelay);
                maxTime = Integer.parseInt(getContext().getString(R.string.maxUnlockDelay));
                warningThreshold = 200;
                defaultTime = Integer.parseInt(getContext()
                        .getString(R.string.defaultUnlockDelay));
                break;
            case "lockIgnore":
                explanation = getContext().getString(R.string.explanationLockIgnore);
                warning = getContext().getString(R.string.warningLockIgnore);
                maxTime = Integer.parseInt(getContext().getString(R.string.maxLockIgnore));
                warningThreshold = 200;
                defaultTime = Integer.parseInt(getContext().getString(R.string.defaultLockIgnore));
                break;
            case "gravityRate":
                explanation = getContext().getString(R.string.explanationGravityRate);
                warning = getContext().getString(R.string.warningGravityRate);
                maxTime = Integer.parseInt(getContext().getString(R.string.maxGravityRate));
                warningThreshold = 100;
                defaultTime = Integer.parseInt(getContext().getString(R.string.defaultGravityRate));
                break;
        }

        // Falls back to defaultTime when nothing is saved yet.
        time = Integer.parseInt(getPersistedString(Integer.toString(defaultTime)));
        textTimerSliderExplanation.setText(explanation);
        textTimerWarning.setText(warning);
        // Shown in seconds: 1500 ms passes 1.5 to the precise_seconds format.
        textCurrentTime.setText(getContext().getString(R.string.precise_seconds, time / 1000f));
        // Integer division drops fractions: a maximum of 2500 ms shows "2s".
        textMaxTime.setText(String.format("%ss", Integer.toString(maxTime / 1000)));
        sliderTime.setMax(maxTime);
        // The listener is attached before setProgress, so a loaded value that differs from the
        // current position runs onProgressChanged and sets the label and warning for it.
        sliderTime.setOnSeekBarChangeListener(this);
        sliderTime.setProgress(time);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult)
            persistString(String.valueOf(time));
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // The listener passed here is replaced in showDialog once the button exists.
        builder.setNeutralButton("Default", this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        time = progress;
        textCurrentTime.setText(getContext().getString(R.string.precise_seconds, time / 1000f));

        // Example: for lockDelay, progress 599 shows the warning and 600 hides it.
        if (progress < warningThreshold) {
            if (textTimerWarning.getVisibility() == View.INVISIBLE)
                textTimerWarning.setVisibility(View.VISIBLE);
        } else if (progress >= warningThreshold) {
            if (textTimerWarning.getVisibility() == View.VISIBLE)
                textTimerWarning.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog runs onBindDialogView first; this switch then rereads the default for
        // three keys, and lockIgnore keeps the value set during binding.
        super.showDialog(state);
        switch (key) {
            case "lockDelay":
                defaultTime = Integer.parseInt(getContext()
                        .getString(R.string.defaultLockDelay));
                break;
            case "unlockDelay":
                defaultTime = Integer.parseInt(getContext()
                        .getString(R.string.defaultUnlockDelay));
                break;
            case "gravityRate":
                defaultTime = Integer.parseInt(getContext()
                        .getString(R.string.defaultGravityRate));
                break;
        }
        Button neutralButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);
        // A View click listener on the button replaces the dialog's own handler, so Default moves
        // the slider (running onProgressChanged) and the dialog stays open.
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sliderTime.setProgress(defaultTime);
            }
        });
    }
}
