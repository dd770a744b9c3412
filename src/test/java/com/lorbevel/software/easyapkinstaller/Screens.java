/*
 * Shared helpers of the Robolectric tests and of Launch. prepare resets static and saved state at
 * the start of each test. copy, apk and install put sample archives on the emulated external
 * storage and register installed packages. idleUntil and settle drive the main looper while Main's
 * background work finishes, and row, menu, press and clickItem act on rows, context menus and
 * dialogs as a user would.
 */
package com.lorbevel.software.easyapkinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Helpers of the tests and of the start command: APK files on the emulated storage, and waiting
 * for the work that the app hands to its threads.
 */
public final class Screens {

    /**
     * A fresh start: statics of the last test gone (FileProvider keeps the external storage
     * folder of the test that used it first), storage permission granted.
     */
    public static void prepare(boolean firstRun) throws Exception {
        // The cache is a private static map reached by reflection. Clearing it makes the next
        // lookup build its paths from this test's storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        // Main's static fields outlive a test, so they are cleared here along with the
        // preferences.
        Main.packageManager = null;
        Main.updatePending = false;
        Pref.initPrefs(app);
        Pref.putBoolean("isFirstRun", firstRun);
        Pref.putBoolean("dialogWeezy", firstRun);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Copies a file into a folder of the emulated external storage. */
    public static File copy(File source, String folder) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, source.getName());
        // REPLACE_EXISTING lets a test copy the same name into a folder twice.
        Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    public static File apk(String name, String folder) throws Exception {
        // The archives are read from target/test-apks by bare name: alpha gives
        // target/test-apks/alpha.apk.
        return copy(new File("target/test-apks/" + name + ".apk"), folder);
    }

    /** Makes a package installed at the given version, from a copy of the APK file. */
    public static void install(String packageName, int versionCode, File apk) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A real copy in the files folder backs publicSourceDir, so code that measures, shares or
        // backs up the installed APK finds a file. versionName is derived from the code: 2 gives
        // "2.0".
        File source = new File(app.getFilesDir(), packageName + ".apk");
        Files.copy(apk.toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.publicSourceDir = source.getPath();
        info.applicationInfo.sourceDir = source.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds of wall time. Each pass advances the looper 10 ms, then sleeps
        // 5 ms of real time so background threads can post their results. The condition is first
        // tested after one pass.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(5);
        } while (!done.getAsBoolean());
        // A last idle runs whatever was posted while the condition was turning true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a scan or the restore of the saved list has ended. */
    public static void settle(Main main) throws InterruptedException {
        // All three must hold: the list is loaded, no scan is running and the progress bar is
        // gone.
        idleUntil(() -> main.listLoaded && !main.scanning && main.progressBar.getVisibility() == View.GONE);
    }

    /** The laid out row of a list. */
    public static View row(ListView list, int position) {
        // Idling 50 ms lets the list lay out its rows. getChildAt counts from the first visible
        // row, so position 5 with row 2 on top is child 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the item of its context menu with the given title. */
    public static void menu(Activity activity, ListView list, int position, int titleId) {
        // The long-press menu is then picked from the latest alert dialog.
        row(list, position).showContextMenu();
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), activity.getString(titleId));
    }

    /** Presses a button of the latest alert dialog. */
    public static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row of a dialog's list that shows the text. */
    public static void clickItem(AlertDialog dialog, String text) {
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items match by toString, so a storage row's text must include its newline and label.
            if (items.getItem(i).toString().equals(text)) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " is not in the list");
    }
}
