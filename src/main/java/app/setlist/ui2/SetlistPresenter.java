/*
 * Keeps the setlist screen's state in RxJava relays and drives a playback client from it. User
 * actions edit the shared currentSong, the selected setlist and songIndex in place, then re-emit
 * the affected relays and, for list changes, persist the whole setlist collection through
 * SetlistManager. Most song edits end in applySong or applySongAndSync, which restarts running
 * playback and recomputes the unsaved-changes flag against the stored entry. Playback feedback
 * comes back through PlaybackRelays subscriptions made in the constructor: tempo, playing, volume,
 * mute and stop events. Those events can select and start the next song. release() unbinds the
 * client and disposes those subscriptions.
 */
package app.setlist.ui2;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;

import app.plist.SetlistManager;
import app.plist.SetlistWriter;
import app.setlist.ui.Setlist;
import app.setlist.ui.SetlistState;

import com.synotia.MyApplication;
import com.synotia.playback.v2.AudioEngine;
import com.synotia.playback.v2.PlaybackClient;
import com.synotia.playback.v2.PlaybackRelays;
import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.SongInfo;
import com.synotia.playback.v2.data.TimeSignature;
import com.synotia.tempolite.R;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import metronome.MetronomeParams;
import metronome.MetronomeUtils;
import model.AutomatorStatus;
import r1.PanelState;
import theme.AccentPatterns;
import tracking.PlaybackConfig;

import com.jakewharton.rxrelay3.BehaviorRelay;
import com.jakewharton.rxrelay3.PublishRelay;

/**
 * Presenter for the setlist screen.
 *
 * <p>Live UI state is held in relays, playback is driven through {@link PlaybackClient} and
 * persistence is delegated to {@link SetlistManager}.</p>
 */
public class SetlistPresenter implements PlaybackService {

    /**
     * Shortcut ids as stored in keySlots; handleShortcut also accepts ids 3 to 5 as plain literals
     * for tempo commands.
     */
    private static final int KEY_NAV_PREVIOUS = 0;
    private static final int KEY_NAV_NEXT = 1;
    private static final int KEY_NAV_TOGGLE = 2;

    /**
     * Used for display settings and for creating the playback client.
     */
    private Context context;

    private SetlistManager repository;
    private BehaviorRelay<Integer> soundSetRelay;
    private BehaviorRelay<MetronomeUtils.PracticeMode> practiceModeRelay;
    private BehaviorRelay<Boolean> quickEditRelay;
    private BehaviorRelay<Boolean> highlightRelay;
    private BehaviorRelay<Boolean> songNumberingRelay;
    private BehaviorRelay<List<String>> timeSignatureRelay;
    private BehaviorRelay<SetlistsState> setlistsRelay;
    private BehaviorRelay<PanelState> panelStateRelay;
    private BehaviorRelay<Boolean> setlistNumberingRelay;
    private BehaviorRelay<List<AudioEngine.NoteValue>> noteValuesRelay;
    private BehaviorRelay<SongState> songStateRelay;
    private BehaviorRelay<SongState> loadedSongRelay;
    private BehaviorRelay<SongInfo> songRelay;
    private BehaviorRelay<SetlistState> listStateRelay;
    /**
     * Holds one MetronomeParams instance that the playback subscriptions and handleStopEvent edit
     * in place and re-emit, so observers receive the same object on every emission.
     */
    private BehaviorRelay<MetronomeParams> metronomeParams;
    private BehaviorRelay<Boolean> trackerStartFromOne;
    private BehaviorRelay<Boolean> keyBindingsRelay;
    /**
     * Created without a default, so a new subscriber receives nothing until a tempo shortcut
     * fires.
     */
    private BehaviorRelay<Integer> tempoCommandRelay;
    private BehaviorRelay<Boolean> legacyAudio;
    private BehaviorRelay<Boolean> keepScreenOnRelay;
    /**
     * Carries dialog visibility and practice mode; it is first filled by setPlaying or
     * importSetlist.
     */
    private BehaviorRelay<DialogState> importState = BehaviorRelay.create();
    private PublishRelay<InfoRequest> infoRequests;
    private PublishRelay<ImportProgress> progressEvents;
    private PlaybackClient metronome;
    private CompositeDisposable subscriptions;
    /**
     * importing is true while a fetch of stored setlists runs. imported becomes true once a fetch
     * has loaded, so setPlaying stops fetching and importSetlist goes straight to the file import.
     */
    private boolean importing;
    private boolean imported;
    /**
     * Stored first-launch value after it has been advanced one step in the constructor;
     * isMetronomeOff() reads it.
     */
    private int firstLaunch;
    /**
     * Four shortcut ids for the D-pad keys in the order up, left, down, right, as read by
     * handleKeyAction; an id of -1 leaves that key unbound.
     */
    private int[] keySlots;
    /**
     * Position of the selected song in the selected setlist, or Setlist.NO_INDEX. List edits
     * either shift it so it keeps naming the same song or clear it.
     */
    private int songIndex;
    /**
     * Tracker progress values; startPlaybackWith hands one of them to the engine as the start
     * point, chosen by the song's tracker mode.
     */
    private int secondsElapsed = 0;
    private int barsElapsed = 0;
    /**
     * The song being edited and played. Most edits mutate it in place and then call applySong so
     * relays and playback follow.
     */
    private Song currentSong;

    public SetlistPresenter(Context context) {
        this.context = context;
        repository = SetlistManager.getInstance();
        // The stored note values seed both the relay and the audio engine, so the engine's pattern
        // matches what the UI shows from the start.
        AudioEngine.NoteValue[] noteValues = repository.getNoteValues();
        noteValuesRelay = BehaviorRelay.createDefault(Arrays.asList(noteValues));
        AudioEngine.getInstance().setPattern(noteValues);
        // The client is created before metronomeParams so that its isPlaying() can seed the
        // params' playing flag.
        metronome = new PlaybackClient(context);
        // The stored value is advanced one step and written back: -1 becomes 0, 0 becomes 1, and
        // any other value is kept. isMetronomeOff() is therefore true when the stored value was -1
        // or less.
        firstLaunch = repository.getFirstLaunch();
        if (firstLaunch == -1) {
            firstLaunch = 0;
        } else if (firstLaunch == 0) {
            firstLaunch = 1;
        }
        repository.setFirstLaunch(firstLaunch);
        // The flag starts true when the stored version number is below 27; resetLegacyAudio()
        // writes 27 and clears it.
        legacyAudio = BehaviorRelay.createDefault(repository.getVersion() < 27);
        boolean startMuted = repository.isMuted();

        float volumeLevel = repository.getVolumeLevel();
        metronomeParams = BehaviorRelay.createDefault(new MetronomeParams(
                metronome.isPlaying(), startMuted, volumeLevel));
        trackerStartFromOne = BehaviorRelay.createDefault(repository.isTrackerStartFromOne());
        practiceModeRelay = BehaviorRelay.createDefault(repository.getMode());
        quickEditRelay = BehaviorRelay.createDefault(repository.isQuickEditOn());
        keepScreenOnRelay = BehaviorRelay.createDefault(repository.isScreenOn());
        // Element 0 is the enabled flag (1 means on) and elements 1 to 4 become keySlots. Example:
        // {1, 2, 0, -1, 1} enables bindings; up toggles playback, left goes to the previous song,
        // down is unbound and right goes to the next song.
        int[] keys = repository.getAirturnSettings();
        keyBindingsRelay = BehaviorRelay.createDefault(keys[0] == 1);
        keySlots = Arrays.copyOfRange(keys, 1, 5);
        tempoCommandRelay = BehaviorRelay.create();
        soundSetRelay = BehaviorRelay.createDefault(repository.getSoundSet());
        setlistNumberingRelay = BehaviorRelay.createDefault(repository.isSetlistNumbering());
        songNumberingRelay = BehaviorRelay.createDefault(repository.isSongNumbering());
        // Layout of the time-signature list: element 0 holds the selected preset index as a
        // string, and elements 1 onwards are the preset meter strings. Preset i therefore sits at
        // element i + 1.
        List<String> signatures = new ArrayList<>();
        signatures.add(String.valueOf(repository.getPresetMeterSelection()));
        signatures.addAll(Arrays.asList(repository.getPresetMeters()));
        timeSignatureRelay = BehaviorRelay.createDefault(signatures);
        // Until stored setlists are loaded by setPlaying or importSetlist, the screen shows one
        // empty setlist named "Setlist 1" with no song selected.
        SetlistState newList = new SetlistState();
        Setlist firstSetlist = new Setlist("Setlist 1");
        newList.songs = firstSetlist.getSongs();
        newList.selectedIndex = Setlist.NO_INDEX;
        newList.setlistTitle = firstSetlist.getName();
        newList.songModified = false;
        SetlistsState lists = new SetlistsState();
        lists.setlists = new ArrayList<>();
        lists.setlists.add(firstSetlist);
        lists.selectedIndex = 0;
        listStateRelay = BehaviorRelay.createDefault(newList);
        setlistsRelay = BehaviorRelay.createDefault(lists);
        infoRequests = PublishRelay.create();
        progressEvents = PublishRelay.create();
        // The panel, song-state, loaded-song and selection relays below are all seeded from this
        // song.
        currentSong = repository.buildSong();
        boolean leds = repository.isLeds();
        boolean fullscreenFlash = repository.isFullscreenFlash();
        boolean flashBeat = repository.isFlashBeat();
        boolean pendulum = repository.isPendulumDisplayed();
        // The panel starts without auto transition and with a null enter action. Signature and
        // accents come from currentSong, and the display flags come from storage.
        panelStateRelay = BehaviorRelay.createDefault(new PanelState(false,
                null,
                currentSong.getTimeSignature(),
                currentSong.getAccents(),
                leds,
                fullscreenFlash,
                flashBeat,
                pendulum,
                false));
        songIndex = Setlist.NO_INDEX;
        SongState songState = new SongState(currentSong, true);
        songStateRelay = BehaviorRelay.createDefault(songState);
        // Each relay has its own SongState instance, because both are later edited in place.
        loadedSongRelay = BehaviorRelay.createDefault(new SongState(currentSong, true));
        songRelay = BehaviorRelay.createDefault(currentSong);
        importing = false;
        imported = false;
        // Subscriptions are wired last, after every relay they read or feed exists; withLatestFrom
        // needs metronomeParams to be created and holding a value.
        bindActions();
    }

