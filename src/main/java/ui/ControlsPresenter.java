package ui;

import android.view.View;

import com.synotia.MyApplication;
import com.synotia.views.RoundPlayButton;

import app.setlist.ui2.PlaybackService;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Base of the main-screen controls presenter: the controls' root view and the play button, which
 * starts or stops playback and shows whether the metronome plays.
 */
public class ControlsPresenter {
    protected final View root;
    private final RoundPlayButton playButton;
    private final PlaybackService service;

    public ControlsPresenter(View root, View playButton) {
        this.root = root;
        this.playButton = (RoundPlayButton) playButton;
        this.service = MyApplication.getInstance().getPlaybackService();
        playButton.setOnClickListener(view -> service.togglePlayback());
    }

    public void bind(CompositeDisposable disposables) {
        disposables.add(service.observeMetronomeParams().subscribe(params -> playButton.setState(
                params.playing ? RoundPlayButton.PlayState.PLAYING : RoundPlayButton.PlayState.STOPPED)));
    }
}
