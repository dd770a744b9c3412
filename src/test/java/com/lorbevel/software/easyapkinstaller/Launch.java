/*
 * Runs the app in Robolectric as a launch command. It copies the APK files of the folder named by
 * the apks property into Download, starts Main and waits for the scan. It then prints the info
 * line and each row's name and info, and saves a PNG of the window. NATIVE graphics mode makes the
 * decor view draw real pixels into the bitmap.
 */
package com.lorbevel.software.easyapkinstaller;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: mvn test -Dtest=Launch -Dapks=FOLDER. Puts the folder's APK files on the
 * emulated storage, starts Main, prints what it lists and writes target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Screens.prepare(false);
        // Only names ending in lower-case .apk are taken. listFiles gives null for a missing
        // folder, so the folder must exist.
        File[] apks = new File(System.getProperty("apks", "target/test-apks")).listFiles((dir, name) -> name.endsWith(".apk"));
        for (File apk : apks)
            Screens.copy(apk, "Download");

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Screens.settle(main);

        System.out.println(main.infoText.getText());
        for (int i = 0; i < main.apkAdapter.getCount(); i++) {
            // getView with no view to reuse inflates a fresh row for every position, including
            // rows off screen.
            View row = main.apkAdapter.getView(i, null, main.listView);
            System.out.println(((TextView) row.findViewById(R.id.txt_name)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.txt_info)).getText());
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
