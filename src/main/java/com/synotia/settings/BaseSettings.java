/*
 * Wraps one private SharedPreferences file with typed getters and setters for metronome state such
 * as tempo, beat counts, LED states and display toggles. Each getter passes a default that is
 * returned while the key is absent, and each setter here writes one key and commits at once.
 * Subclasses reach the same store through the protected prefs field.
 */
package com.synotia.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class BaseSettings {
    protected SharedPreferences prefs = null;

    protected BaseSettings(Context context) {
        // The file name matches the one SettingsFragment gives its preference manager, so values
        // changed in the settings screen are read back here.
        prefs = context.getSharedPreferences("TempoPreferences", Context.MODE_PRIVATE);
    }

    public String getAirturnSettings() {
        return prefs.getString("pref_key_airturn_2", "");
    }

    public boolean isAutostopActive() {
        return prefs.getBoolean("pref_autostop_active", false);
    }

    public int getBeatCode() {
        return prefs.getInt("beat_code", 0);
    }

    public int getBeatValue() {
        return prefs.getInt("beat_value", 4);
    }

    public String getLedStates() {
        return prefs.getString("led_states", "");
    }

    public String getBpmBeatValue() {
        return prefs.getString("pref_key_bpm_beat_value", "");
    }

    public int getNumBeats() {
        return prefs.getInt("num_beats", 4);
    }

    public boolean isScreenOn() {
        return prefs.getBoolean("pref_key_screen_on", true);
    }

    public boolean isSetlistNumbering() {
        return prefs.getBoolean("pref_setlist_numbering", true);
    }

    public boolean isSongNumbering() {
        return prefs.getBoolean("pref_song_numbering", true);
    }

    public String getString(String key, String def)
    {
        return prefs.getString(key, def);
    }

    public int getTempo() {
        // Stored under the key "temp", which setTempo writes; with nothing stored the tempo is 60.
        return prefs.getInt("temp", 60);
    }

    public void setBeatCode(int beatCode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("beat_code", beatCode);
        // commit writes synchronously and returns whether it succeeded; the result is not checked.
        editor.commit();
    }

    public void setBeatValue(int beatValue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("beat_value", beatValue);
        editor.commit();
    }

    public void setLedStates(String ledStatesStr) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("led_states", ledStatesStr);
        editor.commit();
    }

    public void setNumBeats(int numBeats) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("num_beats", numBeats);
        editor.commit();
    }

    public void setTempo(int tempo) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("temp", tempo);
        editor.commit();
    }
}
