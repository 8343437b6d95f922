package com.synotia.playback.v2;

import com.synotia.MyApplication;
import com.synotia.playback.v2.data.Song;

import audio.AudioChunk;
import wav.TrackLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Producer thread that fills the output queue with click audio chunks and tracks beat, bar and
 * second counters. Shared state changed by the control methods is guarded by lock, and the dirty
 * flag makes the next chunk reload the song.
 */
public class PlaybackWorker extends Thread {


    private static final String TAG = PlaybackWorker.class.getSimpleName();

    /**
     * Event kinds kept in the schedule. Their list order matters: index 2 is always the LED event
     * and index 3 is always the SECOND event.
     */
    enum EventType {
        LED_CHUNK,
        LED,
        SECOND
    }

    private static class ScheduledEvent {

        final EventType type;
        /**
         * Sample position at which the event is next due. It is moved forward in place after it
         * fires.
         */
        int time;

        ScheduledEvent(EventType type, int time) {
            this.type = type;
            this.time = time;
        }

        @Override
        public String toString() {
            return "(type = " + type + ", time = " + time + ")";
        }

    }

    private BlockingQueue<AudioChunk> output;

    private int soundSet = 0;
    private int loadedSoundSet = 0;
    private TrackLoader trackLoader;

    private short[] samples = null;
    private int lastPosition = 0;
    private int samplesPerBeat = 0;
    private int previousSamplesPerBeat = 0;
    private int beatsPerBar = 0;

    private AudioEngine.ClickBuffer currentBlock = null;
    private AudioEngine.ClickBuffer previousBlock = null;

    private int mutedBars = 0;
    private int unmutedBars = 0;

    private int samplesPerSecond = AudioEngine.sampleRate;

    private Song song;
    private int beatIndex;

    private Song.CountMode trackerMode;

    private int barsLimit;
    private int secondsLimit;

    private boolean stopAtEnd;

    private boolean wasCounting;
    private Song.CountMode automatorMode;
    private int barsPerStep;
    private int secondsPerStep;

    // Track current position, bars, and seconds - for limit/count detection
    private int position;
    private int trackerBars;
    private int automatorSeconds;
    private final int chunkSamples;
    /**
     * Holds the two LED_CHUNK events, then the LED event, then the SECOND event. nextChunk reads
     * events.get(2) and events.get(3) by index, so this order must not change.
     */
    private List<ScheduledEvent> events = new ArrayList<>(4);
    private int cycleCount;
    private int automatorBars;
    private int trackerSeconds;

    private final Object lock;

    private final int modeNormal;
    private final int modeAlternate;

    private volatile boolean dirty;

    private int outputMode = 1;

    PlaybackWorker(BlockingQueue<AudioChunk> output) {
        lock = new Object();

        modeNormal = 1;
        modeAlternate = 2;

        this.output = output;
        // Smallest whole number of buffers longer than 2000 frames
        int framesPerBuffer = AudioEngine.framesPerBuffer;
        // With 256 frames per buffer, 2000 / 256 + 1 = 8 buffers, so a chunk is 2048 samples.
        chunkSamples = framesPerBuffer * (2000 / framesPerBuffer + 1);

        running = true;
        paused = true;
        cleared = false;
        counting = true;
        autoAdvance = false;

        silence = new short[chunkSamples];
        Arrays.fill(silence, (short) 0);

        // The thread starts paused, so no chunks are produced until play() clears the paused flag.
        start();
    }

    /**
     * Moves to the next tempo step at a count boundary, but only if the previous chunk was
     * produced while counting. The old block and the old beat length are kept for the LED rebase.
     */
    private void reloadBlock() {
        if (wasCounting) {
            // Raises the tempo by the step size. setTempo clamps the result to 10..400.
            song.setTempo(song.getTempo() + song.getTempoStep());
            previousBlock = currentBlock;

            currentBlock = AudioEngine.getInstance().getClickBuffer(trackLoader, song);
            samples = currentBlock.samples;
            previousSamplesPerBeat = samplesPerBeat;
            samplesPerBeat = (currentBlock.frameCount / beatsPerBar);
        }
    }

