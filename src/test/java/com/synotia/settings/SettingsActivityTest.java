package com.synotia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.synotia.MyApplication;
import com.synotia.tempolite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;
    private SettingsFragment settings;

    @Before
    public void start() {
        com.synotia.AppHost.bindPlaybackService();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof SettingsFragment) settings = (SettingsFragment) page;
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences stored() {
        return activity.getSharedPreferences("TempoPreferences", Context.MODE_PRIVATE);
    }

    private Dialog open(String key, String tag) {
        settings.onDisplayPreferenceDialog(settings.findPreference(key));
        idle();
        return ((DialogFragment) settings.getParentFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void tabsAndPagesFollowEachOtherAndUpCloses() {
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals(activity.getString(R.string.explore), ((TextView) bar.getTabAt(2).getCustomView()).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeUserGetsLockedItemsThreeSoundSetsAndOneTheme() {
        assertFalse(settings.findPreference("pref_key_setlist_category").isEnabled());
        assertFalse(settings.findPreference("pref_key_themes_pack").isVisible());
        Dialog dialog = open("pref_key_sound_set", "SoundSetPreferenceDialog");
        RadioGroup sets = dialog.findViewById(R.id.soundset_radiogroup);
        assertTrue(sets.getChildAt(2).isEnabled());
        assertFalse(sets.getChildAt(3).isEnabled());
        dialog.findViewById(R.id.soundset_2_rbutton).performClick();
        assertEquals("1", stored().getString("pref_key_sound_set", null));
        assertEquals(activity.getString(R.string.sound_set_entry_2), settings.findPreference("pref_key_sound_set").getSummary());
        dialog.dismiss();
        idle();
        RadioGroup themes = open("pref_key_theme", "ThemePreferenceDialog").findViewById(R.id.themeset_radiogroup);
        assertTrue(themes.getChildAt(0).isEnabled());
        assertFalse(themes.getChildAt(1).isEnabled());
        assertEquals(android.view.View.VISIBLE, themes.getChildAt(5).getVisibility());
        assertEquals(android.view.View.GONE, themes.getChildAt(6).getVisibility());
    }

    @Test
    public void beatValueAndPedalDialogsStoreTheirChoices() {
        Dialog beats = open("pref_key_bpm_beat_value", "BpmBeatValuePreferenceDialog");
        assertTrue(((RadioButton) beats.findViewById(R.id.n2_half_rbutton)).isChecked());
        beats.findViewById(R.id.n8_eighth_rbutton).performClick();
        assertEquals("2,1,0", stored().getString("pref_key_bpm_beat_value", null));
        beats.dismiss();
        idle();
        Dialog pedal = open("pref_key_airturn_2", "AirturnPreferenceDialog");
        assertTrue(((RadioButton) pedal.findViewById(R.id.port4_tap_rbutton)).isChecked());
        ((CheckBox) pedal.findViewById(R.id.airturn_checkbox)).setChecked(true);
        assertEquals("1,0,1,2,3", stored().getString("pref_key_airturn_2", null));
        assertEquals(activity.getString(R.string.enabled), settings.findPreference("pref_key_airturn_2").getSummary());
    }

    @Test
    public void aChangedSettingReachesTheRunningApp() {
        stored().edit().putBoolean("pref_display_leds", false).commit();
        idle();
        assertFalse(MyApplication.getInstance().getPlaybackService().observeSettings().blockingFirst().ledsVisible);
    }

    @Test
    public void themePackButtonFlipsTheEntryAndStartsThePurchase() {
        Dialog dialog = open("pref_key_themes_pack", "ThemePackPreferenceDialog");
        assertEquals(12, ((ViewPager) dialog.findViewById(R.id.themes_preview_viewpager)).getAdapter().getCount());
        dialog.findViewById(R.id.upgrade_button).performClick();
        idle();
        assertTrue(stored().getBoolean("pref_key_themes_pack", false));
        assertNull(settings.getParentFragmentManager().findFragmentByTag("ThemePackPreferenceDialog"));
        assertTrue(ShadowLog.getLogsForTag("BillingClient").toString().contains("launchBillingFlow com.synotia.tempolite.themepack1"));
    }
}
