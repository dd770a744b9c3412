package com.lorbevel.software.easyapkinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * Helpers of the tests and of the start command: APK files on the emulated storage, and waiting
 * for the work that the app hands to its threads.
 */
public final class Screens {

    /** A fresh start: statics of the last test gone, storage permission granted. */
    public static void prepare(boolean firstRun) {
        Application app = RuntimeEnvironment.getApplication();
        Main.packageManager = null;
        Main.updatePending = false;
        Pref.initPrefs(app);
        Pref.putBoolean2("isFirstRun", firstRun);
        Pref.putBoolean2("dialogWeezy", firstRun);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Copies a file into a folder of the emulated external storage. */
    public static File copy(File source, String folder) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, source.getName());
        Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    public static File apk(String name, String folder) throws Exception {
        return copy(new File("target/test-apks/" + name + ".apk"), folder);
    }

    /** Makes a package installed at the given version. */
    public static void install(String packageName, int versionCode, File source) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.publicSourceDir = source.getPath();
        info.applicationInfo.sourceDir = source.getPath();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(5);
        } while (!done.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a scan or the restore of the saved list has ended. */
    public static void settle(Main main) throws InterruptedException {
        idleUntil(() -> main.listLoaded && !main.scanning && main.progressBar.getVisibility() == View.GONE);
    }
}
