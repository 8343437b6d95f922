/*
 * Holds the automator and muted-bar settings as Rx relays in a lazily created single instance
 * shared by the automator dialog and the tracker view. Request relays take input from the dialog.
 * initialize wires them to BehaviorRelays that store the current mode, bpm step, bar count,
 * minutes, seconds and muted and unmuted counts, dropping unchanged mode requests and clamping
 * button steps. The selected song from the playback service refills every value relay through
 * applyStatus, and saveAutomator sends the values back as one AutomatorStatus. A combined
 * AutomatorValue summary is published and republished with its animate flag set whenever the tempo
 * changes.
 */
package app.tracker;

import com.synotia.MyApplication;
import com.synotia.playback.v2.PlaybackRelays;
import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.SongInfo;

import app.setlist.ui2.PlaybackService;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import io.reactivex.rxjava3.functions.Consumer;

import metronome.MetronomeParams;

import model.AutomatorStatus;
import model.AutomatorValue;

import com.jakewharton.rxrelay3.BehaviorRelay;
import com.jakewharton.rxrelay3.PublishRelay;

import io.reactivex.rxjava3.core.Observable;

/**
 * Automator behaviour manager
 */
public class AutomatorModel {

    /**
     * Source of selected-song info and metronome params, and the target of saveAutomator; supplied
     * by getInstance from the application.
     */
    private final PlaybackService playbackEngine;

    /**
     * PublishRelays carry requests and clicks and store nothing. The matching BehaviorRelays keep
     * the latest accepted value for getValue and withLatestFrom, and replay it to new subscribers.
     */
    private PublishRelay<Song.CountMode> modeRequests;

    // numpicker, bars or time depending on mode
    private PublishRelay<Integer> barsRequests;
    private PublishRelay<Integer> minutesRequests;
    private PublishRelay<Integer> secondsRequests;

    private BehaviorRelay<Song.CountMode> mode;

    private BehaviorRelay<Integer> barsValue;

    private BehaviorRelay<Integer> minutesValue;
    private BehaviorRelay<Integer> secondsValue;

    // bpm setup
    private BehaviorRelay<Integer> bpmValue;

    private PublishRelay<Object> bpmPlusStep;
    private PublishRelay<Object> bpmPlusRepeat;

    private PublishRelay<Object> bpmMinusStep;
    private PublishRelay<Object> bpmMinusRepeat;

    // coachM
    private BehaviorRelay<Integer> mutedBars;
    private BehaviorRelay<Integer> unmutedBars;

    private PublishRelay<Object> mutedPlusStep;
    private PublishRelay<Object> mutedPlusRepeat;

    private PublishRelay<Object> mutedMinusStep;
    private PublishRelay<Object> mutedMinusRepeat;

    private PublishRelay<Object> unmutedPlusStep;
    private PublishRelay<Object> unmutedPlusRepeat;

    private PublishRelay<Object> unmutedMinusStep;
    private PublishRelay<Object> unmutedMinusRepeat;

    /**
     * Summary for the tracker view, fed by the combineLatest in initialize and fed again by
     * acknowledgeAutomatorValue on tempo changes.
     */
    private BehaviorRelay<AutomatorValue> automatorValue;

    private CompositeDisposable disposables;
    /**
     * Set on the first getInstance call and reused by every later call.
     */
    private static AutomatorModel instance;

    /**
     * Request relays are returned as Relay so callers can accept into them; the value streams are
     * wrapped with hide, so callers can only observe them.
     */
    com.jakewharton.rxrelay3.Relay<Integer> barsRequests() {
        return barsRequests;
    }

    com.jakewharton.rxrelay3.Relay<Song.CountMode> modeRequests() {
        return modeRequests;
    }

    com.jakewharton.rxrelay3.Relay<Integer> minutesRequests() {
        return minutesRequests;
    }

    com.jakewharton.rxrelay3.Relay<Integer> secondsRequests() {
        return secondsRequests;
    }

    public Observable<Song.CountMode> modeValueStream() {
        return mode.hide();
    }

    Observable<Integer> barsValueStream() {
        return barsValue.hide();
    }

    Observable<Integer> minutesValueStream() {
        return minutesValue.hide();
    }

    Observable<Integer> secondsValueStream() {
        return secondsValue.hide();
    }

    Observable<Integer> bpmValueStream() {
        return bpmValue.hide();
    }


    com.jakewharton.rxrelay3.Relay<Object> bpmPlusStepStream() {
        return bpmPlusStep;
    }

    com.jakewharton.rxrelay3.Relay<Object> bpmPlusRepeatStream() {
        return bpmPlusRepeat;
    }

