package wav;

import android.content.Context;
import android.media.AudioFormat;

import com.synotia.playback.v2.AudioEngine;
import com.synotia.tempolite.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Loads the three clicks of a sound set (raw 16-bit PCM WAV files) as mono 16-bit samples at the
 * output rate, and describes that output format.
 */
public class TrackLoader {
    // Per sound set: the accent, the alternate accent and the plain click.
    private static final int[][] CLIPS = {
            {R.raw.click0_accent, R.raw.click0_alt, R.raw.click0_tick},
            {R.raw.click1_accent, R.raw.click1_alt, R.raw.click1_tick},
            {R.raw.click2_accent, R.raw.click2_alt, R.raw.click2_tick},
            {R.raw.click3_accent, R.raw.click3_alt, R.raw.click3_tick},
            {R.raw.click4_accent, R.raw.click4_alt, R.raw.click4_tick},
            {R.raw.click5_accent, R.raw.click5_alt, R.raw.click5_tick},
            {R.raw.click6_accent, R.raw.click6_alt, R.raw.click6_tick},
            {R.raw.click7_accent, R.raw.click7_alt, R.raw.click7_tick},
            {R.raw.click8_accent, R.raw.click8_alt, R.raw.click8_tick},
            {R.raw.click9_accent, R.raw.click9_alt, R.raw.click9_tick},
            {R.raw.click10_accent, R.raw.click10_alt, R.raw.click10_tick},
            {R.raw.click11_accent, R.raw.click11_alt, R.raw.click11_tick},
    };

    private final short[] accentSamples;
    private final short[] altAccentSamples;
    private final short[] clickSamples;

    /**
     * A sound set outside 0..11 loads set 0.
     */
    public TrackLoader(Context context, int soundSet) {
        int[] clips = CLIPS[(soundSet >= 0 && soundSet < CLIPS.length) ? soundSet : 0];
        accentSamples = load(context, clips[0]);
        altAccentSamples = load(context, clips[1]);
        clickSamples = load(context, clips[2]);
    }

    /**
     * Reads the 44-byte header's channel count and rate, keeps the first channel of each frame and
     * resamples it to getSampleRate() by nearest frame.
     */
    private short[] load(Context context, int rawId) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            byte[] block = new byte[4096];
            for (int n; (n = in.read(block)) > 0; ) {
                bytes.write(block, 0, n);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteBuffer wav = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int channels = wav.getShort(22);
        int rate = wav.getInt(24);
        int frames = (wav.limit() - 44) / (2 * channels);
        short[] samples = new short[(int) ((long) frames * getSampleRate() / rate)];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = wav.getShort(44 + (int) ((long) i * rate / getSampleRate()) * 2 * channels);
        }
        return samples;
    }

    public int getSampleRate() {
        return AudioEngine.safeSampleRate;
    }

    public int getChannelMask() {
        return AudioFormat.CHANNEL_OUT_MONO;
    }

    public int getEncoding() {
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    /**
     * Bytes per sample (16-bit), which is what AudioEngine's beat maths multiplies the rate by.
     */
    public int getBytesPerSample() {
        return 2;
    }

    /**
     * Bytes per frame: the unit clicks are aligned to.
     */
    public int getBlockSize() {
        return 2;
    }

    public int getSilenceValue() {
        return 0;
    }

    public short[] getAccentSamples() {
        return accentSamples;
    }

    public short[] getAltAccentSamples() {
        return altAccentSamples;
    }

    public short[] getClickSamples() {
        return clickSamples;
    }
}