    /**
     * Builds one chunk. The chunk runs from the current position to the nearest pending event, so
     * each event lands exactly on a chunk boundary.
     */
    private AudioChunk nextChunk() {
        AudioChunk chunk = new AudioChunk();

        synchronized (lock) {

            // Applies a new song or a resume under the lock, so play() cannot swap the song
            // halfway through this step.
            if (dirty) {

                if (soundSet != loadedSoundSet || trackLoader == null) {
                    loadedSoundSet = soundSet; // Cache the sound set
                    trackLoader = new TrackLoader(MyApplication.getAppContext(), loadedSoundSet);
                }

                loadSong();

                // An empty schedule means run() has just cleared the queue. Counters and position
                // restart from zero, and beatIndex -1 makes the first LED event produce beat 0.
                if (events.size() == 0) {
                    beatIndex = -1;
                    lastPosition = 0;
                    position = 0;

                    events.add(new ScheduledEvent(EventType.LED_CHUNK, 0));
                    events.add(new ScheduledEvent(EventType.LED_CHUNK, chunkSamples));
                    events.add(new ScheduledEvent(EventType.LED, 0));
                    events.add(new ScheduledEvent(EventType.SECOND, samplesPerSecond));

                    automatorBars = 0;
                    automatorSeconds = 0;
                    cycleCount = 0;
                } else {
                    // Make sure the SECOND count is moved forward
                    if (automatorMode == Song.CountMode.TIME || trackerMode == Song.CountMode.TIME) {
                        // Moves the next SECOND event to the first multiple of a second at or
                        // after position, so a resume never fires a stale second event.
                        int secondsTime = events.get(3).time;
                        while (secondsTime < position) { secondsTime += samplesPerSecond; }
                        events.get(3).time = secondsTime;
                    }

                    // Rebase the LED event if it hasn't been played yet
                    if (events.get(2).time > position) {

                        // Offset into the beat that was sounding under the old tempo. It is split
                        // into whole steps and leftover samples of the old block.
                        int offsetInPreviousBeat = position - lastPosition;
                        offsetInPreviousBeat %= previousSamplesPerBeat;

                        int previousStep = offsetInPreviousBeat / previousBlock.framesPerStep;
                        int previousSamples = offsetInPreviousBeat % previousBlock.framesPerStep;

                        int stepsPerBeat = (currentBlock.framesPerBeat / currentBlock.framesPerStep);

                        // Keeps the same step within the beat under the new block. The step index
                        // is capped at the new steps per beat minus one, and the leftover samples
                        // at one step, so the next LED lands within the new beat length.
                        lastPosition = position - (
                                (previousStep >= stepsPerBeat ? stepsPerBeat - 1 : previousStep) * currentBlock.framesPerStep +
                                        (previousSamples > currentBlock.framesPerStep ? currentBlock.framesPerStep : previousSamples));

                        events.get(2).time = lastPosition + samplesPerBeat;
                    }

                }

                dirty = false;
            }

            if (counting) {

                switch (automatorMode) {
                    case BARS:
                        // The tempo step on a bar count happens only on a beat boundary, so the new
                        // block starts on a beat.
                        if (events.get(2).time == position &&
                                automatorBars == barsPerStep) {
                            automatorBars = 0;
                            reloadBlock();
                            chunk.tempoChanged = true;
                            chunk.tempo = song.getTempo();
                        }
                        break;
                    case TIME:
                        if (events.get(3).time == position &&
                                automatorSeconds == secondsPerStep) {
                            automatorSeconds = 0;
                            reloadBlock();

                            if (events.get(2).time > position) {

                                events.get(2).time = lastPosition + samplesPerBeat;

                                // If the rebased beat would fall before position, both the beat
                                // start and the event are shifted forward by the gap. This keeps
                                // the next copy length from going negative.
                                if (events.get(2).time < position) {
                                    int diff = position - events.get(2).time;
                                    lastPosition += diff;
                                    events.get(2).time += diff;
                                }

                            }

                            chunk.tempoChanged = true;
                            chunk.tempo = song.getTempo();
                        }
                        break;
                }

                switch (trackerMode) {

                    case BARS:
                        // A bar is counted on its last beat. The run finishes when trackerBars,
                        // which play() may have seeded with a starting value, reaches barsLimit.
                        if (events.get(2).time == position &&
                                beatIndex == beatsPerBar - 1) {
                            trackerBars++;

                            if (trackerBars == barsLimit) {
                                chunk.finished = true;
                                chunk.stopAtEnd = stopAtEnd;
                            } else {
                                chunk.barTick = 1;
                            }
                        }
                        break;

                    case TIME:
                        if (events.get(3).time == position) {
                            trackerSeconds++;

                            if (trackerSeconds == secondsLimit) {
                                chunk.finished = true;
                                chunk.stopAtEnd = stopAtEnd;
                            } else {
                                chunk.secondTick = 1;
                            }
                        }
                        break;
                }

            }

        }

        wasCounting = counting;

        // With no muted bars, output always stays normal.
        if (mutedBars == 0) {
            cycleCount = 1;
            outputMode = modeNormal;
        }

        // Handle the events that are due
        for (ScheduledEvent event : events) {
            // Events later than position are skipped. More than one event can fire in the same
            // chunk.
            if (event.time > position) { continue; }

            switch (event.type) {
                case LED_CHUNK:
                    // Each LED_CHUNK event moves two chunks ahead. With two of them offset by one
                    // chunk, a boundary comes up every chunkSamples.
                    event.time += chunkSamples * 2;
                    break;
                case LED:
                    emitBeat(chunk, event);
                    break;
                case SECOND:
                    if (wasCounting) {
                        event.time += samplesPerSecond;
                        if (automatorMode == Song.CountMode.TIME) { automatorSeconds++; }
                    }
                    break;
            }
        }

        // Offset of the current position inside the click samples
        int offsetInBeat = position - lastPosition;
        // Example: with samplesPerBeat 22050, a position 30000 past the last beat wraps to an
        // offset of 7950.
        offsetInBeat %= samplesPerBeat;

        // Index into the samples of one bar: the whole beats so far plus the offset inside the
        // current beat.
        int start = beatIndex * samplesPerBeat + offsetInBeat;
        int end = Integer.MAX_VALUE;

        for (ScheduledEvent event : events) {
            if (event.time > position && end > event.time) { end = event.time; }
        }

        // Copy up to the next scheduled event
        end = (end - position) + start;

        if (!chunk.finished) {

            // If a copy throws, chunk.samples stays unset, but position still advances past the
            // span.
            try {

                // The alternate mode outputs silence
                if (outputMode == modeAlternate) {
                    chunk.samples = Arrays.copyOfRange(silence, 0, end - start);
                } else {
                    chunk.samples = Arrays.copyOfRange(samples, start, end);
                }

            } catch (ArrayIndexOutOfBoundsException e) { // ignore
            } catch (IllegalArgumentException e) { // ignore
            } catch (NullPointerException e) { // ignore
            }

            position += (end - start);

        }

        chunk.silent = (outputMode == modeAlternate);
        // currentBlock has to be set by then, which loadSong does on the first dirty pass.
        chunk.beatDurationMs = (int) currentBlock.beatDurationMs;

        return chunk;
    }

