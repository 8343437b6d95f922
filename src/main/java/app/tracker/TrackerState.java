package app.tracker;

import com.synotia.MyApplication;
import com.synotia.playback.v2.PlaybackRelays;
import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.SongInfo;

import d7.a_2;

import f7.d_2;

import app.setlist.ui2.PlaybackService;
import player.PlaybackStatus;

import tracking.PlaybackConfig;
import tracking.Segment;

import x6.b_2;
import x6.c_2;

public class TrackerState {
    private static TrackerState instance;

    private boolean ready;

    private boolean active;

    private b_2<Integer> barCount = b_2.E(0);
    private b_2<Integer> timeCount = b_2.E(0);
    private b_2<Boolean> pendingStart = b_2.E(false);

    private b_2<Boolean> limitEnabled = b_2.D();
    private b_2<Boolean> stopEnabled = b_2.D();
    private b_2<Boolean> resetEnabled = b_2.D();
    private b_2<Boolean> startFromEnabled = b_2.D();
    private b_2<Integer> barLimit = b_2.D();
    private b_2<Integer> minutes = b_2.D();
    private b_2<Integer> seconds = b_2.D();
    private b_2<Song.CountMode> mode = b_2.D();
    private b_2<Segment> segment = b_2.D();

    private c_2<Boolean> stopToggle = c_2.D();
    private c_2<Boolean> limitToggle = c_2.D();
    private c_2<Boolean> resetToggle = c_2.D();
    private c_2<Boolean> startFromToggle = c_2.D();

    private c_2<Integer> barsInput = c_2.D();
    private c_2<Integer> minutesInput = c_2.D();
    private c_2<Integer> secondsInput = c_2.D();
    private c_2<Song.CountMode> modeInput = c_2.D();

    private c_2<Object> resetRequest = c_2.D();

    private final PlaybackService playback;

    private a_2 subscriptions;

    private TrackerState(PlaybackService playback) {
        this.playback = playback;
        subscriptions = new a_2();
        ready = true;
        active = true;

        // The playback status feeds every setting relay, so later inputs are only passed on when
        // they differ from those values.
        subscriptions.d(this.playback.statusChanges()
                .r(this::updateFromStatus));

        subscriptions.d(this.playback.startFromChanges()
                .r(startFromEnabled));

        // The segment is rebuilt whenever any of these six inputs emits.
        subscriptions.d(z6.b_2
                .h(mode, limitEnabled, barCount, timeCount, barLimit, startFromEnabled, this::computeSegment)
                .r(segment));

        subscriptions.d(modeInput
                .k(this::isModeChanged)
                .r(mode));

        subscriptions.d(stopToggle
                .k(this::isStopChanged)
                .r(stopEnabled));

        subscriptions.d(resetToggle
                .k(this::isResetChanged)
                .r(resetEnabled));

        subscriptions.d(startFromToggle
                .k(this::isStartFromChanged)
                .r(startFromEnabled));

        // The clamp reads the latest bar count and limit state at the moment the new limit
        // arrives.
        subscriptions.d(barsInput
                .k(this::isBarLimitChanged)
                .y(barCount, limitEnabled, this::clampBarCount)
                .r(barLimit));

        subscriptions.d(limitToggle
                .k(this::isLimitChanged)
                .n(this::onLimitToggled)
                .r(limitEnabled));

        // Minutes and seconds inputs update their relays inside the handler; the subscription only
        // runs the side effects.
        subscriptions.d(minutesInput
                .k(this::isMinutesChanged)
                .z(seconds, timeCount, limitEnabled, this::onMinutesChanged)
                .q());

        subscriptions.d(secondsInput
                .k(this::isSecondsChanged)
                .z(minutes, timeCount, limitEnabled, this::onSecondsChanged)
                .q());

        subscriptions.d(
                PlaybackRelays.counterRelay.observe()
                        .A(barCount, limitEnabled, barLimit, resetEnabled, TrackerState::nextBar)
                        .r(value -> setBarCount(value)));

        // Each tempo tick is turned into the current total seconds before the elapsed time is
        // advanced.
        subscriptions.d(
                PlaybackRelays.tempoRelay.observe()
                        .y(minutes, seconds, TrackerState::toSeconds)
                        .z(timeCount, limitEnabled, resetEnabled, TrackerState::nextTime)
                        .r(value -> setTimeCount(value)));

        subscriptions.d(
                PlaybackRelays.trackChangesRelay.observe()
                        .r(this::onStartFromChanged));

        subscriptions.d(
                resetRequest.r(request -> onReset(playback, request)));
    }

