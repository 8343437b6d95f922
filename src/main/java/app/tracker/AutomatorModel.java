package app.tracker;

import com.synotia.MyApplication;
import com.synotia.playback.v2.PlaybackRelays;
import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.SongInfo;

import app.setlist.ui2.PlaybackService;

import d7.a_2;

import f7.d_2;

import metronome.MetronomeParams;

import model.AutomatorStatus;
import model.AutomatorValue;

import x6.b_2;
import x6.c_2;

/**
 * Automator behaviour manager
 */
public class AutomatorModel {

    private final PlaybackService playbackEngine;

    private c_2<Song.CountMode> modeRequests;

    // numpicker, bars or time depending on mode
    private c_2<Integer> barsRequests;
    private c_2<Integer> minutesRequests;
    private c_2<Integer> secondsRequests;

    private b_2<Song.CountMode> mode;

    private b_2<Integer> barsValue;

    private b_2<Integer> minutesValue;
    private b_2<Integer> secondsValue;

    // bpm setup
    private b_2<Integer> bpmValue;

    private c_2<Object> bpmPlusStep;
    private c_2<Object> bpmPlusRepeat;

    private c_2<Object> bpmMinusStep;
    private c_2<Object> bpmMinusRepeat;

    // coachM
    private b_2<Integer> mutedBars;
    private b_2<Integer> unmutedBars;

    private c_2<Object> mutedPlusStep;
    private c_2<Object> mutedPlusRepeat;

    private c_2<Object> mutedMinusStep;
    private c_2<Object> mutedMinusRepeat;

    private c_2<Object> unmutedPlusStep;
    private c_2<Object> unmutedPlusRepeat;

    private c_2<Object> unmutedMinusStep;
    private c_2<Object> unmutedMinusRepeat;

    private b_2<AutomatorValue> automatorValue;

    private a_2 disposables;
    private static AutomatorModel instance;

    d_2<Integer> barsRequests() {
        return barsRequests;
    }

    d_2<Song.CountMode> modeRequests() {
        return modeRequests;
    }

    d_2<Integer> minutesRequests() {
        return minutesRequests;
    }

    d_2<Integer> secondsRequests() {
        return secondsRequests;
    }

    public z6.b_2<Song.CountMode> modeValueStream() {
        return mode.m();
    }

    z6.b_2<Integer> barsValueStream() {
        return barsValue.m();
    }

    z6.b_2<Integer> minutesValueStream() {
        return minutesValue.m();
    }

    z6.b_2<Integer> secondsValueStream() {
        return secondsValue.m();
    }

    z6.b_2<Integer> bpmValueStream() {
        return bpmValue.m();
    }


    d_2<Object> bpmPlusPressStream() {
        return bpmPlusStep;
    }

    d_2<Object> bpmPlusReleaseStream() {
        return bpmPlusRepeat;
    }

    d_2<Object> bpmMinusPressStream() {
        return bpmMinusStep;
    }

    d_2<Object> bpmMinusReleaseStream() {
        return bpmMinusRepeat;
    }

    d_2<Object> mutedPlusPressStream() {
        return mutedPlusStep;
    }

    d_2<Object> mutedPlusReleaseStream() {
        return mutedPlusRepeat;
    }

    d_2<Object> mutedMinusPressStream() {
        return mutedMinusStep;
    }

    d_2<Object> mutedMinusReleaseStream() {
        return mutedMinusRepeat;
    }

    d_2<Object> unmutedPlusPressStream() {
        return unmutedPlusStep;
    }

    d_2<Object> unmutedPlusReleaseStream() {
        return unmutedPlusRepeat;
    }

    d_2<Object> unmutedMinusPressStream() {
        return unmutedMinusStep;
    }

    d_2<Object> unmutedMinusReleaseStream() {
        return unmutedMinusRepeat;
    }

    z6.b_2<Integer> mutedBarsStream() {
        return mutedBars.m();
    }

    z6.b_2<Integer> unmutedBarsStream() {
        return unmutedBars.m();
    }

    private AutomatorModel(PlaybackService service) {
        playbackEngine = service;
        initialize();
    }

