/*
 * Exercises Main on the emulated storage with two sample archives, alpha.apk in Download and
 * beta.apk in Download/more, sorted by app name so that row 0 is Alpha and row 1 is Beta. Each
 * test starts the activity through start(), which waits with Screens.settle until the scan or
 * restore has ended. It then acts through taps, context menus and dialogs, and checks the rows,
 * the info line, the saved preferences and the intents Main starts. Packages are installed or
 * removed through Robolectric's package manager to change each row's status.
 */
package com.lorbevel.software.easyapkinstaller;

import static com.lorbevel.software.easyapkinstaller.Screens.menu;
import static com.lorbevel.software.easyapkinstaller.Screens.row;
import static com.lorbevel.software.easyapkinstaller.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    ActivityController<Main> controller;
    Main main;
    File alpha, beta;

    @Before
    public void setUp() throws Exception {
        Screens.prepare(false);
        Pref.putString("sort", "name");
        alpha = Screens.apk("alpha", "Download");
        // Beta sits one level deeper, and the count of 2 shows the scan goes down into subfolders.
        beta = Screens.apk("beta", "Download/more");
    }

    void start() throws Exception {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        Screens.settle(main);
    }

    String info(int position) {
        return text(row(main.listView, position), R.id.txt_info);
    }

    @Test
    public void scanCountsTheFilesAndRefreshListsNewOnes() throws Exception {
        start();
        assertEquals("2 files found", main.infoText.getText().toString());
        assertEquals("Alpha", text(row(main.listView, 0), R.id.txt_name));
        // Row info is versionName, status text and size joined by " | ". Alpha's archive is 2.0
        // and nothing is installed.
        assertEquals("2.0 | Not installed | " + Main.formatSize(alpha.length(), true), info(0));
        assertEquals(1, main.<android.widget.LinearLayout>findViewById(R.id.adMob).getChildCount());

        // A second copy in another folder counts as a separate file, so the refresh finds 3.
        Screens.apk("alpha", "Other");
        main.refreshButton.performClick();
        Screens.settle(main);
        assertEquals("3 files found", main.infoText.getText().toString());
        assertEquals(3, main.listView.getCount());
    }

    @Test
    public void listIsSavedAndRestoredWithStatuses() throws Exception {
        start();
        // Later/beta.apk is added after the scan and the saved apkFilePath entry is removed before
        // leaving. The restart still reports 2 files, not the 3 a scan would find, so the list is
        // restored rather than scanned again.
        Screens.apk("beta", "Later");
        Screens.install("test.alpha", 1, alpha);
        Pref.prefs.edit().remove("apkFilePath").commit();
        main.onBackPressed();

        start();
        assertEquals("2 files found", main.infoText.getText().toString());
        // Archive versionCode 2 against installed 1 gives status 1, and the text names the
        // installed version.
        assertEquals(1, main.apkList.get(0).status);
        assertEquals("2.0 | Version 1.0 installed | " + Main.formatSize(alpha.length(), true), info(0));
    }

    @Test
    public void installByTapOrMenuThenStatusRefreshesOnResume() throws Exception {
        start();
        main.listView.performItemClick(row(main.listView, 0), 0, 0);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file goes out as a content URI of the app's FileProvider, with the external storage
        // mapped under "external".
        assertEquals("content://com.lorbevel.software.easyapkinstaller.provider/external/Download/alpha.apk",
                install.getData().toString());

        Screens.install("test.alpha", 2, alpha);
        controller.pause().resume();
        // Pausing and resuming makes Main read the install statuses again. The change lands only
        // after the looper runs, hence idleUntil.
        Screens.idleUntil(() -> main.apkList.get(0).status == 2);
        assertTrue(info(0).contains("| Installed |"));

        menu(main, main.listView, 1, R.string.install);
        assertEquals("beta.apk", shadowOf(main).getNextStartedActivity().getData().getLastPathSegment());
    }

    @Test
    public void uninstallFromTheMenu() throws Exception {
        // Installed version 3 is newer than the archive's 2, so the status is 2 while the text
        // names 3.0.
        Screens.install("test.alpha", 3, alpha);
        start();
        assertTrue(info(0).contains("Version 3.0 installed"));
        menu(main, main.listView, 0, R.string.uninstall);
        Intent uninstall = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:test.alpha"), uninstall.getData());

        shadowOf(main.getPackageManager()).deletePackage("test.alpha");
        controller.pause().resume();
        // Once the package is deleted, the resume brings the status back to 0.
        Screens.idleUntil(() -> main.apkList.get(0).status == 0);
    }

    @Test
    public void deleteAfterConfirmAndAFileGoneBehindItsBack() throws Exception {
        start();
        menu(main, main.listView, 0, R.string.deleteApk);
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.idleUntil(() -> main.apkList.size() == 1);
        assertFalse(alpha.exists());
        assertEquals("1 file found", main.infoText.getText().toString());
        // The saved list no longer names the deleted file.
        assertFalse(Pref.prefs.getString("apkFilePath", "").contains("alpha"));

        // The file is removed outside the app. The delete still takes the row off, and shows
        // apkNotFound.
        beta.delete();
        menu(main, main.listView, 0, R.string.deleteApk);
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.idleUntil(() -> main.apkList.isEmpty());
        assertEquals(main.getString(R.string.apkNotFound), ShadowToast.getTextOfLatestToast());
        assertEquals("0 file found", main.infoText.getText().toString());
    }

    @Test
    public void deleteRemovesTheChosenFileWhileAScanSortsOthersBeforeIt() throws Exception {
        start();
        // The menu is opened on row 1, beta, before two scans add alpha copies that sort ahead of
        // it. The delete must still hit beta, not whatever row 1 holds now, and must leave all
        // three alphas.
        row(main.listView, 1).showContextMenu();
        File first = Screens.apk("alpha", "Scan1"), second = Screens.apk("alpha", "Scan2");
        main.collectApks(first.getParentFile());
        Screens.clickItem(ShadowAlertDialog.getLatestAlertDialog(), main.getString(R.string.deleteApk));
        main.collectApks(second.getParentFile());
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(beta.exists());
        assertTrue(alpha.exists() && first.exists() && second.exists());
        assertEquals(3, main.apkList.size());
        assertEquals("Alpha", main.apkList.get(2).getDisplayName());
    }

    @Test
    public void shareSendsTheFileThroughTheProvider() throws Exception {
        start();
        menu(main, main.listView, 1, R.string.share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent, whose stream URI must carry the read grant for
        // the receiving app.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.lorbevel.software.easyapkinstaller.provider/external/Download/more/beta.apk",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void detailsInTheirThreeLayouts() throws Exception {
        Screens.install("test.alpha", 2, alpha);
        // The three rows are installed alpha, not installed beta, and broken.apk, which holds
        // plain text and so cannot be read. By display name broken sorts last: alpha, beta,
        // broken.
        Files.write(new File(alpha.getParent(), "broken.apk").toPath(), "not an apk".getBytes());
        start();

        menu(main, main.listView, 0, R.string.details);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("test.alpha", text(dialog.getWindow().getDecorView(), R.id.packageName));
        assertEquals("2.0 (2)", text(dialog.getWindow().getDecorView(), R.id.version));

        menu(main, main.listView, 1, R.string.details);
        dialog = ShadowDialog.getLatestDialog();
        // With no installed package, the dialog has no installed-version field, only the
        // archive's.
        assertNull(dialog.findViewById(R.id.version));
        assertEquals("1.0 (1)", text(dialog.getWindow().getDecorView(), R.id.versionApk));

        menu(main, main.listView, 2, R.string.details);
        dialog = ShadowDialog.getLatestDialog();
        assertNull(dialog.findViewById(R.id.versionApk));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.location).endsWith("Download/broken.apk"));
        // With no app name, the display name falls back to the file name without .apk.
        assertEquals("broken", main.apkList.get(2).getDisplayName());
    }

    @Test
    public void backupCopiesTheInstalledAppAndAsksBeforeOverwriting() throws Exception {
        Screens.install("test.alpha", 2, alpha);
        start();
        // Backups go to backups/apps on the external storage as name_versionName.apk.
        File backup = new File(Environment.getExternalStorageDirectory(), "backups/apps/alpha_2.0.apk");
        menu(main, main.listView, 0, R.string.backup);
        Screens.idleUntil(() -> backup.length() == alpha.length());

        // A shorter file at that path makes Main ask before overwriting. After the positive button
        // the length matches the archive again.
        Files.write(backup.toPath(), "old".getBytes());
        menu(main, main.listView, 0, R.string.backup);
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.idleUntil(() -> backup.length() == alpha.length());
    }

    @Test
    public void sortAndDisplaySettingsOrderTheList() throws Exception {
        // Beta is installed at its own version 1, so it gets status 2, while alpha has 0. Renaming
        // alpha's file to zeta.apk splits file-name order from app-name order.
        Screens.install("test.beta", 1, beta);
        alpha.renameTo(new File(alpha.getParent(), "zeta.apk"));
        start();
        assertEquals("Alpha", main.apkList.get(0).getDisplayName());

        Pref.putString("sort", "install");
        main.sortList();
        // Install order puts the highest status first, and 2 comes before 0.
        assertEquals("Beta", main.apkList.get(0).getDisplayName());

        Pref.putString("sort", "size");
        main.sortList();
        assertEquals(beta.length() > alpha.length() ? "Beta" : "Alpha", main.apkList.get(0).getDisplayName());

        Pref.putString("sort", "name");
        Pref.putString("display", "fileName");
        main.sortList();
        // With file names shown, beta comes before zeta, though by app name Alpha came first.
        assertEquals("beta", main.apkList.get(0).getDisplayName());
        assertEquals("zeta", main.apkList.get(1).getDisplayName());
    }

    @Test
    public void storageChoiceIsSavedAndScanned() throws Exception {
        start();
        Screens.apk("alpha", "New");
        shadowOf(main).clickMenuItem(R.id.menu_storage);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String root = Environment.getExternalStorageDirectory().getPath();
        // Row 1 is the internal root, shown as its path and label on two lines. Picking it saves
        // index 1 and the path, closes the dialog and scans again, which also finds New/alpha.apk:
        // 3 files.
        Screens.clickItem(dialog, root + "\n(" + main.getString(R.string.internalMemory) + ")");
        assertEquals(1, Pref.getInt("storage", 0));
        assertEquals(root, Pref.getString("storagePath", ""));
        assertFalse(dialog.isShowing());
        Screens.settle(main);
        assertEquals("3 files found", main.infoText.getText().toString());

        Screens.apk("beta", "New");
        shadowOf(main).clickMenuItem(R.id.menu_storage);
        // The "all" row is index 0 and scans every root, so New/beta.apk makes 4.
        Screens.clickItem(ShadowAlertDialog.getLatestAlertDialog(), main.getString(R.string.all));
        assertEquals(0, Pref.getInt("storage", 1));
        Screens.settle(main);
        assertEquals("4 files found", main.infoText.getText().toString());
    }

    @Test
    public void withoutStoragePermissionRefreshAsksAndTheGrantScans() throws Exception {
        alpha.delete();
        beta.delete();
        // With the permission denied, the first start finds nothing and asks for the permission
        // with request code 0.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertEquals("0 file found", main.infoText.getText().toString());
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);

        Screens.apk("alpha", "Download");
        // Refresh without the permission starts no scan. The granted result then scans and finds
        // the new file.
        main.refreshButton.performClick();
        assertFalse(main.scanning);
        main.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Screens.settle(main);
        assertEquals("1 file found", main.infoText.getText().toString());
    }
}
