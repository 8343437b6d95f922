/*
 * Measures how small an AudioTrack buffer the device can run without underruns, on API 24 and
 * above and only when the settings enable the probe. Each start call launches a background task
 * that opens a low-latency streaming track in the format of a loaded sound file and writes blocks
 * of silence to it. The task halves the buffer until an underrun appears, then grows it one burst
 * at a time until a write adds no new underrun. Burst size and native rate are read from static
 * fields of the audio engine, so those must be set before start. The results fill a ProbeStats
 * object, which is sent as Crashlytics custom keys with a non-fatal exception and then saved in
 * the settings.
 */
package audio;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.AsyncTask;

import com.synotia.MyApplication;
import com.synotia.playback.v2.AudioEngine;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;

import wav.TrackLoader;

public class LatencyTester {
    private static final LatencyTester INSTANCE = new LatencyTester();

    private LatencyTester() {
        setup();
    }

    public static LatencyTester getInstance() {
        return INSTANCE;
    }

    public void start() {
        // The underrun counter and runtime buffer resizing used by the probe are only available
        // from API 24, so older devices skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (MyApplication.getInstance().getSettings().isLatencyProbeEnabled()) {
                new ProbeTask().execute();
            }
        }
    }

    private void setup() {
    }

    private class ProbeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Byte size that was passed to createTrack for the current run.
         */
        int bufferBytes;
        private ProbeStats stats = new ProbeStats();

        @SuppressLint("WrongConstant")
        private AudioTrack createTrack(TrackLoader trackLoader, int bufferSizeBytes) {
            int osVersion = android.os.Build.VERSION.SDK_INT;
            AudioAttributes.Builder builder = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA);
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(trackLoader.getEncoding())
                    .setSampleRate(trackLoader.getSampleRate())
                    .setChannelMask(trackLoader.getChannelMask())
                    .build();
            if (osVersion < android.os.Build.VERSION_CODES.O) {
                builder.setFlags(AudioAttributes.FLAG_LOW_LATENCY);
            }
            AudioTrack track;
            if (osVersion >= android.os.Build.VERSION_CODES.O) {
                final AudioTrack.Builder audioTrackBuilder = new AudioTrack.Builder()
                        .setAudioFormat(audioFormat)
                        .setAudioAttributes(builder.build())
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setBufferSizeInBytes(bufferSizeBytes);
                AudioTrackBuilders.withPerformanceMode(audioTrackBuilder, AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
                track = audioTrackBuilder.build();
            } else {
                track = new AudioTrack(builder.build(), audioFormat, bufferSizeBytes, AudioTrack.MODE_STREAM, 0);
            }
            return track;
        }

        private void runProbe() {
            final TrackLoader trackLoader = new TrackLoader(MyApplication.getAppContext(), 0);

            stats.sampleRate = trackLoader.getSampleRate();

            // If framesPerBurst is zero, the buffer size calculation below divides by zero and the
            // probe throws.
            stats.framesPerBurst = AudioEngine.framesPerBuffer;
            stats.nativeSampleRate = AudioEngine.sampleRate;
            stats.minBufferSize = AudioTrack.getMinBufferSize(
                    trackLoader.getSampleRate(),
                    trackLoader.getChannelMask(),
                    trackLoader.getEncoding()
            );

            // rounded down to a multiple of the burst size, then doubled
            int minBufSize = stats.nativeSampleRate * 2 / stats.framesPerBurst * stats.framesPerBurst * 2;

            // For example, a native rate of 48000 and a burst of 192 give 48000*2/192 = 500, then
            // 500*192*2 = 192000 bytes.
            this.bufferBytes = minBufSize;
            final AudioTrack track = createTrack(trackLoader, minBufSize);
            // Halving the byte count assumes two bytes per frame, so 192000 bytes become a
            // starting size of 96000 frames.
            int bufferFrames = minBufSize / 2;
            // This is the smallest multiple of the burst size that is greater than 2000 frames. A
            // burst of 192 gives 11*192 = 2112, and a burst larger than 2000 gives exactly one
            // burst.
            int dataLength = stats.framesPerBurst * (1 + 2000 / stats.framesPerBurst);

            stats.dataLength = dataLength;

            short[] data = new short[dataLength];
            Arrays.fill(data, (short) 0);

            long startTime = System.currentTimeMillis();
            stats.startBufferFrames = bufferFrames;

            track.play();
            // The first write fills the track before the baseline underrun count is read, so
            // underruns at startup are not counted by the loops.
            track.write(data, 0, data.length);
            int currentStartUnderruns = track.getUnderrunCount();
            int shrinkSteps = 0;
            int growSteps = 0;

            // shrink the buffer until underruns appear
            while (true) {
                shrinkSteps++;
                track.write(data, 0, data.length);
                int currentUnderruns = track.getUnderrunCount();
                int diff = currentUnderruns - currentStartUnderruns;
                currentStartUnderruns = currentUnderruns;
                if (diff == 0) {
                    bufferFrames /= 2;
                    track.setBufferSizeInFrames(bufferFrames);
                }
                if (diff != 0 || bufferFrames <= 0) {
                    break;
                }
            }

            stats.firstPhaseCount = shrinkSteps;
            int framesPerBuffer = AudioEngine.framesPerBuffer;
            // The last size is rounded down to a whole number of bursts, so 375 frames with a
            // burst of 192 become 192.
            int calculatedNextStartBufferFrames = bufferFrames / framesPerBuffer * framesPerBuffer;
            // grow the buffer burst by burst until no more underruns occur
            while (true) {
                growSteps++;
                bufferFrames = calculatedNextStartBufferFrames + AudioEngine.framesPerBuffer;
                calculatedNextStartBufferFrames = bufferFrames;
                track.setBufferSizeInFrames(calculatedNextStartBufferFrames);
                track.write(data, 0, data.length);
                int currentUnderruns = track.getUnderrunCount();
                int diff = currentUnderruns - currentStartUnderruns;
                if (diff <= 0) {
                    break;
                }
                currentStartUnderruns = currentUnderruns;
            }
            stats.secondPhaseCount = growSteps;
            stats.finalBufferFrames = calculatedNextStartBufferFrames;
            stats.timeMs = System.currentTimeMillis() - startTime;
            track.stop();
            track.release();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The probe writes to the track from this worker thread.
            runProbe();

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // AsyncTask calls this on the main thread after doInBackground finishes, so the stats
            // are complete here.
            super.onPostExecute(v);
            final CustomKeysAndValues customKeys = new CustomKeysAndValues.Builder()
                    .putString("id", stats.deviceId)
                    .putInt("minBufSize[b]", stats.minBufferSize)
                    .putInt("wavSampleRate", stats.sampleRate)
                    .putInt("nativeSampleRate", stats.nativeSampleRate)
                    .putInt("framesPerBurst", stats.framesPerBurst)
                    .putInt("dataLength[fr]", stats.dataLength)
                    .putLong("time[ms]", stats.timeMs)
                    .putInt("startBufSize[fr]", stats.startBufferFrames)
                    .putInt("counter1", stats.firstPhaseCount)
                    .putInt("counter2", stats.secondPhaseCount)
                    .putInt("finalBufSize[fr]", stats.finalBufferFrames)
                    .build();

            FirebaseCrashlytics.getInstance().setCustomKeys(customKeys);
            // The exception only carries the custom keys set just before it into Crashlytics as a
            // non-fatal report.
            FirebaseCrashlytics.getInstance().recordException(new Exception("Logger stats"));

            MyApplication.getInstance().getSettings().saveLatencyStats(stats);
        }
    }

    /**
     * Holds one probe run's measurements. The byte-based fields use the [b] key suffix and the
     * frame-based fields use [fr].
     */
    public class ProbeStats {
        int minBufferSize = 0;
        int sampleRate = 0;
        int nativeSampleRate = 0;
        int framesPerBurst = 0;
        /**
         * The device description is built once, when the stats object is created.
         */
        String deviceId = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " sdk = " + android.os.Build.VERSION.SDK_INT +
                " hdw = " + android.os.Build.HARDWARE;
        int dataLength = 0;
        long timeMs = 0;
        int startBufferFrames = 0;
        int firstPhaseCount = 0;
        int secondPhaseCount = 0;
        public int finalBufferFrames = 0;

        @Override
        public String toString() {
            // Labels match the Crashlytics key names, so logged text and reports line up.
            return "Stats for id = [" +
            deviceId +
            "] : minBufSize[b] = " +
            minBufferSize +
            " wavSampleRate = " +
            sampleRate +
            " nativeSampleRate = " +
            nativeSampleRate +
            " framesPerBurst = " +
            framesPerBurst +
            " dataLength[fr] = " +
            dataLength +
            " time[ms] = " +
            timeMs +
            " startBufSize[fr] = " +
            startBufferFrames +
            " counter1 = " +
            firstPhaseCount +
            " counter2 = " +
            secondPhaseCount +
            " finalBufSize[fr] = " +
            finalBufferFrames;
        }
    }
}