    com.jakewharton.rxrelay3.Relay<Object> bpmMinusStepStream() {
        return bpmMinusStep;
    }

    com.jakewharton.rxrelay3.Relay<Object> bpmMinusRepeatStream() {
        return bpmMinusRepeat;
    }

    com.jakewharton.rxrelay3.Relay<Object> mutedPlusStepStream() {
        return mutedPlusStep;
    }

    com.jakewharton.rxrelay3.Relay<Object> mutedPlusRepeatStream() {
        return mutedPlusRepeat;
    }

    com.jakewharton.rxrelay3.Relay<Object> mutedMinusStepStream() {
        return mutedMinusStep;
    }

    com.jakewharton.rxrelay3.Relay<Object> mutedMinusRepeatStream() {
        return mutedMinusRepeat;
    }

    com.jakewharton.rxrelay3.Relay<Object> unmutedPlusStepStream() {
        return unmutedPlusStep;
    }

    com.jakewharton.rxrelay3.Relay<Object> unmutedPlusRepeatStream() {
        return unmutedPlusRepeat;
    }

    com.jakewharton.rxrelay3.Relay<Object> unmutedMinusStepStream() {
        return unmutedMinusStep;
    }

    com.jakewharton.rxrelay3.Relay<Object> unmutedMinusRepeatStream() {
        return unmutedMinusRepeat;
    }

    Observable<Integer> mutedBarsStream() {
        return mutedBars.hide();
    }

    Observable<Integer> unmutedBarsStream() {
        return unmutedBars.hide();
    }

    private AutomatorModel(PlaybackService service) {
        playbackEngine = service;
        initialize();
    }

    /**
     * Every relay is created before any subscription below refers to it, because the pipelines
     * subscribe to the relay fields directly.
     */
    private void initialize() {
        mode = BehaviorRelay.create();

        barsValue = BehaviorRelay.create();

        minutesValue = BehaviorRelay.create();
        secondsValue = BehaviorRelay.create();

        bpmValue = BehaviorRelay.create();

        mutedBars = BehaviorRelay.create();
        unmutedBars = BehaviorRelay.create();

        automatorValue = BehaviorRelay.create();

        modeRequests = PublishRelay.create();


        barsRequests = PublishRelay.create();

        minutesRequests = PublishRelay.create();

        secondsRequests = PublishRelay.create();


        bpmPlusStep = PublishRelay.create();
        bpmPlusRepeat = PublishRelay.create();

        bpmMinusStep = PublishRelay.create();
        bpmMinusRepeat = PublishRelay.create();

        mutedPlusStep = PublishRelay.create();
        mutedPlusRepeat = PublishRelay.create();

        mutedMinusStep = PublishRelay.create();
        mutedMinusRepeat = PublishRelay.create();

        unmutedPlusStep = PublishRelay.create();
        unmutedPlusRepeat = PublishRelay.create();

        unmutedMinusStep = PublishRelay.create();
        unmutedMinusRepeat = PublishRelay.create();


        // received from playback engine
        disposables = new CompositeDisposable();
        disposables.add(playbackEngine.observeSelectedSong()
                .subscribe(info -> applyStatus(info))
        );

        // combineLatest waits until all six sources have emitted at least once, so automatorValue
        // stays empty until every relay holds a value and metronome params have arrived. After
        // that, each change rebuilds the summary with animate false. The muted and unmuted counts
        // are not part of the summary.
        Observable<AutomatorValue> valueObservable = Observable.combineLatest(

                mode,
                bpmValue,
                barsValue,
                minutesValue,
                secondsValue,
                playbackEngine.observeMetronomeParams(),

                (countMode, bpm, bars, mins, secs, metronomeParams) ->
                        buildAutomatorValue(countMode, bpm, bars, mins, secs, metronomeParams)
        );

        // send to observers
        disposables.add(
                valueObservable.subscribe(automatorValue)
        );

        // value ack
        disposables.add(PlaybackRelays.tempoChangeRelay.observe().withLatestFrom(valueObservable,
                (newTempo, latest) -> acknowledgeAutomatorValue(newTempo, latest))
                .subscribe()
        );

        // A mode request equal to the stored mode is dropped. Before any mode is stored, getValue
        // is null and every request passes.
        disposables.add(
                modeRequests.filter(request -> isModeChanged(request))
                        .subscribe(mode)
        );

        // numberpicker
        disposables.add(
                barsRequests.filter(request -> isBarsChanged(request))
                        .subscribe(barsValue)
        );

        disposables.add(
                minutesRequests.filter(request -> isMinutesChanged(request))
                        .subscribe(minutesValue)
        );

        disposables.add(
                secondsRequests.filter(request -> isSecondsChanged(request))
                        .subscribe(secondsValue)
        );

        // bpm
        disposables.add(
                bpmPlusStep.withLatestFrom(bpmValue,
                        (click, step) -> stepBpmPlus(click, step))
                        .subscribe(bpmValue)
        );

        // The plain and repeat relays use step functions that return the same results, so a long
        // press moves the value by one step, just like a click. withLatestFrom drops any click
        // made before bpmValue holds a value.
        disposables.add(
                bpmPlusRepeat.withLatestFrom(bpmValue,
                        (click, step) -> stepBpmPlusRepeat(click, step))
                        .subscribe(bpmValue)
        );

        disposables.add(
                bpmMinusStep.withLatestFrom(bpmValue,
                        (click, step) -> stepBpmMinus(click, step))
                        .subscribe(bpmValue)
        );

        disposables.add(
                bpmMinusRepeat.withLatestFrom(bpmValue,
                        (click, step) -> stepBpmMinusRepeat(click, step))
                        .subscribe(bpmValue)
        );

        // coach M
        disposables.add(
                mutedPlusStep.withLatestFrom(mutedBars,
                        (click, step) -> stepMutedPlus(click, step))
                        .subscribe(mutedBars)
        );

        // Each muted or unmuted click reads the count from its BehaviorRelay and writes the
        // stepped result back into the same relay.
        disposables.add(
                mutedPlusRepeat.withLatestFrom(mutedBars,
                        (click, step) -> stepMutedPlusRepeat(click, step))
                        .subscribe(mutedBars)
        );

        disposables.add(
                mutedMinusStep.withLatestFrom(mutedBars,
                        (click, step) -> stepMutedMinus(click, step))
                        .subscribe(mutedBars)
        );

        disposables.add(
                mutedMinusRepeat.withLatestFrom(mutedBars,
                        (click, step) -> stepMutedMinusRepeat(click, step))
                        .subscribe(mutedBars)
        );

        disposables.add(
                unmutedPlusStep.withLatestFrom(unmutedBars,
                        (click, step) -> stepUnmutedPlus(click, step))
                        .subscribe(unmutedBars)
        );

        disposables.add(
                unmutedPlusRepeat.withLatestFrom(unmutedBars,
                        (click, step) -> stepUnmutedPlusRepeat(click, step))
                        .subscribe(unmutedBars)
        );

        disposables.add(
                unmutedMinusStep.withLatestFrom(unmutedBars,
                        (click, step) -> stepUnmutedMinus(click, step))
                        .subscribe(unmutedBars)
        );

        disposables.add(
                unmutedMinusRepeat.withLatestFrom(unmutedBars,
                        (click, step) -> stepUnmutedMinusRepeat(click, step))
                        .subscribe(unmutedBars)
        );
    }