    private void updateFromStatus(PlaybackStatus status) {
        if (status.reset) {
            setBarCount(0);
            setTimeCount(0);
        }
        SongInfo info = status.info;
        limitEnabled.accept(info.isLimitEnabled());
        stopEnabled.accept(info.isStopEnabled());
        resetEnabled.accept(info.isResetEnabled());
        barLimit.accept(info.getBarLimit());
        minutes.accept(info.getTotalSeconds() / 60);
        seconds.accept(info.getTotalSeconds() % 60);
        mode.accept(info.getCountMode());
    }

    private Segment computeSegment(Song.CountMode mode, Boolean limitOn, Integer barCount, Integer timeCount, Integer barLimit, Boolean startFrom) {
        int value;
        int limit;
        boolean running = true;
        // Mode must be set before a segment is built; a null mode fails here rather than reaching
        // the default branch.
        switch (mode) {
            case BARS:
                // A limit of 0 in the segment means the bar count runs without a limit.
                limit = limitOn ? barLimit : 0;
                value = barCount;
                if (startFrom) {
                    // With start-from on, the shown bar is one past the count, e.g. count 3 shows
                    // 4, but never more than the limit.
                    value++;
                    // never step past the bar limit
                    if (limit > 0 && value > limit) {
                        value = limit;
                    }
                }
                // Only the TIME segment is marked running; BARS and OFF always report false.
                running = false;
                break;
            case TIME:
                int total = this.minutes.F() * 60 + seconds.F();
                limit = limitOn ? total : 0;
                // with the limit on, the time counts down from the total
                value = limitOn ? total - timeCount : timeCount;
                break;
            default:
                // Modes other than BARS and TIME produce -1 for value and limit.
                value = -1;
                limit = -1;
                running = false;
        }

        // The start flag is one-shot: it is read and cleared here, so only the next segment after
        // a start-from change carries it.
        boolean start = pendingStart.F();
        pendingStart.accept(false);
        return new Segment(value, limit, running, start);
    }

    private boolean isMinutesChanged(Integer minutes) {
        // These change checks compare boxed values with != and stop an input that matches the
        // stored value from being written back again.
        return minutes != this.minutes.F();
    }

    private Integer onMinutesChanged(Integer minutes, Integer seconds, Integer timeCount, Boolean limitOn) {
        this.minutes.accept(minutes);
        int total = minutes * 60 + seconds;
        if (limitOn) {
            // The remaining time shown in the current segment is kept fixed by moving the elapsed
            // count; a new total below it clamps elapsed to 0.
            int start = this.segment.F().start;
            if (total < start) {
                setTimeCount(0);
            } else {
                setTimeCount(total - start);
            }
        }
        return minutes;
    }

    private boolean isSecondsChanged(Integer seconds) {
        return seconds != this.seconds.F();
    }

    private Integer onSecondsChanged(Integer seconds, Integer minutes, Integer timeCount, Boolean limitOn) {
        this.seconds.accept(seconds);
        int total = minutes * 60 + seconds;
        if (limitOn) {
            int start = this.segment.F().start;
            if (total < start) {
                setTimeCount(0);
            } else {
                setTimeCount(total - start);
            }
        }
        return seconds;
    }

    /**
     * With the limit on, the count stops at max, or wraps to 0 on reaching it when reset is on,
     * e.g. max 4 gives 1,2,3,0. Without the limit it grows with no bound.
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

    /**
     * The tick value is ignored; only the current minutes and seconds matter.
     */
    private static Integer toSeconds(Integer tick, Integer minutes, Integer seconds) {
        return minutes * 60 + seconds;
    }

    /**
     * Same rule as nextBar, applied to seconds against the total duration.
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

    private void onStartFromChanged(Boolean startFrom) {
        boolean on = limitEnabled.F();
        boolean reset = resetEnabled.F();
        ready = true;
        active = true;
        switch (mode.F()) {
            case TIME:
                int fwd = timeCount.F();
                int rev = minutes.F() * 60 + seconds.F();
                pendingStart.accept(startFrom);
                // Turning start-from on jumps to the end (full duration or bar limit); with reset
                // and limit both on it goes to 0 instead.
                int value = startFrom ? rev : fwd;
                setTimeCount(startFrom && reset && on ? 0 : value);
                break;
            case BARS:
                int up = barCount.F();
                int down = barLimit.F();
                pendingStart.accept(startFrom);
                int current = startFrom ? down : up;
                setBarCount(startFrom && reset && on ? 0 : current);
        }
    }

    /**
     * Mode OFF leaves both counts unchanged.
     */
    private void onReset(PlaybackService playback, Object request) {
        switch (mode.F()) {
            case BARS:
                barCount.accept(0);
                playback.resetBars(0);
                break;
            case TIME:
                timeCount.accept(0);
                playback.resetTime(0);
                break;
        }
    }

