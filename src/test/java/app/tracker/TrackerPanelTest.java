/*
 * Drives the main screen's tracker through its settings dialog and checks the counter it shows
 * against ticks sent into the playback relays or made by the real engine. setTracker is the shared
 * setup step: each test opens the dialog, picks a mode and a limit, then reads either the stored
 * settings or the tracker text through value. Two of the tests press play and let the engine reach
 * the limit, so the release after each test frees the playback service they start.
 */
package app.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import app.meter.MeterDialogsTest;

import com.synotia.MyApplication;
import com.synotia.main_ui.TempoActivity;
import com.synotia.main_ui.TempoActivityTest;
import com.synotia.playback.v2.PlaybackRelays;
import com.synotia.playback.v2.data.Song;
import com.synotia.settings.TempoSettings;
import com.synotia.tempolite.R;
import com.synotia.views.RoundPlayButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrackerPanelTest {

    /**
     * Runs after each test, pass or fail, so a test that pressed play does not leave the playback
     * service unreleased for the next one.
     */
    @After
    public void release() {
        MyApplication.getInstance().getPlaybackService().release();
    }

    /**
     * Sets the tracker in its dialog and cancels it as a user does. The switches are set outright, since the settings
     * are process-wide and keep an earlier test's values; the limit goes on after the picks (id, value pairs).
     */
    private static void setTracker(TempoActivity activity, int mode, boolean stop, boolean reset, boolean startFrom,
                                   int... picks) {
        // Tapping the tracker panel opens its dialog; the fragment is then found by its tag, so
        // the lookup depends on the tap having shown it.
        MeterDialogsTest.tap(activity.findViewById(R.id.tracker_layout));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tracker_fragment_dialog");
        View view = dialog.getView();
        view.findViewById(mode).performClick();
        check(view, R.id.limit_switch, false);
        check(view, R.id.stop_switch, stop);
        check(view, R.id.reset_switch, reset);
        check(view, R.id.start_from_switch, startFrom);
        // picks holds flat id, value pairs: for R.id.time_mins_picker, 1, R.id.time_secs_picker, 5
        // the loop runs with i = 0 and i = 2, taking picks[i] as the picker and picks[i + 1] as
        // its value; an odd count would read past the end.
        for (int i = 0; i < picks.length; i += 2) AutomatorPanelTest.pick(view, picks[i], picks[i + 1]);
        check(view, R.id.limit_switch, true);
        MeterDialogsTest.idle();
        // Cancelled rather than dismissed, as a back press or an outside tap would close it.
        dialog.getDialog().cancel();
        MeterDialogsTest.idle();
    }

    /**
     * setChecked fires the switch's change listener only when the state changes, which is why the
     * limit switch is set off and then on again.
     */
    private static void check(View view, int id, boolean on) {
        ((CompoundButton) view.findViewById(id)).setChecked(on);
    }

    /**
     * Reads the tracker value as text from the activity's decor view, which still holds it after
     * the dialog is gone.
     */
    private static String value(TempoActivity activity) {
        return AutomatorPanelTest.text(activity.getWindow().getDecorView(), R.id.tracker_value_textview);
    }

    @Test
    public void timeLimitCountsDownAndStopsThePlayingEngineAtItsEnd() throws Exception {
        TempoActivity activity = MeterDialogsTest.startMainScreen();
        // One minute and five seconds are stored as 65 seconds, 1 × 60 + 5, and shown as 01:05.
        setTracker(activity, R.id.by_time_radiobutton, true, false, false, R.id.time_mins_picker, 1, R.id.time_secs_picker, 5);
        assertEquals(65, MyApplication.getInstance().getSettings().getTrackerLimitSeconds());
        assertEquals("01:05", value(activity));
        // Two one-second ticks sent straight into the relay, without playing, count 01:05 down to
        // 01:03.
        PlaybackRelays.secondTickRelay.emit(1);
        PlaybackRelays.secondTickRelay.emit(1);
        MeterDialogsTest.idle();
        assertEquals("01:03", value(activity));

        RoundPlayButton play = activity.findViewById(R.id.playButton);
        play.performClick();
        // With the stop switch on, the engine itself must reach 00:00 and stop, which unchecks the
        // play button; waitFor polls because the engine runs on its own thread.
        TempoActivityTest.waitFor(() -> !play.isChecked() && value(activity).equals("00:00"));
    }

    @Test
    public void barLimitFromOneResetsAtItsEndAndStopsTheEngine() throws Exception {
        TempoActivity activity = MeterDialogsTest.startMainScreen();
        // Stop, reset and start-from are all on, with a two-bar limit; with start-from on, the
        // counter shows 1 rather than the 0 that the last test sees after a reset.
        setTracker(activity, R.id.by_bars_radiobutton, true, true, true, R.id.limit_bars_picker, 2);
        assertEquals("1", value(activity));

        RoundPlayButton play = activity.findViewById(R.id.playButton);
        List<Integer> bars = new ArrayList<>();
        // Subscribed before play so that no bar tick from the engine is missed.
        PlaybackRelays.barTickRelay.observe().subscribe(bars::add);
        play.performClick();
        // Starting at 1, a single bar tick reaches the two-bar limit: the engine stops, exactly
        // one tick was seen, and the reset puts the counter back at 1.
        TempoActivityTest.waitFor(() -> !play.isChecked() && bars.size() == 1 && value(activity).equals("1"));
    }

    @Test
    public void trackerCountsBarsToItsLimitAndResets() throws Exception {
        TempoActivity activity = MeterDialogsTest.startMainScreen();
        // Bar mode with the limit on but stop, reset and start-from off, so the ticks are only
        // counted.
        setTracker(activity, R.id.by_bars_radiobutton, false, false, false, R.id.limit_bars_picker, 4);
        TempoSettings settings = MyApplication.getInstance().getSettings();
        assertEquals(Song.CountMode.BARS, settings.getTrackerState());
        assertTrue(settings.isTrackerLimitOn());
        assertEquals(4, settings.getTrackerLimitBars());

        // Two bar ticks take the counter from 0 to 2, below the limit of 4, so nothing resets.
        PlaybackRelays.barTickRelay.emit(1);
        PlaybackRelays.barTickRelay.emit(1);
        MeterDialogsTest.idle();
        assertEquals("2", value(activity));
        assertEquals("4", AutomatorPanelTest.text(activity.getWindow().getDecorView(), R.id.tracker_limit_textview));
        // The panel's reset button sets the count back to 0 at once.
        MeterDialogsTest.tap(activity.findViewById(R.id.reset_button));
        assertEquals("0", value(activity));
    }
}
