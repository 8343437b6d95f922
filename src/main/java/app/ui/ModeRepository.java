package app.ui;

import com.synotia.MyApplication;

import app.setlist.ui2.PlaybackService;
import app.setlist.ui2.SetlistPresenter.DialogState;

import meter.MetronomeUtils.PracticeMode;

import z6.b_2;

public class ModeRepository {
    private final PlaybackService source;
    private static ModeRepository instance;
    private ModeUiState state;

    private ModeRepository(PlaybackService source) {
        this.state = new ModeUiState();
        this.source = source;
    }

    public static ModeRepository getInstance() {
        if (instance == null) {
            PlaybackService service = MyApplication.getInstance().getPlaybackService();
            instance = new ModeRepository(service);
        }
        return instance;
    }

    // Reuses the single state instance for every emission.
    private ModeUiState buildState(PracticeMode mode, DialogState state) {
        this.state.mode = mode;
        this.state.modeButtonVisible = state.visible;
        this.state.animated = true;
        return this.state;
    }

    public b_2<ModeUiState> observeState() {
        return b_2.g(
                source.observeMode(),
                source.observeDialogState(),
                this::buildState
        );
    }

    public void setMode(PracticeMode mode) {
        source.setMode(mode);
    }
}
