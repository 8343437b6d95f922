/*
 * Robolectric tests of the main screen's meter and beat dialogs: each test opens a dialog from its
 * main-screen button, clicks a cell, then checks the dialog's selection, the main-screen views and
 * the song held by the playback service. startMainScreen, idle, tap and press are public static so
 * other tests can build the screen and drive touches the same way. Work queued on the main looper,
 * such as showing a dialog or delivering stream values, runs only when idle() is called, so each
 * click is followed by idle() before its assertions.
 */
package app.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import app.setlist.ui.SetlistRepository;
import app.setlist.ui2.SetlistPresenterTest;
import app.tracker.AutomatorModel;
import app.tracker.TrackerState;
import app.ui.ModeRepository;

import com.synotia.AppHost;
import com.synotia.MyApplication;
import com.synotia.main_ui.TempoActivity;
import com.synotia.playback.v2.data.TimeSignature;
import com.synotia.tempolite.R;
import com.synotia.playback.v2.data.Song;
import com.synotia.views.BeatButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import player.PlaybackController;
import playback.PlaybackSettings;
import r1.PlaybackManager;
import tempo.control.TempoModel;

@RunWith(RobolectricTestRunner.class)
public class MeterDialogsTest {

    private TempoActivity activity;

    @Before
    public void start() throws Exception {
        activity = startMainScreen();
    }

    /**
     * Starts the main screen as the app does; the facades and the playback streams keep the service and listeners
     * of an earlier test, so they start empty.
     */
    public static TempoActivity startMainScreen() throws Exception {
        // Each public static field of PlaybackRelays gets a fresh PublishSubject in its private
        // field named subject, dropping the subscribers left by an earlier test; renaming that
        // field breaks this lookup.
        for (java.lang.reflect.Field relay : com.synotia.playback.v2.PlaybackRelays.class.getFields()) {
            java.lang.reflect.Field subject = relay.getType().getDeclaredField("subject");
            subject.setAccessible(true);
            subject.set(relay.get(null), io.reactivex.rxjava3.subjects.PublishSubject.create());
        }
        // Clearing the cached singletons before the service is bound makes their next getInstance
        // wrap the newly bound service.
        SetlistPresenterTest.resetFacades(PlaybackController.class, PlaybackManager.class, TempoModel.class,
                SetlistRepository.class, setlist.SetlistRepository.class, PlaybackSettings.class,
                MeterRepository.class, ModeRepository.class, AutomatorModel.class, TrackerState.class);
        AppHost.bindPlaybackService();
        // setup() takes the activity through creation, start and resume, so its subscriptions
        // exist before the first idle().
        TempoActivity activity = Robolectric.buildActivity(TempoActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap at the middle of the view's place on screen: a view laid out with no room is not reached. */
    public static void tap(View view) {
        press(view, Duration.ZERO);
    }

    /** A finger down at the middle of the view's place on screen, held for the given time, then lifted. */
    public static void press(View view, Duration hold) {
        // Runs pending layout first so the location and size read below are current.
        idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Both events share one down time; the up event's time is taken after the hold, so a long
        // hold counts as a long press.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(hold);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A list row clicks once its pressed state has shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
    }

    private View dialogView(String tag) {
        // Expects a dialog to be showing under this tag.
        return ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static Song song() {
        // Takes the first song state the service's stream emits.
        return MyApplication.getInstance().getPlaybackService().observeSongState().blockingFirst().song;
    }

    @Test
    public void pickingAFreeSignatureChangesSongLedsAndLabel() {
        activity.findViewById(R.id.meterButton).performClick();
        idle();
        View table = dialogView("ts_fragment_dialog").findViewById(R.id.timeSignaturesTable);
        // Cells are tagged with their TimeSignature, so the lookups depend on TimeSignature
        // equality; 4/4 starts selected, and 5/4 and 7/8 split 2+2+3 are not among
        // MetronomeUtils.FREE_TIME_SIGNATURES.
        assertTrue(table.findViewWithTag(new TimeSignature(4, 4)).isSelected());
        assertFalse(table.findViewWithTag(new TimeSignature(5, 4)).isEnabled());
        assertFalse(table.findViewWithTag(new TimeSignature(7, 8, new int[] {2, 2, 3})).isEnabled());

        table.findViewWithTag(new TimeSignature(3, 4)).performClick();
        idle();
        assertEquals("3/4", ((TextView) activity.findViewById(R.id.meterButton)).getText().toString());
        ViewGroup leds = activity.findViewById(R.id.ledPanel);
        // One LED per beat: 3/4 leaves ledButton3 as the last LED.
        assertNotNull(leds.findViewById(R.id.ledButton3));
        assertNull(leds.findViewById(R.id.ledButton4));
        assertEquals(new TimeSignature(3, 4), song().getTimeSignature());
    }

    @Test
    public void pickingABeatPatternChangesSubdivisionAndIcon() {
        activity.findViewById(R.id.beatButton).performClick();
        idle();
        ViewGroup table = dialogView("beat_fragment_dialog").findViewById(R.id.beatValuesTable);
        List<View> patterns = new ArrayList<>();
        // Flattens the table row by row, so index 2 is the third cell read left to right.
        for (int row = 0; row < table.getChildCount(); row++) {
            ViewGroup cells = (ViewGroup) table.getChildAt(row);
            for (int cell = 0; cell < cells.getChildCount(); cell++) patterns.add(cells.getChildAt(cell));
        }
        assertEquals(6, patterns.size());
        assertTrue(patterns.get(0).isSelected());
        View third = patterns.get(2);
        third.performClick();
        idle();
        assertTrue(third.isSelected());
        // The third cell gives subdivision 2, which also picks the beatpattern_4_2 icon on the
        // main-screen button.
        assertEquals(2, song().getSubdivision());
        BeatButton beatButton = activity.findViewById(R.id.beatButton);
        assertEquals(R.drawable.beatpattern_4_2_24dp, shadowOf(beatButton.getIcon()).getCreatedFromResId());
    }
}
