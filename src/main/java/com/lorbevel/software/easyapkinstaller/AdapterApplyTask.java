package com.lorbevel.software.easyapkinstaller;

/**
 * Applies the freshly loaded adapter and dismisses the dialog on the UI thread.
 */
public class AdapterApplyTask implements Runnable {
    public final AppLoaderThread appLoader;

    public AdapterApplyTask(AppLoaderThread appLoader) {
        this.appLoader = appLoader;
    }

    /**
     * Posted only after the loader has assigned appAdapter.
     */
    @Override
    public void run() {
        appLoader.manager.listView.setAdapter(appLoader.manager.appAdapter);
        appLoader.dialog.dismiss();
    }
}
