package tempo.control;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

// The package is instrumented so that the tapper's clock is the looper's; the choreographer is paused so that the
// indicator's endless pulse does not move that clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "tempo.control")
public class TempoTapperTest {

    @Test
    public void cancelBeforeATapThenTapsHalfASecondApartGive120AndSixIdleSecondsEndTheSession() {
        ShadowChoreographer.setPaused(true);
        Context context = RuntimeEnvironment.getApplication();
        ImageView indicator = new ImageView(context);
        TempoTapper tapper = new TempoTapper(context, indicator);
        tapper.cancel();
        shadowOf(getMainLooper()).idle();

        assertEquals(-1, tapper.tap());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(120, tapper.tap());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(750));
        assertEquals(96, tapper.tap());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, indicator.getVisibility());
        assertEquals(-1, tapper.tap());
    }
}
