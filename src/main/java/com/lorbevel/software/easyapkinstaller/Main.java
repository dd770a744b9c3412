package com.lorbevel.software.easyapkinstaller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.installer.ui.ApkFileInfo;
import app.installer.ui.BannerHelper;
import app.installer.ui.AppListAdapter;
import app.installer.ui.StorageSelectListener;
import app.installer.ui.ParticleFrameTask;
import app.installer.ui.ParticleView;
import app.installer.ui.StorageRoot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Main Activity can scan your storage for APK files
 * and list the files with their install status and version
 */
public class Main extends Activity implements OnClickListener,
    OnItemClickListener, OnItemLongClickListener {

	// Layouts and widgets used in the app
	public TextView infoText;
	public ProgressBar progressBar;
	public ParticleView starfieldView;
	public Button refreshButton;
	public RelativeLayout rootLayout, backgroundLayout;
	public LayoutParams starfieldParams;

  public ListView listView;

	// List and adapter for the APK files
	public List<ApkFileInfo> apkList;
	public AppListAdapter apkAdapter;

	// Position of the item that was long clicked in the list
	public int selectedPosition;
	// The item itself: a running scan may add and re-sort entries while its menu or dialog is open
	public ApkFileInfo selectedApk;

	// Indicate if the file list was already loaded or not
	public boolean listLoaded, installPending;

	// Declare a new Thread to scan the device, for APK files
	public Thread scanThread;

	// A flag that indicate that the list of installed APKs in the
	// device must be refreshed if this is needed
	public static boolean updatePending;

	// Indicate if the background of the app is stopped or not
	public boolean starfieldInactive = true;

	// Get a reference to the device PackageManager
	// in order to get help from him when trying to get
	// some info about an APK file
	public static PackageManager packageManager;

	// Get a reference to a PackageInfo
	// in order to get help to do some stuff faster
	public PackageInfo archiveInfo;

	// Scanning flag to indicate that we are scanning the device actually
	public boolean scanning;

	// AdMob (Adverbs from Google)
  public BannerHelper adManager;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  int itemId = item.getItemId();
	  // Find the long clicked item again, in case the scan has moved it since
	  selectedPosition = apkList.indexOf(selectedApk);
    switch (itemId) {
      case 0:
        try {

          // Get all info about the apk that we have marked
          PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkList.get(selectedPosition).path, 0);
          // Set the path for the apk
          // We do this because when do not load all info about the APK file
          // We have to set this value manually
          archiveInfo.applicationInfo.sourceDir=apkList.get(selectedPosition).path;
          archiveInfo.applicationInfo.publicSourceDir=apkList.get(selectedPosition).path;

          // Set installPending flag to true, so we can know that we have
          // launched a new activity and when the activities are destroyed,
          // scan the device again (you can see this on onResume())
          installPending = true;
          uninstallPackage(this, archiveInfo.packageName);

        }catch(Exception e){

          Toast.makeText(this, getString(R.string.catch_uninstall), Toast.LENGTH_SHORT).show();
        }
        break;

      case 1:

        try{

          // Set installPending flag to true, so we can know that we have
          // launched a new activity and when the activities are destroyed,
          // scan the device again (you can see this on onResume())
          installPending=true;
          installApk(this, new File(apkList.get(selectedPosition).path));

        }catch(Exception e){
          // Inform user when there is an exception
          Toast.makeText(this, getString(R.string.catch_install), Toast.LENGTH_SHORT).show();
        }     break;

      case 2:

        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getString(R.string.title_delete))
            .setMessage(getString(R.string.msg_delete) + " \"" + apkList.get(selectedPosition).getDisplayName() + "\" ?")
            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

                try{
                  // Remove the APK file from the device
                  File file = new File(selectedApk.path);

                  // Check to see if we deleted the file or not
                  if(file.delete()){
                    // Inform user that we successfully deleted the APK file
                    Toast.makeText(Main.this, getString(R.string.deleteApk_success), Toast.LENGTH_SHORT).show();

                    // Remove the APK file from the list
                    apkList.remove(selectedApk);
                    Pref.saveApkList(Main.this, apkList);

                    // Refresh the list
                    listView.setAdapter(apkAdapter = new AppListAdapter(Main.this));

                    // Check to see if we are scanning the device right now
                    if(!scanning)
                      showFileCount(Main.this);

                  }else{ // We could not delete the file, so inform user about this
                    // Check first if the file exist
                    if(file.exists()){
                      // Try once more to delete the file
                      if(!file.delete()){
                        Toast.makeText(Main.this, getString(R.string.catch_deleteApk), Toast.LENGTH_SHORT).show();
                      }

                      return;

                    }

                    // Inform user that the file is not found
                    Toast.makeText(Main.this, getString(R.string.apkNotFound), Toast.LENGTH_SHORT).show();
                    // Removing the APK file from the list
                    apkList.remove(selectedApk);
                    Pref.saveApkList(Main.this, apkList);

                    // Refresh the list
                    listView.setAdapter(apkAdapter = new AppListAdapter(Main.this));

                    // Check to see if we are scanning the device right now
                    if(!scanning)
                      showFileCount(Main.this);

                  }

                }catch(Exception e){e.printStackTrace();}

              }})
            .setNegativeButton(getString(R.string.no), null)
            .show();

        break;

      case 3:
        // Send this APK as an attachment, through the FileProvider from Android 7 on, as in installApk
        File sharedFile = new File(apkList.get(selectedPosition).path);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("application/vnd.android.package-archive");
              sendIntent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, getPackageName() + ".provider", sharedFile) : Uri.fromFile(sharedFile));
              sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              startActivity(Intent.createChooser(sendIntent, null));

        break;

      case 4:
        // Show details
        showDetails(this, apkList.get(selectedPosition));

        break;

      case 5:

        try{
          // Backup this APK

          // Create folders if they not exist
          File dir = new File(Environment.getExternalStorageDirectory() + "/backups/apps/");
          if(!dir.exists()){
            dir.mkdirs();
          }

          PackageInfo apkArchiveInfo = packageManager.getPackageArchiveInfo(apkList.get(selectedPosition).path, 0);
          // The backup copies the installed package's publicSourceDir, not the listed file. If the
          // package is not installed, getPackageInfo throws and the backup_failed toast is shown.
          PackageInfo packageInfo = packageManager.getPackageInfo(apkArchiveInfo.packageName, PackageManager.GET_ACTIVITIES);
          final File source = new File(packageInfo.applicationInfo.publicSourceDir);
          // The backup name is the item name plus the installed versionName. For example, name
          // "app" with version "1.2" gives "app_1.2.apk".
          final File dest = new File(Environment.getExternalStorageDirectory() + "/backups/apps/" + apkList.get(selectedPosition).name + "_" + packageInfo.versionName + ".apk");

          // An existing backup of the same name is replaced only after the user confirms.
          if(dest.exists()){

            new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.overwrite))
                .setMessage(getString(R.string.file_exist) + "\"" + dest.getName() + "\" ?")
                .setPositiveButton(getString(R.string.overwrite), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                    copyApk(Main.this, source, dest);

                  }})
                .setNegativeButton(getString(R.string.cancel), null)
                .show();

          }else{

            copyApk(Main.this, source, dest);

          }

        }catch(Exception e){

          e.printStackTrace();
          Toast.makeText(this, getString(R.string.backup_failed), Toast.LENGTH_SHORT).show();

        }

        break;
    }

	  return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		try{

			switch (requestCode) {

				case 1:

					if(resultCode == RESULT_OK) {

						apkAdapter = null;
						listView.setAdapter(apkAdapter = new AppListAdapter(this));

						// The theme may have changed in the settings screen, so the background and
						// text colour are applied again here.
						if(Pref.getString("theme", "light").equals("dark")){

							removeStarfield();

						  rootLayout.setBackgroundResource(R.drawable.radial_background_dark);

						}else if(Pref.getString("theme", "light").equals("starfield")){

							if(starfieldInactive)
								rootLayout.setBackgroundColor(Color.BLACK);

						}else{

							removeStarfield();

							rootLayout.setBackgroundResource(R.drawable.radial_background);

						}

						if(Pref.getString("theme", "light").equals("dark") || Pref.getString("theme", "light").equals("starfield")){
							infoText.setTextColor(Color.WHITE);
						}else{
							infoText.setTextColor(Color.parseColor("#333333"));

						}

					}

					if(!Pref.getString("sort", "no").equals("no")) {
					    Collections.sort(apkList);
					}

					// Check the status of sort preference is it changed or not
					// if it is changed then re-arrange the list again, with the new sorted option
					if(Pref.sortChanged) {
						// Check if the list is loaded for the first time
						// Or if we onLy changed the sorted list
						if(apkAdapter == null)
							listView.setAdapter(apkAdapter = new AppListAdapter(this));
						else
							apkAdapter.notifyDataSetChanged();
						Pref.sortChanged = false;
					}

					break;

				case 2:
				case 3:

					// The result of the system app manager (request 2) is not checked
					if(requestCode == 2 || (resultCode == RESULT_OK && data != null && data.getBooleanExtra("update", false))){

						// During a scan the refresh is only flagged. The scan's finishing thread
						// calls updateInstallStatus, which applies the flag once the list is
						// complete.
						if (scanning) {

							Toast.makeText(this, getString(R.string.updateList), Toast.LENGTH_LONG).show();
							updatePending = true;

						} else {

							if (!scanning) {
								updatePending = true;
								Thread refreshThread = new Thread(new Runnable() {
									@Override
									public void run() {
										refreshStatus(Main.this);
									}
								});
								refreshThread.start();
							}
						}

					}

					break;
			}

		}catch(Exception e){e.printStackTrace();}

	}

	@Override
	public void onBackPressed() {
		// Backup the apk list
		Pref.saveApkList(this, apkList);

		// Go back normally
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.btnRefresh:
			if(checkStoragePermission(this)) {
				// Check storage state before start the scanning
				checkStorageState();
				// Start the fantastic scanning :D
				startScan();
			}

			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Pref.initPrefs(this);

		// Create an object for the class shared preferences
		final SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(this);

		// Initialize variables
		packageManager = getPackageManager();
		apkList = new ArrayList<ApkFileInfo>();

		// Get a reference to the root layout so we can add views to it
		// and manage them from our code, something like add or remove
		rootLayout = (RelativeLayout)findViewById(R.id.root);

		// Get a reference to the background layout
		backgroundLayout = (RelativeLayout)findViewById(R.id.bg);

		// The background layout's params are copied once and reused every time the starfield view
		// is added.
		starfieldParams = new LayoutParams(backgroundLayout.getLayoutParams());

		if(Pref.getString("theme", "light").equals("dark")){

		  rootLayout.setBackgroundResource(R.drawable.radial_background_dark);

		}else if(Pref.getString("theme", "light").equals("starfield")){

			rootLayout.setBackgroundColor(Color.BLACK);

		}else{

		  rootLayout.setBackgroundResource(R.drawable.radial_background);

		}

		// Get a reference of the list
		listView = (ListView)findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setFastScrollEnabled(true);

		// Register for the context menu to the list
		registerForContextMenu(listView);

		// Get a reference to the info text that located above the list
		infoText = (TextView)findViewById(R.id.infoSearch);
		if(Pref.getString("theme", "light").equals("dark")|| Pref.getString("theme", "light").equals("starfield")){
			infoText.setTextColor(Color.WHITE);
		} else {
			infoText.setTextColor(Color.parseColor("#333333"));
		}

		// Get the ProgressBar
		progressBar = (ProgressBar)findViewById(R.id.progressBarSearch);

		// Initiate the refresh button to search again for APK files
		refreshButton = (Button)findViewById(R.id.btnRefresh);
		refreshButton.setOnClickListener(this);

		// Check the storage state first, and inform user that we
		// have a problem with the external storage status
		checkStorageState();

		// Create AdMob manager and load ads from Google
    adManager = new BannerHelper(this);

    // The ad container is hidden when ads are disabled, so it takes no space.
    if (!adManager.adsEnabled) {
      findViewById(R.id.adLayout).setVisibility(View.GONE);
    }

		// Check something here. We check if we already scanned
		// for APK files or not by checking SharedPreferences.
		List<String> savedPaths = new ArrayList<String>(Arrays.asList(TextUtils.split(prefSettings.getString("apkFilePath", ""), "\u201a\u2017\u201a")));

		// Scan the sd card for APK files
		if(savedPaths.size() == 0){

			startScan();

		}else{

			new Thread() {
				public void run() {
					// The saved list is loaded off the UI thread. The UI is updated only through
					// runOnUiThread.
					apkList = Pref.loadApkList(Main.this);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							showFileCount(Main.this);
							refreshButton.setClickable(true);

							// Refresh the list
							try {
                if(apkAdapter == null)
                  listView.setAdapter(apkAdapter = new AppListAdapter(Main.this));
                else
                  apkAdapter.notifyDataSetChanged();
              }catch (Exception e){e.printStackTrace();}
						}
					});
					listLoaded = true;
				}
			}.start();

		}

		// The first-run dialog cannot be cancelled. Both buttons clear isFirstRun, so the
		// suggestion below follows on the next start.
		if(Pref.getBoolean("isFirstRun", true)){

			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.title_ads))
			.setMessage(getString(R.string.msg_ads))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.link_ads), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Start intent to open link
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/intl/fr/policies/privacy/partners/"));
		            startActivity(i);
		            Pref.putBoolean("isFirstRun", false);
				}
			})
			.setNegativeButton(getString(R.string.btn_ads), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Pref.putBoolean("isFirstRun", false);
				}
			})
			.show();

		}else if(!Pref.getBoolean("isFirstRun", true) && Pref.getBoolean("dialogWeezy", true)){

			// Suggest the Weezy app once, if it is not installed yet

			Pref.putInt("storage", 0);

			try {
				// getPackageInfo throws NameNotFoundException when the package is not installed.
				// Only then is the suggestion dialog shown.
				obtainPackageManager(this).getPackageInfo("com.sms.social.weezy", PackageManager.GET_ACTIVITIES);
				Pref.putBoolean("dialogWeezy", false);
			}catch(NameNotFoundException e){

				new AlertDialog.Builder(this)
				.setTitle("Weezy SMS & Social")
				.setMessage(getString(R.string.msg_weezy))
				.setIcon(R.drawable.weezy)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.see), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Start intent to open link on Google Play Store
						Pref.putBoolean("dialogWeezy", false);
						Pref.openMarket(Main.this, "com.sms.social.weezy");
					}
				})
				.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Pref.putBoolean("dialogWeezy", false);
					}
				})
				.show();
			}

		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

		// Status 2 and 1 mean that the package of the APK file is installed
		if(apkList.get(selectedPosition).status == 2 || apkList.get(selectedPosition).status == 1) {
			menu.add(0, 0, 0, getString(R.string.uninstall));
			menu.add(0, 5, 3, getString(R.string.backup));
		}else{
			menu.add(0, 1, 0, getString(R.string.install));
		}

		menu.add(0, 2, 1, getString(R.string.deleteApk));
		menu.add(0, 3, 2, getString(R.string.share));
		menu.add(0, 4, 4, getString(R.string.details));
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	    try{
		    // Set installPending flag to true, so we can know that we have
		    // launched a new activity and when the activities are destroyed,
		    // scan the device again (you can see this on onResume())
		    installPending = true;
		    installApk(this, new File(apkList.get(pos).path));
	    }catch(Exception e){
	         // Inform user when there is an exception
	         Toast.makeText(this, getString(R.string.catch_install), Toast.LENGTH_SHORT).show();
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;

		switch (item.getItemId()) {

			case R.id.menu_settings:

				// Open Preferences Activity
				startActivityForResult(new Intent(this, Pref.class), 1);

				break;

			case R.id.menu_file_explorer:

				if(checkStoragePermission(this)) {
					// Open File explorer activity
					i = new Intent(this, FileExplorer.class);
					startActivityForResult(i, 3);
				}

				break;

			case R.id.menu_app_manager:

				if(Pref.getString("manager", "easy").equals("android")){
					// Open Android Manager
					i = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
					startActivityForResult(i, 2);
				}else{
					// Open Manager Activity
					i = new Intent(this, Manager.class);
					startActivityForResult(i, 3);
				}

				break;

			case R.id.menu_storage:

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.ic_save);
				builder.setTitle(getString(R.string.storage));

				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);

				final List<StorageRoot> storageRoots = StorageRoot.listRoots(this, true);
				for(StorageRoot root : storageRoots){
					arrayAdapter.add(root.getLabel());
				}

				builder.setNegativeButton(getString(R.string.cancel), null);
				// The preselected item is the saved storage index, and it matches the item's
				// position in storageRoots.
				builder.setSingleChoiceItems(arrayAdapter, Pref.getInt("storage", 0), new StorageSelectListener(this, storageRoots));
				builder.show();

				break;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {

		// Load ads from Google
    adManager.attachTo((LinearLayout)findViewById(R.id.adMob));


		// A new starfield view is added on every resume. onPause removes it through
		// removeStarfield, so only one exists at a time.
		if(Pref.getString("theme", "light").equals("starfield")){

			starfieldInactive = false;
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			starfieldView = new ParticleView(this, metrics.widthPixels, metrics.heightPixels);
			starfieldView.frameTask = new ParticleFrameTask(this);
			backgroundLayout.addView(starfieldView, starfieldParams);

		}

		// Check if we install or uninstall an APK file
		// to refresh the list again to the newest state
		if(installPending && scanning){

			Toast.makeText(this, getString(R.string.updateList), Toast.LENGTH_LONG).show();
			installPending = false;
			updatePending = true;

		}else if(installPending && !scanning) {

			installPending = false;
			updatePending = true;
			// This Thread will refresh the list
			// with the newest install status
			Thread refreshThread = new Thread(new Runnable() {
				@Override
				public void run() {
					refreshStatus(Main.this);
				}
			});
			refreshThread.start();

		}

		super.onResume();

	}

  //================================================================================
  // Static methods
  //================================================================================

	public static void showDetails(Context c, ApkFileInfo info) {

    // Show Dialog
    final Dialog dialog = new Dialog(c);
    dialog.setCanceledOnTouchOutside(true);

    boolean archiveParsed = false;

    // Get all info about the APK and set the package path
    try {
      // A null result throws here, so archiveParsed stays false, and an uninstalled file that
      // does not parse falls back to the no-info layout.
      PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(info.path, 0);
      archiveInfo.applicationInfo.sourceDir = info.path;
      archiveInfo.applicationInfo.publicSourceDir = info.path;
      archiveParsed = true;
    } catch (Exception e) {
      // Nothing to do here
    }

    // Load the layout for the Dialog
    // (status 2 and 1: installed, status 0: not installed)
    if (info.status == 2 || info.status == 1) {

      dialog.setContentView(R.layout.dialog_details_installed);

    } else if (info.status == 0 && archiveParsed) {

      dialog.setContentView(R.layout.dialog_details_uninstalled);

    } else {

      dialog.setContentView(R.layout.dialog_details_noinfo);

    }

    // Get references of the layout elements
    TextView packageNameText = (TextView) dialog.findViewById(R.id.packageName);
    TextView versionText = (TextView) dialog.findViewById(R.id.version);
    TextView sizeText = (TextView) dialog.findViewById(R.id.size);
    TextView installText = (TextView) dialog.findViewById(R.id.installDate);
    TextView updateText = (TextView) dialog.findViewById(R.id.updateDate);
    TextView locationText = (TextView) dialog.findViewById(R.id.location);
    TextView versionApk = (TextView) dialog.findViewById(R.id.versionApk);
    TextView sizeApk = (TextView) dialog.findViewById(R.id.apkSize);

    // Set the appropriate values to the correct layout element
    // The notification that there is no useful info about this package will
    // shown only when we can't get the info from the package manager

    if (info.status == 2 || info.status == 1) {

      // Application Package
      PackageInfo archiveInfo;

      try {

        // Get all info about the APK
        archiveInfo = packageManager.getPackageArchiveInfo(info.path, 0);

        if (archiveInfo != null) {

          // Set the path for the apk
          // We do this because when do not load all info about the APK file
          // We have to set this value manually
          archiveInfo.applicationInfo.sourceDir = info.path;
          archiveInfo.applicationInfo.publicSourceDir = info.path;

          // Name of dialog
          dialog.setTitle(archiveInfo.applicationInfo.loadLabel(packageManager));

          // Get the APK package name
          String packageName = archiveInfo.packageName;

          // Create an object of the class PackageInfo we defined above, and then Get the info about the package
          PackageInfo installInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

          // Set the package name
          packageNameText.setText(installInfo.packageName);

          // Set for the version text
          versionText.setText(installInfo.versionName + " (" + installInfo.versionCode + ")");

          // Set for the size of the package
          sizeText.setText(formatSize((new File(packageManager.getApplicationInfo(packageName, 0).publicSourceDir)).length(), true));

          // Set install date
          installText.setText(formatDate(c.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime));

          // Set the latest update date
          updateText.setText(formatDate(c.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime));

          // Set path
          locationText.setText(info.path);

          // Set version for the apk file
          versionApk.setText(archiveInfo.versionName + " (" + archiveInfo.versionCode + ")");

          // Set size for the apk file
          sizeApk.setText(formatSize((new File(info.path)).length(), true));

        }

      } catch (Exception e) {

        e.printStackTrace();

      }

    } else if (info.status == 0 && archiveParsed) {

      // Application Package
      PackageInfo archiveInfo;

      try {

        // Get all info about the APK
        archiveInfo = packageManager.getPackageArchiveInfo(info.path, 0);

        if (archiveInfo != null) {

          // Set the path for the apk
          // We do this because when do not load all info about the APK file
          // We have to set this value manually
          archiveInfo.applicationInfo.sourceDir = info.path;
          archiveInfo.applicationInfo.publicSourceDir = info.path;

          // Name of dialog
          dialog.setTitle(archiveInfo.applicationInfo.loadLabel(packageManager));

          // Set location
          locationText.setText(info.path);

          // Set package name
          packageNameText.setText(archiveInfo.packageName);

          // Set version for the apk file
          versionApk.setText(archiveInfo.versionName + " (" + archiveInfo.versionCode + ")");

          // Set size for the apk file
          sizeApk.setText(formatSize(info.getSize(), true));

        }

      } catch (Exception e) {

        e.printStackTrace();

      }


    } else {

      try {

        dialog.setTitle((new File(info.path)).getName());

        // Set location
        locationText.setText(info.path);

        // Set size for the apk file
        sizeApk.setText(formatSize((new File(info.path)).length(), true));

      } catch (Exception e) {

        e.printStackTrace();

      }

    }

    // Show the dialog
    dialog.show();

  }


  // Method that manze for us the work to install APK files
  @SuppressLint("InlinedApi")
  public static void installApk(Context context, File file) {
    Uri uri = null;
    Intent intent = new Intent(Intent.ACTION_VIEW);

    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
      uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      // Every activity matched by the intent is granted read and write access to the URI, so
      // whichever installer the user picks can open the file.
      for (ResolveInfo resolveInfo : resInfoList) {
        String packageName = resolveInfo.activityInfo.packageName;
        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
    }else {
      uri = Uri.fromFile(file);
    }

    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    context.startActivity(intent);
  }

  // A static method to get PackageManager if we need it from other class
  public static PackageManager obtainPackageManager(Context context) {
    // The static manager is filled lazily, so other classes can use it before onCreate has run.
    if(packageManager == null)
      packageManager = context.getPackageManager();

    return packageManager;
  }

  // Format a date to look how we want
  // Return the formatted date
  public static String formatDate(long dateTaken) {
    SimpleDateFormat formatter;
    Date date;

    // US dates put the month first with a 12-hour clock. Other English locales put the day first
    // with a 12-hour clock. All remaining locales use the day first with a 24-hour clock.
    if (Locale.getDefault().equals(Locale.US)) {
      formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault());
      date = new Date(dateTaken);
    } else if (Locale.getDefault().getLanguage().equals("en")) {
      formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.getDefault());
      date = new Date(dateTaken);
    } else {
      formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
      date = new Date(dateTaken);
    }

    return formatter.format(date);

  }

  // Method to convert bytes to KB or MB ... etc, this made for us visual exceptional to make it
  @SuppressLint("DefaultLocale")
  public static String formatSize(long bytes, boolean si) {
    int unit = si ? 1000 : 1024;
    // Anything below one unit is printed as plain bytes, for example "999 B". The largest long
    // reaches exp 6, the last prefix "E".
    if (bytes < unit) return bytes + " B";
    // For example, 1500 bytes with si gives unit 1000 and exp 1, so the prefix is "k" and the text
    // is "1.5 kB". 1536 bytes without si gives "1.5 KiB".
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
  }

  // Method to scan the device for APK
  public static List scanApkFiles(Main context, File directory) {

    return context.collectApks(directory);

  }

  // Method to copy APK file to SDcard to backup
  public static void copyApk(final Activity activity, final File source, final File destination) {

    if(checkStoragePermission(activity)) {

      final ProgressDialog progress = new ProgressDialog(activity);
      new Thread() {
        public void run() {

          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              progress.setMessage(activity.getString(R.string.backup)+"...");
              progress.setIndeterminate(true);
              progress.setCancelable(false);
              progress.show();
            }
          });

          // Both files are closed when the copy fails, too
          try (InputStream in = new FileInputStream(source);
               OutputStream out = new FileOutputStream(destination)) {

            byte[] buf = new byte[1024];

            int len;
            // read returns -1 at end of file, which ends the loop. Only len bytes of each buffer
            // are written.
            while ((len = in.read(buf)) > 0) {
              out.write(buf, 0, len);
            }

            in.close();
            out.close();

            // Show Notification
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(activity, activity.getString(R.string.backup_success) + destination.getPath(), Toast.LENGTH_LONG).show();
              }
            });

          } catch (Exception e) {

            e.printStackTrace();

            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(activity, activity.getString(R.string.backup_failed), Toast.LENGTH_SHORT).show();
              }
            });

          }

          // The dialog is dismissed after either the success or the failure toast has been posted.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              progress.dismiss();
            }
          });
        }
      }.start();
    }
  }

  public static void uninstallPackage(Context context, String packageName) {
    Intent intent = new Intent(Intent.ACTION_DELETE);
    // ACTION_DELETE needs a "package:" URI that names the package to remove.
    intent.setData(Uri.parse("package:" + packageName));
    context.startActivity(intent);
  }

  @TargetApi(Build.VERSION_CODES.M)
  public static boolean checkStoragePermission(Activity activity) {

    // Below API 23 the permission is granted at install time. From 23 onward, a missing grant
    // triggers a request with code 0 and returns false, and the caller's action is not retried
    // here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {

        // Should we show an explanation?
        if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          Toast.makeText(activity, activity.getString(R.string.PERMISSION_REQUEST_STORAGE), Toast.LENGTH_LONG).show();
        }

        // Request the permission
        activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            0);

        return false;
      }

      return true;

    } else

      return true;
  }

	//================================================================================
	// Helper methods
	//================================================================================

	public static void showFileCount(Main context) {
		// Zero and one both use the singular string.
		if(context.apkList.size()<=1)
			context.infoText.setText(context.apkList.size() + " " + context.getString(R.string.fileFound));
		else
			context.infoText.setText(context.apkList.size() + " " + context.getString(R.string.filesFound));
	}

	public static void refreshStatus(Main context) {
		// This may be called from a background thread. The actual update runs on the UI thread.
		context.updateInstallStatus();
	}

	// Method that are going to collect all of the apk files from the SD card
	// and to be listed in our Activity
	public final List<File> collectApks(File directory) {

		final List<File> apkFiles = new ArrayList<File>();

		File[] files = directory.listFiles();

		if(files != null) {

      try {
        for (final File file : files) {

          if (file.isDirectory()) {

            // Subdirectories are scanned recursively. listFiles returns null for unreadable
            // directories, and those are skipped.
            apkFiles.addAll(collectApks(file));

          } else {

            // Check for apk file extension
            if (file.getName().endsWith(".apk") || file.getName().endsWith(".APK")) {

              // The code in this block will be there to handle the file we found and do our stuff with it

              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // This runs later on the UI thread, so the list that collectApks returns may not
                  // yet hold files found at this level. The real result is Main.this.apkList, not
                  // the return value.
                  apkFiles.add(file);

                  Main.this.apkList.add(new ApkFileInfo(Main.this, file.getPath()));
                  // The list is re-sorted after each file is added, so it stays ordered while the
                  // scan runs.
                  sortList();
                  if (apkAdapter == null)
                    listView.setAdapter(apkAdapter = new AppListAdapter(Main.this));
                  else
                    apkAdapter.notifyDataSetChanged();
                }
              });

            }

          }
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

		return apkFiles;

	}

	// Method to check external storage state
	// It's for inform user about the external device state
	// if it's corrupted or not? if it's read-only? or ... etc
	public final void checkStorageState() {

		try {
			// Get external storage state to know if we have a problem or not
			String state = Environment.getExternalStorageState();

			// Check first if we can do stuff and work with the device
			if(state.equals(Environment.MEDIA_MOUNTED)||state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {

				return;

			}else if(state.equals(Environment.MEDIA_BAD_REMOVAL)) {

				Toast.makeText(this, getString(R.string.MEDIA_BAD_REMOVAL), Toast.LENGTH_LONG).show();

			}else if(state.equals(Environment.MEDIA_NOFS)) {

				Toast.makeText(this, getString(R.string.MEDIA_NOFS), Toast.LENGTH_LONG).show();

			}else if(state.equals(Environment.MEDIA_REMOVED)) {

				Toast.makeText(this, getString(R.string.MEDIA_REMOVED), Toast.LENGTH_LONG).show();

			}else if(state.equals(Environment.MEDIA_SHARED)) {

				Toast.makeText(this, getString(R.string.MEDIA_SHARED), Toast.LENGTH_LONG).show();

			}else if(state.equals(Environment.MEDIA_UNMOUNTABLE)) {

				Toast.makeText(this, getString(R.string.MEDIA_UNMOUNTABLE), Toast.LENGTH_LONG).show();

			}else if(state.equals(Environment.MEDIA_UNMOUNTED)) {

				Toast.makeText(this, getString(R.string.MEDIA_UNMOUNTED), Toast.LENGTH_LONG).show();

			}

		}catch(Exception e){e.printStackTrace();}

	}

	// Let's do the manze and start the scanning operating for APK files
	public final void startScan() {

		// The button stays disabled until the finishing runnable re-enables it, so a second scan
		// cannot start while one is running.
		refreshButton.setClickable(false);

		scanning = true;

		// The old list is emptied and replaced, and a new adapter shows the new list.
		apkList.clear();
		apkList = new ArrayList<ApkFileInfo>();
		try {
			listView.setAdapter(apkAdapter = new AppListAdapter(this));
		}catch (Exception e){e.printStackTrace();}

		infoText.setText(getString(R.string.searching));
		progressBar.setVisibility(View.VISIBLE);

		scanThread = new Thread() {

      @Override
      public void run() {

        // Storage 0 scans every root that has a non-null path. Any other value scans only the
        // saved storagePath, which defaults to the external storage directory.
        if(Pref.getInt("storage", 0)==0) {

          List<StorageRoot> storageRoots = StorageRoot.listRoots(Main.this, false);

          if(storageRoots.size()>0) {
            for(StorageRoot root : storageRoots) {
              if(root.path != null)
                Main.this.scanApkFiles(Main.this, new File(root.path));
            }
          }

        }else{

          Main.this.scanApkFiles(Main.this, new File(Pref.getString("storagePath", Environment.getExternalStorageDirectory().getPath())));
        }

      }

		};

		scanThread.start();

		// This Thread will tell us that we have finished, we will end the scanning operation
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The finishing work is posted only after the scan thread has ended. Every
					// file the scan found was already queued on the UI thread, and the queue runs
					// in order, so the list is saved and counted only after all of those adds.
					scanThread.join();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Save the apk list
							Pref.saveApkList(Main.this, apkList);

							listLoaded = true;

							progressBar.setVisibility(View.GONE);

							showFileCount(Main.this);

							refreshButton.setClickable(true);
						}
					});

					// This is called from the background thread. It only posts the work to the UI
					// thread, and only when updatePending is set.
					updateInstallStatus();

					// scanning is cleared only after the final UI work has been posted. Refresh
					// requests that arrive before this point are deferred to updatePending
					// instead.
					scanning = false;

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	// Method for sort the list of APK files, if the user wants it sorted
	public final void sortList() {

		if(!Pref.getString("sort", "no").equals("no")) {
			// Sorting uses ApkFileInfo's natural order and happens only when the sort preference
			// is not "no".
			Collections.sort(apkList);
		}

	}

	public final void removeStarfield(){

		// The flag makes this safe to call more than once. The view is removed only if onResume
		// added it.
		if(!starfieldInactive) {

			starfieldInactive = true;

			// Stop the animation of the starfield before removing its view
			starfieldView.running = false;
			// Pending frame callbacks are cancelled before the view is removed, so the animation
			// does not keep posting frames.
			starfieldView.handler.removeCallbacks(starfieldView.frameTask);

			backgroundLayout.removeView(starfieldView);

		}
	}

	// Method that are going to update the list of our activity with the latest
	// install status if needed
	// We will not update the list if we have not install, uninstall or update any
	// apk file since we load the list
	public final void updateInstallStatus() {
		try{

			// Only refresh when an update is pending
			if(updatePending){

				runOnUiThread(new Runnable() {
					@Override
					public void run() {


						// Status codes are 2 when the file's versionCode equals or is below the
						// installed one, 1 when the file is newer, and 0 when the package is not
						// installed or the file cannot be parsed.
						for(int i = 0; i<apkList.size(); i++){

							// Get the info about the APK file
							archiveInfo = packageManager.getPackageArchiveInfo(apkList.get(i).path, 0);

							// Need to set this path, because we don't get the APK package info correctly
							if(archiveInfo != null) {

								archiveInfo.applicationInfo.sourceDir = apkList.get(i).path;
								archiveInfo.applicationInfo.publicSourceDir = apkList.get(i).path;

								if(archiveInfo.packageName!=null){

									try {

										// InstallInfo: will have the install info about this APK
										PackageInfo installInfo = packageManager.getPackageInfo(archiveInfo.packageName, PackageManager.GET_ACTIVITIES);

										// Status 2: installed, status 1: the APK file is newer than the installed version
										if(archiveInfo.versionCode == installInfo.versionCode){

											apkList.get(i).status = 2;

											apkList.get(i).statusText = getString(R.string.installed);

										} else if(archiveInfo.versionCode < installInfo.versionCode){

											apkList.get(i).status = 2;

											apkList.get(i).statusText = getString(R.string.version) + " " + installInfo.versionName + " " + getString(R.string.vInstalled);

										}else if(archiveInfo.versionCode > installInfo.versionCode){

											apkList.get(i).status = 1;

											apkList.get(i).statusText = getString(R.string.version) + " " + installInfo.versionName + " " + getString(R.string.vInstalled);

										}

									} catch(NameNotFoundException e) {

										apkList.get(i).status = 0;

										apkList.get(i).statusText = getString(R.string.notInstalled);

									}

								}else{

									apkList.get(i).status = 0;

									apkList.get(i).statusText = "";

								}

							}else{

								apkList.get(i).status = 0;

								apkList.get(i).statusText = "";

							}

						}

						if(apkAdapter == null) {
							listView.setAdapter(apkAdapter = new AppListAdapter(Main.this));
						}else {
							apkAdapter.notifyDataSetChanged();
						}

						// The flag is cleared only after the whole list has been re-evaluated on
						// the UI thread.
						updatePending = false;

					}
				});

			}

		}catch(Exception e){e.printStackTrace();}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		selectedPosition = position;
		selectedApk = apkList.get(position);
		// Returning false lets the long press go on to open the registered context menu.
		// selectedPosition and selectedApk must be set here first, because onCreateContextMenu
		// reads the position and onContextItemSelected the item.
		return false;
	}

	@Override
	public void onDestroy() {
		// The process is killed before super.onDestroy, so static fields such as packageManager
		// and updatePending start again from their initial values on the next launch.
		Process.killProcess(Process.myPid());
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Save AdMob view
		adManager.detachFrom((LinearLayout)findViewById(R.id.adMob));

		if(Pref.getString("theme", "light").equals("starfield")){

			removeStarfield();

		}

		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The permission is checked on every start, so a grant revoked while the app was in the
		// background is requested again.
		checkStoragePermission(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
																				 String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 0: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// After the permission is granted, a scan starts only if no files are listed
					// yet. An already loaded list is kept.
					if(apkList.size() == 0)
						startScan();
				}
			}
		}
	}
}
