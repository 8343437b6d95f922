/*
 * Builds the app's streaming AudioTrack and renders one bar of metronome clicks into a 16-bit PCM
 * array. Static fields read the device's native output rate and burst size when the class loads.
 * The singleton sizes each track's buffer from that burst size and keeps the byte count for later
 * reporting. buildClickBuffer combines a song's tempo, time signature, subdivisions and accents
 * with the current note-value pattern. It returns the samples together with the frame and timing
 * counts that players use to place beats.
 */
package com.synotia.playback.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.synotia.MyApplication;
import com.synotia.playback.v2.data.Song;

import java.util.Arrays;

import audio.AudioTrackBuilders;
import wav.TrackLoader;

public class AudioEngine {
    /**
     * Declared before safeSampleRate because static initializers run in text order, and
     * chooseSampleRate reads this value.
     */
    public static final int sampleRate = queryNativeSampleRate();

    public static final int safeSampleRate = chooseSampleRate();

    /**
     * Read through MyApplication's context during class loading, so the app context must exist
     * before AudioEngine is first touched.
     */
    public static final int framesPerBuffer = queryFramesPerBuffer();

    private static AudioEngine instance = new AudioEngine();

    /**
     * Fallback used whenever setPattern gets null or fewer than three values; index 0 is checked
     * for x/2 meters and index 2 for x/8 meters.
     */
    private NoteValue[] defaultPattern = new NoteValue[] { NoteValue.Half, NoteValue.Quarter, NoteValue.DottedQuarter };

    private NoteValue[] pattern;

    /**
     * Set by each createAudioTrack call, and stays 0 until a track has been made.
     */
    private int bufferBytes;

    private TrackLoader format;

    private AudioEngine() {
        pattern = Arrays.copyOf(defaultPattern, 3);
        format = new TrackLoader(MyApplication.getAppContext(), 0);
    }

    public static AudioEngine getInstance() {
        return instance;
    }

    @SuppressLint("WrongConstant")
    private AudioTrack createAudioTrack(TrackLoader config) {
        int minimumBufferSize = AudioTrack.getMinBufferSize(config.getSampleRate(), config.getChannelMask(), config.getEncoding());
        // Rounds the minimum buffer up to a whole number of bursts and then doubles it. The
        // quotient moves to the next even number above it. For example, a 3840-byte minimum with
        // 240 frames gives 3840 / 480 = 8, which becomes 10, so bufferBytes = 10 * 240 * 2 * 2 =
        // 9600; a quotient of 7 becomes 8.
        int multiplier = minimumBufferSize / (framesPerBuffer * Short.BYTES);
        multiplier = (multiplier % 2 == 0) ? multiplier + 2 : multiplier + 1;

        bufferBytes = multiplier * framesPerBuffer * Short.BYTES * 2;
        AudioAttributes.Builder audioAttributesBuilder;

        audioAttributesBuilder = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA);
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setEncoding(config.getEncoding())
                .setSampleRate(config.getSampleRate())
                .setChannelMask(config.getChannelMask())
                .build();
        int apiLevel = Build.VERSION.SDK_INT;
        // The low-latency flag is only set on the attributes below API O; from O on,
        // AudioTrackBuilders.withPerformanceMode is applied to the builder instead.
        if (apiLevel < Build.VERSION_CODES.O) {
            audioAttributesBuilder.setFlags(AudioAttributes.FLAG_LOW_LATENCY);
        }

        AudioAttributes audioAttributes = audioAttributesBuilder.build();

        // On O and later the builder route is used so a performance mode can be applied; earlier
        // releases use the attributes constructor with a newly generated audio session id.
        if (apiLevel >= Build.VERSION_CODES.O) {
            AudioTrack.Builder trackBuilder = new AudioTrack.Builder();
            trackBuilder.setAudioFormat(audioFormat)
                    .setAudioAttributes(audioAttributes)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(bufferBytes);
            AudioTrackBuilders.withPerformanceMode(trackBuilder, AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
            return trackBuilder.build();
        } else {
            return new AudioTrack(audioAttributes,
                    audioFormat, bufferBytes,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
        }
    }

    private static int queryNativeSampleRate() {
        return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
    }

    private static int chooseSampleRate() {
        // Keeps the native rate only when it is one of these three rates; anything else, for
        // example 96000, falls back to 22050.
        switch (sampleRate) {
            case 22050:
            case 44100:
            case 48000:
                return sampleRate;
        }
        return 22050;
    }

    private static int queryFramesPerBuffer() {
        AudioManager am = (AudioManager) MyApplication.getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);
        String s = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        // getProperty returns null when the device does not report a burst size, so 240 frames is
        // assumed; a non-numeric value would throw NumberFormatException during class loading.
        return (s == null)
                ? 240
                : Integer.parseInt(s);
    }

    AudioTrack createTrack() {
        return createAudioTrack(format);
    }

    public ClickBuffer getClickBuffer(TrackLoader config, Song song) {
        return buildClickBuffer(config, song);
    }

    public int getBufferBytes() {
        return bufferBytes;
    }

    public void setPattern(NoteValue[] patternUI) {
        // Copies only the first three values, so later changes to the caller's array do not reach
        // the engine and extra entries are ignored; null or shorter input restores the default.
        if (patternUI != null && patternUI.length >= 3) {
            pattern = Arrays.copyOf(patternUI, 3);
        } else {
            pattern = Arrays.copyOf(defaultPattern, 3);
        }
    }

