/*
 * Holds one installed app for the manager's list. The constructor measures the app's installed APK
 * file. compareTo reads sort_manager on each comparison, so the order follows the setting at the
 * moment of sorting.
 */
package app.installer.ui;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.lorbevel.software.easyapkinstaller.Main;
import com.lorbevel.software.easyapkinstaller.Pref;

import java.io.File;

/**
 * One installed app in the manager's list. The icon is loaded later by AppListAdapter.
 */
public class AppEntry implements Comparable<AppEntry> {
	public String label;
	public String packageName;
	public long size;
	public Drawable icon;
	public boolean iconLoaded;

	AppEntry() {
	}

	public AppEntry(String label, String packageName) throws PackageManager.NameNotFoundException {
		this.label = label;
		this.packageName = packageName;
		// Size is the byte length of the installed APK file. A package that is gone throws
		// NameNotFoundException to the caller.
		size = new File(Main.obtainPackageManager(null).getApplicationInfo(packageName, 0).publicSourceDir).length();
	}

	/**
	 * Order chosen in the manager's sort dialog: 0 by label ignoring case, 1 by size largest first.
	 */
	@Override
	public int compareTo(AppEntry other) {
		if (Pref.getInt("sort_manager", 0) == 1)
			return Long.compare(other.size, size);
		return label.compareToIgnoreCase(other.label);
	}
}
