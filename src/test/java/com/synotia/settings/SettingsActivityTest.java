/*
 * Robolectric tests for the settings screen. Before each test, start binds the playback service,
 * sets up SettingsActivity, idles the looper and takes the SettingsFragment from the fragment
 * manager. Most tests then open a preference dialog through open and read what was saved through
 * stored. The tests cover tab and pager sync, locks for free users, the strings the custom dialogs
 * save, the way changed preferences reach the PlaybackService observables, the audio written after
 * the sound set changes, and the theme pack purchase flow.
 */
package com.synotia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.synotia.MyApplication;
import com.synotia.ShadowAudioOutput;
import com.synotia.playback.v2.AudioEngine.NoteValue;
import com.synotia.tempolite.R;

import app.setlist.ui2.PlaybackService;
import r1.PanelState;
import wav.TrackLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The controller is kept so the purchase test can check that it later holds a different,
     * recreated activity.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private SettingsFragment settings;

    @Before
    public void start() {
        // The service is bound before the activity is built, so the tests that call
        // MyApplication.getInstance().getPlaybackService() get a bound service.
        com.synotia.AppHost.bindPlaybackService();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // Idling first lets the fragment work posted during setup finish, so the loop below can
        // find the settings fragment.
        idle();
        // If no SettingsFragment is present, settings stays null and every test that uses it fails
        // with a NullPointerException.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof SettingsFragment) settings = (SettingsFragment) page;
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences stored() {
        // The name must match the file the app writes to, or every read here finds an empty store.
        return activity.getSharedPreferences("TempoPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Calls onDisplayPreferenceDialog directly, the same path a tap on the preference takes, then
     * idles so the dialog fragment is shown. The tag must match the one the fragment uses, or the
     * lookup returns null and the cast then throws.
     */
    private Dialog open(String key, String tag) {
        settings.onDisplayPreferenceDialog(settings.findPreference(key));
        idle();
        return ((DialogFragment) settings.getParentFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void tabsAndPagesFollowEachOtherAndUpCloses() {
        ActionBar bar = activity.getSupportActionBar();
        // Three tabs are expected, and the third one uses a custom TextView as its label.
        assertEquals(3, bar.getTabCount());
        assertEquals(activity.getString(R.string.explore), ((TextView) bar.getTabAt(2).getCustomView()).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Sync is checked both ways: choosing a tab moves the pager, and moving the pager selects
        // the tab.
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeUserGetsLockedItemsThreeSoundSetsAndOneTheme() {
        // For a free user the setlist category is disabled and the themes pack entry is hidden.
        assertFalse(settings.findPreference("pref_key_setlist_category").isEnabled());
        assertFalse(settings.findPreference("pref_key_themes_pack").isVisible());
        Dialog dialog = open("pref_key_sound_set", "SoundSetPreferenceDialog");
        RadioGroup sets = dialog.findViewById(R.id.soundset_radiogroup);
        // Sound sets at indexes 0 to 2 stay enabled and index 3 is locked, so three sets are free.
        assertTrue(sets.getChildAt(2).isEnabled());
        assertFalse(sets.getChildAt(3).isEnabled());
        dialog.findViewById(R.id.soundset_2_rbutton).performClick();
        // The saved value is zero-based: the button for set 2 stores "1", and the summary shows
        // that set's entry name.
        assertEquals("1", stored().getString("pref_key_sound_set", null));
        assertEquals(activity.getString(R.string.sound_set_entry_2), settings.findPreference("pref_key_sound_set").getSummary());
        dialog.dismiss();
        idle();
        // Only theme 0 is enabled, and the radio group shows children up to index 5 while hiding
        // index 6.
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
        pedal.findViewById(R.id.airturn_link_textview).performClick();
        // The link's VIEW intent is recorded on the application's shadow, not the activity's, so
        // the test reads it there.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void eachChangedSettingReachesTheRunningApp() {
        // commit writes synchronously, and the idle that follows lets change listeners on the main
        // looper run before the observables are read.
        stored().edit().putBoolean("pref_display_leds", false).putBoolean("pref_key_screen_on", false)
                .putBoolean("pref_quick_edit_on", false).putBoolean("pref_setlist_numbering", false)
                .putBoolean("pref_song_numbering", false).putBoolean("pref_display_fullscreen_flash", true)
                .putBoolean("pref_display_flash_beat", true).putBoolean("pref_display_pendulum", true)
                .putString("pref_key_bpm_beat_value", "3,1,0").putString("pref_key_airturn_2", "1,3,0,1,2").commit();
        idle();
        PlaybackService app = MyApplication.getInstance().getPlaybackService();
        // blockingFirst waits for the first item, so each observable must emit its current value
        // on subscribe or the test hangs.
        PanelState shown = app.observePanelState().blockingFirst();
        assertFalse(shown.ledsVisible);
        assertTrue(shown.flashSelected && shown.flashEveryBeat && shown.pendulumOn);
        assertFalse(app.observeKeepScreenOn().blockingFirst() || app.observeQuickEditOn().blockingFirst()
                || app.observeSetlistNumbering().blockingFirst() || app.observeSongNumbering().blockingFirst());
        // The test expects the stored "3,1,0" to map to dotted quarter, quarter and eighth, in
        // that order.
        assertEquals(Arrays.asList(NoteValue.DottedQuarter, NoteValue.Quarter, NoteValue.Eighth),
                app.observeNoteValues().blockingFirst());
        // With the pedal string "1,3,0,1,2", key bindings are on, DPAD_UP is consumed, and the
        // first tempo command is 0.
        assertTrue(app.observeKeyBindingsEnabled().blockingFirst());
        assertTrue(app.onKeyDownEvent(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals(0, (int) app.observeTempoCommands().blockingFirst());
    }

    /** Keeps the first samples the app writes to the audio output. */
    @Implements(AudioTrack.class)
    public static class HeardClicks extends ShadowAudioOutput {
        /**
         * Static fields are shared between the audio writer's thread and the test thread, and
         * volatile lets the test's polling loop see new counts.
         */
        static final short[] heard = new short[200];
        static volatile int count;

        @Override
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Copying stops once 200 samples are held, but every write still goes to the parent
            // shadow, so playback carries on.
            for (int i = 0; i < size && count < heard.length; i++) heard[count++] = data[offset + i];
            return super.native_write_short(data, offset, size, format, blocking);
        }
    }

    @Test
    @Config(shadows = HeardClicks.class)
    public void soundSetPickerChangesTheClicks() throws InterruptedException {
        open("pref_key_sound_set", "SoundSetPreferenceDialog").findViewById(R.id.soundset_3_rbutton).performClick();
        PlaybackService app = MyApplication.getInstance().getPlaybackService();
        app.togglePlayback();
        // Polls at most 500 times at 10 ms each, about five seconds, and idles the main looper on
        // each pass so playback work posted there can proceed.
        for (int i = 0; i < 500 && HeardClicks.count < 200; i++) {
            Thread.sleep(10);
            idle();
        }
        app.togglePlayback();
        // Loads sound set index 2, the one picked above. The first 200 samples heard must match
        // either its accent or its click samples, since the first beat may be either.
        // Arrays.copyOf pads a shorter array with zeros.
        TrackLoader third = new TrackLoader(activity, 2);
        short[] first = Arrays.copyOf(HeardClicks.heard, 200);
        assertTrue(Arrays.equals(first, Arrays.copyOf(third.getAccentSamples(), 200))
                || Arrays.equals(first, Arrays.copyOf(third.getClickSamples(), 200)));
    }

    @Test
    public void themePackButtonStartsThePurchaseAndItsResultRecreatesTheScreen() {
        Dialog dialog = open("pref_key_themes_pack", "ThemePackPreferenceDialog");
        // The preview pager holds twelve themes, and the item shown first is titled with theme
        // entry 7.
        assertEquals(12, ((ViewPager) dialog.findViewById(R.id.themes_preview_viewpager)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.theme_entry_7),
                ((TextView) dialog.findViewById(R.id.themes_preview_item_textview)).getText().toString());
        dialog.findViewById(R.id.upgrade_button).performClick();
        idle();
        // After the button is clicked, the test expects the preference set, the dialog gone, and a
        // BillingClient log line naming the theme pack product.
        assertTrue(stored().getBoolean("pref_key_themes_pack", false));
        assertNull(settings.getParentFragmentManager().findFragmentByTag("ThemePackPreferenceDialog"));
        assertTrue(ShadowLog.getLogsForTag("BillingClient").toString().contains("launchBillingFlow com.synotia.tempolite.themepack1"));
        // LocalBroadcastManager.sendBroadcast only queues delivery on the main looper, so the idle
        // that follows is what delivers it. A new instance from the controller shows that the
        // activity was recreated.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.synotia.purchase")
                .putExtra("upgrade_pro", true).putExtra("upgrade_themes", true));
        idle();
        assertNotSame(activity, controller.get());
    }
}
