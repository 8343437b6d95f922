/*
 * Drives PlaybackWorker directly through its output queue and checks where beats, tempo changes,
 * bar and second ticks, silence and the end fall. take consumes chunks, keeps a running frame
 * count and logs each event as "kind@frame", and the tests compare these with frame numbers worked
 * out from the tempo. At 120 bpm a 500 ms beat is 22050 frames, so the output runs at 44100 frames
 * a second.
 */
package com.synotia.playback.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synotia.MyApplication;
import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.TimeSignature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import audio.AudioChunk;
import wav.TrackLoader;

@RunWith(RobolectricTestRunner.class)
public class PlaybackWorkerTest {
    /**
     * With room for only two chunks, the worker cannot run far ahead of what a test has taken.
     */
    private final BlockingQueue<AudioChunk> queue = new LinkedBlockingQueue<>(2);
    private final PlaybackWorker worker = new PlaybackWorker(queue);
    // The frame each taken chunk starts at, and "kind@frame" for what the chunks carry.
    private int frames;
    private final List<String> events = new ArrayList<>();
    private boolean silent;

    @After
    public void shutDown() {
        worker.shutdown();
        queue.clear();
    }

    private static Song song(int bpm, String meter) {
        return new Song("s", bpm, TimeSignature.parse(meter), 0, null, Song.CountMode.OFF, 0, 2, 2, 0, 1,
                Song.CountMode.OFF, false, 2, 2, false, false);
    }

    /** Takes chunks until the given frame or a finished chunk; returns the first chunk's samples. */
    private short[] take(int until) throws InterruptedException {
        short[] first = null;
        // The loop stops at the first chunk that reaches until, so frames can end up past it; a
        // finished chunk ends the loop whatever until is, which lets Integer.MAX_VALUE mean "to
        // the end".
        while (frames < until) {
            AudioChunk chunk = queue.take();
            if (chunk.finished) {
                events.add("end" + (chunk.stopAtEnd ? "+stopAtEnd" : "") + "@" + frames);
                break;
            }
            if (chunk.beatIndex != -1) {
                // Each beat's time must equal the frames taken before its chunk, so a beat always
                // starts a chunk.
                assertEquals(frames, chunk.beatTime);
                events.add("beat" + chunk.beatIndex + "/" + chunk.beatDurationMs + "@" + frames);
            }
            if (chunk.tempoChanged) events.add("bpm" + chunk.tempo + "@" + frames);
            if (chunk.barTick > 0) events.add("bar@" + frames);
            if (chunk.secondTick > 0) events.add("second@" + frames);
            // Only changes are logged, and silent starts false, so sound is what the log assumes
            // at the start.
            if (chunk.silent != silent) events.add((chunk.silent ? "silent@" : "sound@") + frames);
            silent = chunk.silent;
            if (first == null) first = chunk.samples;
            frames += chunk.samples.length;
        }
        return first;
    }

    private List<String> only(String prefix) {
        List<String> found = new ArrayList<>();
        for (String event : events) if (event.startsWith(prefix)) found.add(event);
        return found;
    }

    @Test
    public void playsABeatEvery22050FramesAt120Bpm() throws Exception {
        worker.play(song(120, "4/4"), 0, 0, true, false);
        // 88201 forces the chunk starting at 88200 to be taken, so the fifth beat, beat 0 of the
        // second bar, is seen.
        take(88201);
        assertEquals(Arrays.asList("beat0/500@0", "beat1/500@22050", "beat2/500@44100", "beat3/500@66150",
                "beat0/500@88200"), events);
    }

    @Test
    public void updatesTheTempoWhilePlayingWithoutAGap() throws Exception {
        worker.play(song(120, "4/4"), 0, 0, true, false);
        take(22051);
        // After beat 1 the tempo changes to 144 bpm, so a beat becomes 44100 × 60 / 144 = 18375
        // frames, or 416 ms truncated. Beat 2 then falls at 22050 + 18375 = 40425, with no gap and
        // no restart of the count.
        worker.play(song(144, "4/4"), 0, 0, true, false);
        take(60000);
        assertEquals(Arrays.asList("beat0/500@0", "beat1/500@22050", "beat2/416@40425", "beat3/416@58800"),
                events);
    }

    @Test
    public void endsAtTheTrackerBarLimit() throws Exception {
        Song song = song(120, "4/4");
        song.setTrackerMode(Song.CountMode.BARS);
        song.setTrackerLimitOn(true);
        song.setTrackerStopAtEnd(true);
        worker.play(song, 0, 0, true, false);
        take(Integer.MAX_VALUE);
        // A 4/4 bar is 4 × 22050 = 88200 frames: one bar tick comes at the first bar line, and the
        // end, flagged to stop, comes after two bars at 176400.
        assertEquals(Arrays.asList("bar@88200"), only("bar"));
        assertEquals(Arrays.asList("end+stopAtEnd@176400"), only("end"));
    }

