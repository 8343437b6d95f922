/*
 * Drives the automator dialog on the main screen and checks its effects. The test switches between
 * time and bar modes, turns pickers, holds and then taps the plus button, and checks the summary
 * text on the main screen. It then checks the values stored on cancel, and finally that playback
 * raises the shown tempo by one step and scales up the summary text. pick and text are static so
 * other tests can reuse them.
 */
package app.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.meter.MeterDialogsTest;

import com.synotia.MyApplication;
import com.synotia.main_ui.TempoActivity;
import com.synotia.main_ui.TempoActivityTest;
import com.synotia.playback.v2.data.Song;
import com.synotia.settings.TempoSettings;
import com.synotia.tempolite.R;
import com.synotia.views.RoundPlayButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AutomatorPanelTest {

    /** Turns a picker as a user does: the value changes and its listener hears of it. */
    public static void pick(View dialog, int id, int value) {
        // NumberPicker.setValue does not notify the change listener, so the test calls the
        // listener itself with the old and new values, as a user's turn would.
        NumberPicker picker = dialog.findViewById(id);
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void editedAutomatorIsShownStoredAndStepsThePlayingTempo() throws Exception {
        // The tracker ends the run after two bars, so the engine makes one step of a bar.
        TempoSettings settings = MyApplication.getInstance().getSettings();
        settings.setTrackerState(Song.CountMode.BARS);
        settings.setTrackerLimitOn(true);
        settings.setTrackerLimitBars(2);
        settings.setTrackerStopAtEnd(true);
        TempoActivity activity = MeterDialogsTest.startMainScreen();
        // Paused frames keep an endless view animation from holding up the clock; they also keep the dialog's
        // cancel message from reaching the fragment, so the test calls onCancel as the message would.
        ShadowChoreographer.setPaused(true);
        View screen = activity.getWindow().getDecorView();
        // With no automator set, the summary shows dashes.
        assertEquals("- BPM / -", text(screen, R.id.automator_value_textview));
        MeterDialogsTest.tap(activity.findViewById(R.id.automator_layout));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("auto_fragment_dialog");
        View view = dialog.getView();

        view.findViewById(R.id.by_time_radiobutton).performClick();
        pick(view, R.id.by_time_set_mins_picker, 1);
        MeterDialogsTest.idle();
        // One minute on the picker plus the 2 seconds already set reads "1m 2s", which is 62
        // seconds; this is the period stored later.
        assertEquals("+2 BPM / 1m 2s", text(screen, R.id.automator_value_textview));

        view.findViewById(R.id.by_bars_radiobutton).performClick();
        pick(view, R.id.by_bars_picker, 1);
        View plus = view.findViewById(R.id.plus_bpm_button);
        // The button is held down while the clock advances 19 times by 50 ms (950 ms) before
        // release. The hold and the tap that follows together raise the step from 2 to 6.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 0; i < 19; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        MeterDialogsTest.idle();
        assertEquals("Increase BPM by 6", text(view, R.id.increase_bpm_by_text));
        assertEquals("+6 BPM / 1", text(screen, R.id.automator_value_textview));

        dialog.onCancel(dialog.getDialog());
        MeterDialogsTest.idle();
        // The last chosen mode, bars, is stored along with step 6 and a one-bar period. The
        // 62-second period from time mode is kept as well.
        assertEquals(Song.CountMode.BARS, settings.getAutoState());
        assertEquals(6, settings.getAutoStep());
        assertEquals(1, settings.getAutoPeriodBars());
        assertEquals(62, settings.getAutoPeriodSecs());

        TextView tempo = activity.findViewById(R.id.tempoButton);
        int start = Integer.parseInt(tempo.getText().toString());
        RoundPlayButton play = activity.findViewById(R.id.playButton);
        play.performClick();
        // Waits until playback has stopped at the tracker's bar limit and the shown tempo has
        // changed.
        TempoActivityTest.waitFor(() -> !play.isChecked() && !tempo.getText().toString().equals("" + start));
        // One automator step of 6 was applied during the run.
        assertEquals(start + 6, Integer.parseInt(tempo.getText().toString()));
        View automatorText = screen.findViewById(R.id.automator_value_textview);
        // Five 16 ms frames let the summary text's animation advance far enough for its scale to
        // exceed 1.
        for (int frame = 0; frame < 5; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertTrue(automatorText.getScaleX() > 1f);
    }
}
