/*
 * Lists launchable installed apps with checkboxes and lets the user mark apps as excluded, kept in
 * the "excludedApps" string set of the default shared preferences. onBindDialogView copies the
 * saved set and starts LoadAppsTask, which builds the sorted list and adapter off the UI thread
 * and then attaches the adapter. Clicks toggle membership in the working copy, capped at one app
 * unless the pro check passes. Save writes the set and, where needed, asks for usage access;
 * Cancel discards the changes.
 */
package com.lorralia.pocketLock.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lorralia.pocketLock.AppListAdapter;
import com.lorralia.pocketLock.MainActivity;
import com.lorralia.pocketLock.R;
import com.lorralia.pocketLock.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class AppSelectorPreference extends DialogPreference implements AdapterView.OnItemClickListener {

    private SharedPreferences prefs;
    /**
     * Working copy edited by clicks; written back only on Save or before leaving for the upgrade
     * screen.
     */
    private HashSet<String> excludedApps;
    private ListView listView;
    private List<ApplicationInfo> apps;
    private PackageManager packageManager;
    private AppListAdapter adapter;

    public AppSelectorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        setDialogLayoutResource(R.layout.app_selector_main);
        setDialogIcon(R.drawable.ic_launcher);
        setPositiveButtonText("Save");
        setNegativeButtonText(android.R.string.cancel);
    }

    /**
     * Filter out all non-launchable apps.
     *
     * @param list List to filter.
     * @return Filtered list.
     */
    private List<ApplicationInfo> filterLaunchable(List<ApplicationInfo> list) {
        // Keeps only packages with a launch intent, so apps with no launcher entry are not listed;
        // a package whose lookup throws is skipped rather than failing the load.
        ArrayList<ApplicationInfo> appList = new ArrayList<>();
        for (ApplicationInfo info : list) {
            try {
                if (packageManager.getLaunchIntentForPackage(info.packageName) != null)
                    appList.add(info);
            } catch (Exception e) {
            }
        }
        return appList;
    }

    /**
     * Called when the dialog has been opened. Handles binding views and loading the excluded apps
     * list.
     *
     * @param view Dialog box to bind the list.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // bind views
        listView = (ListView) view.findViewById(R.id.appListView);
        listView.setOnItemClickListener(this);
        packageManager = getContext().getPackageManager();

        // load shared preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Copied because the set returned by getStringSet must not be modified in place.
        excludedApps = new HashSet<>(prefs.getStringSet("excludedApps", new HashSet<String>()));

        // The list stays empty until the task's onPostExecute sets the adapter.
        new LoadAppsTask().execute();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // excluded apps saved to shared preferences
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("excludedApps", excludedApps);
            editor.apply();
            // Usage access is requested only from Lollipop on, when at least one app is excluded
            // and access is not yet granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !excludedApps.isEmpty()
                && !AppUtils.hasUsageAccess(getContext())) {
                AppUtils.requestUsageAccess(getContext());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Positions match apps because the adapter is built from the same sorted list.
        ApplicationInfo appInfo = apps.get(pos);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.appCheck);
        if (checkBox.isChecked()) {
            checkBox.setChecked(false);
            excludedApps.remove(appInfo.packageName);
        } else {
            // Adding is allowed when pro is enabled or the set is still empty, so non-pro users
            // can exclude one app.
            if (AppPreferences.pro.isEnabled(getContext()) || excludedApps.size() < 1) {
                checkBox.setChecked(true);
                excludedApps.add(appInfo.packageName);
            } else {
                new AlertDialog.Builder(getContext())
                        .setTitle("Get Pro upgrade?")
                        .setMessage("Non-Pro users can exclude one application. To exclude more, get the Pro upgrade for Pocket Lock. Tap Upgrade to get the Pro upgrade or restore a previous purchase. Thanks for supporting Pocket Lock and its lone developer!")
                        .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // excluded apps saved to shared preferences
                                SharedPreferences.Editor editor = prefs.edit();
                                // The current set is saved first so the selection survives leaving
                                // for MainActivity, which opens with the buyPro extra; NEW_TASK
                                // lets the start work from a non-Activity context, and SINGLE_TOP
                                // reuses an instance already on top.
                                editor.putStringSet("excludedApps", excludedApps);
                                editor.apply();

                                Intent intent = new Intent(getContext(), MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("buyPro", true);
                                getContext().startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();
            }
        }
    }

    /**
     * AsyncTask to load apps in background.
     */
    public class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread; apps and adapter are written here and read on the UI thread
            // only after onPostExecute.
            apps = filterLaunchable(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
            // Sorted by the label PackageManager reports for each app.
            Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(packageManager));
            adapter = new AppListAdapter(getContext(), R.layout.app_selector_item, apps, excludedApps);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            listView.setAdapter(adapter);
            super.onPostExecute(result);
        }
    }
}
