/*
 * A process-wide singleton that holds the tracker's settings and its running bar and second
 * counters as RxJava relays. Loaded-song events from PlaybackService seed the settings. UI input
 * relays pass through change filters into the setting relays, and bar and second ticks from
 * PlaybackRelays advance the counters, each counter change also being pushed to PlaybackService. A
 * combineLatest pipeline turns the mode, limit, counters and start-from flag into a TrackerValue
 * segment. saveState packs the settings into a PlaybackConfig for the service.
 */
package app.tracker;

import com.synotia.MyApplication;
import com.synotia.playback.v2.PlaybackRelays;
import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.SongInfo;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import io.reactivex.rxjava3.functions.Consumer;

import app.setlist.ui2.PlaybackService;
import app.setlist.ui2.SongState;

import model.TrackerValue;
import tracking.PlaybackConfig;

import com.jakewharton.rxrelay3.BehaviorRelay;
import com.jakewharton.rxrelay3.PublishRelay;

import io.reactivex.rxjava3.core.Observable;

public class TrackerState {
    /**
     * Built on the first getInstance call and returned unchanged after that.
     */
    private static TrackerState instance;

    private boolean ready;

    private boolean active;

    /**
     * These three relays have defaults so that they never hold up combineLatest. The setting
     * relays below start empty and get their values from updateFromStatus or the start-from
     * stream.
     */
    private BehaviorRelay<Integer> barCount = BehaviorRelay.createDefault(0);
    private BehaviorRelay<Integer> timeCount = BehaviorRelay.createDefault(0);
    private BehaviorRelay<Boolean> pendingStart = BehaviorRelay.createDefault(false);

    /**
     * Current settings. Widgets read them through hide(), and they only change through the
     * filtered input pipelines, updateFromStatus or the start-from stream.
     */
    private BehaviorRelay<Boolean> limitEnabled = BehaviorRelay.create();
    private BehaviorRelay<Boolean> stopEnabled = BehaviorRelay.create();
    private BehaviorRelay<Boolean> resetEnabled = BehaviorRelay.create();
    private BehaviorRelay<Boolean> startFromEnabled = BehaviorRelay.create();
    private BehaviorRelay<Integer> barLimit = BehaviorRelay.create();
    private BehaviorRelay<Integer> minutes = BehaviorRelay.create();
    private BehaviorRelay<Integer> seconds = BehaviorRelay.create();
    private BehaviorRelay<Song.CountMode> mode = BehaviorRelay.create();
    private BehaviorRelay<TrackerValue> segment = BehaviorRelay.create();

    /**
     * Raw widget events. Publish relays replay nothing, so only events after a subscription reach
     * the filters.
     */
    private PublishRelay<Boolean> stopToggle = PublishRelay.create();
    private PublishRelay<Boolean> limitToggle = PublishRelay.create();
    private PublishRelay<Boolean> resetToggle = PublishRelay.create();
    private PublishRelay<Boolean> startFromToggle = PublishRelay.create();

    private PublishRelay<Integer> barsInput = PublishRelay.create();
    private PublishRelay<Integer> minutesInput = PublishRelay.create();
    private PublishRelay<Integer> secondsInput = PublishRelay.create();
    private PublishRelay<Song.CountMode> modeInput = PublishRelay.create();

    /**
     * Its payload is ignored, and any emission resets the counter of the current mode.
     */
    private PublishRelay<Object> resetRequest = PublishRelay.create();

    private final PlaybackService playback;

    private CompositeDisposable subscriptions;

