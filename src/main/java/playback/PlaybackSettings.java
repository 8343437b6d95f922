package playback;

import com.synotia.MyApplication;
import com.synotia.playback.v2.AudioEngine;

import app.setlist.ui2.PlaybackService;

/**
 * Passes the changes made on the settings screen (already stored by the preferences) on to the playback service.
 * Lazy singleton; the check-then-create has no lock, so callers are expected to be on one thread.
 */
public class PlaybackSettings {
    private static PlaybackSettings instance;
    private final PlaybackService service;

    private PlaybackSettings(PlaybackService service) {
        this.service = service;
    }

    public static PlaybackSettings getInstance() {
        PlaybackService current = MyApplication.getInstance().getPlaybackService();
        if (instance == null || instance.service != current) {
            instance = new PlaybackSettings(current);
        }
        return instance;
    }

    public void setUpgrades(boolean pro, boolean themes) {
        service.setPlaying(pro, themes);
    }

    public void setKeepScreenOn(boolean enabled) {
        service.setKeepScreenOn(enabled);
    }

    public void setBpmBeatValues(AudioEngine.NoteValue[] values) {
        service.setNoteValues(values);
    }

    public void setTheme(int theme) {
        service.setTheme(theme);
    }

    public void setSoundSet(int soundSet) {
        service.setSoundSet(soundSet);
    }

    public void setAirturn(boolean enabled, int[] buttons) {
        service.setKeyBindings(enabled, buttons);
    }

    public void setModuleOpacity(boolean moduleOpacity) {
        service.setModuleOpacity(moduleOpacity);
    }

    public void setFullscreenFlash(boolean fullscreenFlash) {
        service.setFullscreenFlash(fullscreenFlash);
    }

    public void setPendulum(boolean pendulum) {
        service.setPendulumDisplayed(pendulum);
    }

    /**
     * Flash on every beat; applied whether or not the full screen flash is on, so that turning it on
     * later shows the stored choice.
     */
    public void setBeatDisplay(boolean flashBeat, boolean fullscreenFlash) {
        service.setFlashBeat(flashBeat, true);
    }

    public void setLeds(boolean leds) {
        service.setLedsVisible(leds);
    }

    public void setQuickEdit(boolean quickEdit) {
        service.setQuickEditOn(quickEdit);
    }

    public void setSetlistNumbering(boolean numbered) {
        service.setSetlistNumbering(numbered);
    }

    public void setSongNumbering(boolean numbered) {
        service.setSongNumbering(numbered);
    }
}
