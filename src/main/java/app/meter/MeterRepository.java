package app.meter;

import com.synotia.MyApplication;
import com.synotia.playback.v2.data.TimeSignature;

import app.setlist.ui2.PlaybackService;
import app.setlist.ui2.PlaybackSnapshot;

public class MeterRepository {
    private static MeterRepository instance;

    private PlaybackService player;
    private x6.b_2<MeterSettings> stateRelay;

    private MeterRepository(PlaybackService player) {
        this.player = player;
        stateRelay = x6.b_2.E(new MeterSettings());
    }

    public static MeterRepository getInstance() {
        if (instance == null) {
            instance = new MeterRepository(MyApplication.getInstance().getPlaybackService());
        }

        return instance;
    }

    private MeterSettings fillSettings(PlaybackSnapshot s, MeterSettings settings) {
        settings.timeSignature = s.state.getTimeSignature();
        settings.beats = s.state.getBeatPatternIndex();
        stateRelay.accept(settings);
        return settings;
    }

    // Each playback snapshot is merged into the latest settings object
    public z6.b_2<MeterSettings> observeSettings() {
        return player.observeSnapshots()
                .x(stateRelay, (playbackSnapshot, meterSettings) -> MeterRepository.this
                        .fillSettings(playbackSnapshot, meterSettings))
                .m();
    }

    public void setPatternIndex(int beatValue, int patternIndex) {
        player.setBeatPattern(patternIndex);
    }

    public void setTimeSignature(TimeSignature signature) {
        player.setTimeSignature(signature);
    }
}
