// Stands in for the device's audio output under Robolectric, which reports no native rate: 44.1 kHz.
package com.synotia;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioOutput extends ShadowAudioTrack {
    @Implementation
    protected static int getNativeOutputSampleRate(int streamType) {
        return 44100;
    }
}