    private TrackerState(PlaybackService playback) {
        this.playback = playback;
        subscriptions = new CompositeDisposable();
        ready = true;
        active = true;

        subscriptions.add(this.playback.observeLoadedSong()
                .subscribe(this::updateFromStatus));

        subscriptions.add(this.playback.observeTrackerStartFromOne()
                .subscribe(startFromEnabled));

        // Emits nothing until all six sources hold a value, then recomputes on every emission of
        // any one of them, equal values included.
        subscriptions.add(Observable
                .combineLatest(mode, limitEnabled, barCount, timeCount, barLimit, startFromEnabled, this::computeSegment)
                .subscribe(segment));

        subscriptions.add(modeInput
                .filter(this::isModeChanged)
                .subscribe(mode));

        subscriptions.add(stopToggle
                .filter(this::isStopChanged)
                .subscribe(stopEnabled));

        subscriptions.add(resetToggle
                .filter(this::isResetChanged)
                .subscribe(resetEnabled));

        subscriptions.add(startFromToggle
                .filter(this::isStartFromChanged)
                .subscribe(startFromEnabled));

        // withLatestFrom drops an input until barCount and limitEnabled have both emitted.
        // clampBarCount may pull the counter down before the new limit is stored.
        subscriptions.add(barsInput
                .filter(this::isBarLimitChanged)
                .withLatestFrom(barCount, limitEnabled, this::clampBarCount)
                .subscribe(barLimit));

        // map runs before limitEnabled accepts, so any clamped counter is already in place when
        // the segment recomputes with the limit on.
        subscriptions.add(limitToggle
                .filter(this::isLimitChanged)
                .map(this::onLimitToggled)
                .subscribe(limitEnabled));

        // onMinutesChanged stores the minutes itself, and the empty subscribe() only keeps the
        // chain running.
        subscriptions.add(minutesInput
                .filter(this::isMinutesChanged)
                .withLatestFrom(seconds, timeCount, limitEnabled, this::onMinutesChanged)
                .subscribe());

        subscriptions.add(secondsInput
                .filter(this::isSecondsChanged)
                .withLatestFrom(minutes, timeCount, limitEnabled, this::onSecondsChanged)
                .subscribe());

        // The tick value is ignored, and each tick yields the next bar count from the current
        // count and limit settings.
        subscriptions.add(
                PlaybackRelays.barTickRelay.observe()
                        .withLatestFrom(barCount, limitEnabled, barLimit, resetEnabled, TrackerState::nextBar)
                        .subscribe(value -> setBarCount(value)));

        // Each second tick is turned into the current total seconds before the elapsed time is
        // advanced.
        subscriptions.add(
                PlaybackRelays.secondTickRelay.observe()
                        .withLatestFrom(minutes, seconds, TrackerState::toSeconds)
                        .withLatestFrom(timeCount, limitEnabled, resetEnabled, TrackerState::nextTime)
                        .subscribe(value -> setTimeCount(value)));

        // Each track change re-applies the start-from choice to the counter of the current mode.
        subscriptions.add(
                PlaybackRelays.trackChangesRelay.observe()
                        .subscribe(this::onStartFromChanged));

        subscriptions.add(
                resetRequest.subscribe(request -> onReset(playback, request)));
    }

    private void updateFromStatus(SongState status) {
        // A true flag zeroes both counters through the setters, so PlaybackService gets the zeros
        // as well.
        if (status.flag) {
            setBarCount(0);
            setTimeCount(0);
        }
        SongInfo info = status.song;
        limitEnabled.accept(info.isTrackerLimitOn());
        stopEnabled.accept(info.isTrackerStopAtEnd());
        resetEnabled.accept(info.isTrackerResetAtEnd());
        barLimit.accept(info.getBarsLimit());
        // The stored limit in seconds is split for the pickers, so 125 gives 2 minutes and 5
        // seconds.
        minutes.accept(info.getSecondsLimit() / 60);
        seconds.accept(info.getSecondsLimit() % 60);
        mode.accept(info.getTrackerMode());
    }

    /**
     * Returns the display value, the limit (0 when the limit is off) and the time-mode flag, and
     * it consumes the one-shot start flag.
     */
    private TrackerValue computeSegment(Song.CountMode mode, Boolean limitOn, Integer barCount, Integer timeCount, Integer barLimit, Boolean startFrom) {
        int value;
        int limit;
        boolean timeMode = true;
        switch (mode) {
            case BARS:
                limit = limitOn ? barLimit : 0;
                value = barCount;
                if (startFrom) {
                    // Start-from shows the count one-based: a count of 4 with limit 4 becomes 5
                    // and is capped back to 4.
                    value++;
                    // never step past the bar limit
                    if (limit > 0 && value > limit) {
                        value = limit;
                    }
                }
                // Only the TIME segment is marked as time mode; BARS and OFF always report false.
                timeMode = false;
                break;
            case TIME:
                // minutes and seconds are not combineLatest sources, so changing them alone does
                // not re-run this method. They are read directly on the next emission.
                int total = this.minutes.getValue() * 60 + seconds.getValue();
                limit = limitOn ? total : 0;
                // with the limit on, the time counts down from the total
                value = limitOn ? total - timeCount : timeCount;
                break;
            default:
                value = -1;
                limit = -1;
                timeMode = false;
        }

        // pendingStart is set by onStartFromChanged just before it changes a counter, and clearing
        // it here means only the next segment carries the start flag.
        boolean start = pendingStart.getValue();
        pendingStart.accept(false);
        return new TrackerValue(value, limit, timeMode, start);
    }

