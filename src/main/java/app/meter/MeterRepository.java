/*
 * Lazily created, process-wide link between the meter controls and the application's
 * PlaybackService. observeSettings pairs each song state the player emits with the latest
 * MeterSettings held in a BehaviorRelay, and copies the song's time signature and subdivision into
 * that object. Writes skip the relay and go straight to the player.
 */
package app.meter;

import com.synotia.MyApplication;
import com.synotia.playback.v2.data.TimeSignature;

import app.setlist.ui2.PlaybackService;
import app.setlist.ui2.SongState;

import com.jakewharton.rxrelay3.BehaviorRelay;

import io.reactivex.rxjava3.core.Observable;

public class MeterRepository {
    private static MeterRepository instance;

    private PlaybackService player;
    private BehaviorRelay<MeterSettings> stateRelay;

    private MeterRepository(PlaybackService player) {
        this.player = player;
        // Seeded with an empty settings object so withLatestFrom already has a value and does not
        // drop the first song states.
        stateRelay = BehaviorRelay.createDefault(new MeterSettings());
    }

    public static MeterRepository getInstance() {
        if (instance == null) {
            instance = new MeterRepository(MyApplication.getInstance().getPlaybackService());
        }

        return instance;
    }

    /**
     * Mutates and republishes the same object, so subscribers all share one MeterSettings
     * instance.
     */
    private MeterSettings fillSettings(SongState songState, MeterSettings settings) {
        settings.timeSignature = songState.song.getTimeSignature();
        settings.subdivision = songState.song.getSubdivision();
        stateRelay.accept(settings);
        return settings;
    }

    // Each playback snapshot is merged into the latest settings object
    public Observable<MeterSettings> observeSettings() {
        return player.observeSongState()
                .withLatestFrom(stateRelay, (playbackSnapshot, meterSettings) -> MeterRepository.this
                        .fillSettings(playbackSnapshot, meterSettings))
                .hide();
    }

    public void setPatternIndex(int beatValue, int patternIndex) {
        player.changeSubdivision(patternIndex);
    }

    public void setTimeSignature(TimeSignature signature) {
        player.setTimeSignature(signature);
    }
}
