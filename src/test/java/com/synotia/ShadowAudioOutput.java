// Stands in for the device's audio output under Robolectric, which reports no native rate and plays
// nothing: a 44.1 kHz output that plays each mono 16-bit write at once; its playhead counts every
// frame played since the process started.
package com.synotia;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioOutput extends ShadowAudioTrack {
    private static volatile int played;

    @Implementation
    protected static int getNativeOutputSampleRate(int streamType) {
        return 44100;
    }

    /** Held by a test, it keeps the output from taking writes, as a device's full buffer does. */
    public static final Object busy = new Object();

    /** The track that took the latest write. */
    public static volatile AudioTrack lastWritten;

    @RealObject
    private AudioTrack realTrack;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        synchronized (busy) {
            played += size;
            lastWritten = realTrack;
        }
        return size;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return played;
    }
}
