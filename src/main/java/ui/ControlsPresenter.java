package ui;

import android.view.View;

import com.synotia.MyApplication;
import com.synotia.views.RoundPlayButton;

import app.setlist.ui2.PlaybackService;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Base of the main-screen controls presenter, which owns the play button under the controls' root
 * view: a click starts or stops playback, and the button shows whether the metronome plays.
 */
public class ControlsPresenter {
    private final RoundPlayButton playButton;
    private final PlaybackService service;

    public ControlsPresenter(View root, View playButton) {
        this.playButton = (RoundPlayButton) playButton;
        this.service = MyApplication.getInstance().getPlaybackService();
        playButton.setOnClickListener(view -> service.togglePlayback());
    }

    public void bind(CompositeDisposable disposables) {
        disposables.add(service.observeMetronomeParams().subscribe(params -> playButton.setState(
                params.playing ? RoundPlayButton.PlayState.PLAYING : RoundPlayButton.PlayState.STOPPED)));
    }
}