    private void initialize() {
        mode = b_2.D();

        barsValue = b_2.D();

        minutesValue = b_2.D();
        secondsValue = b_2.D();

        bpmValue = b_2.D();

        mutedBars = b_2.D();
        unmutedBars = b_2.D();

        automatorValue = b_2.D();

        modeRequests = c_2.D();


        barsRequests = c_2.D();

        minutesRequests = c_2.D();

        secondsRequests = c_2.D();


        bpmPlusStep = c_2.D();
        bpmPlusRepeat = c_2.D();

        bpmMinusStep = c_2.D();
        bpmMinusRepeat = c_2.D();

        mutedPlusStep = c_2.D();
        mutedPlusRepeat = c_2.D();

        mutedMinusStep = c_2.D();
        mutedMinusRepeat = c_2.D();

        unmutedPlusStep = c_2.D();
        unmutedPlusRepeat = c_2.D();

        unmutedMinusStep = c_2.D();
        unmutedMinusRepeat = c_2.D();


        // received from playback engine
        disposables = new a_2();
        // Each song info overwrites every setting, including any unsaved edits made in the dialog.
        disposables.d(playbackEngine.songInfoStream()
                .r(info -> applyStatus(info))
        );

        // Emits only after every one of the six sources has emitted at least once, so nothing
        // reaches automatorValue until a song info and metronome params have arrived.
        z6.b_2<AutomatorValue> valueObservable = z6.b_2.h(

                mode,
                bpmValue,
                barsValue,
                minutesValue,
                secondsValue,
                playbackEngine.metronomeParamsStream(),

                (mode1, bpm, bars, mins, secs, metronomeParams) ->
                        buildAutomatorValue(mode1, bpm, bars, mins, secs, metronomeParams)
        );

        // send to observers
        disposables.d(
                valueObservable.r(automatorValue)
        );

        // value ack
        disposables.d(PlaybackRelays.automatorApply.stream().x(valueObservable,
                (apply, automatorValue1) -> acknowledgeAutomatorValue(apply, automatorValue1))
                .q()
        );

        // Requests equal to the current value are dropped, so echoes from the pickers do not loop
        // back.
        disposables.d(
                modeRequests.k(apply -> isModeChanged(apply))
                        .r(mode)
        );

        // numberpicker
        disposables.d(
                barsRequests.k(apply -> isBarsChanged(apply))
                        .r(barsValue)
        );

        disposables.d(
                minutesRequests.k(apply -> isMinutesChanged(apply))
                        .r(minutesValue)
        );

        disposables.d(
                secondsRequests.k(apply -> isSecondsChanged(apply))
                        .r(secondsValue)
        );

        // bpm
        disposables.d(
                bpmPlusStep.x(bpmValue,
                        (apply, step) -> stepBpmPlus(apply, step))
                        .r(bpmValue)
        );

        disposables.d(
                bpmPlusRepeat.x(bpmValue,
                        (apply, step) -> stepBpmPlusRepeat(apply, step))
                        .r(bpmValue)
        );

        disposables.d(
                bpmMinusStep.x(bpmValue,
                        (apply, step) -> stepBpmMinus(apply, step))
                        .r(bpmValue)
        );

        disposables.d(
                bpmMinusRepeat.x(bpmValue,
                        (apply, step) -> stepBpmMinusRepeat(apply, step))
                        .r(bpmValue)
        );

        // coach M
        disposables.d(
                mutedPlusStep.x(mutedBars,
                        (apply, step) -> stepMutedPlus(apply, step))
                        .r(mutedBars)
        );

        disposables.d(
                mutedPlusRepeat.x(mutedBars,
                        (apply, step) -> stepMutedPlusRepeat(apply, step))
                        .r(mutedBars)
        );

        disposables.d(
                mutedMinusStep.x(mutedBars,
                        (apply, step) -> stepMutedMinus(apply, step))
                        .r(mutedBars)
        );

        disposables.d(
                mutedMinusRepeat.x(mutedBars,
                        (apply, step) -> stepMutedMinusRepeat(apply, step))
                        .r(mutedBars)
        );

        disposables.d(
                unmutedPlusStep.x(unmutedBars,
                        (apply, step) -> stepUnmutedPlus(apply, step))
                        .r(unmutedBars)
        );

        disposables.d(
                unmutedPlusRepeat.x(unmutedBars,
                        (apply, step) -> stepUnmutedPlusRepeat(apply, step))
                        .r(unmutedBars)
        );

        disposables.d(
                unmutedMinusStep.x(unmutedBars,
                        (apply, step) -> stepUnmutedMinus(apply, step))
                        .r(unmutedBars)
        );

        disposables.d(
                unmutedMinusRepeat.x(unmutedBars,
                        (apply, step) -> stepUnmutedMinusRepeat(apply, step))
                        .r(unmutedBars)
        );
    }

    // push the stored song settings into the relays
    private void applyStatus(SongInfo info) {
        mode.accept(info.getCountMode());
        bpmValue.accept(info.getBpmStep());
        barsValue.accept(info.getBars());
        // Splits total seconds, e.g. 125 gives 2 minutes and 5 seconds.
        minutesValue.accept(info.getSeconds() / 60);
        secondsValue.accept(info.getSeconds() % 60);
        mutedBars.accept(info.getMutedBars());
        unmutedBars.accept(info.getUnmutedBars());
    }