    private boolean isModeChanged(Song.CountMode mode) {
        return mode != this.mode.F();
    }

    private boolean isStopChanged(Boolean stopState) {
        return stopState != stopEnabled.F();
    }

    private boolean isResetChanged(Boolean resetState) {
        return resetState != resetEnabled.F();
    }

    private boolean isStartFromChanged(Boolean startFrom) {
        return startFrom != startFromEnabled.F();
    }

    private boolean isBarLimitChanged(Integer limit) {
        return limit != this.barLimit.F();
    }

    /**
     * Runs when the bar limit changes; the elapsed count is pulled down to the new limit only
     * while the limit is on. The limit itself passes on unchanged.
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
        return limitOn != limitEnabled.F();
    }

    /**
     * Turning the limit on clamps the elapsed count to the current bar limit or total seconds;
     * turning it off keeps the count.
     */
    private Boolean onLimitToggled(Boolean limit) {
        if (limit) {
            if (mode.F() == Song.CountMode.BARS) {
                int limitVal = barLimit.F();
                int barVal = barCount.F();
                if (barVal > limitVal) {
                    setBarCount(limitVal);
                }
            } else if (mode.F() == Song.CountMode.TIME) {
                int limitVal = minutes.F() * 60 + seconds.F();
                int timeVal = timeCount.F();
                if (timeVal > limitVal) {
                    setTimeCount(limitVal);
                }
            }
        }
        return limit;
    }

    /**
     * The local relay and the playback service are updated together so both hold the same count.
     */
    private void setBarCount(int barsElapsed) {
        barCount.accept(barsElapsed);
        playback.setBarCount(barsElapsed);
    }

    private void setTimeCount(int secondsElapsed) {
        timeCount.accept(secondsElapsed);
        playback.setTimeCount(secondsElapsed);
    }

    /**
     * Lazy, unsynchronised singleton; the first call must come after the application has its
     * playback service.
     */
    public static TrackerState getInstance() {
        if (instance == null) {
            PlaybackService playback = MyApplication.getInstance().getPlaybackService();
            instance = new TrackerState(playback);
        }
        return instance;
    }

    d_2<Boolean> getResetToggle() {
        return resetToggle;
    }

    z6.b_2<Boolean> getResetEnabled() {
        return resetEnabled.m();
    }

    d_2<Song.CountMode> getModeInput() {
        return modeInput;
    }

    public z6.b_2<Song.CountMode> getMode() {
        return mode.m();
    }

    d_2<Boolean> getStartFromToggle() {
        return startFromToggle;
    }

    z6.b_2<Boolean> getStartFromEnabled() {
        return startFromEnabled.m();
    }

    d_2<Boolean> getStopToggle() {
        return stopToggle;
    }

    z6.b_2<Boolean> getStopEnabled() {
        return stopEnabled.m();
    }

    d_2<Integer> getMinutesInput() {
        return minutesInput;
    }

    z6.b_2<Integer> getMinutes() {
        return minutes.m();
    }

    d_2<Integer> getSecondsInput() {
        return secondsInput;
    }

    z6.b_2<Integer> getSeconds() {
        return seconds.m();
    }

    z6.b_2<Segment> getSegment() {
        return segment.m();
    }

    d_2<Object> getResetRequest() {
        return resetRequest;
    }

    /**
     * Total time is stored as seconds, e.g. 2 min 5 s is saved as 125.
     */
    public void saveState() {
        PlaybackConfig config = new PlaybackConfig();
        config.mode = mode.F();
        config.barLimit = barLimit.F();
        config.barCount = barCount.F();
        config.totalSeconds = minutes.F() * 60 + seconds.F();
        config.limitEnabled = limitEnabled.F();
        config.stopEnabled = stopEnabled.F();
        config.resetEnabled = resetEnabled.F();
        config.startFromEnabled = startFromEnabled.F();
        playback.applyConfig(config);
    }

    public void refreshPlayback() {
        playback.refresh();
    }

    d_2<Integer> getBarsInput() {
        return barsInput;
    }

    z6.b_2<Integer> getBarLimit() {
        return barLimit.m();
    }

    d_2<Boolean> getLimitToggle() {
        return limitToggle;
    }

    z6.b_2<Boolean> getLimitEnabled() {
        return limitEnabled.m();
    }

}
