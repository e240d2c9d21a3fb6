/*
 * Lets the user pick a tilt angle for one of two lock settings with a slider in a dialog,
 * previewed by a rotating phone image and degree labels. The setting being edited is chosen by
 * matching the preference title against two string resources, and that choice fixes the image,
 * slider range and default. onBindDialogView loads the stored angle and sets up the views,
 * onProgressChanged keeps angle and the preview in step while dragging, and onDialogClosed writes
 * angle as a decimal string only on Save.
 */
package com.lorralia.pocketLock;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class AnglePreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    /**
     * Constructor for the AnglePreference
     */
    public AnglePreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        
        setPersistent(true);
        setDialogLayoutResource(R.layout.angle_preference_layout);
        setDialogIcon(R.drawable.ic_launcher);
        setPositiveButtonText("Save");
        setNegativeButtonText(android.R.string.cancel);
    }
    
    /**
     * Programmatically gets the views from the inflated dialog layout
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        previewImage = (ImageView) view.findViewById(R.id.imageAngle);
        angleSeekBar = (SeekBar) view.findViewById(R.id.sliderAngle);
        warningText = (TextView) view.findViewById(R.id.textAngleWarning);
        currentAngleText = (TextView) view.findViewById(R.id.textCurrentAngle);
        minAngleText = (TextView) view.findViewById(R.id.textMinAngle);
        maxAngleText = (TextView) view.findViewById(R.id.textMaxAngle);
        
        // The mode comes from an exact title match; a title matching neither resource sets no mode
        // flag and leaves defaultAngle as it was.
        title = getTitle().toString();
        
        if(title.equals(getContext().getString(R.string.titleTableLockAngle))) {
            isTableLock = true;
            defaultAngle = getContext().getString(R.string.defaultTableLockAngle);
        } else if(title.equals(getContext().getString(R.string.titleUpsideDownLockAngle))) {
            isUpsideDown = true;
            defaultAngle = getContext().getString(R.string.defaultUpsideDownLockAngle);
        }
        
        angle = Integer.parseInt(getPersistedString(defaultAngle));

        if(isTableLock) {
            previewImage.setImageResource(R.drawable.nexus_side_view);
            // Table lock maps slider progress 0..50 to 40..90 degrees and stores the full degree
            // value, e.g. stored 65 gives progress 25 and a 65° label.
            angleOffset = 40;
            maxAngle = 50;

            previewImage.setRotation(angle);
            angleSeekBar.setMax(maxAngle);
            angleSeekBar.setProgress(angle - 40);
            currentAngleText.setText(Integer.toString(angle) + "°");
        } else if (isUpsideDown) {
            previewImage.setImageResource(R.drawable.nexus_front_view);
            // Upside-down stores degrees past 90, so progress equals the stored value and the
            // label adds 90, e.g. stored 30 gives progress 30 and 120°.
            angleOffset = 90;
            maxAngle = 90;
            
            previewImage.setRotation(angleOffset + angle);
            angleSeekBar.setMax(maxAngle);
            angleSeekBar.setProgress(angle);
            currentAngleText.setText(Integer.toString(angleOffset + angle) + "°");
        }
        
        minAngleText.setText(Integer.toString(angleOffset) + "°");
        maxAngleText.setText(Integer.toString(angleOffset + maxAngle) + "°");

        // The listener is attached after setProgress above, so that initial progress does not pass
        // through onProgressChanged.
        angleSeekBar.setOnSeekBarChangeListener(this);
    }
    
    /**
     * Sets the persistent value of the preference
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            persistString(String.valueOf(angle));
        }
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
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(isTableLock) {
            // Converts progress back to the stored form, full degrees for table lock and degrees
            // past 90 otherwise, while the preview always shows offset plus progress.
            angle = progress + 40;
        } else {
            angle = progress;
        }
        
        previewImage.setRotation(angleOffset + progress);
        currentAngleText.setText(Integer.toString(angleOffset + progress) + "°");

        // The warning shows within 10 of the slider end, e.g. table lock progress 40 (80°) because
        // 40 + 10 >= 50, or upside-down progress 80 (170°); the visibility checks skip re-setting
        // an unchanged state.
        if(progress + 10 >= maxAngle && warningText.getVisibility() == View.INVISIBLE) {
            warningText.setVisibility(View.VISIBLE);
        } else if(progress + 10 < maxAngle && warningText.getVisibility() == View.VISIBLE) {
            warningText.setVisibility(View.INVISIBLE);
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
        super.showDialog(state);
        title = getTitle().toString();
        
        if(title.equals(getContext().getString(R.string.titleTableLockAngle))) {
            defaultAngle = getContext().getString(R.string.defaultTableLockAngle);
        } else if(title.equals(getContext().getString(R.string.titleUpsideDownLockAngle))) {
            defaultAngle = getContext().getString(R.string.defaultUpsideDownLockAngle);
        }
        
        // Done after super.showDialog because the button exists only once the dialog is shown; a
        // listener set on the Button itself replaces the builder's handler, which would close the
        // dialog on tap.
        Button neutralButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new DefaultAngleClickListener(this));
    }
    
    ImageView previewImage;
    SeekBar angleSeekBar;
    TextView warningText;
    TextView currentAngleText;
    TextView minAngleText;
    TextView maxAngleText;
    
    int angle;
    int angleOffset;
    int maxAngle;
    
    boolean isTableLock;
    boolean isUpsideDown;
    
    String title;
    String defaultAngle;
}
