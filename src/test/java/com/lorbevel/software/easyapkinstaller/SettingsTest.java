/*
 * Robolectric tests that drive the Main activity and its Pref settings screen. They cover settings
 * summaries and their effect once the result is returned, the starfield background animating only
 * while resumed, and the dialogs shown on successive starts. Each test calls Screens.prepare
 * before building Main. Preference values such as isFirstRun carry over between the starts within
 * one test, which is what makes later starts behave differently.
 */
package com.lorbevel.software.easyapkinstaller;

import static com.lorbevel.software.easyapkinstaller.Screens.row;
import static com.lorbevel.software.easyapkinstaller.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.SurfaceHolder;

import app.installer.ui.ParticleLayer;
import app.installer.ui.ParticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Builds Main through setup, which runs create, start and resume, then lets Screens.settle
     * finish any pending work before the test inspects it.
     */
    Main start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Screens.settle(main);
        return main;
    }

    /** Picks a value of a list preference as its dialog does. */
    static void choose(Pref pref, String key, String value) {
        // The cast assumes the key names a ListPreference; any other key throws ClassCastException
        // here.
        ListPreference list = (ListPreference) pref.findPreference(key);
        // The value is stored only when the change listener accepts it, so a rejected value leaves
        // the preference unchanged and its summary stays the same.
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value))
            list.setValue(value);
    }

    @Test
    public void settingsShowTheirValuesAndApplyOnReturn() throws Exception {
        Screens.prepare(false);
        Screens.apk("beta", "Download");
        Main main = start();
        assertEquals(R.drawable.radial_background, shadowOf(main.rootLayout.getBackground()).getCreatedFromResId());
        assertEquals("Beta", text(row(main.listView, 0), R.id.txt_name));

        // The settings menu item should start Pref for a result with request code 1, and Pref is
        // then built from that very intent.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        Pref pref = Robolectric.buildActivity(Pref.class, started.intent).setup().get();
        // Each row holds the key, the summary expected before the change, the value to pick and
        // the summary expected after it. For example, theme shows Light, is set to dark, then
        // shows Dark.
        String[][] choices = {{"theme", "Light", "dark", "Dark"}, {"display", "App name", "fileName", "File name"},
                {"sort", "No", "name", "By name"}, {"manager", "The app's own manager", "android", "The Android manager"}};
        for (String[] choice : choices) {
            Preference preference = pref.findPreference(choice[0]);
            assertEquals(choice[1], preference.getSummary().toString());
            choose(pref, choice[0], choice[2]);
            assertEquals(choice[3], preference.getSummary().toString());
        }

        Preference weezy = pref.findPreference("weezy");
        weezy.getOnPreferenceClickListener().onPreferenceClick(weezy);
        assertEquals("market://details?id=com.sms.social.weezy", shadowOf(pref).getNextStartedActivity().getDataString());
        Preference rate = pref.findPreference("rate");
        rate.getOnPreferenceClickListener().onPreferenceClick(rate);
        assertEquals("market://details?id=com.lorbevel.software.easyapkinstaller", shadowOf(pref).getNextStartedActivity().getDataString());

        // The result is handed back by hand, because Robolectric does not route results between
        // separately built activities. Main should then show the dark background, white info text
        // and the raw file name "beta" in place of the app name "Beta".
        shadowOf(main).receiveResult(started.intent, shadowOf(pref).getResultCode(), shadowOf(pref).getResultIntent());
        assertEquals(R.drawable.radial_background_dark, shadowOf(main.rootLayout.getBackground()).getCreatedFromResId());
        assertEquals(Color.WHITE, main.infoText.getCurrentTextColor());
        assertEquals("beta", text(row(main.listView, 0), R.id.txt_name));
    }

    /**
     * Joins every particle position across all layers into one string, so two frames are equal
     * only when no particle has moved.
     */
    static String frame(ParticleView view) {
        StringBuilder positions = new StringBuilder();
        for (ParticleLayer layer : view.layers)
            for (ParticleLayer.Particle particle : layer.particles)
                positions.append(particle.position).append(',');
        return positions.toString();
    }

    @Test
    public void starfieldAnimatesWhileResumedAndStopsOnPause() throws Exception {
        Screens.prepare(false);
        Pref.putString("theme", "starfield");
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        Screens.settle(main);
        // The starfield theme gives a plain black root background and places the particle view as
        // the first child of backgroundLayout.
        assertEquals(Color.BLACK, ((ColorDrawable) main.rootLayout.getBackground()).getColor());
        ParticleView view = main.starfieldView;
        assertSame(view, main.backgroundLayout.getChildAt(0));

        // The device's surface: a canvas on a bitmap
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888));
        // The proxy answers lockCanvas with the bitmap canvas so that drawing has a target, and
        // every other holder call with null.
        view.holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
        view.surfaceCreated(view.holder);
        String first = frame(view);
        // Advancing the main looper by 40 ms must move at least one particle, which shows the
        // animation runs on main-looper callbacks once the surface exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        String second = frame(view);
        assertNotEquals(first, second);

        // Pausing must clear running and remove the view from its parent. The 200 ms idle after it
        // then proves that no further frame moves the particles.
        controller.pause();
        assertFalse(view.running);
        assertEquals(0, main.backgroundLayout.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(second, frame(view));
    }

    @Test
    public void adsNoticeOnFirstStartThenTheSuggestionOnce() throws Exception {
        // prepare(true) makes this a first run, so Main opens with a non-cancelable ads notice,
        // and dismissing it with the negative button stores isFirstRun as false.
        Screens.prepare(true);
        Main main = start();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.title_ads), shadowOf(notice).getTitle().toString());
        assertFalse(shadowOf(notice).isCancelable());
        Screens.press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(Pref.getBoolean("isFirstRun", true));

        // The second start shows the suggestion dialog instead. After it is declined, the third
        // start shows no new dialog, so the latest dialog is still the same instance.
        start();
        AlertDialog suggestion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Weezy SMS & Social", shadowOf(suggestion).getTitle().toString());
        Screens.press(AlertDialog.BUTTON_NEGATIVE);

        start();
        assertSame(suggestion, ShadowAlertDialog.getLatestAlertDialog());
    }
}
