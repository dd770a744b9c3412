/*
 * Builds one row of the APK list from a file path. read opens the archive with PackageManager,
 * fills path, name, size and packageName, and compares the archive's versionCode with the
 * installed package to set status and statusText. The two constructors differ only in where
 * appName and versionName come from: the archive, or saved values. getDisplayName and compareTo
 * read the display and sort preferences on every call, so a changed setting applies at the next
 * sort.
 */
package app.installer.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorbevel.software.easyapkinstaller.Pref;
import com.lorbevel.software.easyapkinstaller.R;

import java.io.File;

/**
 * An APK file found on the storage, with its install status: 2 installed (same or newer
 * version), 1 the file is newer than the installed version, 0 not installed or not readable.
 */
public class ApkFileInfo extends AppEntry {
	public String path;
	public String name;
	public String appName = "";
	public String versionName = "";
	public int status;
	public String statusText = "";

	/**
	 * A file found by the scan: the app name and version come from the archive.
	 */
	public ApkFileInfo(Context context, String path) {
		// When the archive cannot be read, appName and versionName stay empty, status stays 0 and
		// statusText stays empty.
		PackageInfo archiveInfo = read(context, path);
		if (archiveInfo != null) {
			appName = archiveInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
			versionName = String.valueOf(archiveInfo.versionName);
		}
	}

	/**
	 * A file of the saved list: the saved app name and version are kept.
	 */
	public ApkFileInfo(Context context, String path, String appName, String versionName) {
		// The status is still worked out again from the file and the installed package, so a
		// restored list shows installs made since it was saved.
		read(context, path);
		this.appName = appName;
		this.versionName = versionName;
	}

	private PackageInfo read(Context context, String path) {
		this.path = path;
		File file = new File(path);
		// Strips one trailing .apk in any letter case: "Alpha.APK" gives "Alpha", and a name
		// without that ending is kept whole.
		name = file.getName().replaceFirst("(?i)\\.apk$", "");
		size = file.length();
		PackageManager pm = context.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(path, 0);
		if (archiveInfo == null || archiveInfo.packageName == null)
			return null;
		// The archive info carries no source paths, and loadLabel needs them to read the label
		// from the archive's own resources.
		archiveInfo.applicationInfo.sourceDir = path;
		archiveInfo.applicationInfo.publicSourceDir = path;
		packageName = archiveInfo.packageName;
		try {
			PackageInfo installInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			// Archive versionCode 2 against installed 1 gives status 1 and the text "Version 1.0
			// installed". Installed 2 gives status 2 and "Installed". Installed 3 gives status 2
			// but names version 3.0.
			status = archiveInfo.versionCode > installInfo.versionCode ? 1 : 2;
			statusText = archiveInfo.versionCode == installInfo.versionCode ? context.getString(R.string.installed)
					: context.getString(R.string.version) + " " + installInfo.versionName + " " + context.getString(R.string.vInstalled);
		} catch (PackageManager.NameNotFoundException e) {
			statusText = context.getString(R.string.notInstalled);
		}
		return archiveInfo;
	}

	public String getDisplayName() {
		// An empty appName, as from an unreadable archive, always falls back to the file name.
		if (Pref.getString("display", "appName").equals("appName") && appName.length() > 0)
			return appName;
		return name;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Order by the sort setting: name, install status (highest first) or size (largest first).
	 */
	@Override
	public int compareTo(AppEntry entry) {
		// The list must hold only ApkFileInfo entries, since the other entry is cast.
		ApkFileInfo other = (ApkFileInfo) entry;
		String sort = Pref.getString("sort", "no");
		if (sort.equals("name"))
			return getDisplayName().compareToIgnoreCase(other.getDisplayName());
		if (sort.equals("install"))
			return Integer.compare(other.status, status);
		if (sort.equals("size"))
			return Long.compare(other.size, size);
		// An unknown or "no" sort gives 0, so a stable sort keeps the order the entries already
		// have.
		return 0;
	}
}