    private ClickBuffer buildClickBuffer(TrackLoader config, Song song) {
        // accent must have at least beats entries and div must not be empty, since accent[n] is
        // read for every beat and the segment and step math divide by div.length.
        Song.BeatAccent[] accent = song.getAccents();
        int div[] = song.getSubdivisionPattern();
        int beats = song.getTimeSignature().getBeats();
        // Seconds per beat from the song's tempo in BPM, for example 120 gives 0.5 s.
        float duration = 60 / (float) song.getTempo();
        int denominator = song.getTimeSignature().getBeatUnit();
        // Only 2 and 8 as beat units change the click spacing; any other unit keeps one click per
        // tempo beat. For 6/8 at 120 BPM with the default pattern, pattern[2] is DottedQuarter, so
        // 0.5 s becomes about 0.167 s.
        switch (denominator) {
            case 2: {
                if (pattern[0] == NoteValue.Quarter) {
                    duration = 2 * duration;
                }
            }
            break;
            case 8: {
                if (pattern[2] == NoteValue.DottedQuarter) {
                    duration = duration / 3;
                } else if (pattern[2] == NoteValue.Quarter) {
                    duration /= 2;
                }
            }
            break;
        }
        int blockSize = config.getBlockSize();
        // Byte length of one beat, rounded up to a whole block: at 48000 Hz with 2 bytes per
        // sample and 0.5 s this is 48000.
        int bufferSize = (int) (config.getSampleRate() * config.getBytesPerSample() * duration);
        if (bufferSize % blockSize != 0) {
            bufferSize
                    += (blockSize - (bufferSize % blockSize));
        }
        // Each subdivision step gets an equal, block-aligned share; with 48000 bytes and three
        // steps that is 16000 bytes.
        int segmentSize = bufferSize / div.length;
        if (segmentSize % blockSize != 0) {
            segmentSize
                    += (blockSize - segmentSize % blockSize);
        }
        // Converts the step from bytes to 16-bit samples, so 16000 bytes give 8000 samples; output
        // then holds beats times steps of that length, 96000 samples for four beats.
        int stepFrames = segmentSize / 2;
        short[] output = new short[segmentSize * div.length * beats / 2];
        // Prefilling with the silence value keeps every step that gets no click quiet.
        Arrays.fill(output, (short) config.getSilenceValue());

        short[] accentBuffer = config.getAccentSamples();

        short[] buffer = config.getClickSamples();
        short[] altAccentBuffer = config.getAltAccentSamples();
        int minimumLength = Math.min(buffer.length, accentBuffer.length);
        minimumLength = Math.min(minimumLength, altAccentBuffer.length);
        // Bytes of the shortest click sound, capped at one step; it splits the step into the intro
        // and outro counts below.
        int accentLength = Math.min(segmentSize, minimumLength * 2);
        // Each copy is capped at one step so a long sample never spills into the next step's slot.
        int accentSize = Math.min(stepFrames, accentBuffer.length);
        int altAccentSize = Math.min(stepFrames, altAccentBuffer.length);
        int size = Math.min(stepFrames, buffer.length);
        int cursor = 0;
        for (int n = 0; n < beats; n++) {
            for (int i = 0; i < div.length; i++) {
                // Silent beats and subdivision entries equal to 2 leave their step as silence; the
                // cursor still advances so later steps keep their place.
                if (accent[n] != Song.BeatAccent.SILENT && div[i] != 2) {
                    // Only the first step of a beat can use an accent sound; the other steps use
                    // the normal click.
                    if (accent[n] == Song.BeatAccent.ACCENT && i == 0) {
                        System.arraycopy(accentBuffer, 0, output, cursor, accentSize);
                    } else if (accent[n] == Song.BeatAccent.ACCENT_2 && i == 0) {
                        System.arraycopy(altAccentBuffer, 0, output, cursor, altAccentSize);
                    } else {
                        System.arraycopy(buffer, 0, output, cursor, size);
                    }
                }
                cursor += stepFrames;
            }
        }
        ClickBuffer clickBuffer = new ClickBuffer();
        clickBuffer.samples = output;
        // frameCount, framesPerStep and framesPerBeat count 16-bit samples, while introFrames and
        // outroFrames are byte counts divided by the block size.
        clickBuffer.frameCount = clickBuffer.samples.length;
        clickBuffer.introFrames = accentLength / config.getBlockSize();
        clickBuffer.outroFrames = (segmentSize - accentLength) / config.getBlockSize();
        // With the example above, 96000 samples over four beats of three steps give 8000 per step.
        clickBuffer.framesPerStep = clickBuffer.frameCount / (beats * div.length);
        clickBuffer.stepDurationMs = duration * 1000 / div.length;
        clickBuffer.framesPerBeat = clickBuffer.frameCount / beats;
        clickBuffer.beatDurationMs = duration * 1000;
        return clickBuffer;
    }

    /**
     * Inner, non-static class, so each instance is tied to the engine that created it in
     * buildClickBuffer.
     */
    public class ClickBuffer {
        public short[] samples;
        public int frameCount;
        public int introFrames;
        int outroFrames;
        int framesPerStep;
        float stepDurationMs;
        public int framesPerBeat;
        public float beatDurationMs;
    }

    public enum NoteValue {
        Eighth,
        Quarter,
        Half,
        DottedQuarter
    }
}
