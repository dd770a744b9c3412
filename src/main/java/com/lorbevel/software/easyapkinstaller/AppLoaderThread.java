/*
 * Loads the launchable apps off the UI thread and hands the result back to the activity. run shows
 * the progress dialog through LoadingDialogTask and queries launcher activities. It builds and
 * sorts AppEntry items and stores a new adapter in manager.appAdapter. It then posts
 * AdapterApplyTask, which attaches that adapter and dismisses the dialog.
 */
package com.lorbevel.software.easyapkinstaller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.installer.ui.AppEntry;
import app.installer.ui.AppListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Background thread that enumerates launchable apps and builds the adapter.
 */
public class AppLoaderThread extends Thread {
    public final Manager manager;
    public final ProgressDialog dialog;

    public AppLoaderThread(Manager manager, ProgressDialog dialog) {
        this.manager = manager;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        manager.runOnUiThread(new LoadingDialogTask(this));

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Flags 0 adds no filtering, and there is one result per launcher activity, so a package
        // with two launcher activities yields two entries.
        List<ResolveInfo> launchables = manager.getPackageManager().queryIntentActivities(intent, 0);

        List<AppEntry> apps = new ArrayList<>();
        for (ResolveInfo launchable : launchables) {
            try {
                apps.add(new AppEntry(launchable.loadLabel(Main.obtainPackageManager(manager)).toString(),
                        launchable.activityInfo.packageName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(apps);

        manager.appAdapter = new AppListAdapter(manager, R.layout.list_file, apps);
        manager.runOnUiThread(new AdapterApplyTask(this));
    }
}
