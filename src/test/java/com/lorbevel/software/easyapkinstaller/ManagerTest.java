/*
 * Tests the app manager opened from Main's menu. setUp installs test.alpha and test.beta at
 * version 2, each with a launcher activity so the manager lists it, and lets Main scan the two
 * archives. openManager builds Manager from the intent Main started and waits for its list
 * adapter. statuses() sums the first two rows' status in Main, which shows whether a result from
 * the manager made Main read the installs again.
 */
package com.lorbevel.software.easyapkinstaller;

import static com.lorbevel.software.easyapkinstaller.Screens.menu;
import static com.lorbevel.software.easyapkinstaller.Screens.row;
import static com.lorbevel.software.easyapkinstaller.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageView;

import app.installer.ui.AppEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    Main main;
    ActivityController<Manager> controller;
    Manager manager;
    Intent opened;

    @Before
    public void setUp() throws Exception {
        Screens.prepare(false);
        for (String name : new String[] {"alpha", "beta"}) {
            String packageName = "test." + name;
            // Alpha's archive is version 2 and beta's is 1, so both of Main's rows get status 2
            // and statuses() starts at 4.
            Screens.install(packageName, 2, Screens.apk(name, "Download"));
            ShadowPackageManager packages = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
            ComponentName start = new ComponentName(packageName, packageName + ".Start");
            packages.addActivityIfNotPresent(start);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // An ACTION_MAIN filter with the launcher category makes each package launchable.
            packages.addIntentFilterForActivity(start, launcher);
        }
        main = Robolectric.buildActivity(Main.class).setup().get();
        Screens.settle(main);
    }

    void openManager() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_app_manager);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request code 3, the same code Main uses for the file explorer.
        assertEquals(3, started.requestCode);
        opened = started.intent;
        controller = Robolectric.buildActivity(Manager.class, opened).setup();
        manager = controller.get();
        // Loading ends before the adapter is checked, so its presence marks a filled list.
        Screens.idleUntil(() -> manager.listView.getAdapter() != null);
    }

    int statuses() {
        return main.apkList.get(0).status + main.apkList.get(1).status;
    }

    void assertOrder(boolean bySize) {
        List<AppEntry> items = manager.appAdapter.items;
        for (int i = 1; i < items.size(); i++) {
            AppEntry before = items.get(i - 1), after = items.get(i);
            // Neighbours must be in non-increasing size, or non-decreasing label ignoring case,
            // and ties pass.
            assertTrue(bySize ? before.size >= after.size : before.label.compareToIgnoreCase(after.label) <= 0);
        }
    }

    @Test
    public void listsLaunchableAppsAndSortsByNameOrSize() throws Exception {
        openManager();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Three rows in label order, with test.alpha.Start in row 1 showing its formatted size and
        // a loaded icon.
        assertEquals(3, manager.listView.getCount());
        assertOrder(false);
        assertEquals("test.alpha.Start", text(row(manager.listView, 1), R.id.txt_name));
        assertEquals(Main.formatSize(manager.appAdapter.items.get(1).size, true), text(row(manager.listView, 1), R.id.txt_info));
        assertNotNull(((ImageView) row(manager.listView, 1).findViewById(R.id.icon)).getDrawable());
        assertEquals(1, manager.bannerContainer.getChildCount());

        shadowOf(manager).clickMenuItem(R.id.menu_sort);
        Screens.clickItem(ShadowAlertDialog.getLatestAlertDialog(), manager.getString(R.string.by_size));
        assertEquals(1, Pref.getInt("sort_manager", 0));
        assertOrder(true);
    }

    @Test
    public void openShareBackupDetailsAndUninstallFromTheMenu() throws Exception {
        // Name order is forced so that row 1 is test.alpha.
        Pref.putInt("sort_manager", 0);
        openManager();
        menu(manager, manager.listView, 1, R.string.open);
        assertEquals("test.alpha", shadowOf(manager).getNextStartedActivity().getComponent().getPackageName());

        menu(manager, manager.listView, 1, R.string.share);
        Intent send = shadowOf(manager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream is the installed APK copy that Screens.install placed in the files folder,
        // mapped through the provider's root path by its canonical path.
        assertEquals("content://com.lorbevel.software.easyapkinstaller.provider/root"
                + new File(manager.getFilesDir(), "test.alpha.apk").getCanonicalPath(),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        menu(manager, manager.listView, 1, R.string.details);
        Intent details = shadowOf(manager).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:test.alpha"), details.getData());
        controller.pause().resume();

        menu(manager, manager.listView, 1, R.string.backup);
        // The backup is named from the row label and the installed versionName 2.0.
        File backup = new File(Environment.getExternalStorageDirectory(), "backups/apps/test.alpha.Start_2.0.apk");
        Screens.idleUntil(backup::exists);

        assertEquals(4, statuses());
        menu(manager, manager.listView, 1, R.string.uninstall);
        assertEquals(Intent.ACTION_DELETE, shadowOf(manager).getNextStartedActivity().getAction());
        shadowOf(manager.getPackageManager()).deletePackage("test.alpha");
        // The resume after removal drops the row, leaving 2, moves test.beta.Start to row 1 and
        // sets RESULT_OK.
        controller.pause().resume();
        assertEquals(2, manager.listView.getCount());
        assertEquals("test.beta.Start", manager.appAdapter.items.get(1).label);
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());

        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
        // With alpha uninstalled its row drops to 0, so 0 + 2 = 2.
        Screens.idleUntil(() -> statuses() == 2);
    }

    @Test
    public void androidSettingOpensTheSystemAppList() throws Exception {
        // The android setting sends the menu to the system app list instead, with request code 2.
        Pref.putString("manager", "android");
        shadowOf(main).clickMenuItem(R.id.menu_app_manager);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, started.intent.getAction());
        assertEquals(2, started.requestCode);

        shadowOf(main.getPackageManager()).deletePackage("test.beta");
        // Even a cancelled result makes Main read the statuses again: beta is gone, so 2 + 0 = 2.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Screens.idleUntil(() -> statuses() == 2);
    }
}
