/*
 * Checks that changing the theme preference restyles the open settings screen and, once it returns
 * to the foreground, the stopped main TempoActivity, and that the stored theme ends up as "0". The
 * order of steps matters: the main screen is stopped before the value is written and restarted
 * only after settings closes.
 */
package com.synotia.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.synotia.AppHost;
import com.synotia.main_ui.TempoActivity;
import com.synotia.tempolite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** One test alone in its class: the app's settings singletons are fresh for it. */
@RunWith(RobolectricTestRunner.class)
public class ThemeChoiceTest {

    @Test
    public void aNewThemeRecreatesTheScreensAndAnUnpaidStatusTakesItBack() {
        AppHost.bindPlaybackService();
        ActivityController<TempoActivity> main = Robolectric.buildActivity(TempoActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and stopping the main screen stands for settings being opened on top of it.
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SharedPreferences stored = settings.get().getSharedPreferences("TempoPreferences", Context.MODE_PRIVATE);
        // The commit is synchronous, and the next idle lets the settings screen react and pick up
        // AppTheme_3.
        stored.edit().putString("pref_key_theme", "3").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.style.AppTheme_3, (int) shadowOf(settings.get()).callGetThemeResId());
        settings.pause().stop();
        // The restart is where the main screen applies the change, so it gets the NoActionBar
        // variant of theme 3.
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.style.AppTheme_3_NoActionBar, (int) shadowOf(main.get()).callGetThemeResId());
        assertEquals("0", stored.getString("pref_key_theme", null));
    }
}