    // push the stored song settings into the relays
    private void applyStatus(SongInfo info) {
        mode.accept(info.getAutomatorMode());
        bpmValue.accept(info.getTempoStep());
        barsValue.accept(info.getBarCount());
        // Total seconds are split for the pickers, so 135 gives 2 minutes and 15 seconds;
        // saveAutomator joins them again.
        minutesValue.accept(info.getTimeCount() / 60);
        secondsValue.accept(info.getTimeCount() % 60);
        mutedBars.accept(info.getMutedBars());
        unmutedBars.accept(info.getUnmutedBars());
    }

    public void saveAutomator() {
        AutomatorStatus status = new AutomatorStatus();

        status.mode = mode.getValue();
        status.bpm = bpmValue.getValue();
        status.bars = barsValue.getValue();
        // Joins the picker parts into total seconds, so 2 minutes and 15 seconds are stored as
        // 135.
        status.seconds = minutesValue.getValue()*60 + secondsValue.getValue();
        status.mutedBars = mutedBars.getValue();
        status.unmutedBars = unmutedBars.getValue();

        playbackEngine.applyAutomatorSettings(status);
    }

    /**
     * Changes no relay itself. It asks the service to refresh the song with false, and the model
     * takes new values only through the selected-song subscription in initialize.
     */
    public void restoreState() {
        playbackEngine.refreshSong(false);
    }

    Observable<AutomatorValue> automatorValueStream() {
        return automatorValue.hide();
    }

    /**
     * Builds the instance with the application's playback service on the first call; later calls
     * return the same object.
     */
    public static AutomatorModel getInstance() {
        if (instance == null) {
            PlaybackService ps = MyApplication.getInstance().getPlaybackService();
            instance = new AutomatorModel(ps);
        }

        return instance;
    }

