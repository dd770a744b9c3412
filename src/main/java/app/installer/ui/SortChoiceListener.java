/*
 * Saves the row picked in the manager's sort dialog, sorts the adapter's items again and redraws
 * the list.
 */
package app.installer.ui;

import android.content.DialogInterface;

import com.lorbevel.software.easyapkinstaller.Manager;
import com.lorbevel.software.easyapkinstaller.Pref;

import java.util.Collections;

/**
 * Sort dialog of the manager: 0 by name, 1 by size.
 */
public class SortChoiceListener implements DialogInterface.OnClickListener {
	public final Manager manager;

	public SortChoiceListener(Manager manager) {
		this.manager = manager;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The row index is stored as it is, and before sorting, because AppEntry.compareTo reads
		// sort_manager on each comparison.
		Pref.putInt("sort_manager", which);
		Collections.sort(manager.appAdapter.items);
		manager.appAdapter.notifyDataSetChanged();
		dialog.dismiss();
	}
}
