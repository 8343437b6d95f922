/*
 * Lazily created singleton that joins the playback service's practice-mode and import-state
 * streams into one ModeUiState and passes mode changes back to that service. Each combination
 * mutates and returns the same state object.
 */
package app.ui;

import com.synotia.MyApplication;

import app.setlist.ui2.PlaybackService;
import app.setlist.ui2.SetlistPresenter.DialogState;

import metronome.MetronomeUtils.PracticeMode;

import io.reactivex.rxjava3.core.Observable;

public class ModeRepository {
    private final PlaybackService source;
    private static ModeRepository instance;
    private ModeUiState state;

    private ModeRepository(PlaybackService source) {
        this.state = new ModeUiState();
        this.source = source;
    }

    /**
     * The null check is unsynchronized, so first access is expected from a single thread. The
     * service is fetched from the application only on that first call.
     */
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

    public Observable<ModeUiState> observeState() {
        // combineLatest emits nothing until both sources have emitted, then emits again on each
        // later value from either one.
        return Observable.combineLatest(
                source.observePracticeMode(),
                source.observeImportState(),
                this::buildState
        );
    }

    public void setMode(PracticeMode mode) {
        source.setPracticeMode(mode);
    }
}
