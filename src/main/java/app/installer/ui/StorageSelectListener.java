/*
 * Saves the storage row picked in Main's dialog, as an index and a root path, then starts a new
 * scan through Main's own click handler.
 */
package app.installer.ui;

import android.content.DialogInterface;

import com.lorbevel.software.easyapkinstaller.Main;
import com.lorbevel.software.easyapkinstaller.Pref;

import java.util.List;

/**
 * Storage dialog of Main: row 0 scans every root, any other row scans that root alone.
 */
public class StorageSelectListener implements DialogInterface.OnClickListener {
	public final Main main;
	public final List<StorageRoot> storageRoots;

	public StorageSelectListener(Main main, List<StorageRoot> storageRoots) {
		this.main = main;
		this.storageRoots = storageRoots;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which indexes storageRoots, so the dialog rows must follow the list's order. Both values
		// are saved before the scan so that it reads the new choice.
		Pref.putInt("storage", which);
		Pref.putString("storagePath", storageRoots.get(which).path);
		dialog.dismiss();
		// Scan again, as the Refresh button does
		main.onClick(main.refreshButton);
	}
}
