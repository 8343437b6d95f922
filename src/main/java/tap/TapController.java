package tap;

import android.view.ViewGroup;
import android.widget.Button;

import com.synotia.MyApplication;
import com.synotia.main_ui.TempoActivity;
import com.synotia.playback.v2.data.TimeSignature;
import com.synotia.tempolite.R;

import java.util.List;

import app.setlist.ui2.PlaybackService;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * The preset meters of the main screen's preset panel: each button of R.id.main_preset shows one
 * stored meter, a tap on it applies that meter, and the chosen one is shown selected.
 */
public class TapController {
    private final ViewGroup presetPanel;
    private final PlaybackService service;

    public TapController(TempoActivity activity) {
        service = MyApplication.getInstance().getPlaybackService();
        presetPanel = activity.findViewById(R.id.main_preset);
        for (int i = 0; i < presetPanel.getChildCount(); i++) {
            final int index = i;
            presetPanel.getChildAt(i).setOnClickListener(view -> service.chooseTimeSignatureIndex(index));
        }
    }

    /**
     * Slot 0 of the list holds the chosen index; the meters follow from slot 1.
     */
    private void showPresets(List<String> presets) {
        int selected = Integer.parseInt(presets.get(0));
        for (int i = 0; i < presetPanel.getChildCount(); i++) {
            Button button = (Button) presetPanel.getChildAt(i);
            boolean present = i + 1 < presets.size() && !presets.get(i + 1).isEmpty();
            button.setEnabled(present);
            button.setText(present ? TimeSignature.parse(presets.get(i + 1)).toStyledString() : "");
            button.setSelected(i == selected);
        }
    }

    public void bind(CompositeDisposable disposables) {
        disposables.add(service.observeTimeSignatures().subscribe(this::showPresets));
    }
}
