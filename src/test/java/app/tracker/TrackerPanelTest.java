package app.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.meter.MeterDialogsTest;

import com.synotia.MyApplication;
import com.synotia.main_ui.TempoActivity;
import com.synotia.playback.v2.PlaybackRelays;
import com.synotia.playback.v2.data.Song;
import com.synotia.settings.TempoSettings;
import com.synotia.tempolite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerPanelTest {

    @Test
    public void trackerCountsBarsToItsLimitAndResets() throws Exception {
        TempoActivity activity = MeterDialogsTest.startMainScreen();
        activity.findViewById(R.id.tracker_layout).performClick();
        MeterDialogsTest.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tracker_fragment_dialog");
        View view = dialog.getView();
        view.findViewById(R.id.by_bars_radiobutton).performClick();
        view.findViewById(R.id.limit_switch).performClick();
        AutomatorPanelTest.pick(view, R.id.limit_bars_picker, 4);
        MeterDialogsTest.idle();
        dialog.onCancel(dialog.getDialog());
        MeterDialogsTest.idle();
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
