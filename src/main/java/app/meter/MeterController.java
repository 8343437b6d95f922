/*
 * Binds the activity's beat and meter buttons to the shared MeterRepository. Settings come in
 * through bindSettings and applySettings, which update the cached time signature, the pattern
 * index and both button faces. User choices go out through the two dialog callbacks into the
 * repository. The constructor reattaches itself to any dialog the FragmentManager restored under
 * the two tags, because the dialogs do not save their listeners. timeSignature starts null, so
 * settings must arrive before a button is tapped or a callback fires.
 */
package app.meter;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.synotia.main_ui.TempoActivity;
import com.synotia.playback.v2.data.TimeSignature;
import com.synotia.tempolite.R;
import com.synotia.views.BeatButton;

public class MeterController implements TimeSignatureDialog.TimeSignatureListener, BeatPickerDialog.BeatListener {

    private MeterRepository repository;

    private BeatButton beatButton;
    private Button meterButton;

    private TimeSignature timeSignature;
    private int patternIndex;

    public MeterController(final TempoActivity activity) {
        repository = MeterRepository.getInstance();

        beatButton = activity.findViewById(R.id.beatButton);
        beatButton.setOnClickListener(view -> MeterController.this.showBeatDialog(activity, view));

        meterButton = activity.findViewById(R.id.meterButton);
        meterButton.setOnClickListener(view -> MeterController.this.showTimeSignatureDialog(activity, view));

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        BeatPickerDialog beatDialog = (BeatPickerDialog) fragmentManager.findFragmentByTag("beat_fragment_dialog");
        if (beatDialog != null) {
            beatDialog.setListener(this);
        }

        TimeSignatureDialog timeSignatureDialog = (TimeSignatureDialog) fragmentManager.findFragmentByTag("ts_fragment_dialog");
        if (timeSignatureDialog != null) {
            timeSignatureDialog.setListener(this);
        }
    }

    private void showBeatDialog(TempoActivity activity, View v) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("beat_fragment_dialog");
        // Any dialog still registered under the tag is removed first, so only one copy shows; the
        // new one is built from the current cached values.
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
        BeatPickerDialog dialog = BeatPickerDialog.newInstance(
                timeSignature.getBeatUnit(), patternIndex);
        dialog.setListener(this);
        dialog.show(fragmentManager, "beat_fragment_dialog");
    }

    private void showTimeSignatureDialog(final TempoActivity activity, View v) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("ts_fragment_dialog");
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }

        TimeSignatureDialog dialog = TimeSignatureDialog.newInstance(timeSignature);
        dialog.setListener(this);

        dialog.show(fragmentManager, "ts_fragment_dialog");
    }

    /**
     * The time signature is assigned before updateBeatButton runs because the icon depends on its
     * beat unit.
     */
    private void applySettings(MeterSettings settings) {
        timeSignature = settings.timeSignature;
        updateMeterLabel();

        patternIndex = settings.subdivision;
        updateBeatButton();
    }

    /**
     * The subscription goes into the caller's CompositeDisposable, so disposing that container
     * stops further updates to the buttons.
     */
    public void bindSettings(io.reactivex.rxjava3.disposables.CompositeDisposable disposables) {

        disposables.add(repository
                .observeSettings()
                .subscribe(settings ->
                        MeterController.this.applySettings(settings)));
    }

    private void updateBeatButton() {
        beatButton.setPatternIcon(timeSignature.getBeatUnit(), patternIndex);
    }

    private void updateMeterLabel() {
        meterButton.setText(timeSignature.toStyledString());
    }

    @Override
    public void onTimeSignatureChanged(TimeSignature oldValue, TimeSignature newValue) {
        // Equal signatures are ignored. A change only updates the cache and the repository; the
        // meter label is redrawn only by applySettings.
        if (!oldValue.equals(newValue)) {

            this.timeSignature = newValue;
            repository.setTimeSignature(newValue);
        }
    }

    @Override
    public void onPatternSelected(int patternIndex) {
        this.patternIndex = patternIndex;
        updateBeatButton();
        repository.setPatternIndex(timeSignature.getBeatUnit(), patternIndex);
    }
}
