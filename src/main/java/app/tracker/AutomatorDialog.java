/*
 * Shows and edits the automator settings held by the shared AutomatorModel in a dialog: the mode
 * (bars, time or off), the bpm step, the bar count or minutes and seconds, and the muted and
 * unmuted bar counts. onCreate fetches the model and asks it to reload the song, and onCreateView
 * finds the views and sets the picker ranges. onResume runs bindViewModel, so the model's value
 * streams redraw the views while buttons, pickers and the radio group push requests back into the
 * model. onPause clears those subscriptions, and the settings are written back through
 * saveAutomator only when the dialog is cancelled.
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

import com.synotia.playback.v2.data.Song;
import com.synotia.tempolite.R;
import com.synotia.views.PressAndHoldButton;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import dialog.BaseDialogFragment;

import model.PickerEvents;

import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxRadioGroup;

public class AutomatorDialog extends BaseDialogFragment {

    /**
     * Each button feeds two model relays: a plain click goes to the step relay and a long click to
     * the repeat relay.
     */
    private PressAndHoldButton minusBpmButton, plusBpmButton;
    private TextView bpmIncreaseText; // labeled as "increase by.."


    private NumberPicker secondsPicker, minutesPicker, barsPicker;


    private RadioGroup barsOrTimeGroup;

    private View increaseBpmContainer;


    // containers for by bars, by time and off
    private View barsSetupContainer, timeSetupContainer, automatorOffText;


    /**
     * Shared instance from AutomatorModel.getInstance, so the values outlive this dialog and are
     * also rendered by AutomatorTrackerView.
     */
    private AutomatorModel model;

    /**
     * Created once in onCreate, filled by bindViewModel in onResume and cleared in onPause, so the
     * same container is reused on every resume.
     */
    private CompositeDisposable disposables;

    private TextView mutedBarsText;

    private PressAndHoldButton coachPlusMutedButton;

    private PressAndHoldButton coachMinusMutedButton;

    private TextView unmutedBarsText;

    private PressAndHoldButton coachPlusUnmutedButton;

    private PressAndHoldButton coachMinusUnmutedButton;


    private void findBpmViews(View view) {

        barsPicker = view.findViewById(R.id.by_bars_picker);
        minutesPicker = view.findViewById(R.id.by_time_set_mins_picker);
        secondsPicker = view.findViewById(R.id.by_time_set_secs_picker);

        // Wrapping is off on all three pickers, so scrolling stops at the ends instead of jumping
        // from 999 to 1 or from 59 to 0.
        barsPicker.setMinValue(1);
        barsPicker.setMaxValue(999);
        barsPicker.setWrapSelectorWheel(false);

        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setWrapSelectorWheel(false);

        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);
        secondsPicker.setWrapSelectorWheel(false);

        barsSetupContainer = view.findViewById(R.id.by_bars_setup_container);
        timeSetupContainer = view.findViewById(R.id.by_time_setup_container);

        automatorOffText = view.findViewById(R.id.automator_off_textview);
        increaseBpmContainer = view.findViewById(R.id.increase_bpm_by_container);

        barsOrTimeGroup = view.findViewById(R.id.bars_or_time_radiogroup);

        bpmIncreaseText = view.findViewById(R.id.increase_bpm_by_text);

        plusBpmButton = view.findViewById(R.id.plus_bpm_button);
        minusBpmButton = view.findViewById(R.id.minus_bpm_button);
    }

    private void findCoachViews(View view) {

        mutedBarsText = view.findViewById(R.id.coach_muted_bars_textview);

        coachPlusMutedButton = view.findViewById(R.id.coach_plus_muted_bars_button);
        coachMinusMutedButton = view.findViewById(R.id.coach_minus_muted_bars_button);

        unmutedBarsText = view.findViewById(R.id.coach_unmuted_bars_textview);

        coachPlusUnmutedButton = view.findViewById(R.id.coach_plus_unmuted_bars_button);
        coachMinusUnmutedButton = view.findViewById(R.id.coach_minus_unmuted_bars_button);
    }

    /**
     * Writes the picker only when the model value differs from what it already shows, so a value
     * that came from this picker is not set back onto it.
     */
    private void updateBarsPicker(Integer value) {
        if (barsPicker.getValue() != value) {
            barsPicker.setValue(value);
        }
    }

    private void updateMinutesPicker(Integer value) {
        if (minutesPicker.getValue() != value) {
            minutesPicker.setValue(value);
        }
    }

    /**
     * bindViewModel subscribes the minutes stream before this one, so the minutes picker already
     * holds the model's minutes here. With minutes at 0 the floor is raised to 1 before the value
     * is set, and NumberPicker clamps a 0 up to that floor, so 0:00 is never displayed.
     */
    private void updateSecondsPicker(Integer value) {

        if (minutesPicker.getValue() == 0) {
            secondsPicker.setMinValue(1);
        } else {
            secondsPicker.setMinValue(0);
        }

        secondsPicker.setValue(value);
    }

    /**
     * Keeps the radio group and the three containers in step with the model's mode. A button is
     * checked only when it is not already checked, because check fires checkedChanges, which
     * reaches onModeSelected and sends the mode back to the model.
     */
    private void updateModeLayout(Song.CountMode mode) {

        switch (mode) {
            case BARS:
                // set properly element
                if (barsOrTimeGroup.getCheckedRadioButtonId() != R.id.by_bars_radiobutton) {
                    barsOrTimeGroup.check(R.id.by_bars_radiobutton);
                }


                barsSetupContainer.setVisibility(View.VISIBLE);
                timeSetupContainer.setVisibility(View.GONE);
                automatorOffText.setVisibility(View.INVISIBLE);

                increaseBpmContainer.setVisibility(View.VISIBLE);

                break;

            case TIME:
                // set properly element
                if (barsOrTimeGroup.getCheckedRadioButtonId() != R.id.by_time_radiobutton) {
                    barsOrTimeGroup.check(R.id.by_time_radiobutton);
                }


                barsSetupContainer.setVisibility(View.GONE);
                timeSetupContainer.setVisibility(View.VISIBLE);
                automatorOffText.setVisibility(View.INVISIBLE);

                increaseBpmContainer.setVisibility(View.VISIBLE);

                break;

            case OFF:
                // set properly element
                if (barsOrTimeGroup.getCheckedRadioButtonId() != R.id.off_radiobutton) {
                    barsOrTimeGroup.check(R.id.off_radiobutton);
                }


                // In OFF the bars setup is GONE while the time setup is INVISIBLE and still takes
                // its layout space.
                barsSetupContainer.setVisibility(View.GONE);
                timeSetupContainer.setVisibility(View.INVISIBLE);
                automatorOffText.setVisibility(View.VISIBLE);

                increaseBpmContainer.setVisibility(View.INVISIBLE);
                break;
        }
    }


    /**
     * Maps the checked radio button id to a mode; any other id, such as -1 when nothing is
     * checked, becomes OFF. The model drops a request equal to its current mode, so echoes from
     * updateModeLayout change nothing.
     */
    private void onModeSelected(Integer resID) {

        Song.CountMode mode;
        int id = resID;

        if (id == R.id.by_bars_radiobutton) {
            mode = Song.CountMode.BARS;
        } else if (id == R.id.by_time_radiobutton) {
            mode = Song.CountMode.TIME;
        } else {
            mode = Song.CountMode.OFF;
        }

        model.modeRequests().accept(mode);
    }

    // by time
    private void onMinutesPicked(Integer pickedMinutes) {

        // setup min 00:01 instead 00:00
        if (pickedMinutes == 0 && secondsPicker.getValue() == 0) {
            // selected 00:00
            secondsPicker.setMinValue(1);

            // Scrolling minutes to 0 while seconds show 0 would give 0:00, so the seconds floor
            // goes to 1 and the model gets 1 second. Raising the floor also moves the seconds
            // picker's own value up to 1.
            model.secondsRequests().accept(1);

            // "unlock" zero seconds
        } else if (secondsPicker.getMinValue() != 0) {
            // In every other case the seconds floor returns to 0, so times such as 1:00 can be
            // picked; onSecondsPicked still refuses 0 seconds while minutes are 0.
            secondsPicker.setMinValue(0);
        }

        // Sent after any forced seconds request, so starting from 1:00 the model passes through
        // 1:01 to 0:01 rather than through 0:00.
        model.minutesRequests().accept(pickedMinutes);
    }

    /**
     * A 0 picked while minutes are 0 becomes 1, both in the model and on the picker, whose raised
     * floor pushes the shown value to 1. Any other pick is sent unchanged.
     */
    private void onSecondsPicked(Integer pickedSeconds) {
        // if min at 0 and sec at 0 (00:00) => lock sec at 1 (00:01)
        if (minutesPicker.getValue() == 0 && pickedSeconds == 0) {
            secondsPicker.setMinValue(1);
            model.secondsRequests().accept(1);
        } else {
            model.secondsRequests().accept(pickedSeconds);
        }
    }


    public static AutomatorDialog newInstance() {
        AutomatorDialog fragment = new AutomatorDialog();

        return fragment;
    }


    /**
     * Positive steps use the increase string, and zero or negative steps use the decrease string
     * with the magnitude, so -5 shows as decrease by 5.
     */
    private void showBpmStep(int step) {
        String text = getString(step > 0 ? R.string.increase_bpm_by : R.string.decrease_bpm_by, Math.abs(step));

        bpmIncreaseText.setText(text);
    }

    private void showMutedBars(int bars) {

        mutedBarsText.setText(getString(R.string.mute_n_bars, bars));
    }

    private void showUnmutedBars(int bars) {
        unmutedBarsText.setText(getString(R.string.after_every_m_unmuted_bars, bars));
    }

    /**
     * The model-to-view subscriptions come first. Each value stream wraps a BehaviorRelay that
     * replays its latest value on subscribe, so the views are filled before the input streams are
     * attached.
     */
    private void bindViewModel() {


        disposables.add(model.bpmValueStream().subscribe(value -> showBpmStep(value)));

        disposables.add(model.barsValueStream().subscribe(value -> updateBarsPicker(value)));

        disposables.add(model.minutesValueStream().subscribe(value -> updateMinutesPicker(value)));

        disposables.add(model.secondsValueStream().subscribe(value -> updateSecondsPicker(value)));

        // Subscribed before the radio group's changes, so the group already shows the model's mode
        // when that subscription starts, and a report of the current check is filtered out by the
        // model.
        disposables.add(model.modeValueStream().subscribe(value -> updateModeLayout(value)));

        // The model computes the same result for a click and a long click; only the relays differ.
        disposables.add(RxView.clicks(plusBpmButton).subscribe(model.bpmPlusStepStream()));

        disposables.add(RxView.longClicks(plusBpmButton).subscribe(model.bpmPlusRepeatStream()));

        disposables.add(RxView.clicks(minusBpmButton).subscribe(model.bpmMinusStepStream()));

        disposables.add(RxView.longClicks(minusBpmButton).subscribe(model.bpmMinusRepeatStream()));

        // handle radio changes
        disposables.add(RxRadioGroup.checkedChanges(barsOrTimeGroup).subscribe(value -> onModeSelected(value)));

        disposables.add(PickerEvents.valueChanges(barsPicker).subscribe(model.barsRequests()));

        disposables.add(PickerEvents.valueChanges(minutesPicker).subscribe(value -> onMinutesPicked(value)));

        disposables.add(PickerEvents.valueChanges(secondsPicker).subscribe(value -> onSecondsPicked(value)));

        // coach
        disposables.add(model.mutedBarsStream().subscribe(value -> showMutedBars(value)));

        disposables.add(model.unmutedBarsStream().subscribe(value -> showUnmutedBars(value)));

        disposables.add(RxView.clicks(coachPlusMutedButton).subscribe(model.mutedPlusStepStream()));

        disposables.add(RxView.longClicks(coachPlusMutedButton).subscribe(model.mutedPlusRepeatStream()));

        disposables.add(RxView.clicks(coachMinusMutedButton).subscribe(model.mutedMinusStepStream()));

        disposables.add(RxView.longClicks(coachMinusMutedButton).subscribe(model.mutedMinusRepeatStream()));

        disposables.add(RxView.clicks(coachPlusUnmutedButton).subscribe(model.unmutedPlusStepStream()));

        disposables.add(RxView.longClicks(coachPlusUnmutedButton).subscribe(model.unmutedPlusRepeatStream()));

        disposables.add(RxView.clicks(coachMinusUnmutedButton).subscribe(model.unmutedMinusStepStream()));

        disposables.add(RxView.longClicks(coachMinusUnmutedButton).subscribe(model.unmutedMinusRepeatStream()));
    }

    /**
     * Only inflates the layout and looks up the views. Subscriptions wait for onResume, so they
     * are attached each time the dialog becomes visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_automator, container, false);

        findBpmViews(view);
        findCoachViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Every subscription made in bindViewModel is released here, matching the bind done in onResume.
     */
    @Override
    public void onPause() {
        // clear rather than dispose leaves the container usable, so the next onResume can add new
        // subscriptions to it.
        disposables.clear();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        bindViewModel();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * This is the only place the settings reach the playback service; the model is saved before
     * super runs the default cancel handling.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // save the automator setup
        model.saveAutomator();
        super.onCancel(dialog);
    }

    /**
     * The model is fetched here, so it exists before onResume binds. restoreState calls
     * refreshSong(false) on the playback service, whose selected-song stream the model copies into
     * its relays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disposables = new CompositeDisposable();

        model = AutomatorModel.getInstance();

        model.restoreState();
    }

}
