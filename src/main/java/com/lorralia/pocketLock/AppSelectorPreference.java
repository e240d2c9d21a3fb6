/*
 * Lets the user tick installed apps to exclude, keeping the choice as a set of package names in
 * the default shared preferences under excludedApps. onBindDialogView loads that set and the isPro
 * flag and starts AppLoadTask, onItemClick toggles entries with non-Pro users held to one
 * exclusion, and onDialogClosed writes the set back on Save. filterLaunchableApps narrows an app
 * list to those the package manager can launch.
 */
package com.lorralia.pocketLock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AppSelectorPreference extends DialogPreference implements AdapterView.OnItemClickListener {
    public AppSelectorPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Nothing is kept under this preference's own key; the set is read and written directly
        // through the default preferences.
        setPersistent(false);
        setDialogLayoutResource(R.layout.app_selector_main);
        setDialogIcon(R.drawable.ic_launcher);
        setPositiveButtonText("Save");
        setNegativeButtonText(android.R.string.cancel);
        
    }
    
    /**
     * Keeps input order and drops apps with no launch intent or whose lookup throws; it needs
     * packageManager, which is assigned in onBindDialogView.
     */
    final List filterLaunchableApps(List apps) {
        ArrayList filteredApps = new ArrayList();
        
        Iterator itAppsInfo = apps.iterator();
        
        while(itAppsInfo.hasNext()) {
            ApplicationInfo appInfo = (ApplicationInfo) itAppsInfo.next();
            
            try {
                if(packageManager.getLaunchIntentForPackage(appInfo.packageName) != null) {
                    filteredApps.add(appInfo);
                }
            } catch (Exception e) {
                // Apps whose launch intent cannot be queried are skipped
            }
        
        }

        return filteredApps;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        listView = (ListView) view.findViewById(R.id.appListView);

        listView.setOnItemClickListener(this);
        
        packageManager = getContext().getPackageManager();

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        isPro = preferences.getBoolean("isPro", false);
        // Copied because the set returned by getStringSet must not be modified; edits go to this
        // copy until Save.
        excludedApps = new HashSet(preferences.getStringSet("excludedApps", new HashSet()));
        AppLoadTask appLoad = new AppLoadTask(this);
        
        appLoad.execute();
    }
    
    @Override
    public void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            SharedPreferences.Editor editor = preferences.edit();
            
            editor.putStringSet("excludedApps", excludedApps);
            // apply writes asynchronously; on Cancel the edits are simply dropped and the set is
            // reloaded on the next bind.
            editor.apply();
        }
    }
    
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // position indexes apps directly, so apps must hold the same order as the list rows.
        ApplicationInfo appInfo = (ApplicationInfo) apps.get(position);
        CheckBox appCheckBox = (CheckBox) view.findViewById(R.id.appCheck);

        // Unticking is always allowed; ticking a new app when not Pro with one app already
        // excluded shows the upgrade prompt and leaves the set unchanged, e.g. a free user with
        // one exclusion tapping an unticked row.
        if(appCheckBox.isChecked()) {
            appCheckBox.setChecked(false);
            excludedApps.remove(appInfo.packageName);
        } else if(!isPro && excludedApps.size() >= 1) {
            (new AlertDialog.Builder(getContext())).setTitle("Get Pro upgrade?")
            .setMessage(
                    "Non-Pro users can exclude one application. To exclude more, get the Pro upgrade for Pocket Lock. Tap Upgrade to get the Pro upgrade or restore a previous purchase. Thanks for supporting Pocket Lock and its lone developer!")
            .setPositiveButton("Upgrade", new UpgradeClickListener(this)).setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
            .show();
        } else {
            appCheckBox.setChecked(true);
            excludedApps.add(appInfo.packageName);
        }

    }
    
    List apps;
    
    ListView listView;
    
    HashSet excludedApps;
    
    AppListAdapter adapter;
    
    PackageManager packageManager;
    
    SharedPreferences preferences;
    
    boolean isPro;
}
