/*
 * Waits for the latency probe that the application starts on its own to finish. It then checks
 * that the probe cleared its enabled flag, stored AudioEngine.framesPerBuffer under
 * latency_buffer_frames in TempoPreferences, and left the last written AudioTrack uninitialized,
 * as releasing a track does.
 */
package audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;

import com.synotia.MyApplication;
import com.synotia.ShadowAudioOutput;
import com.synotia.playback.v2.AudioEngine;
import com.synotia.settings.TempoSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LatencyProbeTest {
    @Test
    public void theProbeTheAppStartsStoresItsBufferSizeOnceAndReleasesItsTrack() throws Exception {
        TempoSettings settings = MyApplication.getInstance().getSettings();
        // Polls at most 300 times 10 ms, 3 s in all, idling the main looper each time, until the
        // probe clears its flag.
        for (int i = 0; i < 300 && settings.isLatencyProbeEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(settings.isLatencyProbeEnabled());
        assertEquals(AudioEngine.framesPerBuffer, MyApplication.getAppContext()
                .getSharedPreferences("TempoPreferences", 0).getInt("latency_buffer_frames", 0));
        // ShadowAudioOutput records the track that took the latest write.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, ShadowAudioOutput.lastWritten.getState());
    }
}