    /**
     * Reads the current value of each setting; any setting that has not yet emitted has no current
     * value to read.
     */
    public void saveAutomator() {
        AutomatorStatus status = new AutomatorStatus();

        status.mode = mode.F();
        status.bpm = bpmValue.F();
        status.bars = barsValue.F();
        // Recombines the split time, e.g. 2 minutes and 5 seconds gives 125; must mirror the split
        // in applyStatus.
        status.seconds = minutesValue.F()*60 + secondsValue.F();
        status.mutedBars = mutedBars.F();
        status.unmutedBars = unmutedBars.F();

        playbackEngine.updateAutomator(status);
    }

    public void restoreState() {
        playbackEngine.refreshAutomator();
    }

    z6.b_2<AutomatorValue> automatorValueStream() {
        return automatorValue.m();
    }

    /**
     * Lazily created on first use and never reset, so every dialog and view shares one instance
     * bound to one playback service.
     */
    public static AutomatorModel getInstance() {
        if (instance == null) {
            PlaybackService ps = MyApplication.getInstance().getPlaybackService();
            instance = new AutomatorModel(ps);
        }

        return instance;
    }

    /**
     * Copies the value with animate set to true; the returned apply is discarded downstream.
     */
    private Integer acknowledgeAutomatorValue(Integer apply, AutomatorValue value) {
        automatorValue.accept(new AutomatorValue(value.bpm, value.value, value.timeMode, true, value.coachMVisible));

        return apply;
    }

    private boolean isModeChanged(Song.CountMode apply) {
        return apply != mode.F();
    }

    /**
     * Compares Integer objects by reference; values outside the small boxed cache compare unequal
     * even when numerically the same, so such requests still pass.
     */
    private boolean isBarsChanged(Integer apply) {
        return apply != barsValue.F();
    }

    private boolean isMinutesChanged(Integer apply) {
        return apply != minutesValue.F();
    }

    private boolean isSecondsChanged(Integer apply) {
        return apply != secondsValue.F();
    }

    /**
     * The step skips zero: from -1 going up it jumps to 1, otherwise it adds one and clamps to
     * ±100.
     */
    static private Integer stepBpmPlusRepeat(Object apply, Integer step) {
        return step != -1 ? clampBpm(step + 1) : 1;
    }

    /**
     * Mirror of the plus step: from 1 going down it jumps to -1, so the step is never 0.
     */
    static private Integer stepBpmMinusRepeat(Object apply, Integer step) {
        return step == 1 ? -1 : clampBpm(step - 1);
    }

    static private Integer stepBpmPlus(Object apply, Integer step) {
        return step != -1 ? clampBpm(step + 1) : 1;
    }

    static private Integer stepBpmMinus(Object apply, Integer step) {
        return step == 1 ? -1 : clampBpm(step - 1);
    }

    /**
     * Muted bars range over 0 to 10, so muting can be switched off entirely.
     */
    static private Integer stepMutedPlus(Object apply, Integer step) {
        return clampMutedBars(step + 1);
    }

    static private Integer stepMutedPlusRepeat(Object apply, Integer step) {
        return clampMutedBars(step + 1);
    }

    static private Integer stepMutedMinus(Object apply, Integer step) {
        return clampMutedBars(step - 1);
    }

    static private Integer stepMutedMinusRepeat(Object apply, Integer step) {
        return clampMutedBars(step - 1);
    }

    /**
     * Unmuted bars range over 1 to 10; at least one audible bar is always kept.
     */
    static private Integer stepUnmutedPlus(Object apply, Integer step) {
        return clampUnmutedBars(step + 1);
    }

    static private Integer stepUnmutedPlusRepeat(Object apply, Integer step) {
        return clampUnmutedBars(step + 1);
    }

    static private Integer stepUnmutedMinus(Object apply, Integer step) {
        return clampUnmutedBars(step - 1);
    }

    static private Integer stepUnmutedMinusRepeat(Object apply, Integer step) {
        return clampUnmutedBars(step - 1);
    }

    /**
     * In TIME mode value is total seconds, e.g. 1 min 30 s gives 90; in BARS it is the bar count;
     * in any other mode it stays -1, which the tracker view shows as "-".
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

        // The muted indicator is shown only when the metronome volume is exactly 0.
        return new AutomatorValue(bpm, value, timeMode, false, metronomeParams.volume == 0);
    }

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