    /**
     * Like the other isXChanged filters, this drops input equal to the stored value, so the echoes
     * of values the state itself pushed into the widgets do not loop back.
     */
    private boolean isMinutesChanged(Integer minutes) {
        return minutes != this.minutes.getValue();
    }

    /**
     * With the limit on, the elapsed count is rebuilt so that the remaining time shown stays the
     * same. From 5:00 with 120 elapsed (180 left), picking 4 minutes gives 240 total and 60
     * elapsed. Picking 2 minutes gives 120, which is under 180, so elapsed becomes 0 and 120
     * remain.
     */
    private Integer onMinutesChanged(Integer minutes, Integer seconds, Integer timeCount, Boolean limitOn) {
        this.minutes.accept(minutes);
        int total = minutes * 60 + seconds;
        if (limitOn) {
            // minutes is not a combineLatest source, so the segment still holds the remaining time
            // under the old total when it is read here.
            int start = this.segment.getValue().value;
            if (total < start) {
                setTimeCount(0);
            } else {
                setTimeCount(total - start);
            }
        }
        return minutes;
    }

    private boolean isSecondsChanged(Integer seconds) {
        return seconds != this.seconds.getValue();
    }

    private Integer onSecondsChanged(Integer seconds, Integer minutes, Integer timeCount, Boolean limitOn) {
        this.seconds.accept(seconds);
        int total = minutes * 60 + seconds;
        if (limitOn) {
            int start = this.segment.getValue().value;
            if (total < start) {
                setTimeCount(0);
            } else {
                setTimeCount(total - start);
            }
        }
        return seconds;
    }

    /**
     * With the limit on, the count stops at max. If reset is also on, reaching max wraps to 0, so
     * with max 4 a count of 3 goes straight to 0. Without the limit it grows without bound.
     */
    private static Integer nextBar(Integer tick, Integer current, Boolean limitOn, Integer max, Boolean reset) {
        if (limitOn) {
            if (current < max) {
                current++;
                if (reset && current.equals(max)) {
                    current = 0;
                }
            }
        } else {
            current++;
        }
        return current;
    }

    private static Integer toSeconds(Integer tick, Integer minutes, Integer seconds) {
        return minutes * 60 + seconds;
    }

    /**
     * Same rule as nextBar, with the limit being the configured total in seconds.
     */
    private static Integer nextTime(Integer total, Integer current, Boolean limitOn, Boolean reset) {
        if (limitOn) {
            if (current < total) {
                current++;
                if (reset && current.equals(total)) {
                    current = 0;
                }
            }
        } else {
            current++;
        }
        return current;
    }

    /**
     * A true flag loads the full total (TIME) or the bar limit (BARS), or 0 when reset and limit
     * are both on. False re-pushes the current count, which still recomputes the segment. OFF
     * changes nothing.
     */
    private void onStartFromChanged(Boolean startFrom) {
        boolean on = limitEnabled.getValue();
        boolean reset = resetEnabled.getValue();
        ready = true;
        active = true;
        switch (mode.getValue()) {
            case TIME:
                int fwd = timeCount.getValue();
                int rev = minutes.getValue() * 60 + seconds.getValue();
                // Set before the counter changes, so the segment that change triggers carries the
                // start flag.
                pendingStart.accept(startFrom);
                int value = startFrom ? rev : fwd;
                setTimeCount(startFrom && reset && on ? 0 : value);
                break;
            case BARS:
                int up = barCount.getValue();
                int down = barLimit.getValue();
                pendingStart.accept(startFrom);
                int current = startFrom ? down : up;
                setBarCount(startFrom && reset && on ? 0 : current);
        }
    }

    /**
     * Writes the relay and calls the apply methods directly rather than going through setBarCount
     * or setTimeCount. In OFF mode nothing happens.
     */
    private void onReset(PlaybackService playback, Object request) {
        switch (mode.getValue()) {
            case BARS:
                barCount.accept(0);
                playback.applyBarsElapsed(0);
                break;
            case TIME:
                timeCount.accept(0);
                playback.applySecondsElapsed(0);
                break;
        }
    }

    private boolean isModeChanged(Song.CountMode mode) {
        return mode != this.mode.getValue();
    }

    private boolean isStopChanged(Boolean stopState) {
        return stopState != stopEnabled.getValue();
    }

    private boolean isResetChanged(Boolean resetState) {
        return resetState != resetEnabled.getValue();
    }

    private boolean isStartFromChanged(Boolean startFrom) {
        return startFrom != startFromEnabled.getValue();
    }

    private boolean isBarLimitChanged(Integer limit) {
        return limit != this.barLimit.getValue();
    }

