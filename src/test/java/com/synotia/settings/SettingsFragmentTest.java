package com.synotia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.synotia.playback.v2.AudioEngine;
import com.synotia.tempolite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** The settings page on its own, in a host that records the changes handed on. */
    public static class Host extends AppCompatActivity implements SettingsFragment.SettingsChangeListener {
        int soundSet = -1;
        protected void onCreate(Bundle state) {
            setTheme(R.style.AppTheme_0);
            super.onCreate(state);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commitNow();
        }
        public void onSoundSetChanged(int soundSet) { this.soundSet = soundSet; }
        public void onScreenOnChanged(boolean on) {}
        public void onAutostopChanged(boolean on) {}
        public void onThemeChanged(int theme) {}
        public void onQuickEditChanged(boolean on) {}
        public void onPlaybackChangeChanged(boolean on) {}
        public void onSetlistNumberingChanged(boolean on) {}
        public void onSongNumberingChanged(boolean on) {}
        public void onBpmBeatValuesChanged(AudioEngine.NoteValue[] values) {}
        public void onThemesPackChanged() {}
        public void onAirturnChanged(boolean on, int[] ports) {}
        public void onLedsChanged(boolean on) {}
        public void onFullscreenFlashChanged(boolean on) {}
        public void onFlashBeatChanged(boolean flash, boolean fullscreen) {}
        public void onPendulumChanged(boolean on) {}
        public void onModuleOpacityChanged(boolean on) {}
    }

    private Host activity;
    private SettingsFragment settings;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Host.class).setup().get();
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
    public void freeUserGetsLockedItemsAndThreeSoundSets() {
        assertFalse(settings.findPreference("pref_key_setlist_category").isEnabled());
        assertFalse(settings.findPreference("pref_key_themes_pack").isVisible());
        Dialog dialog = open("pref_key_sound_set", "SoundSetPreferenceDialog");
        RadioGroup sets = dialog.findViewById(R.id.soundset_radiogroup);
        assertTrue(sets.getChildAt(2).isEnabled());
        assertFalse(sets.getChildAt(3).isEnabled());
        dialog.findViewById(R.id.soundset_2_rbutton).performClick();
        assertEquals("1", stored().getString("pref_key_sound_set", null));
        assertEquals(activity.getString(R.string.sound_set_entry_2), settings.findPreference("pref_key_sound_set").getSummary());
        assertEquals(1, activity.soundSet);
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
}
