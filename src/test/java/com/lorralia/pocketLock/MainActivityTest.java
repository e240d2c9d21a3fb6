package com.lorralia.pocketLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsMainScreenAndChangeLog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.buttonToggleService) instanceof ImageButton);
        assertFalse(((ToggleButton) activity.findViewById(R.id.buttonServiceToggle2)).isChecked());
        assertEquals("Locks so far: 0", ((TextView) activity.findViewById(R.id.textCounter)).getText().toString());
        AlertDialog changeLog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(changeLog.isShowing());
    }
}
