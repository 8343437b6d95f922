/*
 * Wraps AudioTrack.Builder.setPerformanceMode so a caller can set the performance mode through one
 * static call and get the same builder back.
 */
package audio;

import android.media.AudioTrack;

public final class AudioTrackBuilders {
    public static AudioTrack.Builder withPerformanceMode(final AudioTrack.Builder builder, final int mode) {
        return builder.setPerformanceMode(mode);
    }
}
