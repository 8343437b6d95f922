/*
 * A settings dialog that shows and edits the song tracker's configuration: counting mode (bars,
 * time or off), the limit, stop, reset and start-from switches, and the bar-limit, minute and
 * second pickers. onCreate takes the shared TrackerState and asks it to refresh playback.
 * onCreateView inflates the views and sets the picker ranges. Each onResume binds in both
 * directions: state values drive the widgets, and widget changes go back into the state's input
 * relays. onPause clears those bindings, and a cancel writes the settings back through
 * TrackerState.saveState.
 */
package app.tracker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.synotia.playback.v2.data.Song;
import com.synotia.tempolite.R;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import dialog.BaseDialogFragment;

import com.jakewharton.rxbinding4.widget.RxCompoundButton;
import com.jakewharton.rxbinding4.widget.RxRadioGroup;

import model.PickerEvents;

public class TrackerFragment extends BaseDialogFragment {
    /**
     * The checked state of each switch mirrors a TrackerState setting, and the switches feed their
     * changes back through the toggle relays.
     */
    private SwitchCompat limitSwitch;
    private SwitchCompat stopSwitch;
    private SwitchCompat resetSwitch;
    private SwitchCompat startFromSwitch;
    private TextView offTextView;

    private RadioGroup modeRadioGroup;
    private NumberPicker barsPicker;

    private NumberPicker minutesPicker;

    private NumberPicker secondsPicker;

    /**
     * Holds all of the mode-specific setup. OFF makes it INVISIBLE rather than GONE, so it keeps
     * its space in the layout while the off text shows.
     */
    private View barsTimeSetupLayout;

    private View timeSetupLayout;

    private View limitToLayout;

    /**
     * Created once in onCreate and only cleared, never disposed, so the same container is reused
     * across every pause and resume.
     */
    private CompositeDisposable disposables;

    private TrackerState trackerState;

    private void setLimitChecked(Boolean checked) {
        limitSwitch.setChecked(checked);
    }

    private void setStopChecked(Boolean checked) {
        stopSwitch.setChecked(checked);
    }

    private void setResetChecked(Boolean checked) {
        resetSwitch.setChecked(checked);
    }

    private void setStartFromChecked(Boolean checked) {
        startFromSwitch.setChecked(checked);
    }

    private void setBarLimitValue(Integer value) {
        barsPicker.setValue(value);
    }

    private void setMinutesValue(Integer value) {
        minutesPicker.setValue(value);
    }

    private void setSecondsValue(Integer value) {
        secondsPicker.setValue(value);
    }

