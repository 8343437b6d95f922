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

    void setShowIndicator(boolean show);
    void saveSetlist();
    void setCountIn(boolean value);
    void setSecondaryHighlight(boolean enabled);
    void stopMetronome();
    void removeSetlists(SparseBooleanArray positions);
    Observable<Boolean> observeKeyBindingsEnabled();
    void selectSetlist(int index);
    Observable<MetronomeUtils.PracticeMode> observePracticeMode();
    void showSongInfo();
    void setTimeSettingIndex(int index);
    void toggleMetronome();
    void setSoundBank(SoundBanks.SoundBank preset);
    void setLoopFlag(boolean value, boolean diff);
    void toggleSoundEnabled();
    void addSong(String title, boolean replace);
    void sortSetlist();
    void setRepeatEnabled(boolean enabled);
    void setVolume(int value);
    void setClickSound(int index);
    boolean onKeyDownEvent(int keyCode, KeyEvent event);
    Observable<List<AudioEngine.NoteValue>> observeSetlists();
    Observable<Boolean> observeStickyFlag();
    void refreshSong(boolean apply);
    boolean isMetronomeOff();
    void setVibrateEnabled(boolean enabled);
    void moveSong(int from, int to);
    void applySettingsChanges(PlaybackConfig update);
    boolean onKeyUpEvent(int keyCode, KeyEvent event);
    void addSongAt(String title, int tempo);
    Observable<Boolean> observeRepeat();
    void setRepeatFlags(boolean autoAdvance, boolean loop);
    Observable<Boolean> observeLoading();
    Observable<List<String>> observeTimeSignatures();
    void chooseTimeSignatureIndex(int index);
    Observable<Integer> observeModeValue();
    Observable<MetronomeParams> observeMetronomeParams();
    void setOfflineMode(boolean value);
    void setSoundEnabled(boolean enabled);
    void applyTimeSetting(int value);
    void release();
    void resetLegacyAudio();
    void setInstruments(AudioEngine.NoteValue[] noteValues);
    Observable<SetlistPresenter.DialogState> observeImportState();
    void setPlaying(boolean pro, boolean themes);
    void importSetlist(Uri uri);
    Observable<Boolean> observeIndicator();
    Observable<InfoRequest> observeDialogEvents();
    void removeSongs(SparseBooleanArray positions);
    void toggleCountIn();
    void applyInstrumentSettings(AutomatorStatus update);
    void moveSongsTo(SparseBooleanArray keys, int targetSetlist);
    void togglePlayback();
    void pauseMetronome();
    Observable<ImportProgress> observeProgress();
    void reorderSongs(int from, int to);
    void setShowHighlight(boolean show);
    Observable<SetlistState> observeSetlistState();
    void renameSong(String name, int setlistIndex);
    void toggleHighlight();
    void setPracticeMode(MetronomeUtils.PracticeMode mode);
    void changeSubdivision(int subdivision);
    Observable<Boolean> observeHighlight();
    void setTime(int newTime);
    Observable<PanelState> observeSettings();
    void selectSong(int index);
    void setTimeValue(int value);
    Observable<SetlistsState> observeSetlistsState();
    Observable<SongInfo> observeSelectedSong();
    void setBarsSetting(int baseValue);
    void setKeyBindings(boolean enabled, int[] keys);
    Observable<SongState> observeSongState();
    Observable<SongState> observeLoadedSong();
    Observable<Boolean> observeLegacyAudio();
    void stopAll();
    void setTimeSignature(TimeSignature ts);
    void toggleAccent(int position);
}
