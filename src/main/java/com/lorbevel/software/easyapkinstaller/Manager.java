/*
 * Activity that lists launchable apps and runs per-app actions on them. onCreate builds the layout
 * in code, with an optional banner strip above a ListView, then starts AppLoaderThread, which
 * fills appAdapter. A tap or long press stores the row in selectedIndex, and the context menu
 * handler acts on that entry: open, uninstall, share the APK, back it up, or show system details.
 * Uninstall and details set pendingRefresh. onResume then drops the entry if its package is gone
 * and reports the change through the activity result.
 */
package com.lorbevel.software.easyapkinstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.installer.ui.AppListAdapter;
import app.installer.ui.BannerHelper;
import app.installer.ui.SortChoiceListener;

import java.io.File;

public class Manager extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Assigned by AppLoaderThread on its background thread and attached to listView by
     * AdapterApplyTask; null until the loader first assigns it.
     */
    public AppListAdapter appAdapter;
    public ListView listView;

    /**
     * Row position from the last tap or long press; every context action and the onResume check
     * index appAdapter.items with it.
     */
    public int selectedIndex;
    /**
     * Set when an action may remove the package; onResume checks the package and clears the flag.
     */
    public boolean pendingRefresh;

    public BannerHelper adBanner;
    public LinearLayout bannerContainer;

    /**
     * Item ids 0 to 4 are the ones added in onCreateContextMenu; any other id falls through to the
     * superclass.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        String packageName;
        // The entry's package name is used for every action below.
        packageName = appAdapter.items.get(selectedIndex).packageName;
        switch (menuItem.getItemId()) {
            case 0: {
                // Null when the package has no launch activity, in which case nothing happens.
                Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
                if (i != null)
                    startActivity(i);
                break;
            }
            case 1: {
                try {
                    Main.uninstallPackage(Manager.this, packageName);
                    // Set only when starting the uninstall did not throw, so onResume re-checks
                    // the package when the user comes back.
                    pendingRefresh = true;
                } catch (Exception e) {
                    Toast.makeText(Manager.this, getString(R.string.catch_uninstall), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 2: {
                try {
                    PackageManager packageManager = Main.obtainPackageManager(this);
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    String sourceDir = packageInfo.applicationInfo.publicSourceDir;

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/vnd.android.package-archive");
                    // Shares the installed APK at publicSourceDir, through the FileProvider from
                    // Android 7 on.
                    intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(sourceDir)) : Uri.fromFile(new File(sourceDir)));
                    // Lets the receiving app read the content URI handed out by the provider.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // A null title gives the chooser its default title.
                    startActivity(Intent.createChooser(intent, null));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(Manager.this, getString(R.string.catch_share), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 3: {
                try {
                    // Backups go to backups/apps under the external storage root; mkdirs creates
                    // every missing parent directory.
                    File bkpdir = new File(Environment.getExternalStorageDirectory() + "/backups/apps/");
                    if (!bkpdir.exists()) {
                        bkpdir.mkdirs();
                    }
                    PackageInfo packageInfo = Main.obtainPackageManager(this).getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    final File sourceFile = new File(packageInfo.applicationInfo.publicSourceDir);
                    // The name is label plus version, so backing up the same version again targets
                    // the same file; label Notes with version 1.2 gives Notes_1.2.apk.
                    final File backupFile = new File(Environment.getExternalStorageDirectory() + "/backups/apps/" + appAdapter.items.get(selectedIndex).label + "_" + packageInfo.versionName + ".apk");

                    // An existing file is replaced only after the user confirms; Cancel leaves it
                    // untouched.
                    if (backupFile.exists()) {
                        final AlertDialog.Builder backupDialog = new AlertDialog.Builder(this);
                        backupDialog.setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getString(R.string.overwrite))
                                .setMessage(getString(R.string.file_exist) + "\"" + backupFile.getName() + "\" ?")
                                .setPositiveButton(getString(R.string.overwrite), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Main.copyApk(Manager.this, sourceFile, backupFile);
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null).show();
                    } else {
                        Main.copyApk(Manager.this, sourceFile, backupFile);
                    }
                } catch (Exception e) {
                    // Any failure here, including a package that is no longer installed, ends in
                    // the same backup-failed toast.
                    e.printStackTrace();
                    Toast.makeText(Manager.this, getString(R.string.backup_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 4: {
                try {
                    // Opens the system page for this package; pendingRefresh is set because the
                    // user may uninstall from there.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                    pendingRefresh = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before Pref.getString below, which reads the static prefs set here.
        Pref.initPrefs(this);
        Main.obtainPackageManager(this);

        adBanner = new BannerHelper(this);
        LinearLayout adLayout = null;
        // The banner strip is built only when BannerHelper reports ads enabled; otherwise adLayout
        // and bannerContainer stay null, and onResume and onPause still pass that null container
        // to adBanner.
        if (adBanner.adsEnabled) {
            try {
                adLayout = new LinearLayout(this);
                adLayout.setOrientation(LinearLayout.VERTICAL);
                adLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                adLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // 6 dp converted to pixels and truncated to int; at a density factor of 2.0 each
                // border strip is 12 px high.
                int sep = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, getResources().getDisplayMetrics());
                View topBorder = new View(this);
                topBorder.setBackgroundColor(Color.parseColor("#50C0C0C0"));
                topBorder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, sep));
                View bottomBorder = new View(this);
                bottomBorder.setBackgroundColor(Color.parseColor("#50C0C0C0"));
                bottomBorder.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, sep));
                bannerContainer = new LinearLayout(this);
                bannerContainer.setOrientation(LinearLayout.VERTICAL);
                // The container has a fixed height of 50 dp, which is 150 px at a density factor
                // of 3.0.
                int adH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, getResources().getDisplayMetrics());
                bannerContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, adH));
                adLayout.addView(topBorder);
                adLayout.addView(bannerContainer);
                adLayout.addView(bottomBorder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The banner strip is added first, so it sits above the list in the vertical root.
        if (adLayout != null) {
            rootLayout.addView(adLayout);
        }

        listView = new ListView(this);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDividerHeight(1);
        listView.setFastScrollEnabled(true);
        // A short tap opens the context menu directly through onItemClick; a long press reaches it
        // through registerForContextMenu.
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        this.registerForContextMenu(listView);

        rootLayout.addView(listView);
        setContentView(rootLayout);

        // Any theme value other than light, including dark and starfield, gets the dark
        // background.
        if (Pref.getString("theme", "light").equals("light"))
            findViewById(android.R.id.content).setBackgroundResource(R.drawable.radial_background);
        else
            findViewById(android.R.id.content).setBackgroundResource(R.drawable.radial_background_dark);

        // Loading starts last, after listView exists, because AdapterApplyTask sets the adapter on
        // it.
        ProgressDialog loadDialog = new ProgressDialog(this);
        AppLoaderThread thread = new AppLoaderThread(this, loadDialog);
        thread.start();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort) {
            final AlertDialog.Builder sortDialog = new AlertDialog.Builder(this);
            sortDialog.setIcon(R.drawable.ic_sort);
            sortDialog.setTitle(this.getString(R.string.sort));
            final ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
            sortAdapter.add(this.getString(R.string.by_name));
            sortAdapter.add(this.getString(R.string.by_size));
            // Pre-selects the stored sort_manager choice, where 0 is the by-name row;
            // SortChoiceListener handles the pick.
            sortDialog.setSingleChoiceItems(sortAdapter, Pref.getInt("sort_manager", 0), new SortChoiceListener(this));
            sortDialog.setNegativeButton(this.getString(R.string.cancel), null);
            sortDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
        adBanner.attachTo(bannerContainer);
        // The lookup throws NameNotFoundException only when the package is no longer installed,
        // and only then is the row removed.
        if (pendingRefresh) {
            try {
                Main.obtainPackageManager(this).getPackageInfo(appAdapter.items.get(selectedIndex).packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                appAdapter.items.remove(selectedIndex);
                appAdapter.notifyDataSetChanged();
                // The update extra tells whichever activity started this one that the list
                // changed.
                Intent data = new Intent();
                data.putExtra("update", true);
                setResult(RESULT_OK, data);
            }
            // Cleared in both outcomes, so a later resume does not check again.
            pendingRefresh = false;
        }
        super.onResume();
    }

    /**
     * These item ids are the switch cases in onContextItemSelected, so changing one means changing
     * the other.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, 0, 0, getString(R.string.open));
        menu.add(0, 1, 1, getString(R.string.uninstall));
        menu.add(0, 2, 2, getString(R.string.share));
        menu.add(0, 3, 3, getString(R.string.backup));
        menu.add(0, 4, 4, getString(R.string.details));
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manager, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Records the row before opening the menu, because the menu handler reads selectedIndex.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        selectedIndex = position;
        this.openContextMenu(view);
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        selectedIndex = position;
        // Returning false leaves the event unconsumed, so the registered context menu still opens
        // on a long press.
        return false;
    }

    @Override
    public void onPause() {
        // Mirrors the attachTo call in onResume.
        adBanner.detachFrom(bannerContainer);
        super.onPause();
    }
}