    /**
     * Called each time the mode relay emits. Calling check() on the radio group fires a
     * checked-change event that comes back through onModeRadioChecked, and TrackerState drops it
     * because it equals the current mode.
     */
    private void applyMode(Song.CountMode mode) {
        switch (mode) {
            case BARS:
                modeRadioGroup.check(R.id.by_bars_radiobutton);

                barsTimeSetupLayout.setVisibility(View.VISIBLE);
                offTextView.setVisibility(View.GONE);

                limitSwitch.setText(R.string.limit_number_of_bars);
                limitToLayout.setVisibility(View.VISIBLE);
                timeSetupLayout.setVisibility(View.GONE);

                startFromSwitch.setVisibility(View.VISIBLE);
                break;
            case TIME:
                modeRadioGroup.check(R.id.by_time_radiobutton);

                barsTimeSetupLayout.setVisibility(View.VISIBLE);
                offTextView.setVisibility(View.GONE);

                limitSwitch.setText(R.string.countdown);
                limitToLayout.setVisibility(View.GONE);
                timeSetupLayout.setVisibility(View.VISIBLE);

                // INVISIBLE rather than GONE, so the start-from switch keeps its slot in the
                // layout while TIME mode is shown.
                startFromSwitch.setVisibility(View.INVISIBLE);
                break;
            case OFF:
                // OFF changes only the outer container and the off text, so the inner layouts keep
                // whatever visibility the last BARS or TIME call gave them.
                modeRadioGroup.check(R.id.off_radiobutton);

                barsTimeSetupLayout.setVisibility(View.INVISIBLE);
                offTextView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Any id other than the bars or time button maps to OFF. That includes the off button and the
     * -1 that RadioGroup reports when nothing is checked.
     */
    private void onModeRadioChecked(Integer checked) {
        Song.CountMode mode = Song.CountMode.OFF;
        switch (checked) {
            case R.id.by_bars_radiobutton:
                mode = Song.CountMode.BARS;
                break;
            case R.id.by_time_radiobutton:
                mode = Song.CountMode.TIME;
                break;
        }
        trackerState.getModeInput().accept(mode);
    }

    private void onBarsPicked(Integer bars) {
        trackerState.getBarsInput().accept(bars);
    }

    /**
     * No arguments bundle is set, because all values come from the TrackerState singleton.
     */
    public static TrackerFragment newInstance() {
        TrackerFragment fragment = new TrackerFragment();
        return fragment;
    }

    // Binds the switches, pickers and mode group to the tracker state in both directions
    private void bindViewModel() {
        // State-to-widget bindings are subscribed first. When these behavior relays already hold
        // values, the widgets show them before any widget event is forwarded back.
        disposables.add(trackerState.getLimitEnabled().subscribe(this::setLimitChecked));
        disposables.add(trackerState.getStopEnabled().subscribe(this::setStopChecked));
        disposables.add(trackerState.getResetEnabled().subscribe(this::setResetChecked));
        disposables.add(trackerState.getStartFromEnabled().subscribe(this::setStartFromChecked));
        disposables.add(trackerState.getBarLimit().subscribe(this::setBarLimitValue));
        disposables.add(trackerState.getMinutes().subscribe(this::setMinutesValue));
        disposables.add(trackerState.getSeconds().subscribe(this::setSecondsValue));
        disposables.add(trackerState.getMode().subscribe(this::applyMode));

        // RxBinding's checkedChanges emits the switch's current state on subscription. The
        // matching isXChanged filter in TrackerState discards it when it equals the stored
        // setting, which also breaks the loop that setChecked from the state side would otherwise
        // start.
        disposables.add(RxCompoundButton.checkedChanges(limitSwitch).subscribe(trackerState.getLimitToggle()));
        disposables.add(RxCompoundButton.checkedChanges(stopSwitch).subscribe(trackerState.getStopToggle()));
        disposables.add(RxCompoundButton.checkedChanges(resetSwitch).subscribe(trackerState.getResetToggle()));
        disposables.add(RxCompoundButton.checkedChanges(startFromSwitch).subscribe(trackerState.getStartFromToggle()));

        disposables.add(RxRadioGroup.checkedChanges(modeRadioGroup).subscribe(this::onModeRadioChecked));

        disposables.add(PickerEvents.valueChanges(barsPicker).subscribe(this::onBarsPicked));
        disposables.add(PickerEvents.valueChanges(minutesPicker).subscribe(trackerState.getMinutesInput()));
        disposables.add(PickerEvents.valueChanges(secondsPicker).subscribe(trackerState.getSecondsInput()));
    }

    // Defines the layout for the fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment system adds the returned view itself.
        View givenView = inflater.inflate(R.layout.fragment_tracker, container, false);

        // Find views
        limitSwitch = givenView.findViewById(R.id.limit_switch);
        limitToLayout = givenView.findViewById(R.id.limit_to_layout);
        stopSwitch = givenView.findViewById(R.id.stop_switch);
        resetSwitch = givenView.findViewById(R.id.reset_switch);
        startFromSwitch = givenView.findViewById(R.id.start_from_switch);
        timeSetupLayout = givenView.findViewById(R.id.time_setup_layout);
        barsTimeSetupLayout = givenView.findViewById(R.id.bars_time_setup_layout);
        barsPicker = givenView.findViewById(R.id.limit_bars_picker);
        minutesPicker = givenView.findViewById(R.id.time_mins_picker);
        secondsPicker = givenView.findViewById(R.id.time_secs_picker);
        modeRadioGroup = givenView.findViewById(R.id.bars_or_time_radiogroup);
        offTextView = givenView.findViewById(R.id.tracker_off_textview);

        // Ranges are set here, before onResume binds the state, because NumberPicker.setValue
        // clamps to min and max when wrapping is off. A stored limit of 0 bars, for example, would
        // show as 1.
        barsPicker.setMinValue(1);
        barsPicker.setMaxValue(999);
        barsPicker.setWrapSelectorWheel(false);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setWrapSelectorWheel(false);
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);
        secondsPicker.setWrapSelectorWheel(false);

        return givenView;
    }

    @Override
    public void onPause() {
        // Subscriptions are disposed here and rebuilt in onResume, so the widgets never hold two
        // bindings at once.
        disposables.clear();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        bindViewModel();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Settings are written back before the dialog's own cancel handling runs, and this is the
        // only call to saveState in this class.
        trackerState.saveState();
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposables = new CompositeDisposable();
        // Every fragment instance shares the one process-wide state, so its values outlive the
        // dialog.
        trackerState = TrackerState.getInstance();
        trackerState.refreshPlayback();
    }
}
