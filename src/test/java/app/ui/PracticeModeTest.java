/*
 * Checks that the practice-mode button appears only after a pro purchase broadcast, and that
 * picking gig mode in its dialog fades the tempo button out, shows the forward button, moves the
 * main horizontal guideline and stores the mode. frames advances the main looper in 15 ms steps,
 * so the fade can be sampled partway through and again after its end.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.meter.MeterDialogsTest;

import com.synotia.MyApplication;
import com.synotia.main_ui.TempoActivity;
import com.synotia.tempolite.R;

import java.time.Duration;

import metronome.MetronomeUtils.PracticeMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class PracticeModeTest {

    /**
     * Each step moves the looper's clock by 15 ms: 14 steps make 210 ms, and 20 more bring the
     * total to 510 ms.
     */
    private static void frames(int count) {
        for (int i = 0; i < count; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
    }

    @Test
    public void proUserPicksGigModeWhichRearrangesTheScreenAndIsStored() throws Exception {
        TempoActivity activity = MeterDialogsTest.startMainScreen();
        View modeButton = activity.findViewById(R.id.mode_button);
        assertEquals(View.GONE, modeButton.getVisibility());
        // A local purchase broadcast with upgrade_pro true is what unlocks the mode button.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.synotia.purchase").putExtra("upgrade_pro", true));
        MeterDialogsTest.idle();
        assertEquals(View.VISIBLE, modeButton.getVisibility());

        modeButton.performClick();
        MeterDialogsTest.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("select_mode_fragment_dialog");
        View gig = dialog.getDialog().findViewById(R.id.mode_gig_button);
        // Setlist mode is the selected one when the dialog opens.
        assertTrue(dialog.getDialog().findViewById(R.id.mode_setlist_button).isSelected());
        // With the choreographer paused, animation frames run only as the looper's clock is
        // advanced, so the fade can be caught with an alpha between 0 and 1.
        ShadowChoreographer.setPaused(true);
        gig.performClick();
        frames(14);
        float fading = activity.findViewById(R.id.tempoButton).getAlpha();
        assertTrue(fading > 0f && fading < 1f);
        frames(20);
        assertEquals(0f, activity.findViewById(R.id.tempoButton).getAlpha(), 0f);

        assertTrue(gig.isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forwardButton).getVisibility());
        ConstraintLayout.LayoutParams guide = (ConstraintLayout.LayoutParams) activity.findViewById(R.id.main_guideline_h67).getLayoutParams();
        // Gig mode moves the guideline to 82% of the height.
        assertEquals(0.82f, guide.guidePercent, 0.001f);
        // The mode is stored as the enum's ordinal, so reordering PracticeMode changes what this
        // reads back.
        assertEquals(PracticeMode.GIG.ordinal(), MyApplication.getInstance().getSettings().getUiMode(-1));
    }
}
