/*
 * Connects the playback service to the tempo controls. Tempo changes, remote commands and
 * practice-mode updates pass straight through to and from the service. Song-state and note-value
 * updates are merged into a single PlaybackState stream. That stream pairs the latest song state
 * with the latest note-value list, then refills the one PlaybackState held in a relay, so every
 * emission is the same mutated object rather than a fresh copy.
 */
package tempo.control;

import android.util.Pair;

import com.synotia.MyApplication;
import com.synotia.playback.v2.AudioEngine;

import java.util.List;

import metronome.MetronomeUtils;
import app.setlist.ui2.PlaybackService;
import app.setlist.ui2.SongState;
import com.jakewharton.rxrelay3.BehaviorRelay;
import io.reactivex.rxjava3.core.Observable;

public class TempoModel {

    /**
     * Created lazily on the first getInstance call and then kept, so later calls reuse the
     * playback service captured at that moment.
     */
    private static TempoModel instance = null;
    private final PlaybackService playback;
    /**
     * Seeded with an empty state so withLatestFrom always has a value to combine with, even for
     * the first song update.
     */
    private BehaviorRelay<PlaybackState> stateRelay;

    private TempoModel(PlaybackService service) {
        this.playback = service;
        stateRelay = BehaviorRelay.createDefault(new PlaybackState());
    }

    public static TempoModel getInstance() {
        if (instance == null) {
            PlaybackService service = MyApplication.getInstance().getPlaybackService();
            instance = new TempoModel(service);
        }
        return instance;
    }

    private PlaybackState buildState(Pair<SongState, List<AudioEngine.NoteValue>> input, PlaybackState state) {
        state.tempo = input.first.song.getTempo();
        state.timeSignature = input.first.song.getTimeSignature();
        state.barsLimit = input.first.song.getBarsLimit();
        state.playing = input.first.flag;
        // Picks the beat note by beat unit: 2 takes entry 0, 8 takes entry 2 and any other unit
        // takes entry 1. So 6/8 uses entry 2 and 4/4 uses entry 1, which means the note-value list
        // needs at least three entries.
        switch (state.timeSignature.getBeatUnit()) {
            case 2:
                state.beatValue = input.second.get(0);
                break;
            case 8:
                state.beatValue = input.second.get(2);
                break;
            default:
                state.beatValue = input.second.get(1);
                break;
        }
        // Pushes the refilled state back into the relay, so the next update reuses this same
        // object.
        stateRelay.accept(state);
        return state;
    }

    public Observable<Integer> getTempoCommandStream() {
        return playback.observeTempoCommands();
    }

    public Observable<MetronomeUtils.PracticeMode> getPracticeModeStream() {
        return playback.observePracticeMode();
    }

    public Observable<PlaybackState> getStateStream() {
        // combineLatest emits nothing until both service streams have emitted once, then emits
        // again on each later emission of either stream.
        return Observable.combineLatest(
                playback.observeSongState(),
                playback.observeNoteValues(),
                Pair::new
        ).withLatestFrom(stateRelay, (in, state) -> buildState(in, state)).hide();
    }

    /**
     * Passes the value through as is; any range limit is left to the caller.
     */
    public void setTempo(int newTempo) {
        playback.setTempo(newTempo);
    }
}
