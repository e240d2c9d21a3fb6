/*
 * Lets the user pick a tilt angle on a slider while a phone picture rotates to match, and persists
 * the angle as a string. Comparing the preference title with two title strings chooses the mode.
 * Table mode stores the absolute angle (40° to 90°); upside-down mode stores an offset shown on
 * top of 90° (90° to 180°). The slider callback keeps angle, picture, label and warning in step,
 * Save writes angle, and a Default button resets the slider.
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorralia.pocketLock.R;

public class AnglePreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    @BindView(R.id.imageAngle)
    ImageView imageAngle;
    @BindView(R.id.sliderAngle)
    SeekBar sliderAngle;
    @BindView(R.id.textAngleWarning)
    TextView textAngleWarning;
    @BindView(R.id.textCurrentAngle)
    TextView textCurrentAngle;
    @BindView(R.id.textMinAngle)
    TextView textMinAngle;
    @BindView(R.id.textMaxAngle)
    TextView textMaxAngle;
    /**
     * baseAngle is the angle shown at slider position 0 and sliderMax is the slider range, so the
     * shown angle runs from baseAngle to baseAngle+sliderMax.
     */
    private int angle, baseAngle, sliderMax;
    private boolean tableLock, upsideDownLock;
    private String defaultAngle, title;

    public AnglePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(true);
        setDialogLayoutResource(R.layout.angle_preference_layout);
        setDialogIcon(R.drawable.ic_launcher);
        setPositiveButtonText("Save");
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // bind views
        ButterKnife.bind(this, view);

        // get lock type
        title = getTitle().toString();
        // The title must equal one of these two strings; otherwise neither flag is set and
        // defaultAngle stays unset before the parse below.
        if (title.equals(getContext().getString(R.string.titleTableLockAngle))) {
            tableLock = true;
            defaultAngle = getContext().getString(R.string.defaultTableLockAngle);
        } else if (title.equals(getContext().getString(R.string.titleUpsideDownLockAngle))) {
            upsideDownLock = true;
            defaultAngle = getContext().getString(R.string.defaultUpsideDownLockAngle);
        }

        // edit views
        angle = Integer.parseInt(getPersistedString(defaultAngle));
        if (tableLock) {
            imageAngle.setImageResource(R.drawable.nexus_side_view);
            baseAngle = 40;
            sliderMax = 50;
            imageAngle.setRotation(angle);
            sliderAngle.setMax(sliderMax);
            // Example: a saved table angle of 60 gives progress 20, rotation 60 and the label
            // "60°".
            sliderAngle.setProgress(angle - 40);
            textCurrentAngle.setText(String.format("%s°", Integer.toString(angle)));
        } else if (upsideDownLock) {
            imageAngle.setImageResource(R.drawable.nexus_front_view);
            baseAngle = 90;
            sliderMax = 90;
            imageAngle.setRotation(baseAngle+angle);
            sliderAngle.setMax(sliderMax);
            sliderAngle.setProgress(angle);
            textCurrentAngle.setText(String.format("%s°", Integer.toString(baseAngle + angle)));
        }
        textMinAngle.setText(String.format("%s°", Integer.toString(baseAngle)));
        textMaxAngle.setText(String.format("%s°", Integer.toString(baseAngle+sliderMax)));
        // The listener is attached after setProgress, so loading does not run onProgressChanged
        // and the warning keeps the visibility the layout gives it.
        sliderAngle.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult)
            persistString(String.valueOf(angle));
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setNeutralButton("Default", this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps progress back to the stored form: table mode adds the 40° base, and upside-down
        // mode keeps the raw offset.
        if (tableLock)
            angle = progress + 40;
        else
            angle = progress;
        imageAngle.setRotation(baseAngle+progress);
        textCurrentAngle.setText(String.format("%s°", Integer.toString(baseAngle + progress)));

        // handle warning
        if (progress + 10 >= sliderMax) {
            if (textAngleWarning.getVisibility() == View.INVISIBLE) {
                textAngleWarning.setVisibility(View.VISIBLE);
            }
        } else {
            if (textAngleWarning.getVisibility() == View.VISIBLE) {
                textAngleWarning.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog builds the dialog and runs onBindDialogView, so tableLock is already
        // set and the neutral button exists when it is fetched below.
        super.showDialog(state);
        // get lock type
        title = getTitle().toString();
        if (title.equals(getContext().getString(R.string.titleTableLockAngle)))
            defaultAngle = getContext().getString(R.string.defaultTableLockAngle);
        else if (title.equals(getContext().getString(R.string.titleUpsideDownLockAngle)))
            defaultAngle = getContext().getString(R.string.defaultUpsideDownLockAngle);

        Button neutralButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);
        // A View click listener on the button replaces the dialog's own handler, so Default moves
        // the slider (running onProgressChanged) and the dialog stays open; table mode subtracts
        // the 40° base.
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tableLock)
                    sliderAngle.setProgress(Integer.parseInt(defaultAngle) - 40);
                else
                    sliderAngle.setProgress(Integer.parseInt(defaultAngle));
            }
        });
    }
}