    /**
     * Returns whether track changes are allowed: always while autostop is active, otherwise outside gig and preset modes.
     */
    private boolean areTrackChangesAllowed() {
        boolean practiceActive = practiceModeRelay.getValue() == MetronomeUtils.PracticeMode.GIG
                || practiceModeRelay.getValue() == MetronomeUtils.PracticeMode.PRESET;
        return repository.isAutostopActive() || !practiceActive;
    }

    /**
     * Applies a tempo change reported by playback to the current song.
     */
    private void applyTempo(int tempo) {
        // updatePlayback is false because the tempo was reported by playback itself, so the engine
        // is not restarted for its own change. The song state and the unsaved-changes flag still
        // update.
        currentSong.setTempo(tempo);
        applySongAndSync(currentSong, false, false, false);
    }

    /**
     * Returns the cached export file that represents the currently edited setlist.
     */
    private File currentSetlistFile() {
        SetlistsState state = setlistsRelay.getValue();
        Setlist current = state.setlists.get(state.selectedIndex);
        // Each call asks SetlistWriter to export the selected setlist to the cache and returns the
        // resulting file.
        return SetlistWriter.getInstance().exportSetlistToCache(current);
    }

    /**
     * Builds the small HTML summary of the selected setlist that is shown in the info dialog.
     */
    private String buildSetlistSummary() {
        SetlistsState state = setlistsRelay.getValue();
        Setlist current = state.setlists.get(state.selectedIndex);
        StringBuilder summary = new StringBuilder();
        if (current != null) {
            summary.append("<b>").append(current.getName()).append("</b><br /><br />");
            List<SongInfo> songs = current.getSongs();
            if (songs != null) {
                int count = songs.size();
                // At most the first three titles are listed. With 5 songs the output is 1, 2, 3,
                // "..." and "5." with the last title; with 4 songs it is 1 to 3 then "4."; with 3
                // or fewer, only those songs appear.
                int shown = count < 3 ? count : 3;
                for (int i = 0; i < shown; i++) {
                    summary.append((i + 1)).append(". ").append(songs.get(i).getTitle()).append("<br />");
                }
                if (count > 4) {
                    summary.append("...<br />");
                }
                if (count > 3) {
                    summary.append(count).append(". ").append(songs.get(count - 1).getTitle()).append("<br />");
                }
            }
            // Closes the block with a blank line after the title and song lines.
            summary.append("<br />");
        }
        return summary.toString();
    }

