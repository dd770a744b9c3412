/*
 * Lets the user walk from the storage roots down through folders and install an APK from any of
 * them. openFolders is a stack of the path taken, and showFolder rebuilds the rows from its top.
 * files keeps the File behind each row at the same index, which onItemClick relies on. Tapping a
 * folder pushes it, Back pops it, and Back at the roots ends the activity.
 */
package com.lorbevel.software.easyapkinstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.installer.ui.StorageRoot;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the storage roots and their folders, and installs an APK file tapped there. The result
 * carries update=true after an install, so Main refreshes the install status of its list.
 */
public class FileExplorer extends Activity implements AdapterView.OnItemClickListener {
    public ListView listView;
    // The folders opened from the roots down; empty while the roots are shown
    public final ArrayDeque<File> openFolders = new ArrayDeque<>();
    // The files behind the rows shown
    public final List<File> files = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        listView.setOnItemClickListener(this);
        setContentView(listView);
        showFolder();
    }

    /**
     * Shows the roots, or the subfolders and APK files of the last opened folder.
     */
    public void showFolder() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        files.clear();
        if (openFolders.isEmpty()) {
            for (StorageRoot root : StorageRoot.listRoots(this, false)) {
                files.add(root.getFile());
                adapter.add(root.getLabel());
            }
        } else {
            // listFiles gives null for a folder that cannot be read, and the list is then left
            // empty. Arrays.sort orders by pathname, so folders and files are mixed, e.g.
            // "alpha.apk" comes before "more".
            File[] content = openFolders.peek().listFiles();
            if (content != null) {
                Arrays.sort(content);
                for (File file : content) {
                    // Only folders and names ending in .apk in any case get a row. Folders get a
                    // trailing slash, e.g. "more/".
                    if (file.isDirectory() || file.getName().toLowerCase().endsWith(".apk")) {
                        files.add(file);
                        adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                    }
                }
            }
        }
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        if (file.isDirectory()) {
            openFolders.push(file);
            showFolder();
            return;
        }
        try {
            // The result is set only when the install call returns, and the explorer stays open
            // for more installs. A failure shows a toast and leaves any earlier result in place.
            Main.installApk(this, file);
            setResult(RESULT_OK, new Intent().putExtra("update", true));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.catch_install), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // With the roots shown, the default Back finishes the activity. Otherwise Back goes up one
        // level.
        if (openFolders.isEmpty()) {
            super.onBackPressed();
        } else {
            openFolders.pop();
            showFolder();
        }
    }
}
