/*
 * Extends BaseSettings with a process-wide single instance holding the rest of the metronome's
 * persisted state: preset meters, tracker and auto modes, coach counts, display toggles, log
 * flags, theme and sound set, version and the latency probe result. Enum-valued settings are
 * stored as ordinals, and lists and schemes as comma-joined strings. Theme and sound set are kept
 * as numeric strings that match what the settings screen writes. Some setters commit synchronously
 * while others apply in the background; reads see either kind at once.
 */
package com.synotia.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.synotia.playback.v2.data.Song;

import java.util.List;

import audio.LatencyTester;

public class TempoSettings extends BaseSettings {

    private static TempoSettings instance = null;

    private TempoSettings(Context context) {
        super(context);
    }

    /**
     * Lazily creates the single instance from the first context passed; contexts given on later
     * calls are ignored.
     */
    public static TempoSettings getInstance(Context context) {
        if(instance == null) {
            instance = new TempoSettings(context);
        }
        return instance;
    }

    /**
     * The latency probe runs until its result has been stored once.
     */
    public boolean isLatencyProbeEnabled() {
        // contains is true for any stored value, including 0.
        return !prefs.contains("latency_buffer_frames");
    }

    /**
     * Only finalBufferFrames is stored; writing the key is what turns isLatencyProbeEnabled false,
     * and apply makes that visible in memory before the disk write finishes.
     */
    public void saveLatencyStats(LatencyTester.ProbeStats stats) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("latency_buffer_frames", stats.finalBufferFrames);
        editor.apply();
    }

    public boolean isPendulumDisplayed() {
        return prefs.getBoolean("pref_display_pendulum", false);
    }

    /**
     * Returns -1 while nothing has been stored.
     */
    public int getFirstLaunch() {
        return prefs.getInt("first_launch", -1);
    }

    public boolean isModuleOpacity() {
        return prefs.getBoolean("pref_key_module_opacity", false);
    }

    public boolean isMuted() {
        return prefs.getBoolean("muted", false);
    }

    public int getPresetMeterSelection() {
        return prefs.getInt("preset_meter_selection", 0);
    }

    /**
     * Reads the string written by setPresetMeters; String.split drops the trailing empty part, so
     * "3/4,6/8," yields {"3/4","6/8"}. Without a stored value the six built-in meters are
     * returned.
     */
    public String[] getPresetMeters() {
        String metersStr = prefs.getString("preset_meters", null);
        if(metersStr != null) {
            return metersStr.split(",");
        } else {
            return new String[] { "1/4", "2/4", "3/4", "4/4", "3/8", "6/8" };
        }
    }

    public boolean isQuickEditOn() {
        return prefs.getBoolean("pref_quick_edit_on", true);
    }

    /**
     * log_var holds both log flags as bits: value 1 for flag one and value 2 for flag two, so a
     * stored 3 makes both true.
     */
    public boolean isLogFlagOne() {
        return (prefs.getInt("log_var", 0) & 1) != 0;
    }

    public boolean isLogFlagTwo() {
        return (prefs.getInt("log_var", 0) & 2) != 0;
    }

    public int getSetlistIndex() {
        return prefs.getInt("setlist_index", 0);
    }

    /**
     * The sound set is kept as a numeric string and parsed here, so a non-numeric stored value
     * throws NumberFormatException; absent, it is 0.
     */
    public int getSoundSet() {
        return Integer.parseInt(getString("pref_key_sound_set", "0"));
    }

    public int getTheme() {
        return Integer.parseInt(getString("pref_key_theme", "0"));
    }

    public int getTrackerLimitBars() {
        // Tracker limits default to 2 bars and 2 seconds when unset.
        return prefs.getInt("tracker_limit_bars", 2);
    }

    public boolean isTrackerLimitOn() {
        return prefs.getBoolean("tracker_limit_on", false);
    }

    public int getTrackerLimitSeconds() {
        return prefs.getInt("tracker_limit_seconds", 2);
    }

    public boolean isTrackerResetAtEnd() {
        return prefs.getBoolean("tracker_reset_at_end", false);
    }

    public boolean isTrackerStartFromOne() {
        return prefs.getBoolean("tracker_start_from_one", false);
    }

    /**
     * Stored as the enum ordinal by setTrackerState; reordering Song.CountMode constants changes
     * what stored values mean, and an out-of-range ordinal throws.
     */
    public Song.CountMode getTrackerState() {
        int ordinal = prefs.getInt("tracker_state", Song.CountMode.OFF.ordinal());
        return Song.CountMode.values()[ordinal];
    }

    public boolean isTrackerStopAtEnd() {
        return prefs.getBoolean("tracker_stop_at_end", false);
    }

    /**
     * Parses the comma string from setTripletScheme, e.g. "1,0,1," gives {1,0,1}; returns null
     * when no scheme is stored.
     */
    public int[] getTripletScheme() {
        String tripletSchemeStr = prefs.getString("triplet_scheme", null);
        if(tripletSchemeStr != null) {
            String[] splits = tripletSchemeStr.split(",");
            int[] scheme = new int[splits.length];
            for(int i = 0; i < scheme.length; i++) {
                scheme[i] = Integer.parseInt(splits[i]);
            }
            return scheme;
        }
        return null;
    }

    /**
     * The caller supplies the default, used while no mode has been saved.
     */
    public int getUiMode(int defValue) {
        return prefs.getInt("uimode", defValue);
    }

    public int getVersion() {
        return prefs.getInt("version", 0);
    }

    public float getVolumeLevel() {
        return prefs.getFloat("volume_level", 1.0f);
    }

    public void setLogFlagOne(boolean flagOne) {
        // Read-modify-write of the shared bit field: setting ORs in 1, clearing ANDs with 0xfffe,
        // e.g. 3 becomes 2; flag two is left as it was.
        int flag = prefs.getInt("log_var", 0);
        if(flagOne) {
            flag |= 1;
        } else {
            flag &= 0xfffe;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("log_var", flag);
        editor.apply();
    }

    public void setLogFlagTwo(boolean flagTwo) {
        int flag = prefs.getInt("log_var", 0);
        if(flagTwo) {
            flag |= 2;
        } else {
            flag &= 0xfffd;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("log_var", flag);
        editor.apply();
    }

    /**
     * Uses apply, so unlike the commit-based setters below it returns without waiting for the disk
     * write.
     */
    public void setAudioBufferSize(int audioBufferSize) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("audio_buffer_size", audioBufferSize);
        editor.apply();
    }

    public void setAutoPeriodBars(int autoPeriodBars) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("auto_period_bars", autoPeriodBars);
        editor.commit();
    }

    public void setAutoPeriodSecs(int autoPeriodSecs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("auto_period_secs", autoPeriodSecs);
        editor.commit();
    }

    public void setAutoStep(int autoStep) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("auto_step", autoStep);
        editor.commit();
    }

    public void setAutoState(Song.CountMode state) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("auto_state", state.ordinal());
        editor.commit();
    }

    public void setCoachMuted(int coachMuted) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("coach_muted", coachMuted);
        editor.commit();
    }

    public void setCoachUnmuted(int coachUnmuted) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("coach_unmuted", coachUnmuted);
        editor.commit();
    }

    public void setFullscreenFlash(boolean fullscreen) {
        // Writes a key the settings screen listens to, so while it is resumed this also reaches
        // onFullscreenFlashChanged; setLeds below does the same for onLedsChanged.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_display_fullscreen_flash", fullscreen);
        editor.apply();
    }

    public void setLeds(boolean ledsOn) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_display_leds", ledsOn);
        editor.apply();
    }

    public void setPendulumDisplayed(boolean pendulumDisplayed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_display_pendulum", pendulumDisplayed);
        editor.apply();
    }

    public void setFirstLaunch(int firstLaunch) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("first_launch", firstLaunch);
        editor.commit();
    }

    public void setPresetMeterSelection(int presetMeterSelection) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("preset_meter_selection", presetMeterSelection);
        editor.commit();
    }

    /**
     * Skips the first freeSetSize entries, which are not persisted. Each stored meter is
     * followed by a comma, so ["a","b","3/4"] with freeSetSize 2 stores "3/4,".
     */
    public void setPresetMeters(List<String> meters, int freeSetSize) {
        SharedPreferences.Editor editor = prefs.edit();
        StringBuilder sb = new StringBuilder();
        // When freeSetSize is at least meters.size(), the loop does not run and an empty string is
        // stored.
        for(int i=freeSetSize; i<meters.size(); i++) {
            sb.append(meters.get(i));
            sb.append(",");
        }
        editor.putString("preset_meters", sb.toString());
        editor.commit();
    }

    public void setSetlistIndex(int setlistIndex) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("setlist_index", setlistIndex);
        editor.commit();
    }

    public void setTheme(int theme) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as a string so getTheme and the settings screen's listener, which both parse
        // pref_key_theme with parseInt, read it back.
        editor.putString("pref_key_theme", String.valueOf(theme));
        editor.apply();
    }

    public void setTrackerLimitBars(int trackerLimitBars) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tracker_limit_bars", trackerLimitBars);
        editor.commit();
    }

    public void setTrackerLimitOn(boolean trackerLimitOn) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("tracker_limit_on", trackerLimitOn);
        editor.commit();
    }

    /**
     * The auto getters read the keys written by the matching setters, with defaults of 2 bars, 2
     * seconds, step 2 and state OFF.
     */
    public int getAutoPeriodBars() {
        return prefs.getInt("auto_period_bars", 2);
    }

    public void setTrackerLimitSeconds(int trackerLimitSeconds) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tracker_limit_seconds", trackerLimitSeconds);
        editor.commit();
    }

    public int getAutoPeriodSecs() {
        return prefs.getInt("auto_period_secs", 2);
    }

    public void setTrackerResetAtEnd(boolean trackerResetAtEnd) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("tracker_reset_at_end", trackerResetAtEnd);
        editor.commit();
    }

    public int getAutoStep() {
        return prefs.getInt("auto_step", 2);
    }

    public void setTrackerStartFromOne(boolean trackerStartFromOne) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("tracker_start_from_one", trackerStartFromOne);
        editor.commit();
    }

    /**
     * Same ordinal scheme as getTrackerState, read from auto_state as written by setAutoState.
     */
    public Song.CountMode getAutoState() {
        int ordinal = prefs.getInt("auto_state", Song.CountMode.OFF.ordinal());
        return Song.CountMode.values()[ordinal];
    }

    public void setTrackerState(Song.CountMode trackerState) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tracker_state", trackerState.ordinal());
        editor.commit();
    }

    public int getCoachMuted() {
        return prefs.getInt("coach_muted", 0);
    }

    public void setTrackerStopAtEnd(boolean trackerStopAtEnd) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("tracker_stop_at_end", trackerStopAtEnd);
        editor.commit();
    }

    /**
     * Defaults to 1, while getCoachMuted defaults to 0.
     */
    public int getCoachUnmuted() {
        return prefs.getInt("coach_unmuted", 1);
    }

    public void setTripletScheme(int[] tripletScheme) {
        SharedPreferences.Editor editor = prefs.edit();
        // Each value is followed by a comma, so {1,0,1} is stored as "1,0,1,"; passing null
        // removes the key, after which getTripletScheme returns null.
        if(tripletScheme != null) {
            StringBuilder str = new StringBuilder();
            for (int tripletMarker : tripletScheme) {
                str.append(tripletMarker);
                str.append(",");
            }
            editor.putString("triplet_scheme", str.toString());
        } else {
            editor.putString("triplet_scheme", null);
        }
        editor.commit();
    }

    public boolean isFlashBeat() {
        // isFlashBeat and isFullscreenFlash read the same keys the settings screen forwards in
        // onFlashBeatChanged.
        return prefs.getBoolean("pref_display_flash_beat", false);
    }

    public void setUiMode(int uiMode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("uimode", uiMode);
        editor.commit();
    }

    public boolean isFullscreenFlash() {
        return prefs.getBoolean("pref_display_fullscreen_flash", false);
    }

    public void setVersion(int version) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", version);
        editor.apply();
    }

    public boolean isLeds() {
        return prefs.getBoolean("pref_display_leds", true);
    }
}