    @Test
    public void stepsTheTempoEveryTwoBars() throws Exception {
        Song song = song(100, "4/4");
        song.setAutomatorMode(Song.CountMode.BARS);
        song.setTempoStep(5);
        worker.play(song, 0, 0, true, false);
        // The first step to 105 lands after two bars, 8 beats × 26460 = 211680 frames.
        take(250000);
        // 100 bpm: 26460 frames a beat, 105 bpm: 25200.
        assertEquals(Arrays.asList("bpm105@211680"), only("bpm"));
    }

    @Test
    public void stepsTheTempoEveryTwoBarsOfOneBeat() throws Exception {
        Song song = song(100, "1/4");
        song.setAutomatorMode(Song.CountMode.BARS);
        song.setTempoStep(5);
        worker.play(song, 0, 0, true, false);
        // Two bars of one beat are 2 × 26460 = 52920 frames.
        take(60000);
        assertEquals(Arrays.asList("bpm105@52920"), only("bpm"));
    }

    @Test
    public void ticksTrackerSecondsOnlyWhileCounting() throws Exception {
        Song song = song(120, "4/4");
        song.setTrackerMode(Song.CountMode.TIME);
        worker.play(song, 0, 0, true, false);
        take(50000);
        // Counting goes off after frame 50000 and back on after 140000. The expected list keeps
        // the whole seconds at 44100 and 176400 but not 88200 or 132300, which lie in between.
        worker.setCounting(false);
        take(140000);
        worker.setCounting(true);
        take(180000);
        assertEquals(Arrays.asList("second@44100", "second@176400"), only("second"));
    }

    @Test
    public void silencesTheCoachModeBars() throws Exception {
        Song song = song(120, "4/4");
        song.setUnmutedBars(2);
        song.setMutedBars(1);
        worker.play(song, 0, 0, true, false);
        // Bars are 88200 frames: two sounding bars, one silent bar from 176400, sound again at
        // 264600, then silence after two more bars at 441000. The prefix "s" also matches
        // "second", which this song does not tick.
        take(441001);
        assertEquals(Arrays.asList("silent@176400", "sound@264600", "silent@441000"), only("s"));
    }

    @Test
    public void bpmNoteValueSetsTheEighthMeterBeat() {
        AudioEngine engine = AudioEngine.getInstance();
        TrackLoader clicks = new TrackLoader(MyApplication.getAppContext(), 0);
        AudioEngine.ClickBuffer dotted = engine.getClickBuffer(clicks, song(120, "6/8"));
        engine.setPattern(new AudioEngine.NoteValue[] {
                AudioEngine.NoteValue.Half, AudioEngine.NoteValue.Quarter, AudioEngine.NoteValue.Eighth});
        AudioEngine.ClickBuffer eighth = engine.getClickBuffer(clicks, song(120, "6/8"));
        // AudioEngine is a single shared instance, so the pattern is put back to null before the
        // assertions.
        engine.setPattern(null);
        // By default 120 bpm counts dotted quarters in 6/8, so an eighth is a third of 500 ms, 166
        // ms truncated, and a bar of six eighths is 6 × 7350 = 44100 frames. With the pattern set,
        // the eighth gets the whole 500 ms and the bar is 6 × 22050 = 132300 frames.
        assertEquals(166, (int) dotted.beatDurationMs);
        assertEquals(44100, dotted.frameCount);
        assertEquals(500, (int) eighth.beatDurationMs);
        assertEquals(132300, eighth.frameCount);
    }

    @Test
    public void soundSetChoiceChangesTheClicks() throws Exception {
        worker.play(song(120, "4/4"), 0, 0, true, false);
        short[] set0 = take(1);
        BlockingQueue<AudioChunk> other = new LinkedBlockingQueue<>(2);
        PlaybackWorker eleven = new PlaybackWorker(other);
        // Plays the same song on a second worker with its own queue; only the second play argument
        // differs, 11 instead of 0.
        eleven.play(song(120, "4/4"), 11, 0, true, false);
        short[] set11 = other.take().samples;
        eleven.shutdown();
        other.clear();
        assertEquals(set0.length, set11.length);
        assertTrue(set0[100] != 0 && set11[100] != 0);
        // Both first chunks have the same length and sound at sample 100, but their opening 1000
        // samples differ.
        assertFalse(Arrays.equals(Arrays.copyOf(set0, 1000), Arrays.copyOf(set11, 1000)));
    }
}
