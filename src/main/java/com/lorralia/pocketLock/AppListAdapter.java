/*
 * Fills a list with installed applications as checkbox rows. Each row's text is the app's label
 * from the package manager, and the box is checked when the app's package name is in the shared
 * excluded set. A recycled row is refilled rather than inflated again.
 */
package com.lorralia.pocketLock;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.HashSet;
import java.util.List;

public class AppListAdapter extends ArrayAdapter<ApplicationInfo> {

    private int layout;
    /**
     * Only a reference to the caller's set is kept. Changes the caller makes to the set show up in
     * the checkboxes the next time the rows are drawn.
     */
    private HashSet<String> excludedApps;

    public AppListAdapter(Context context, int layout, List<ApplicationInfo> apps, HashSet<String> excludedApps) {
        super(context, layout, apps);
        this.layout = layout;
        this.excludedApps = excludedApps;
    }

    // Each row shows the app's label, checked when the app is excluded
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row view handed back by the list is reused; only a new row is inflated. Passing false
        // leaves attaching the row to the parent list.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ApplicationInfo app = getItem(position);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.appCheck);
        checkBox.setText(app.loadLabel(getContext().getPackageManager()));
        checkBox.setChecked(excludedApps.contains(app.packageName));
        return view;
    }
}