    /**
     * Fires the LED event: it advances the beat within the bar, cycles between normal and silent
     * output on bar starts, and schedules the next beat one beat later.
     */
    private void emitBeat(AudioChunk chunk, ScheduledEvent event) {
        lastPosition = event.time;
        beatIndex = (beatIndex + 1) % beatsPerBar;
        chunk.beatIndex = beatIndex;
        chunk.beatTime = event.time;

        if (beatIndex == 0) {
            // A bar start counts toward the cycle. After unmutedBars bars of normal output the
            // worker switches to silent output, and after mutedBars silent bars it switches
            // back.
            if (mutedBars > 0) {
                cycleCount++;

                if (outputMode == modeNormal) {
                    if (cycleCount > unmutedBars) {
                        outputMode = modeAlternate;
                        cycleCount = 1;
                    }
                } else {
                    if (cycleCount > mutedBars) {
                        outputMode = modeNormal;
                        cycleCount = 1;
                    }
                }
            }

        }
        if (beatIndex == beatsPerBar - 1) {
            if (wasCounting && automatorMode == Song.CountMode.BARS) {
                automatorBars++;
            }

        }

        event.time = lastPosition + samplesPerBeat;
    }

    private volatile boolean running;
    private volatile boolean paused;

    /**
     * Caller must hold lock. This loads the click block for the current song and copies its count
     * and limit settings. The previous block and beat length are kept for the LED rebase.
     */
    private void loadSong() {
        previousBlock = currentBlock;
        currentBlock = AudioEngine.getInstance().getClickBuffer(trackLoader, song);
        samples = currentBlock.samples;
        beatsPerBar = song.getTimeSignature().getBeats();
        previousSamplesPerBeat = samplesPerBeat;
        samplesPerBeat = (currentBlock.frameCount / beatsPerBar);

        automatorMode = song.getAutomatorMode();
        trackerMode = song.getTrackerMode();

        // Limits apply only when the tracker limit is on together with either stop at end or auto-advance.
        // Otherwise they are zero and a BARS or TIME end can never match.
        if (song.isTrackerLimitOn() && (song.isTrackerStopAtEnd() || autoAdvance)) {
            barsLimit = song.getBarsLimit();
            secondsLimit = song.getSecondsLimit();
        } else {
            barsLimit = 0;
            secondsLimit = 0;
        }
        stopAtEnd = song.isTrackerStopAtEnd();

        barsPerStep = 0;
        secondsPerStep = 0;

        switch (song.getAutomatorMode()) {
            case BARS:
                barsPerStep = song.getBarCount();
                break;
            case TIME:
                secondsPerStep = song.getTimeCount();
                break;
        }

        mutedBars = song.getMutedBars();
        unmutedBars = song.getUnmutedBars();
    }