    /**
     * The new limit becomes barLimit. With the limit on, a count of 12 and a new limit of 8 sets
     * the count to 8 first.
     */
    private Integer clampBarCount(Integer limit, Integer count, Boolean limitOn) {
        if (limitOn) {
            if (count > limit) {
                setBarCount(limit);
            }
        }
        return limit;
    }

    private boolean isLimitChanged(Boolean limitOn) {
        return limitOn != limitEnabled.getValue();
    }

    /**
     * Only turning the limit on clamps anything. In TIME mode with a 90-second total and 120
     * elapsed, elapsed becomes 90. The flag itself passes through unchanged.
     */
    private Boolean onLimitToggled(Boolean limit) {
        if (limit) {
            if (mode.getValue() == Song.CountMode.BARS) {
                int limitVal = barLimit.getValue();
                int barVal = barCount.getValue();
                if (barVal > limitVal) {
                    setBarCount(limitVal);
                }
            } else if (mode.getValue() == Song.CountMode.TIME) {
                int limitVal = minutes.getValue() * 60 + seconds.getValue();
                int timeVal = timeCount.getValue();
                if (timeVal > limitVal) {
                    setTimeCount(limitVal);
                }
            }
        }
        return limit;
    }

    /**
     * Apart from onReset, every bar-count change goes through here, which keeps the relay and
     * PlaybackService in step.
     */
    private void setBarCount(int barsElapsed) {
        barCount.accept(barsElapsed);
        playback.setBarsElapsed(barsElapsed);
    }

    private void setTimeCount(int secondsElapsed) {
        timeCount.accept(secondsElapsed);
        playback.setSecondsElapsed(secondsElapsed);
    }

    public static TrackerState getInstance() {
        if (instance == null) {
            // The PlaybackService is taken from the application once, on the first call, and every
            // later call reuses it through the instance.
            PlaybackService playback = MyApplication.getInstance().getPlaybackService();
            instance = new TrackerState(playback);
        }
        return instance;
    }

    /**
     * Input accessors return the relay so that callers can push into it, and state accessors
     * return hide() so that callers can only observe.
     */
    com.jakewharton.rxrelay3.Relay<Boolean> getResetToggle() {
        return resetToggle;
    }

    Observable<Boolean> getResetEnabled() {
        return resetEnabled.hide();
    }

    com.jakewharton.rxrelay3.Relay<Song.CountMode> getModeInput() {
        return modeInput;
    }

    public Observable<Song.CountMode> getMode() {
        return mode.hide();
    }

    com.jakewharton.rxrelay3.Relay<Boolean> getStartFromToggle() {
        return startFromToggle;
    }

    Observable<Boolean> getStartFromEnabled() {
        return startFromEnabled.hide();
    }

    com.jakewharton.rxrelay3.Relay<Boolean> getStopToggle() {
        return stopToggle;
    }

    Observable<Boolean> getStopEnabled() {
        return stopEnabled.hide();
    }

    com.jakewharton.rxrelay3.Relay<Integer> getMinutesInput() {
        return minutesInput;
    }

    Observable<Integer> getMinutes() {
        return minutes.hide();
    }

    com.jakewharton.rxrelay3.Relay<Integer> getSecondsInput() {
        return secondsInput;
    }

    Observable<Integer> getSeconds() {
        return seconds.hide();
    }

    Observable<TrackerValue> getSegment() {
        return segment.hide();
    }

    com.jakewharton.rxrelay3.Relay<Object> getResetRequest() {
        return resetRequest;
    }

    /**
     * Packs the current settings for PlaybackService, joining minutes and seconds back into one
     * total. 2 minutes and 5 seconds become 125.
     */
    public void saveState() {
        PlaybackConfig config = new PlaybackConfig();
        config.mode = mode.getValue();
        config.barLimit = barLimit.getValue();
        config.barCount = barCount.getValue();
        config.totalSeconds = minutes.getValue() * 60 + seconds.getValue();
        config.limitEnabled = limitEnabled.getValue();
        config.stopEnabled = stopEnabled.getValue();
        config.resetEnabled = resetEnabled.getValue();
        config.startFromEnabled = startFromEnabled.getValue();
        playback.applyTrackerSettings(config);
    }

    public void refreshPlayback() {
        playback.refreshSong(false);
    }

    com.jakewharton.rxrelay3.Relay<Integer> getBarsInput() {
        return barsInput;
    }

    Observable<Integer> getBarLimit() {
        return barLimit.hide();
    }

    com.jakewharton.rxrelay3.Relay<Boolean> getLimitToggle() {
        return limitToggle;
    }

    Observable<Boolean> getLimitEnabled() {
        return limitEnabled.hide();
    }

}
