package com.lorralia.pocketLock;

import android.view.View;

// The Default button of the sensor dialog: back to the default modes, fitted to the sensors present
public class DefaultSensorClickListener implements View.OnClickListener {

    private LockSelectionPreference preference;

    public DefaultSensorClickListener(LockSelectionPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(View v) {
        preference.lockingSensor = Integer.parseInt(preference.getContext().getString(R.string.defaultLockingSensor));
        preference.unlockingSensor = Integer.parseInt(preference.getContext().getString(R.string.defaultUnlockingSensor));
        preference.updateWarnings();
    }
}