    private volatile boolean cleared;
    private volatile boolean counting;

    void setCounting(boolean counting) {
        synchronized (lock) {

            // Only the switch from not counting to counting marks the state dirty, which resyncs the
            // schedule to the current position.
            if (!this.counting && counting) {
                dirty = true;
            }

            this.counting = counting;
        }
    }

    /**
     * Takes a copy of the song, so later changes by the caller have no effect. The start count seeds
     * the tracker counter that matches the song's tracker mode.
     */
    void play(Song song, int soundSet, int trackerStartCount, boolean counting, boolean autoAdvance) {
        synchronized (lock) {
            this.song = new Song(song);
            this.soundSet = soundSet;
            this.counting = counting;
            this.autoAdvance = autoAdvance;

            switch (this.song.getTrackerMode()) {

                case BARS:
                    trackerBars = trackerStartCount;
                    break;
                case TIME:
                    trackerSeconds = trackerStartCount;
                    break;
            }

            dirty = true;
        }

        paused = false;
    }

    private volatile boolean autoAdvance;
    private short[] silence;

    void shutdown() {
        running = false;
    }

    /**
     * Stops production and has run() clear the queue and the schedule, so the next play starts
     * from position zero.
     */
    void pause() {
        paused = true;
        cleared = false;
    }

    @Override
    public void run() {

        while (running) {

            // The clear happens on this thread, so the schedule is never emptied while nextChunk
            // is iterating it.
            if (!cleared) {
                output.clear();
                events.clear();
                cleared = true;
            }

            if (!paused) {

                try {
                    AudioChunk chunk = nextChunk();
                    output.put(chunk);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
