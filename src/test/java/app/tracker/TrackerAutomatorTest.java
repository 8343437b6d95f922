/*
 * Checks the tracker's bar counter against bar ticks, with no UI. With bar mode, a 4-bar limit and
 * reset-at-end in the settings, four ticks on barTickRelay read 1, 2, 3 and then 0. setUp resets
 * only the TrackerState and AutomatorModel facades and makes playback unbindable; tearDown
 * releases the service.
 */
package app.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.setlist.ui2.SetlistPresenterTest;

import com.synotia.MyApplication;
import com.synotia.playback.v2.PlaybackRelays;
import com.synotia.playback.v2.data.Song;
import com.synotia.settings.TempoSettings;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerAutomatorTest {

    private TempoSettings settings;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        SetlistPresenterTest.resetFacades(TrackerState.class, AutomatorModel.class);
        SetlistPresenterTest.unbindablePlayback();
        settings = MyApplication.getInstance().getSettings();
    }

    @After
    public void tearDown() {
        MyApplication.getInstance().getPlaybackService().release();
    }

    @Test
    public void trackerCountsBarsUpToItsLimitAndWraps() {
        settings.setTrackerState(Song.CountMode.BARS);
        settings.setAutoState(Song.CountMode.TIME);
        settings.setTrackerLimitOn(true);
        settings.setTrackerLimitBars(4);
        settings.setTrackerResetAtEnd(true);
        TrackerState tracker = TrackerState.getInstance();
        // After each tick the main looper is idled. The fourth tick reaches the limit of 4, and
        // with reset-at-end on, the count wraps to 0 instead of reading 4.
        for (int expected : new int[]{1, 2, 3, 0}) {
            PlaybackRelays.barTickRelay.emit(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected, tracker.getSegment().blockingFirst().value);
        }
        // The segment reports the configured limit of 4 after the wrap.
        assertEquals(4, tracker.getSegment().blockingFirst().limit);
    }
}
