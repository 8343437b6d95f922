package volume;

import android.widget.CompoundButton;

import com.synotia.MyApplication;
import com.synotia.main_ui.TempoActivity;
import com.synotia.tempolite.R;

import app.setlist.ui2.PlaybackService;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * The main screen's mute toggle: a click mutes or unmutes the clicks, and the button is checked
 * while the metronome is muted.
 */
public class VolumeController {
    private final CompoundButton muteButton;
    private final PlaybackService service;

    public VolumeController(TempoActivity activity) {
        service = MyApplication.getInstance().getPlaybackService();
        muteButton = activity.findViewById(R.id.mute_button);
        muteButton.setOnClickListener(view -> service.toggleMute());
    }

    public void bind(CompositeDisposable disposables) {
        disposables.add(service.observeMetronomeParams().subscribe(params -> muteButton.setChecked(params.muted)));
    }
}
