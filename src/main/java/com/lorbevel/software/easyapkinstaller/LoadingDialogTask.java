/*
 * Configures and shows the loader's progress dialog on the UI thread; since it is not cancelable,
 * only AdapterApplyTask's dismiss closes it.
 */
package com.lorbevel.software.easyapkinstaller;

/**
 * Displays the ProgressDialog on the UI thread.
 */
public class LoadingDialogTask implements Runnable {
    public final AppLoaderThread appLoader;

    public LoadingDialogTask(AppLoaderThread appLoader) {
        this.appLoader = appLoader;
    }

    @Override
    public void run() {
        appLoader.dialog.setMessage(appLoader.manager.getString(R.string.loading));
        appLoader.dialog.setIndeterminate(true);
        appLoader.dialog.setCancelable(false);
        appLoader.dialog.show();
    }
}
