package app.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.meter.MeterDialogsTest;

import com.synotia.MyApplication;
import com.synotia.main_ui.TempoActivity;
import com.synotia.playback.v2.PlaybackRelays;
import com.synotia.playback.v2.data.Song;
import com.synotia.settings.TempoSettings;
import com.synotia.tempolite.R;
import com.synotia.views.RoundPlayButton;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerPanelTest {

    @After
    public void release() {
        MyApplication.getInstance().getPlaybackService().release();
    }

    private static View openTracker(TempoActivity activity) {
        activity.findViewById(R.id.tracker_layout).performClick();
        MeterDialogsTest.idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tracker_fragment_dialog")).getView();
    }

    private static void cancel(TempoActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tracker_fragment_dialog");
        dialog.getDialog().cancel();
        MeterDialogsTest.idle();
    }

    /** Sets the dialog's switches with the limit off, whatever an earlier test left in the process-wide settings. */
    private static void set(View view, int mode, boolean stop, boolean reset, boolean startFrom) {
        view.findViewById(mode).performClick();
        check(view, R.id.limit_switch, false);
        check(view, R.id.stop_switch, stop);
        check(view, R.id.reset_switch, reset);
        check(view, R.id.start_from_switch, startFrom);
    }

    private static void check(View view, int id, boolean on) {
        ((CompoundButton) view.findViewById(id)).setChecked(on);
    }

    /** The engine plays on its own thread; what it reports reaches the screen through the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            MeterDialogsTest.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(TempoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void timeLimitCountsDownAndStopsThePlayingEngineAtItsEnd() throws Exception {
        TempoActivity activity = MeterDialogsTest.startMainScreen();
        View view = openTracker(activity);
        set(view, R.id.by_time_radiobutton, true, false, false);
        AutomatorPanelTest.pick(view, R.id.time_mins_picker, 1);
        AutomatorPanelTest.pick(view, R.id.time_secs_picker, 5);
        check(view, R.id.limit_switch, true);
        MeterDialogsTest.idle();
        cancel(activity);
        assertEquals(65, MyApplication.getInstance().getSettings().getTrackerLimitSeconds());
        assertEquals("01:05", text(activity, R.id.tracker_value_textview));
        PlaybackRelays.tempoRelay.emit(1);
        PlaybackRelays.tempoRelay.emit(1);
        MeterDialogsTest.idle();
        assertEquals("01:03", text(activity, R.id.tracker_value_textview));

        RoundPlayButton play = activity.findViewById(R.id.playButton);
        play.performClick();
        waitFor(() -> !play.isChecked() && text(activity, R.id.tracker_value_textview).equals("00:00"));
    }

    @Test
    public void barLimitFromOneResetsAtItsEndAndStopsTheEngine() throws Exception {
        TempoActivity activity = MeterDialogsTest.startMainScreen();
        View view = openTracker(activity);
        set(view, R.id.by_bars_radiobutton, true, true, true);
        AutomatorPanelTest.pick(view, R.id.limit_bars_picker, 2);
        check(view, R.id.limit_switch, true);
        MeterDialogsTest.idle();
        cancel(activity);
        assertEquals("1", text(activity, R.id.tracker_value_textview));

        RoundPlayButton play = activity.findViewById(R.id.playButton);
        List<Integer> bars = new ArrayList<>();
        PlaybackRelays.counterRelay.observe().subscribe(bars::add);
        play.performClick();
        waitFor(() -> !play.isChecked() && bars.size() == 1 && text(activity, R.id.tracker_value_textview).equals("1"));
    }

    @Test
    public void trackerCountsBarsToItsLimitAndResets() throws Exception {
        TempoActivity activity = MeterDialogsTest.startMainScreen();
        View view = openTracker(activity);
        set(view, R.id.by_bars_radiobutton, false, false, false);
        AutomatorPanelTest.pick(view, R.id.limit_bars_picker, 4);
        check(view, R.id.limit_switch, true);
        MeterDialogsTest.idle();
        cancel(activity);
        TempoSettings settings = MyApplication.getInstance().getSettings();
        assertEquals(Song.CountMode.BARS, settings.getTrackerState());
        assertTrue(settings.isTrackerLimitOn());
        assertEquals(4, settings.getTrackerLimitBars());

        PlaybackRelays.counterRelay.emit(1);
        PlaybackRelays.counterRelay.emit(1);
        MeterDialogsTest.idle();
        TextView value = activity.findViewById(R.id.tracker_value_textview);
        assertEquals("2", value.getText().toString());
        assertEquals("4", ((TextView) activity.findViewById(R.id.tracker_limit_textview)).getText().toString());
        activity.findViewById(R.id.reset_button).performClick();
        MeterDialogsTest.idle();
        assertEquals("0", value.getText().toString());
    }
}
