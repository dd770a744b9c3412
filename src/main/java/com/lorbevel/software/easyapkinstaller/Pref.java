/*
 * Settings screen plus static helpers around the default SharedPreferences. initPrefs must run
 * before any static get or put, since they all read the static prefs field; Manager.onCreate calls
 * it first. onCreate wires each list preference to a listener that rewrites its summary through
 * the matching set...Summary method, and the sort listener also raises sortChanged. loadApkList
 * and saveApkList store APK entries as three parallel strings, one each for paths, names and
 * versions, joined by the same token.
 */
package com.lorbevel.software.easyapkinstaller;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.installer.ui.ApkFileInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Pref extends PreferenceActivity {
    /**
     * Null until initPrefs runs; every static getter and putter dereferences it.
     */
    public static SharedPreferences prefs;
    /**
     * Raised when the sort preference changes; this class never clears it.
     */
    public static boolean sortChanged;

    /**
     * Returns an empty list when nothing is stored, and on any exception returns the entries built
     * up to that point.
     */
    public static List<ApkFileInfo> loadApkList(Context context) {
        List<ApkFileInfo> list = new ArrayList<>();
        try {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            List<String> filePathList = new ArrayList<>();
            List<String> apkNameList = new ArrayList<>();
            List<String> apkVersionList = new ArrayList<>();
            final String token = "‚‗‚";
            String filePaths = sp.getString("apkFilePath", "");
            // Splitting an empty stored string yields no elements, so the loop below runs zero
            // times.
            filePathList.addAll(Arrays.asList(TextUtils.split(filePaths, token)));
            String apkNames = sp.getString("apkName", "");
            apkNameList.addAll(Arrays.asList(TextUtils.split(apkNames, token)));
            String apkVersions = sp.getString("apkVersion", "");
            apkVersionList.addAll(Arrays.asList(TextUtils.split(apkVersions, token)));

            // Entry i takes element i from each of the three lists; if the name or version list is
            // shorter, get throws and the catch ends the load.
            for (int i = 0; i < filePathList.size(); i++) {
                list.add(new ApkFileInfo(context, filePathList.get(i), apkNameList.get(i), apkVersionList.get(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Writes the three lists in the same order, so element i of each string describes the same
     * entry.
     */
    public static void saveApkList(Context context, List<ApkFileInfo> apkList) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> filePaths = new ArrayList<>();
        List<String> apkNames = new ArrayList<>();
        List<String> apkVersions = new ArrayList<>();

        for (ApkFileInfo item : apkList) {
            // A value containing the token would split into extra elements on load and misalign
            // the three lists.
            filePaths.add(item.path);
            apkNames.add(item.appName);
            apkVersions.add(item.versionName);
        }

        final String token = "‚‗‚";
        String[] filePathsArray = new String[filePaths.size()];
        filePathsArray = filePaths.toArray(filePathsArray);
        // Three separate edits, each applied asynchronously; an empty list stores empty strings.
        sp.edit().putString("apkFilePath", TextUtils.join(token, filePathsArray)).apply();
        String[] apkNamesArray = new String[apkNames.size()];
        apkNamesArray = apkNames.toArray(apkNamesArray);
        sp.edit().putString("apkName", TextUtils.join(token, apkNamesArray)).apply();
        String[] apkVersionsArray = new String[apkVersions.size()];
        apkVersionsArray = apkVersions.toArray(apkVersionsArray);
        sp.edit().putString("apkVersion", TextUtils.join(token, apkVersionsArray)).apply();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        addPreferencesFromResource(R.xml.pref);
        // The caller gets RESULT_OK however this screen is left.
        setResult(RESULT_OK, new Intent());
        Preference themePref = findPreference("theme");
        themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            // Returning true accepts the new value, so it is stored after the summary is updated.
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                onThemeChanged(Pref.this, preference, newValue.toString());
                return true;
            }
        });
        // This two-argument getString is the static helper, so prefs must already be set when this
        // screen opens.
        setThemeSummary(themePref, getString("theme", "light"));
        Preference displayPref = findPreference("display");
        displayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                onDisplayChanged(Pref.this, preference, newValue.toString());
                return true;
            }
        });
        setDisplaySummary(displayPref, getString("display", "appName"));
        Preference sortPref = findPreference("sort");
        sortPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                onSortChanged(Pref.this, preference, newValue.toString());
                sortChanged = true;
                return true;
            }
        });
        setSortSummary(sortPref, getString("sort", "no"));
        Preference managerPref = findPreference("manager");
        managerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                onManagerChanged(Pref.this, preference, newValue.toString());
                return true;
            }
        });
        setManagerSummary(managerPref, getString("manager", "easy"));
        Preference weezyPref = findPreference("weezy");
        weezyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                openMarket(Pref.this, "com.sms.social.weezy");
                return false;
            }
        });
        // The summary switches to the alternate text only when that package is installed;
        // otherwise the lookup throws and the summary from the XML stays.
        try {
            Main.obtainPackageManager(this).getPackageInfo("com.sms.social.weezy", PackageManager.GET_ACTIVITIES);
            weezyPref.setSummary(getString(R.string.summary_weezy2));
        } catch (PackageManager.NameNotFoundException e) {

        }
        Preference ratePref = findPreference("rate");
        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                openMarket(Pref.this, "com.lorbevel.software.easyapkinstaller");
                return false;
            }
        });
    }

    /**
     * Unknown values fall back to the light summary, matching the default passed in onCreate.
     */
    public final void setThemeSummary(Preference themePref, String value) {
        int summaryId;
        if (value.equals("dark")) {
            summaryId = R.string.dark;
        } else if (value.equals("starfield")) {
            summaryId = R.string.starfield;
        } else {
            summaryId = R.string.light;
        }
        themePref.setSummary(summaryId);
    }

    /**
     * Any value other than appName shows the file-name summary.
     */
    public final void setDisplaySummary(Preference displayPref, String value) {
        int summaryId;
        if (value.equals("appName")) {
            summaryId = R.string.display_app_name;
        } else {
            summaryId = R.string.display_file_name;
        }
        displayPref.setSummary(summaryId);
    }

    /**
     * Values other than name, install or size, including the default no, show the no summary.
     */
    public final void setSortSummary(Preference sortPref, String value) {
        int summaryId;
        if (value.equals("name")) {
            summaryId = R.string.by_name;
        } else if (value.equals("install")) {
            summaryId = R.string.by_install;
        } else if (value.equals("size")) {
            summaryId = R.string.by_size;
        } else {
            summaryId = R.string.no;
        }
        sortPref.setSummary(summaryId);
    }

    /**
     * Only android selects the system-manager summary; anything else, including the default easy,
     * shows the other one.
     */
    public final void setManagerSummary(Preference managerPref, String value) {
        int summaryId;
        if (value.equals("android")) {
            summaryId = R.string.android_manager;
        } else {
            summaryId = R.string.easy_manager;
        }
        managerPref.setSummary(summaryId);
    }

    /**
     * Opens the store page for packageName and falls back to the web store page when no app
     * handles the market scheme.
     */
    @SuppressLint("InlinedApi")
    public static void openMarket(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_DOCUMENT is used only from Lollipop on, and older devices get the same flags without
        // it; SuppressLint silences lint's check on that constant.
        int marketFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK :
                Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        marketIntent.addFlags(marketFlags);
        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException anfe) {
            // The fallback intent carries none of the flags above, and it throws in turn if
            // nothing can open it.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Must run before any other static method in this class.
     */
    public static void initPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * These four static wrappers only route a changed value to the matching summary setter.
     */
    public static void onThemeChanged(Pref pref, Preference themePref, String newTheme) {
        pref.setThemeSummary(themePref, newTheme);
    }

    public static void onDisplayChanged(Pref pref, Preference displayPref, String newDisplay) {
        pref.setDisplaySummary(displayPref, newDisplay);
    }

    public static void onSortChanged(Pref pref, Preference sortPref, String newSort) {
        pref.setSortSummary(sortPref, newSort);
    }

    public static void onManagerChanged(Pref pref, Preference managerPref, String newManager) {
        pref.setManagerSummary(managerPref, newManager);
    }
}
