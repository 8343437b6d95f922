package app.setlist.ui2;

import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;

import app.setlist.ui.SetlistState;

import com.synotia.playback.v2.AudioEngine;
import com.synotia.playback.v2.data.SongInfo;
import com.synotia.playback.v2.data.TimeSignature;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import metronome.MetronomeParams;
import metronome.MetronomeUtils;
import model.AutomatorStatus;
import r1.PanelState;
import s1.SoundBanks;
import tracking.PlaybackConfig;

/**
 * The app-wide playback service: song, setlist and display state as streams, and the commands that change them.
 * SetlistPresenter is the one implementation; screens reach it through MyApplication.getPlaybackService().
 */
public interface PlaybackService {

    void setQuickEditOn(boolean show);
    void saveDefaultSong();
    void setPendulumDisplayed(boolean value);
    void setKeepScreenOn(boolean enabled);
    void disallowTrackChanges();
    void removeSetlists(SparseBooleanArray positions);
    Observable<Boolean> observeKeyBindingsEnabled();
    void selectSetlist(int index);
    Observable<MetronomeUtils.PracticeMode> observePracticeMode();
    void shareSetlist();
    void setSecondsElapsed(int seconds);
    void toggleMute();
    void setSoundBank(SoundBanks.SoundBank preset);
    void setFlashBeat(boolean value, boolean allowChange);
    void toggleFullscreenFlash();
    void addSong(String title, boolean replace);
    void sortSetlist();
    void setSongNumbering(boolean enabled);
    void setSoundSet(int value);
    void setTheme(int index);
    boolean onKeyDownEvent(int keyCode, KeyEvent event);
    Observable<List<AudioEngine.NoteValue>> observeNoteValues();
    Observable<Boolean> observeTrackerStartFromOne();
    void refreshSong(boolean apply);
    boolean isMetronomeOff();
    void setModuleOpacity(boolean enabled);
    void moveSong(int from, int to);
    void applyTrackerSettings(PlaybackConfig update);
    boolean onKeyUpEvent(int keyCode, KeyEvent event);
    void saveSongEdit(String title, int tempo);
    Observable<Boolean> observeSongNumbering();
    void setAdvanceOptions(boolean autoAdvance, boolean loop);
    Observable<Boolean> observeSetlistNumbering();
    Observable<List<String>> observeTimeSignatures();
    void chooseTimeSignatureIndex(int index);
    Observable<Integer> observeTempoCommands();
    Observable<MetronomeParams> observeMetronomeParams();
    void setSetlistNumbering(boolean value);
    void setFullscreenFlash(boolean enabled);
    void applySecondsElapsed(int value);
    void release();
    void resetLegacyAudio();
    void setNoteValues(AudioEngine.NoteValue[] noteValues);
    Observable<SetlistPresenter.DialogState> observeImportState();
    void setPlaying(boolean pro, boolean themes);
    void importSetlist(Uri uri);
    Observable<Boolean> observeQuickEditOn();
    Observable<InfoRequest> observeInfoRequests();
    void removeSongs(SparseBooleanArray positions);
    void togglePendulum();
    void applyAutomatorSettings(AutomatorStatus update);
    void moveSongsTo(SparseBooleanArray keys, int targetSetlist);
    void togglePlayback();
    void pauseMetronome();
    Observable<ImportProgress> observeImportProgress();
    void moveSetlist(int from, int to);
    void setLedsVisible(boolean show);
    Observable<SetlistState> observeSetlistState();
    void renameSetlist(String name, int setlistIndex);
    void toggleLeds();
    void setPracticeMode(MetronomeUtils.PracticeMode mode);
    void changeSubdivision(int subdivision);
    Observable<Boolean> observeKeepScreenOn();
    void setTempo(int newTempo);
    Observable<PanelState> observePanelState();
    void selectSong(int index);
    void applyBarsElapsed(int value);
    Observable<SetlistsState> observeSetlistsState();
    Observable<SongInfo> observeSelectedSong();
    void setBarsElapsed(int bars);
    void setKeyBindings(boolean enabled, int[] keys);
    Observable<SongState> observeSongState();
    Observable<SongState> observeLoadedSong();
    Observable<Boolean> observeLegacyAudio();
    void stopAll();
    void setTimeSignature(TimeSignature ts);
    void toggleAccent(int position);
}
