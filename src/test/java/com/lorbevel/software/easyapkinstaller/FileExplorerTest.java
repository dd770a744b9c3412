/*
 * Drives FileExplorer from Main's menu on the emulated storage. It checks the root row, walks into
 * Download and Download/more and back, installs alpha.apk from there and hands the explorer's
 * result to Main. It then backs out to the roots and past them. rows() renders the list as labels
 * joined by ';', so a whole screen compares as one string.
 */
package com.lorbevel.software.easyapkinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {
    FileExplorer explorer;

    String rows() {
        ListAdapter rows = explorer.listView.getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++)
            text.append(rows.getItem(i)).append(';');
        return text.toString();
    }

    void tap(int position) {
        // performItemClick with no row view still reaches onItemClick, which uses only the
        // position.
        explorer.listView.performItemClick(null, position, 0);
    }

    @Test
    public void browsesFoldersAndInstallsAnApkFromThere() throws Exception {
        Screens.prepare(false);
        File alpha = Screens.apk("alpha", "Download");
        Screens.apk("beta", "Download/more");
        Pref.putString("sort", "name");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Screens.settle(main);

        shadowOf(main).clickMenuItem(R.id.menu_file_explorer);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        explorer = Robolectric.buildActivity(FileExplorer.class, started.intent).setup().get();
        String root = Environment.getExternalStorageDirectory().getPath();
        assertEquals(root + "\n(" + main.getString(R.string.internalMemory) + ");", rows());

        tap(0);
        // Download/ is found by its label, as the root may hold other folders.
        tap(Arrays.asList(rows().split(";")).indexOf("Download/"));
        assertEquals("alpha.apk;more/;", rows());
        tap(1);
        assertEquals("beta.apk;", rows());
        explorer.onBackPressed();
        assertEquals("alpha.apk;more/;", rows());

        // Installed at version 2 like the archive, so once the result reaches Main the first row's
        // status turns to 2.
        Screens.install("test.alpha", 2, alpha);
        tap(0);
        Intent install = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getData().getPath().endsWith("/Download/alpha.apk"));
        shadowOf(main).receiveResult(started.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        Screens.idleUntil(() -> main.apkList.get(0).status == 2);

        // The stack now holds Download and the root. Two pops show the roots, and a third finishes
        // the activity.
        explorer.onBackPressed();
        explorer.onBackPressed();
        assertTrue(rows().startsWith(root));
        explorer.onBackPressed();
        assertTrue(explorer.isFinishing());
    }
}