    /**
     * Handles the navigation shortcuts bound to physical keys.
     *
     * @param index  logical shortcut identifier
     * @param action either {@link KeyEvent#ACTION_DOWN} or {@link KeyEvent#ACTION_UP}
     */
    private void handleShortcut(int index, int action) {
        switch (index) {
            case KEY_NAV_PREVIOUS:
                if (action == KeyEvent.ACTION_DOWN) {
                    int previous = songIndex - 1;
                    SetlistsState state = setlistsRelay.getValue();
                    // Targets outside the selected setlist are ignored, so previous and next stop
                    // at the ends instead of wrapping.
                    if (previous < 0 || previous >= state.setlists.get(state.selectedIndex).getSongCount()) {
                        break;
                    }
                    selectSong(previous);
                }
                break;
            case KEY_NAV_NEXT:
                if (action == KeyEvent.ACTION_DOWN) {
                    int next = songIndex + 1;
                    SetlistsState state = setlistsRelay.getValue();
                    if (next < 0 || next >= state.setlists.get(state.selectedIndex).getSongCount()) {
                        break;
                    }
                    selectSong(next);
                }
                break;
            case KEY_NAV_TOGGLE:
                if (action == KeyEvent.ACTION_DOWN) {
                    // Playback toggles only on key press; releasing the same key does nothing.
                    togglePlayback();
                }
                break;
            // Shortcut ids 3 to 5 only forward tempo commands to the UI. Ids 4 and 5 send one code on
            // press and another on release, so the receiver can tell a hold from a tap.
            case 3:
                if (action == KeyEvent.ACTION_DOWN) {
                    tempoCommandRelay.accept(0);
                }
                break;
            case 4:
                if (action == KeyEvent.ACTION_DOWN) {
                    tempoCommandRelay.accept(3);
                } else if (action == KeyEvent.ACTION_UP) {
                    tempoCommandRelay.accept(4);
                }
                break;
            case 5:
                if (action == KeyEvent.ACTION_DOWN) {
                    tempoCommandRelay.accept(1);
                } else if (action == KeyEvent.ACTION_UP) {
                    tempoCommandRelay.accept(2);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Routes physical key events to the navigation shortcuts configured by the user.
     */
    private boolean handleKeyAction(int keyCode, int action) {
        // shortcutId is the id of the shortcut that the user assigned to the key. -1 marks a key
        // that is not bound, and that key is reported as not handled so the platform can process it.
        int shortcutId;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up reads slot 0, left slot 1, down slot 2 and right slot 3, matching the stored
                // order up, left, down, right.
                shortcutId = keySlots[0];
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                shortcutId = keySlots[2];
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                shortcutId = keySlots[1];
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                shortcutId = keySlots[3];
                break;
            default:
                shortcutId = -1;
        }
        if (shortcutId != -1) {
            // Press and release of a bound key are both consumed, even when the shortcut acts on
            // only one of them.
            handleShortcut(shortcutId, action);
            return true;
        }
        return false;
    }

    /**
     * Determines whether the user is viewing or playing from a setlist context.
     */
    private boolean isSetlistOrPractice() {
        // These are the only modes in which startPlaybackWith lets the engine chain to the next
        // song.
        return practiceModeRelay.getValue() == MetronomeUtils.PracticeMode.SETLIST
                || practiceModeRelay.getValue() == MetronomeUtils.PracticeMode.PRACTICE;
    }

    /**
     * Handles a stop event from playback and advances to the next song when the setlist allows it.
     */
    private void handleStopEvent(Integer event) {
        // The event packs two values. The low 8 bits equal to 1 mark a stop that asks for a track
        // change, and the bits above bit 7 equal to 1 mark a long press. Example: 0x101 is both,
        // 0x001 is a plain triggered stop, and 0x000 is an ordinary stop.
        boolean triggered = (event & 0xff) == 1;
        if (triggered) {
            SetlistsState state = setlistsRelay.getValue();
            Setlist current = state.setlists.get(state.selectedIndex);
            boolean autoAdvance = current.isAutoAdvance();
            boolean loop = current.isLoop();
            // Example with 4 songs: with autoAdvance on, index 1 advances and index 3 does not;
            // with loop on, index 3 advances back to 0.
            boolean advance = current.getSongCount() > 0 && ((autoAdvance && songIndex < current.getSongCount() - 1) ||
                    (loop && songIndex == current.getSongCount() - 1));
            if (!advance) {
                // When no advance will follow, track-change listeners are told that a triggered
                // stop happened.
                PlaybackRelays.trackChangesRelay.emit(triggered);
            }
            // A long press clears the playing flag even when the setlist advances. The next song
            // is then selected but not started.
            boolean longpress = (event >> 8) == 1;
            if (longpress) {
                MetronomeParams value = metronomeParams.getValue();
                value.playing = false;
                metronomeParams.accept(value);
            }

            if (advance) {
                final int next;
                // Both "no selection" and "last song with loop on" lead to index 0.
                if (songIndex == Setlist.NO_INDEX || (songIndex == current.getSongCount() - 1 && loop)) {
                    next = 0;
                } else {
                    next = songIndex + 1;
                }
                // Keeps selectSong from receiving an index outside the setlist.
                if (next < 0 || next >= current.getSongCount()) {
                    return;
                }
                selectSong(next);
                if (!longpress) {
                    startPlayback();
                }
            }
        } else {
            // Any non-triggered stop only marks playback as stopped and reports false to
            // track-change listeners.
            MetronomeParams value = metronomeParams.getValue();
            value.playing = false;
            metronomeParams.accept(value);
            PlaybackRelays.trackChangesRelay.emit(triggered);
        }
    }


    /**
     * Produces the accent that follows {@code current} in the accent cycle.
     */
    private Song.BeatAccent nextAccent(Song.BeatAccent current) {
        // toggleAccent moves one step per tap through ACCENT, ACCENT_2, NO_ACCENT, SILENT and back
        // to ACCENT.
        switch (current) {
            case ACCENT:
                return Song.BeatAccent.ACCENT_2;
            case ACCENT_2:
                return Song.BeatAccent.NO_ACCENT;
            case NO_ACCENT:
                return Song.BeatAccent.SILENT;
            case SILENT:
                return Song.BeatAccent.ACCENT;
        }
        // Reached only for a value the switch does not name, which is returned unchanged.
        return current;
    }

    /**
     * Pushes the provided song through the shared selection relay so downstream screens stay in sync.
     */
    private void notifySongChanged(Song song) {
        songRelay.accept(song);
    }

    /**
     * Publishes the latest settings payload after mutating the relay state and wiring callbacks.
     */
    private void publishPanelState(boolean transition, Song.BeatAccent[] accents, TimeSignature signature) {
        // The panel receives an enter action that does nothing.
        Runnable noop = SetlistPresenter::doNothing;
        PanelState state = panelStateRelay.getValue();
        // The PanelState taken from the relay goes through the with-calls and is then re-emitted
        // as the same object.
        state.withAutoTransition(transition).withEnterAction(noop).withSignature(signature).withAccents(accents);
        panelStateRelay.accept(state);
    }

    /**
     * Refreshes the setlist metadata shown in the panel and notifies observers that the selection changed.
     */
    private void refreshSetlistState(final boolean expandState) {
        SetlistsState state = setlistsRelay.getValue();
        Setlist current = state.setlists.get(state.selectedIndex);
        // The SetlistState instance is reused and re-emitted, so observers must read it on each
        // emission rather than keep it.
        SetlistState next = listStateRelay.getValue();
        next.songs = current.getSongs();
        next.setlistTitle = current.getName();
        // songIndex is copied in so the list can highlight the selected song.
        next.selectedIndex = songIndex;
        // The songModified flag is always reset here. The expandState argument is not read.
        next.songModified = false;
        next.autoAdvance = current.isAutoAdvance();
        next.loop = current.isLoop();
        listStateRelay.accept(next);
    }

    /**
     * Stores the song currently loaded in the transport and forwards it to any selection observers.
     */
    private void publishLoadedSong(Song song, boolean scrollTo) {
        // Reuses and re-emits the same SongState. Its flag carries scrollTo, which selectSong sets
        // so the list scrolls to the loaded song.
        SongState pending = loadedSongRelay.getValue();
        pending.song = song;
        pending.flag = scrollTo;
        loadedSongRelay.accept(pending);
    }

    /**
     * Convenience wrapper that delegates to {@link #applySongAndSync(Song, boolean, boolean, boolean)}.
     */
    private void applySong(final Song source, boolean restartTrack, boolean sync) {
        applySongAndSync(source, restartTrack, sync, true);
    }

    /**
     * Synchronises the in-memory song with Song state relays and optionally restarts playback.
     */
    private void applySongAndSync(final Song source, boolean restartTrack, boolean sync, boolean updatePlayback) {
        // currentSong is replaced first, so startPlaybackWith and the comparison below both see
        // the new song.
        currentSong = source;
        // Only already running playback is restarted; a stopped engine is never started here.
        if (updatePlayback && metronome.isPlaying()) {
            startPlaybackWith(source, restartTrack);
        }
        SetlistState data = listStateRelay.getValue();
        boolean matchesStored = false;
        // The comparison runs only when a song is selected and its index is valid for the list
        // held in the SetlistState.
        if (data.selectedIndex != Setlist.NO_INDEX && data.songs.size() > data.selectedIndex) {
            SongInfo inList = data.songs.get(data.selectedIndex);
            // matchesStored is true only when every playback-relevant field of the edited song equals the
            // stored entry, meaning the song has no unsaved changes.
            matchesStored = inList.getTempo() == source.getTempo()
                    && inList.getTimeSignature().equals(source.getTimeSignature())
                    && inList.getSubdivision() == source.getSubdivision()
                    && inList.getAutomatorMode() == source.getAutomatorMode()
                    && inList.getTempoStep() == source.getTempoStep()
                    && inList.getBarCount() == source.getBarCount()
                    && inList.getTimeCount() == source.getTimeCount()
                    && inList.getTrackerMode() == source.getTrackerMode()
                    && inList.getBarsLimit() == source.getBarsLimit()
                    && inList.getSecondsLimit() == source.getSecondsLimit()
                    && inList.isTrackerLimitOn() == source.isTrackerLimitOn()
                    && inList.isTrackerResetAtEnd() == source.isTrackerResetAtEnd()
                    && inList.isTrackerStopAtEnd() == source.isTrackerStopAtEnd()
                    && Arrays.equals(inList.getAccents(), source.getAccents());
            // This sets songModified to the opposite of matchesStored, and the list relay emits
            // only when that value actually changes. Example: songModified false and an edit that
            // now differs (matchesStored false) gives true and one emission; undoing the edit
            // makes matchesStored true and resets it to false.
            if (data.songModified == matchesStored) {
                data.songModified = !data.songModified;
                listStateRelay.accept(data);
            }
        }
        SongState state = songStateRelay.getValue();
        state.song = source;
        // The flag is matchesStored, so with no selected song it stays false.
        state.flag = matchesStored;
        songStateRelay.accept(state);
    }

    /**
     * Starts playback using the currently edited song.
     */
    private void startPlayback() {
        startPlaybackWith(currentSong, false);
    }

    /**
     * Starts the metronome with a copy of the provided song, converting time-based settings as needed.
     */
    private void startPlaybackWith(final Song target, boolean restartTrack) {
        // The engine receives a separate Song built from target, not target itself.
        Song trackingSong = new Song(target);
        int trackerStart;
        // BARS songs use barsElapsed, TIME songs use secondsElapsed, and every other pattern uses 0.
        switch (trackingSong.getTrackerMode()) {
            case BARS:
                trackerStart = barsElapsed;
                break;
            case TIME:
                trackerStart = secondsElapsed;
                break;
            default:
                trackerStart = 0;
        }
        SetlistsState listState = setlistsRelay.getValue();
        Setlist selected = listState.setlists.get(listState.selectedIndex);
        boolean autoAdvance = selected.isAutoAdvance();
        boolean loop = selected.isLoop();
        // The engine is told to chain to the next song only in setlist or practice mode, and only
        // under the same rules that handleStopEvent() uses to advance.
        boolean autoNext = isSetlistOrPractice() && ((songIndex == Setlist.NO_INDEX && autoAdvance)
                || (songIndex < selected.getSongCount() - 1 && autoAdvance)
                || (songIndex == selected.getSongCount() - 1 && loop));
        // Whether track changes are allowed, and autoNext, are recomputed on every start, so mode
        // and setlist option changes apply at the next start. Example for autoNext with 3 songs,
        // autoAdvance on and loop off: index 1 gives true and index 2 gives false; with loop on,
        // index 2 gives true.
        metronome.play(trackingSong, restartTrack,
                soundSetRelay.getValue(), trackerStart, areTrackChangesAllowed(), autoNext);
    }

    /**
     * Stops any active playback owned by the presenter.
     */
    private void stopPlayback() {
        // metronomeParams is not edited here; it follows when playback reports through
        // playingRelay.
        metronome.stop();
    }

    /**
     * Observes playback-related relays and keeps presenter state aligned with audio service feedback.
     */
    private void bindActions() {
        // A fresh CompositeDisposable holds every playback subscription so that release() can
        // dispose them together.
        subscriptions = new CompositeDisposable();
        subscriptions.add(PlaybackRelays.tempoChangeRelay.observe().subscribe(value -> {
            applyTempo(value);
        }));
        // Playing, volume and mute reports are merged into the latest MetronomeParams and fed back
        // into the same relay, so metronomeParams is both source and sink. The with-helpers mutate
        // that one instance before it is re-emitted.
        subscriptions.add(PlaybackRelays.playingRelay.observe().withLatestFrom(metronomeParams, (play, params) -> {
            return withPlaying(play, params);
        }).subscribe(metronomeParams));
        // Stop reasons go through handleStopEvent, which can select and start the next song.
        subscriptions.add(PlaybackRelays.stopReasonRelay.observe().subscribe(event -> {
            handleStopEvent(event);
        }));
        subscriptions.add(PlaybackRelays.volumeRelay.observe().withLatestFrom(metronomeParams, (vol, params) -> {
            return withVolume(vol, params);
        }).subscribe(metronomeParams));
        subscriptions.add(PlaybackRelays.muteRelay.observe().withLatestFrom(metronomeParams, (mute, params) -> {
            return withMuted(mute, params);
        }).subscribe(metronomeParams));
    }

    /**
     * Refills the accents inside each beat group of the supplied song, leaving silent groups untouched.
     */
    private void applyAccentPattern(final Song target) {
        int beats = target.getTimeSignature().getBeats();
        Song.BeatAccent[] sections = target.getAccents();
        int beatUnit = target.getTimeSignature().getBeatUnit();
        boolean eights = target.getTimeSignature().isEighthBased();
        // For eighth-based meters, the beats are walked group by group, using the signature's
        // grouping or groups of 3 when it is null. Example: 7/8 with grouping {2, 2, 3} visits
        // heads 0, 2 and 4. Other meters keep their accents unchanged.
        if (eights) {
            int increment = 0;
            int startIndex = target.getSubdivision();
            int groupIndex = 0;
            int section = 0;
            int[] grouping = target.getTimeSignature().getGrouping();
            Song.BeatAccent[] accents = AccentPatterns.getPattern(beatUnit, startIndex);
            while (increment < beats) {
                section = grouping == null ? 3 : grouping[groupIndex];
                // Each group head keeps its accent. A SILENT head marks a muted group, which stays
                // muted; other groups get positions 1 onwards refilled from the pattern for the
                // beat unit and subdivision.
                if (sections[increment] != Song.BeatAccent.SILENT) {
                    for (int i = 1; i < section; i++) {
                        sections[increment + i] = accents[i];
                    }
                }
                increment += section;
                groupIndex++;
            }
        }

        // For non-eighth meters this stores the same array back unchanged.
        target.setAccents(sections);
    }

    /**
     * Clears any manual accents and reinstates the default emphasis for the current layout.
     */
    private void resetAccentPattern(final Song target) {
        int beats = target.getTimeSignature().getBeats();
        // A new array sized to the beat count replaces the old accents, so manual accents are
        // discarded.
        Song.BeatAccent[] sections = new Song.BeatAccent[beats];
        int beatUnit = target.getTimeSignature().getBeatUnit();
        int startIndex = target.getSubdivision();
        if (target.getTimeSignature().isEighthBased()) {
            Song.BeatAccent[] accents = AccentPatterns.getPattern(beatUnit, startIndex);
            int[] grouping = target.getTimeSignature().getGrouping();
            int increment = 0;
            int groupIndex = 0;
            while (increment < beats) {
                int section = grouping == null ? 3 : grouping[groupIndex];
                // Every group copies pattern positions 0 to its size minus 1. Example: 6/8 with
                // null grouping fills 0 to 2 and 3 to 5 from the same pattern.
                for (int i = 0; i < section; i++) {
                    sections[increment + i] = accents[i];
                }
                increment += section;
                groupIndex++;
            }
        } else {
            // Meters that are not eighth-based get NO_ACCENT on every beat.
            for (int i = 0; i < beats; i++) {
                sections[i] = Song.BeatAccent.NO_ACCENT;
            }
        }
        // After any reset the first beat of the bar is ACCENT, overriding the pattern's first
        // entry.
        sections[0] = Song.BeatAccent.ACCENT;
        target.setAccents(sections);
    }

    /**
     * Persists the currently edited song either by updating an existing entry or appending a new one.
     */
    private void saveSongToSetlist(final String title,
                                   final int tempo, final boolean replace,
                                   boolean apply) {
        SetlistsState state = setlistsRelay.getValue();
        currentSong.setTitle(title);
        // -1 keeps the current tempo; addSong passes it.
        if (tempo != -1) {
            currentSong.setTempo(tempo);
        }
        Setlist setlist = state.setlists.get(state.selectedIndex);
        // With replace set and a song selected, that entry is overwritten. Otherwise a new entry
        // is appended and becomes the selection; example: a list of 3 songs gets the new song at
        // index 3 and songIndex becomes 3.
        if (replace && songIndex != Setlist.NO_INDEX) {
            // The list stores a new Song built from currentSong rather than currentSong itself.
            setlist.getSongs().set(songIndex, new Song(currentSong));
        } else {
            Song copy = new Song(currentSong);
            setlist.getSongs().add(copy);
            songIndex = setlist.getSongs().size() - 1;
        }
        setlistsRelay.accept(state);
        // The refresh runs after songIndex is settled, so the list shows the right selection.
        // applySong then compares against the just-saved entry, so songModified drops to false.
        refreshSetlistState(true);
        publishLoadedSong(currentSong, apply);
        notifySongChanged(currentSong);
        applySong(currentSong, false, true);
        // The whole setlist collection and the selected setlist index are written after every
        // save.
        repository.persistSetlists(state.setlists);
        repository.setSetlistIndex(state.selectedIndex);
    }

    /**
     * Applies a new time signature to the current song and resets its accents.
     */
    private void changeTimeSignature(TimeSignature newSignature) {
        // The subdivision is reset when the beat unit changes, because AccentPatterns.getPattern
        // chooses a pattern by both beat unit and subdivision.
        if (currentSong.getTimeSignature().getBeatUnit() != newSignature.getBeatUnit()) {
            currentSong.setSubdivision(0);
        }
        // Example: 4/4 to 3/4 animates because the beat count changes. 6/8 to 6/4 animates because
        // the old unit is 8. 4/4 to 4/8 does not animate but still resets the subdivision.
        boolean animateChange = currentSong.getTimeSignature().getBeatUnit() == 8
                || currentSong.getTimeSignature().getBeats() != newSignature.getBeats();
        currentSong.setTimeSignature(newSignature);
        resetAccentPattern(currentSong);
        publishPanelState(animateChange, currentSong.getAccents(), currentSong.getTimeSignature());
        // restartTrack is true so running playback starts over in the new meter.
        applySong(currentSong, true, false);
    }

    @Override
    public void setQuickEditOn(boolean show) {
        // Only the relay changes; nothing is written to the repository here.
        quickEditRelay.accept(show);
    }

    @Override
    public void saveDefaultSong() {
        // The default song is stored together with the current time-signature list.
        repository.saveDefaultSong(currentSong, timeSignatureRelay.getValue());
    }

    @Override
    public void setPendulumDisplayed(boolean value) {
        PanelState ps = panelStateRelay.getValue();
        // Emits only on change, and unlike togglePendulum it does not write the setting to the
        // repository.
        if (ps.pendulumOn != value) {
            ps.pendulumOn = value;
            panelStateRelay.accept(ps);
        }
    }

    @Override
    public void setKeepScreenOn(boolean enabled) {
        keepScreenOnRelay.accept(enabled);
    }

    @Override
    public void disallowTrackChanges() {
        // pauseMetronome makes the same call.
        metronome.setAllowTrackChanges(false);
    }

    @Override
    public void removeSetlists(SparseBooleanArray positions) {
        SetlistsState state = setlistsRelay.getValue();
        // SparseBooleanArray keys ascend, so walking from the end removes higher positions first
        // and lower keys still name the right setlists. Example: with setlist 3 selected, removing
        // keys 1 and 4 removes 4 first without a shift, then 1 moves the selection to 2.
        for (int i = positions.size() - 1; i >= 0; i--) {
            if (positions.valueAt(i)) {
                int key = positions.keyAt(i);
                state.setlists.remove(key);
                // Removing the selected setlist falls back to the first one and clears the song
                // selection.
                if (key == state.selectedIndex) {
                    state.selectedIndex = 0;
                    songIndex = Setlist.NO_INDEX;
                } else if (key < state.selectedIndex) {
                    state.selectedIndex--;
                }
            }
        }
        setlistsRelay.accept(state);
        refreshSetlistState(true);
        repository.persistSetlists(state.setlists);
        repository.setSetlistIndex(state.selectedIndex);

    }

    @Override
    public Observable<Boolean> observeKeyBindingsEnabled() {
        // hide() exposes the relay as a read-only Observable, so callers can subscribe but cannot
        // push values. Every observe method here follows this pattern.
        return keyBindingsRelay.hide();
    }

    @Override
    public void selectSetlist(int index) {
        SetlistsState state = setlistsRelay.getValue();
        state.selectedIndex = index;
        // The old song index belonged to the previous setlist, so it is cleared.
        songIndex = Setlist.NO_INDEX;
        setlistsRelay.accept(state);
        refreshSetlistState(true);
        repository.setSetlistIndex(state.selectedIndex);

    }

    @Override
    public Observable<MetronomeUtils.PracticeMode> observePracticeMode() {
        return practiceModeRelay.hide();
    }

    @Override
    public void shareSetlist() {
        InfoRequest payload = new InfoRequest();
        payload.file = currentSetlistFile();
        // The share payload bundles the exported file and the HTML summary; subscribers of
        // observeInfoRequests handle it.
        payload.summary = buildSetlistSummary();
        infoRequests.accept(payload);
    }

    @Override
    public void setSecondsElapsed(int seconds) {
        // Only records the value; playback uses it at its next start. applySecondsElapsed records
        // it and restarts running playback.
        if (secondsElapsed != seconds) {
            secondsElapsed = seconds;
        }
    }

    @Override
    public void toggleMute() {
        // metronomeParams follows through muteRelay once the client reports the change.
        metronome.setMuted(!metronome.isMuted());
    }

    @Override
    public void setSoundBank(s1.SoundBanks.SoundBank preset) {
        // Only the bank's audio buffer size is stored.
        repository.setAudioBufferSize(preset.audioBufferSize);
    }

    @Override
    public void setFlashBeat(boolean value, boolean allowChange) {
        PanelState ps = panelStateRelay.getValue();
        // The flag changes only when allowChange is set and the value actually differs.
        if (allowChange && ps.flashEveryBeat != value) {
            // Because the check above guarantees the flag differs from value, flipping it sets it
            // to value. Nothing is persisted.
            ps.flashEveryBeat = !ps.flashEveryBeat;
            panelStateRelay.accept(ps);
        }
    }

    @Override
    public void toggleFullscreenFlash() {
        PanelState ps = panelStateRelay.getValue();
        // Unlike setFullscreenFlash, the toggle also persists the new value.
        ps.flashSelected = !ps.flashSelected;
        panelStateRelay.accept(ps);
        repository.setFullscreenFlash(ps.flashSelected);
    }

    @Override
    public void addSong(final String title, boolean apply) {
        // The caller's apply flag becomes saveSongToSetlist's replace argument, and scrolling to
        // the saved song is always requested.
        saveSongToSetlist(title, -1, apply, true);
    }

    @Override
    public void sortSetlist() {
        SetlistsState state = setlistsRelay.getValue();
        Setlist setlist = state.setlists.get(state.selectedIndex);
        // Sorting reorders positions, so the song selection is cleared rather than tracked. The
        // selected setlist index itself is not re-persisted.
        sortSongs(setlist);
        songIndex = Setlist.NO_INDEX;
        setlistsRelay.accept(state);
        refreshSetlistState(true);
        repository.persistSetlists(state.setlists);
    }

    @Override
    public void setSongNumbering(boolean enabled) {
        // Emits only on change, with nothing persisted.
        if (songNumberingRelay.getValue().booleanValue() != enabled) {
            songNumberingRelay.accept(enabled);
        }
    }

    @Override
    public void setSoundSet(int value) {
        // The sound is changed first. Running playback is then restarted so the new sound set value
        // is used.
        soundSetRelay.accept(value);
        // The relay and the client get the new sound first; a running engine is then restarted,
        // since startPlaybackWith passes soundSetRelay's value to play.
        metronome.changeSound(value);
        if (metronome.isPlaying()) {
            startPlayback();
        }
    }

    @Override
    public void setTheme(int index) {
        boolean muted = repository.isUnmuted();
        // The stored unmuted flag is passed as the third argument, together with the chosen index.
        MetronomeUtils.applyDisplaySettings(context, index, muted);
    }

    @Override
    public boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        // Press and release are routed together. handleShortcut() tells them apart by
        // event.getAction().
        return handleKeyAction(keyCode, event.getAction());
    }

    /**
     * Imports a setlist from the given file in the background and reports progress to the UI.
     */
    public class ImportTask extends AsyncTask<Uri, Void, Setlist> {
        @Override
        protected Setlist doInBackground(Uri... uri) {
            // doInBackground runs on a worker thread, so it takes the application context.
            // onPreExecute and onPostExecute run on the main thread, where the relays are touched.
            Context context = MyApplication.getAppContext();
            // Only the first setlist in the file is used. A null or empty result returns null,
            // which onPostExecute reports as a failure.
            List<Setlist> setlists = SetlistWriter.getInstance().importSetlist(context, uri[0]);
            if (setlists != null && setlists.size() > 0) {
                return setlists.get(0);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Setlist result) {
            super.onPostExecute(result);
            ImportProgress newList = new ImportProgress();
            // Status 2 marks the import as finished, with success showing whether a setlist was
            // read; onPreExecute sends status 1 first.
            newList.status = 2;
            newList.success = result != null;
            progressEvents.accept(newList);
            if (result != null) {
                SetlistsState lists = setlistsRelay.getValue();
                // The imported setlist is appended at the end, and the selected setlist index does
                // not change. It is still persisted along with the collection.
                lists.setlists.add(result);
                songIndex = Setlist.NO_INDEX;
                setlistsRelay.accept(lists);
                refreshSetlistState(true);
                repository.persistSetlists(lists.setlists);
                repository.setSetlistIndex(lists.selectedIndex);

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ImportProgress newList = new ImportProgress();
            newList.status = 1;
            newList.success = false;
            progressEvents.accept(newList);
        }
    }

    @Override
    public Observable<List<AudioEngine.NoteValue>> observeNoteValues() {
        return noteValuesRelay.hide();
    }

    @Override
    public Observable<Boolean> observeTrackerStartFromOne() {
        return trackerStartFromOne.hide();
    }

    @Override
    public void refreshSong(boolean apply) {
        // Reapplies currentSong so relays and running playback pick up current state.
        applySongAndSync(currentSong, false, true, true);
    }

    @Override
    public boolean isMetronomeOff() {
        // True when the stored first-launch value was -1 or less at construction.
        return firstLaunch <= 0;
    }

    @Override
    public void setModuleOpacity(boolean enabled) {
        // The stored tempo value is passed as the second argument of applyDisplaySettings, with
        // enabled as the third.
        int tempo = repository.getTempo();
        MetronomeUtils.applyDisplaySettings(context, tempo, enabled);
    }

    @Override
    public void moveSong(final int fromPosition, final int toPosition) {
        SetlistsState state = setlistsRelay.getValue();
        Setlist setlist = state.setlists.get(state.selectedIndex);
        List<SongInfo> songs = setlist.getSongs();
        // Positions beyond the list, or a null list, leave everything unchanged.
        if (songs == null || songs.size() <= fromPosition || songs.size() <= toPosition) {
            return;
        }
        setlist.moveSong(fromPosition, toPosition);
        // The selected song keeps its selection through the move. Example: songIndex 2 with a move
        // 0 to 3 becomes 1; a move 4 to 1 makes it 3.
        if (fromPosition == this.songIndex) {
            this.songIndex = toPosition;
        } else if (fromPosition < this.songIndex && toPosition >= this.songIndex) {
            this.songIndex--;
        } else if (fromPosition > this.songIndex && toPosition <= this.songIndex) {
            this.songIndex++;
        }
        setlistsRelay.accept(state);
        refreshSetlistState(true);
        repository.persistSetlists(state.setlists);
    }

    @Override
    public void applyTrackerSettings(PlaybackConfig update) {
        // Only the six tracker fields are compared; the start-from-one setting is handled
        // separately below.
        boolean modified = update.mode != currentSong.getTrackerMode()
                || update.barLimit != currentSong.getBarsLimit()
                || update.totalSeconds != currentSong.getSecondsLimit()
                || update.limitEnabled != currentSong.isTrackerLimitOn()
                || update.stopEnabled != currentSong.isTrackerStopAtEnd()
                || update.resetEnabled != currentSong.isTrackerResetAtEnd();
        if (modified) {
            currentSong.setTrackerMode(update.mode);
            currentSong.setBarsLimit(update.barLimit);
            currentSong.setSecondsLimit(update.totalSeconds);
            currentSong.setTrackerLimitOn(update.limitEnabled);
            currentSong.setTrackerStopAtEnd(update.stopEnabled);
            currentSong.setTrackerResetAtEnd(update.resetEnabled);
            // applySong restarts running playback with the new tracker settings before they are
            // stored. When nothing changed, only the client's permission for track changes is
            // refreshed.
            applySong(currentSong, false, false);
            repository.saveTrackerFields(currentSong);
        } else {
            metronome.setAllowTrackChanges(areTrackChangesAllowed());
        }
        // The start-from-one relay and its stored setting are kept equal.
        if (trackerStartFromOne.getValue().booleanValue() != update.startFromEnabled) {
            repository.setTrackerStartFromOne(update.startFromEnabled);
            trackerStartFromOne.accept(update.startFromEnabled);
        }
    }

    @Override
    public boolean onKeyUpEvent(int keyCode, KeyEvent event) {
        // Key releases use the same handler; handleShortcut tells press from release by the
        // action.
        return handleKeyAction(keyCode, event.getAction());
    }

    @Override
    public void saveSongEdit(final String title, int tempo) {
        // replace is forced on, so this overwrites the selected
        // song, or appends when nothing is selected.
        saveSongToSetlist(title, tempo, true, false);
    }


    @Override
    public Observable<Boolean> observeSongNumbering() {
        return songNumberingRelay.hide();
    }

    @Override
    public void setAdvanceOptions(boolean autoAdvance, boolean loop) {
        SetlistsState state = setlistsRelay.getValue();
        Setlist setlist = state.setlists.get(state.selectedIndex);
        setlist.setAutoAdvance(autoAdvance);
        setlist.setLoop(loop);
        setlistsRelay.accept(state);
        refreshSetlistState(true);
        repository.persistSetlists(state.setlists);
        // Reapplying restarts running playback so the engine gets a new autoNext value.
        applySongAndSync(currentSong, false, true, true);
    }

    @Override
    public Observable<Boolean> observeSetlistNumbering() {
        return setlistNumberingRelay.hide();
    }

    @Override
    public Observable<List<String>> observeTimeSignatures() {
        return timeSignatureRelay.hide();
    }

    @Override
    public void chooseTimeSignatureIndex(int index) {
        List<String> values = timeSignatureRelay.getValue();
        // Preset i is stored at element i + 1. Example: index 2 parses element 3, and element 0
        // becomes "2".
        TimeSignature parsed = TimeSignature.parse(values.get(index + 1));
        changeTimeSignature(parsed);
        // The choice is recorded only after changeTimeSignature has applied the parsed signature.
        values.set(0, String.valueOf(index));
        timeSignatureRelay.accept(values);
    }

    @Override
    public Observable<Integer> observeTempoCommands() {
        return tempoCommandRelay.hide();
    }

    @Override
    public Observable<MetronomeParams> observeMetronomeParams() {
        return metronomeParams.hide();
    }

    @Override
    public void setSetlistNumbering(boolean value) {
        // Emits only on change, with nothing persisted.
        if (setlistNumberingRelay.getValue().booleanValue() != value) {
            setlistNumberingRelay.accept(value);
        }
    }

    public void sortSongs(Setlist setlist) {
        List<SongInfo> songs = setlist.getSongs();
        if (songs != null && songs.size() > 0) {
            // A new list is sorted and then set on the setlist, so the old list object is not
            // reordered in place.
            List<SongInfo> sortedSongs = new ArrayList<>(songs);
            final String untitled = MyApplication.getAppContext().getResources().getString(R.string.untitled_song);
            Collections.sort(sortedSongs, new Comparator<SongInfo>() {
                @Override
                public int compare(SongInfo a, SongInfo b) {
                    // Order: null titles first, then titles equal to the untitled_song resource
                    // text (mapped to empty), then case-sensitive String.compareTo. Example: null,
                    // the untitled text, "Ballad", "anthem" sort in that order, since uppercase
                    // sorts before lowercase.
                    String s1 = a.getTitle();
                    String s2 = b.getTitle();
                    if (s1 == null && s2 == null) {
                        return 0;
                    } else if (s1 == null) {
                        return -1;
                    } else if (s2 == null) {
                        return 1;
                    }
                    if (s1.equals(untitled)) {
                        s1 = "";
                    }
                    if (s2.equals(untitled)) {
                        s2 = "";
                    }
                    // Equal titles, including two untitled songs, compare as 0, and
                    // Collections.sort keeps their existing order.
                    if (s1.equals(s2)) {
                        return 0;
                    }
                    if ("".equals(s1)) {
                        return -1;
                    } else if ("".equals(s2)) {
                        return 1;
                    }
                    return s1.compareTo(s2);
                }
            });
            setlist.setSongs(sortedSongs);
        }
    }

    @Override
    public void setFullscreenFlash(boolean enabled) {
        PanelState ps = panelStateRelay.getValue();
        // Emits only on change. Unlike toggleFullscreenFlash, this does not write to the
        // repository.
        if (ps.flashSelected != enabled) {
            ps.flashSelected = enabled;
            panelStateRelay.accept(ps);
        }
    }

    @Override
    public void applySecondsElapsed(int value) {
        secondsElapsed = value;
        // Reapplying restarts running playback, so the engine starts tracking from the new seconds
        // value.
        applySong(currentSong, false, true);
    }

    @Override
    public void release() {
        // After this, playback reports no longer reach the presenter.
        metronome.unbind();
        subscriptions.dispose();
    }

    @Override
    public void resetLegacyAudio() {
        // Storing version 27 stops the constructor from enabling legacy audio on later launches.
        repository.setVersion(27);
        legacyAudio.accept(false);
    }

    @Override
    public void setNoteValues(AudioEngine.NoteValue[] noteValues) {
        boolean restartNeeded = false;
        if (metronome.isPlaying()) {
            // Beat unit 2 checks note value 0, unit 4 checks value 1 and unit 8 checks value 2,
            // comparing with !=. Any other unit, or a stopped engine, never forces a restart.
            int beat = currentSong.getTimeSignature().getBeatUnit();
            switch (beat) {
                case 2:
                    restartNeeded = noteValuesRelay.getValue().get(0) != noteValues[0];
                    break;
                case 4:
                    restartNeeded = noteValuesRelay.getValue().get(1) != noteValues[1];
                    break;
                case 8:
                    restartNeeded = noteValuesRelay.getValue().get(2) != noteValues[2];
                    break;
            }
        }
        // The engine pattern is set before any restart, so restarted playback uses the new values.
        AudioEngine.getInstance().setPattern(noteValues);
        noteValuesRelay.accept(Arrays.asList(noteValues));
        if (restartNeeded) {
            startPlayback();
        }
    }

    @Override
    public Observable<DialogState> observeImportState() {
        return importState.hide();
    }

    @Override
    public void setPlaying(boolean playing, final boolean shouldInitialize) {
        // Stored setlists are fetched on a playing call only when no fetch has loaded yet and none
        // is running.
        if (playing && !imported && !importing) {
            importing = true;
            repository.fetchSetlists(new SetlistManager.SetlistCallback() {
                @Override
                public void onLoaded(List<Setlist> setlists) {
                    SetlistsState cachedState = setlistsRelay.getValue();
                    if (setlists.size() > 0) {
                        cachedState.setlists = setlists;
                        // A non-empty result replaces the default list, with the selected index
                        // taken from repository.getCountIn(). An empty result keeps the defaults
                        // but still marks the fetch as done.
                        cachedState.selectedIndex = repository.getCountIn();
                        songIndex = Setlist.NO_INDEX;
                        setlistsRelay.accept(cachedState);
                        refreshSetlistState(false);
                    }
                    importing = false;
                    imported = true;
                }

                @Override
                public void onError() {
                    // After an error, imported stays false, so the next playing call fetches
                    // again.
                    importing = false;
                    imported = false;
                }
            });
        }
        int tempo = repository.getTempo();
        MetronomeUtils.PracticeMode mode = practiceModeRelay.getValue();
        if (playing) {
            // On a playing call without initialization, display settings are reset when the stored
            // tempo value is 6 or more. On a non-playing call they are reset when it is above 0.
            if (!shouldInitialize && tempo >= 6) {
                MetronomeUtils.applyDisplaySettings(context, 0, repository.isUnmuted());
                repository.setMutedBars(0);
            }
        } else {
            if (tempo > 0) {
                MetronomeUtils.applyDisplaySettings(context, 0, repository.isUnmuted());
                repository.setMutedBars(0);
            }
            // A non-playing call forces SETLIST mode and persists it.
            if (mode != MetronomeUtils.PracticeMode.SETLIST) {
                practiceModeRelay.accept(MetronomeUtils.PracticeMode.SETLIST);
                repository.setMode(MetronomeUtils.PracticeMode.SETLIST);
            }
        }

        // A dialog state is emitted on every call. visible mirrors playing, and the mode is read
        // after any reset above.
        DialogState state = new DialogState();
        state.visible = playing;
        state.playbackMode = practiceModeRelay.getValue();
        importState.accept(state);
    }

    @Override
    public void importSetlist(Uri uri) {
        // When stored setlists are not loaded yet, they are fetched first and the file import runs
        // from the callback.
        if (!imported) {
            importing = true;
            repository.fetchSetlists(new SetlistManager.SetlistCallback() {
                @Override
                public void onLoaded(List<Setlist> setlists) {
                    SetlistsState cachedState = setlistsRelay.getValue();
                    if (setlists.size() > 0) {
                        cachedState.setlists = setlists;
                        cachedState.selectedIndex = repository.getCountIn();
                        songIndex = Setlist.NO_INDEX;
                        setlistsRelay.accept(cachedState);
                        refreshSetlistState(false);
                    }
                    importing = false;
                    imported = true;
                    // Starting the file import only after the stored setlists are in place appends
                    // the imported setlist to them, instead of having the load replace it.
                    new ImportTask().execute(uri);
                }

                @Override
                public void onError() {
                    importing = false;
                    imported = false;
                    // A failed fetch is reported as a finished, failed import, and no ImportTask
                    // runs.
                    ImportProgress progress = new ImportProgress();
                    progress.status = 2;
                    progress.success = false;
                    progressEvents.accept(progress);
                }
            });
            // The dialog is shown right away, with its mode read from the repository rather than
            // the relay.
            DialogState state = new DialogState();
            state.visible = true;
            state.playbackMode = repository.getMode();
            importState.accept(state);
        } else {
            new ImportTask().execute(uri);
        }
    }

    @Override
    public Observable<Boolean> observeQuickEditOn() {
        return quickEditRelay.hide();
    }

    @Override
    public Observable<InfoRequest> observeInfoRequests() {
        return infoRequests.hide();
    }

    @Override
    public void removeSongs(SparseBooleanArray positions) {
        SetlistsState state = setlistsRelay.getValue();
        Setlist current = state.setlists.get(state.selectedIndex);
        // Positions are removed from the highest key down, so lower keys still point at the right
        // songs.
        for (int i = positions.size() - 1; i >= 0; i--) {
            int key = positions.keyAt(i);
            if (positions.get(key)) {
                current.getSongs().remove(key);
                // Any removal clears the song selection.
                songIndex = Setlist.NO_INDEX;
            }
        }
        setlistsRelay.accept(state);
        refreshSetlistState(true);
        repository.persistSetlists(state.setlists);
    }

    @Override
    public void togglePendulum() {
        PanelState ps = panelStateRelay.getValue();
        // Unlike setPendulumDisplayed, the toggle also persists the new value.
        ps.pendulumOn = !ps.pendulumOn;
        panelStateRelay.accept(ps);
        repository.setPendulumDisplayed(ps.pendulumOn);
    }

    @Override
    public void applyAutomatorSettings(AutomatorStatus automator) {
        // The six automator fields are compared against currentSong; any difference copies all
        // six.
        boolean modified = automator.mode != currentSong.getAutomatorMode()
                || automator.bpm != currentSong.getTempoStep()
                || automator.bars != currentSong.getBarCount()
                || automator.seconds != currentSong.getTimeCount()
                || automator.mutedBars != currentSong.getMutedBars()
                || automator.unmutedBars != currentSong.getUnmutedBars();
        if (modified) {
            currentSong.setAutomatorMode(automator.mode);
            currentSong.setTempoStep(automator.bpm);
            currentSong.setBarCount(automator.bars);
            currentSong.setTimeCount(automator.seconds);
            currentSong.setMutedBars(automator.mutedBars);
            currentSong.setUnmutedBars(automator.unmutedBars);
            applySong(currentSong, false, false);
            // applySong restarts running playback before storing. When nothing changed, only the
            // client's permission for track changes is refreshed.
            repository.saveAutomatorFields(currentSong);
        } else {
            metronome.setAllowTrackChanges(areTrackChangesAllowed());
        }
    }

    @Override
    public void moveSongsTo(SparseBooleanArray keys, int targetSetlist) {
        SetlistsState state = setlistsRelay.getValue();
        // The song selection is cleared even when targetSetlist is -1 and nothing moves.
        songIndex = Setlist.NO_INDEX;
        if (targetSetlist != -1) {
            List<Integer> selected = new ArrayList<>();
            for (int i = 0; i < keys.size(); i++) {
                // Checked keys are collected in ascending order.
                if (keys.valueAt(i)) selected.add(keys.keyAt(i));
            }
            Setlist other = state.setlists.get(targetSetlist);
            Setlist current = state.setlists.get(state.selectedIndex);
            // The target setlist performs the move, taking the current setlist as source. Relays
            // and storage update only when it returns true.
            if (other.moveSongsTo(current, selected)) {
                setlistsRelay.accept(state);
                refreshSetlistState(true);
                repository.persistSetlists(state.setlists);
            }
        }
    }

    @Override
    public void togglePlayback() {
        // Stop if running, otherwise start with currentSong.
        if (metronome.isPlaying()) {
            stopPlayback();
        } else {
            startPlayback();
        }
    }

    @Override
    public void pauseMetronome() {
        // disallowTrackChanges makes the same call.
        metronome.setAllowTrackChanges(false);
    }

    @Override
    public Observable<ImportProgress> observeImportProgress() {
        return progressEvents.hide();
    }

    @Override
    public void moveSetlist(final int fromIndex, int toIndex) {
        SetlistsState state = setlistsRelay.getValue();
        // The selected setlist keeps its selection through the move. Example: selected 2 with a
        // move 0 to 4 becomes 1; a move 4 to 0 makes it 3.
        Setlist removed = state.setlists.remove(fromIndex);
        state.setlists.add(toIndex, removed);
        if (fromIndex == state.selectedIndex) {
            state.selectedIndex = toIndex;
        } else if (fromIndex < state.selectedIndex && toIndex >= state.selectedIndex) {
            state.selectedIndex--;
        } else if (fromIndex > state.selectedIndex && toIndex <= state.selectedIndex) {
            state.selectedIndex++;
        }
        setlistsRelay.accept(state);
        refreshSetlistState(true);
        repository.persistSetlists(state.setlists);
        repository.setSetlistIndex(state.selectedIndex);

    }

    @Override
    public void setLedsVisible(boolean show) {
        PanelState ps = panelStateRelay.getValue();
        if (ps.ledsVisible != show) {
            ps.ledsVisible = show;
            panelStateRelay.accept(ps);
        }
    }

    @Override
    public Observable<SetlistState> observeSetlistState() {
        return listStateRelay.hide();
    }

    @Override
    public void renameSetlist(final String newName, final int setlistIndex) {
        SetlistsState state = setlistsRelay.getValue();
        // -1 appends a new setlist. The refresh is skipped because the selected setlist does not
        // change.
        if (setlistIndex == -1) {
            state.setlists.add(new Setlist(newName));
            setlistsRelay.accept(state);
        } else {
            Setlist setlist = state.setlists.get(setlistIndex);
            setlist.setName(newName);
            setlistsRelay.accept(state);
            // The renamed setlist may be the selected one, so its title is refreshed.
            refreshSetlistState(true);
        }
        repository.persistSetlists(state.setlists);
    }

    @Override
    public void toggleLeds() {
        PanelState ps = panelStateRelay.getValue();
        // Unlike setLedsVisible, the toggle also persists the new value.
        ps.ledsVisible = !ps.ledsVisible;
        panelStateRelay.accept(ps);
        repository.setLeds(ps.ledsVisible);
    }

    @Override
    public void setPracticeMode(MetronomeUtils.PracticeMode mode) {
        practiceModeRelay.accept(mode);
        repository.setMode(mode);
        // Reapplying restarts running playback, so autoNext and the permission for track changes
        // follow the new mode.
        applySongAndSync(currentSong, false, true, true);
    }

    @Override
    public void changeSubdivision(int subdivision) {
        if (currentSong.getSubdivision() != subdivision) {
            currentSong.setSubdivision(subdivision);
            // The panel animates only for meters with beat unit 8.
            boolean eighths = currentSong.getTimeSignature().getBeatUnit() == 8;
            applyAccentPattern(currentSong);
            publishPanelState(eighths, currentSong.getAccents(), currentSong.getTimeSignature());
            applySong(currentSong, false, false);
        }
    }

    @Override
    public Observable<Boolean> observeKeepScreenOn() {
        return keepScreenOnRelay.hide();
    }

    @Override
    public void setTempo(int newTempo) {
        // Tempo is clamped to 10 through 400; for example 5 becomes 10 and 450 becomes 400.
        if (newTempo < 10) {
            newTempo = 10;
        } else if (newTempo > 400) {
            newTempo = 400;
        }
        // An unchanged tempo does nothing.
        if (currentSong.getTempo() != newTempo) {
            currentSong.setTempo(newTempo);
            applySong(currentSong, false, false);
        }
    }

    @Override
    public Observable<PanelState> observePanelState() {
        return panelStateRelay.hide();
    }

    @Override
    public void selectSong(final int index) {
        SetlistsState state = setlistsRelay.getValue();
        songIndex = index;
        SongInfo info = state.setlists.get(state.selectedIndex).getSongs().get(songIndex);
        // The stored entry is turned into a new Song, which becomes currentSong through applySong.
        Song song = new Song(info);
        publishPanelState(true, song.getAccents(), song.getTimeSignature());
        refreshSetlistState(true);
        publishLoadedSong(song, true);
        notifySongChanged(song);
        // Panel, list, loaded-song and selection relays are updated first. Then restartTrack makes
        // running playback start the new song from the beginning.
        applySong(song, true, true);
    }

    @Override
    public void applyBarsElapsed(int value) {
        barsElapsed = value;
        // Reapplying restarts running playback, so the engine starts tracking from the new bar
        // count.
        applySong(currentSong, false, true);
    }

    @Override
    public Observable<SetlistsState> observeSetlistsState() {
        return setlistsRelay.hide();
    }

    @Override
    public Observable<SongInfo> observeSelectedSong() {
        return songRelay.hide();
    }

    @Override
    public void setBarsElapsed(int bars) {
        if (barsElapsed != bars) {
            barsElapsed = bars;
        }
    }

    @Override
    public void setKeyBindings(boolean enabled, int[] keys) {
        keyBindingsRelay.accept(enabled);
        // An entry of -1 keeps the existing slot, so keys needs at least four elements. Neither
        // the slots nor the enabled flag are persisted here.
        if (keys[0] != -1) {
            keySlots[0] = keys[0];
        }
        if (keys[1] != -1) {
            keySlots[1] = keys[1];
        }
        if (keys[2] != -1) {
            keySlots[2] = keys[2];
        }
        if (keys[3] != -1) {
            keySlots[3] = keys[3];
        }
    }

    @Override
    public Observable<SongState> observeSongState(){
        return songStateRelay.hide();
    }
    @Override
    public Observable<SongState> observeLoadedSong() {
        return loadedSongRelay.hide();
    }

    @Override
    public Observable<Boolean> observeLegacyAudio() {
        return legacyAudio.hide();
    }

    @Override
    public void stopAll() {
        stopPlayback();
    }

    @Override
    public void setTimeSignature(TimeSignature ts) {
        changeTimeSignature(ts);
        List<String> values = timeSignatureRelay.getValue();
        // Overwrites the preset slot that is currently selected. Example: element 0 holding "2"
        // makes element 3 receive the new signature's string.
        values.set(Integer.parseInt(values.get(0)) + 1, ts.toString());
        timeSignatureRelay.accept(values);
    }

    @Override
    public void toggleAccent(final int position) {
        PanelState ps = panelStateRelay.getValue();
        // The panel's accent array is edited in place, and currentSong takes the same array
        // afterwards.
        Song.BeatAccent[] sections = ps.accents;
        sections[position] = nextAccent(sections[position]);
        int beatUnit = ps.signature.getBeatUnit();
        int startIndex = currentSong.getSubdivision();
        if (ps.signature.isEighthBased()) {
            int[] grouping = ps.signature.getGrouping();
            // Example: grouping {2, 2, 3} with position 4 walks heads 0, 2 and 4 and ends with a
            // group size of 3; a null grouping uses 3.
            int section = 3;
            if (grouping != null) {
                int count = 0;
                // find the size of the beat group that contains the toggled position
                for (int start = 0; count < grouping.length && start <= position; start += section, count++) {
                    section = grouping[count];
                }
            }
            // Silencing a group head silences its whole group. Any other accent refills the rest
            // of the group from the pattern for the beat unit and subdivision.
            if (sections[position] == Song.BeatAccent.SILENT) {
                for (int i = 1; i < section; i++) {
                    sections[position + i] = Song.BeatAccent.SILENT;
                }
            } else {
                for (int i = 1; i < section; i++) {
                    sections[position + i] = AccentPatterns.getPattern(beatUnit, startIndex)[i];
                }
            }
        }
        panelStateRelay.accept(ps);
        currentSong.setAccents(ps.accents);
        // Running playback restarts with the new accents, and the unsaved-changes flag is
        // recomputed.
        applySong(currentSong, false, false);
    }

    /** Empty action used when no callback is required by the UI. */
    private static void doNothing() {
    }

    /** Mutable presenter state describing whether the dialog is visible and which mode is active. */
    public class DialogState {
        /**
         * visible mirrors the playing argument of setPlaying, or true from importSetlist.
         */
        public boolean visible;
        public MetronomeUtils.PracticeMode playbackMode;
    }

    /**
     * Combines the current volume with the latest metronome parameters before they are emitted.
     */
    private static MetronomeParams withVolume(Float volume, MetronomeParams value) {
        // withVolume, withMuted and withPlaying each mutate the given params instance and return
        // it, so metronomeParams re-emits the same object.
        value.volume = volume;
        return value;
    }

    /**
     * Sets the metronome "muted" flag on the provided params instance.
     */
    private static MetronomeParams withMuted(Boolean value, MetronomeParams params) {
        params.muted = value;
        return params;
    }

    /**
     * Sets the metronome "playing" flag on the provided params instance.
     */
    private static MetronomeParams withPlaying(Boolean value, MetronomeParams params) {
        params.playing = value;
        return params;
    }
}