    /**
     * Copies the value with animate set to true; the returned tempo is discarded downstream.
     */
    private Integer acknowledgeAutomatorValue(Integer newTempo, AutomatorValue value) {
        // Runs for each tempo change after valueObservable has emitted, since withLatestFrom drops
        // earlier changes. The tracker view reads the set flag to pulse once.
        automatorValue.accept(new AutomatorValue(value.bpm, value.value, value.timeMode, true, value.coachMVisible));

        return newTempo;
    }

    /**
     * Identity comparison is exact for enum constants.
     */
    private boolean isModeChanged(Song.CountMode request) {
        return request != mode.getValue();
    }

    private boolean isBarsChanged(Integer request) {
        return request != barsValue.getValue();
    }

    private boolean isMinutesChanged(Integer request) {
        return request != minutesValue.getValue();
    }

    private boolean isSecondsChanged(Integer request) {
        return request != secondsValue.getValue();
    }

    /**
     * From -1 a plus step jumps to 1, skipping 0; otherwise it adds one and clamps, so -3 becomes
     * -2 and 100 stays 100.
     */
    static private Integer stepBpmPlusRepeat(Object click, Integer step) {
        return step != -1 ? clampBpm(step + 1) : 1;
    }

    /**
     * Mirrors the plus rule: from 1 a minus step jumps to -1; otherwise it subtracts one and
     * clamps at -100.
     */
    static private Integer stepBpmMinusRepeat(Object click, Integer step) {
        return step == 1 ? -1 : clampBpm(step - 1);
    }

    /**
     * Gives the same result as stepBpmPlusRepeat; clicks and long clicks are not told apart here.
     */
    static private Integer stepBpmPlus(Object click, Integer step) {
        return step != -1 ? clampBpm(step + 1) : 1;
    }

    static private Integer stepBpmMinus(Object click, Integer step) {
        return step == 1 ? -1 : clampBpm(step - 1);
    }

    /**
     * Muted steps add or remove one bar, and clampMutedBars keeps the result in 0..10, so a minus
     * click at 0 leaves 0.
     */
    static private Integer stepMutedPlus(Object click, Integer step) {
        return clampMutedBars(step + 1);
    }

    static private Integer stepMutedPlusRepeat(Object click, Integer step) {
        return clampMutedBars(step + 1);
    }

    static private Integer stepMutedMinus(Object click, Integer step) {
        return clampMutedBars(step - 1);
    }

    static private Integer stepMutedMinusRepeat(Object click, Integer step) {
        return clampMutedBars(step - 1);
    }

    static private Integer stepUnmutedPlus(Object click, Integer step) {
        return clampUnmutedBars(step + 1);
    }

    static private Integer stepUnmutedPlusRepeat(Object click, Integer step) {
        return clampUnmutedBars(step + 1);
    }

    /**
     * Unmuted steps clamp to 1..10, so unlike the muted count this one cannot reach 0.
     */
    static private Integer stepUnmutedMinus(Object click, Integer step) {
        return clampUnmutedBars(step - 1);
    }

    static private Integer stepUnmutedMinusRepeat(Object click, Integer step) {
        return clampUnmutedBars(step - 1);
    }

    /**
     * TIME gives total seconds with timeMode true, so 1 min 30 s gives 90. BARS gives the bar
     * count, and OFF leaves the value at -1, which the tracker view shows as dashes. coachMVisible
     * is true when the metronome volume is 0, and animate starts false.
     */
    private static AutomatorValue buildAutomatorValue(Song.CountMode mode, Integer bpm, Integer bars, Integer minutes, Integer seconds, MetronomeParams metronomeParams) {

        int value = -1;
        boolean timeMode = false;

        switch (mode) {
            case TIME:
                value = 60 * minutes + seconds;
                timeMode = true;
                break;
            case BARS:
                value = bars;
                timeMode = false;
                break;
        }

        return new AutomatorValue(bpm, value, timeMode, false, metronomeParams.volume == 0);
    }

    /**
     * Limits the bpm step to -100..100, so 101 becomes 100.
     */
    private static int clampBpm(int step) {
        if (step < -100) {
            step = -100;
        } else if (step > 100) {
            step = 100;
        }

        return step;
    }

    private static int clampMutedBars(int step) {
        if (step < 0) {   // 0 is ok too
            step = 0;
        } else if (step > 10) {
            step = 10;
        }

        return step;
    }

    private static int clampUnmutedBars(int step) {
        if (step < 1) {  // 1 is min
            step = 1;
        } else if (step > 10) {
            step = 10;
        }

        return step;
    }

}
