/*
 * Builds change-log dialogs for an activity from the changeLog string array. shouldShowChangeLog
 * compares the installed versionCode with the one kept in default preferences and stores the new
 * one. The short dialog shows only entry 0, while the full dialog joins all entries with blank
 * lines between them.
 */
package com.lorralia.pocketLock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class ChangeLogDialogs {

    private Activity activity;

    public ChangeLogDialogs(Activity activity) {
        this.activity = activity;
    }

    // Stores the current versionCode and says whether it differs from the stored one
    public boolean shouldShowChangeLog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int versionCode;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // -1 stands for never stored, so a first install also reports a change. A call made a
        // second time in the same version returns false, because the first call already stored the
        // code.
        int lastVersionCode = prefs.getInt("versionCode", -1);
        // commit writes before returning, so the new code is stored even if the process ends right
        // after this.
        prefs.edit().putInt("versionCode", versionCode).commit();
        return lastVersionCode != versionCode;
    }

    public AlertDialog getChangeLogDialog() {
        // The array must hold at least one entry, since entry 0 is read without a check.
        return buildDialog(R.string.titleChangeLog, getEntries()[0]);
    }

    public AlertDialog getFullChangeLogDialog() {
        return buildDialog(R.string.titleFullChangeLog, TextUtils.join("\n\n", getEntries()));
    }

    private String[] getEntries() {
        return activity.getResources().getStringArray(R.array.changeLog);
    }

    /**
     * A null listener on the OK button means pressing it only dismisses the dialog.
     */
    private AlertDialog buildDialog(int title, String message) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
