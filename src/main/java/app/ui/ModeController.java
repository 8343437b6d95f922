/*
 * Drives the main screen's practice-mode layouts from a stream of ModeUiState values. The
 * constructor finds the mode button, wires it to open ModeSelectDialog and hides it. Once
 * subscribe() is called, each emission sets the button's visibility and passes the mode to
 * applyMode. applyMode rebuilds constraint sets for the main layout, its controls and sometimes
 * the automator, chosen by mode and screen orientation, then shows or hides the round buttons,
 * tempo controls and setlist. The mode last laid out is kept in currentMode and written back to
 * the repository, and a repeated mode is skipped.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.synotia.main_ui.TempoActivity;
import com.synotia.tempolite.R;
import com.synotia.views.PressAndHoldButton;
import com.synotia.views.RoundBackwardButton;
import com.synotia.views.RoundForwardButton;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import metronome.MetronomeUtils.PracticeMode;

public class ModeController {
    private TempoActivity activity;
    private Button modeButton;
    private ModeRepository repository;
    /**
     * Mode last laid out. It starts null, so the first emitted mode is always applied.
     */
    private PracticeMode currentMode;

    /**
     * Needs the activity's content view already set, since the button is looked up by id here. The
     * button stays hidden until a state arrives with modeButtonVisible true.
     */
    public ModeController(TempoActivity activity) {
        this.activity = activity;
        this.repository = ModeRepository.getInstance();
        modeButton = activity.findViewById(R.id.mode_button);
        modeButton.setOnClickListener(view -> openModeDialog(activity, view));
        modeButton.setVisibility(View.GONE);
    }

    /**
     * Any dialog still registered under the tag is removed first, so repeated taps do not leave
     * two dialogs. The same tag string is used for the lookup and for show.
     */
    private static void openModeDialog(TempoActivity activity, View v) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag("select_mode_fragment_dialog");
        if (prev != null) {
            fm.beginTransaction()
                    .remove(prev)
                    .commit();
        }
        ModeSelectDialog.newInstance().show(fm, "select_mode_fragment_dialog");
    }

    /**
     * Runs on every animator frame and copies the current animated float to all five tempo
     * controls so they fade as one; e.g. halfway through a 0-to-1 fade each gets an alpha near
     * 0.5.
     */
    private static void setButtonsAlpha(Button tapButton, PressAndHoldButton tempoIncreaseButton, PressAndHoldButton tempoDecreaseButton, Button tempoButton, TextView textView, ValueAnimator animation) {
        float opacity = (Float) animation.getAnimatedValue();
        tapButton.setAlpha(opacity);
        tempoIncreaseButton.setAlpha(opacity);
        tempoDecreaseButton.setAlpha(opacity);
        tempoButton.setAlpha(opacity);
        textView.setAlpha(opacity);
    }

    /**
     * Visibility is set on every emission, while applyMode skips the layout work when the mode has
     * not changed.
     */
    private void applyUiState(ModeUiState state) {
        if (state.modeButtonVisible) {
            modeButton.setVisibility(View.VISIBLE);
        } else {
            modeButton.setVisibility(View.GONE);
        }
        applyMode(state.mode, state.animated);
    }

    /**
     * INVISIBLE rather than GONE keeps the buttons' space in the layout, so hiding them does not
     * move views constrained to them.
     */
    private void setRoundButtonsVisible(boolean visible) {
        RoundForwardButton forward = activity.findViewById(R.id.forwardButton);
        RoundBackwardButton backward = activity.findViewById(R.id.backwardButton);

        if (visible) {
            forward.setVisibility(View.VISIBLE);
            backward.setVisibility(View.VISIBLE);
        } else {
            forward.setVisibility(View.INVISIBLE);
            backward.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only alpha changes, so the setlist keeps its place in the layout either way. Animated fades
     * last 400 ms, slowing down when showing and speeding up when hiding.
     */
    private void animateSetlist(boolean show, boolean animated) {
        ViewGroup setlistLayout = activity.findViewById(R.id.setlistLayout);
        if (animated) {
            if (show) {
                setlistLayout.animate().alpha(1f).setDuration(400).setInterpolator(new DecelerateInterpolator());
            } else {
                setlistLayout.animate().alpha(0f).setDuration(400).setInterpolator(new AccelerateInterpolator());
            }
        } else {
            setlistLayout.setAlpha(show ? 1 : 0);
        }
    }

    /**
     * Fades the tempo controls toward fully shown or fully hidden over 400 ms. It takes no
     * animated flag, so it animates whenever a change is needed.
     */
    private void animateTempoButtons(boolean show) {
        Button tempoButton = activity.findViewById(R.id.tempoButton);
        Button tapButton = activity.findViewById(R.id.tap_button);
        PressAndHoldButton tempoIncreaseButton = activity.findViewById(R.id.tempoIncreaseButton);
        PressAndHoldButton tempoDecreaseButton = activity.findViewById(R.id.tempoDecreaseButton);
        TextView textView = activity.findViewById(R.id.bpm_textview);

        // tempoButton's alpha stands for all five controls: when it is already at the target, e.g.
        // 1 for show, no animator is created. A needed fade always starts from the far end (0 or
        // 1), not from the current alpha.
        ValueAnimator animation = null;
        if (show) {
            if (tempoButton.getAlpha() < 1f)
                animation = ValueAnimator.ofFloat(0f, 1f);
        } else {
            if (tempoButton.getAlpha() > 0f)
                animation = ValueAnimator.ofFloat(1f, 0f);
        }
        if (animation != null) {
            animation.addUpdateListener(animator ->
                    setButtonsAlpha(tapButton, tempoIncreaseButton, tempoDecreaseButton, tempoButton, textView, animator));
            animation.setDuration(400);
            animation.start();
        }
    }

    /**
     * Lays out the screen for one mode. Each case applies a controls set, edits the cloned main
     * set for the current orientation, updates the round buttons, tempo controls and setlist, and
     * applies the main set last.
     */
    private void applyMode(PracticeMode mode, boolean animated) {
        // Returning here also covers the case where writing the mode back to the repository at the
        // end leads to the same mode being emitted again.
        if (currentMode == mode) return;

        ConstraintLayout mainControls = activity.findViewById(R.id.main_controls_constrlayout);
        ConstraintSet mainControlsSet = new ConstraintSet();
        // Both control layouts are read from their XML files on every call. Each case applies one
        // of them, except BASIC in landscape, which uses a third.
        mainControlsSet.clone(activity, R.layout.main_controls);
        ConstraintSet mainControlsShortSet = new ConstraintSet();
        mainControlsShortSet.clone(activity, R.layout.main_controls_short);

        final ConstraintLayout mainConstrLayout = activity.findViewById(R.id.main_constrlayout);
        ConstraintSet set = new ConstraintSet();
        // Starting from the layout's current constraints means any guideline or connection that a
        // case leaves alone keeps the value set by the previous mode.
        set.clone(mainConstrLayout);

        final TransitionSet transition;

        if (animated) {
            transition = new TransitionSet()
                    .addTransition(new ChangeBounds())
                    .addTransition(new Fade(Fade.IN | Fade.OUT))
                    .setOrdering(TransitionSet.ORDERING_TOGETHER)
                    .setDuration(400);

            // Must run before any applyTo call so the transition records the starting bounds.
            // ChangeBounds then animates moves and Fade animates views appearing or disappearing,
            // together over 400 ms.
            TransitionManager.beginDelayedTransition(mainConstrLayout, transition);
        }
        // Portrait gets its own guideline values; every other orientation value takes the else
        // branches.
        int orientation = activity.getResources().getConfiguration().orientation;

        switch (mode) {
            case SETLIST:
                mainControlsSet.applyTo(mainControls);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Guideline percents are fractions of the parent's size along the guideline's
                    // axis; e.g. 0.3f across 1000 px puts the guideline 300 px from the start
                    // side.
                    set.setGuidelinePercent(R.id.main_guideline_h33, 0.3f);
                    set.setGuidelinePercent(R.id.main_guideline_h67, 0.7f);
                    set.setGuidelinePercent(R.id.main_guideline_h40, 0.4f);

                    set.connect(R.id.main_setlist, ConstraintSet.BOTTOM, R.id.main_guideline_h67, ConstraintSet.TOP);

                    // Tying both the top and the bottom of the preset to the same guideline
                    // centres it on that line.
                    set.connect(R.id.main_preset, ConstraintSet.TOP, R.id.main_guideline_h83, ConstraintSet.BOTTOM);
                    set.connect(R.id.main_preset, ConstraintSet.BOTTOM, R.id.main_guideline_h83, ConstraintSet.TOP);

                    set.connect(R.id.main_preset, ConstraintSet.BOTTOM, R.id.main_guideline_h83, ConstraintSet.TOP);

                    set.connect(R.id.main_automator, ConstraintSet.BOTTOM, R.id.main_guideline_h40, ConstraintSet.TOP);

                } else {
                    //v1 15 - v2 55-55
                    set.setGuidelinePercent(R.id.main_guideline_v10, 0.15f);
                    set.setGuidelinePercent(R.id.main_guideline_v50, 0.55f);
                    set.setGuidelinePercent(R.id.main_guideline_h33, 0.33f);
                    set.setGuidelinePercent(R.id.main_guideline_v50_fixed, 0.55f);

                    set.connect(R.id.main_preset, ConstraintSet.TOP, R.id.parent, ConstraintSet.BOTTOM);

                    // Cloning from XML also takes the XML visibilities, so the current visibility
                    // of the two tracker-limit views is copied in first; otherwise applyTo would
                    // reset them.
                    final ConstraintSet automatorSet = new ConstraintSet();
                    automatorSet.clone(activity, R.layout.main_automator);
                    automatorSet.setVisibility(R.id.tracker_limit_textview, activity.findViewById(R.id.tracker_limit_textview).getVisibility());
                    automatorSet.setVisibility(R.id.tracker_limit_imageview, activity.findViewById(R.id.tracker_limit_imageview).getVisibility());
                    final ConstraintLayout automatorLayout = activity.findViewById(R.id.main_automator);
                    automatorSet.applyTo(automatorLayout);
                }
                // SETLIST leaves the tempo controls at whatever alpha the previous mode gave them.
                setRoundButtonsVisible(false);
                animateSetlist(true, animated);

                set.applyTo(mainConstrLayout);
                break;
            case GIG:
                // GIG and PRACTICE use the short controls layout and show the round buttons.
                mainControlsShortSet.applyTo(mainControls);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    set.setGuidelinePercent(R.id.main_guideline_h33, 0.30f);

                    set.setGuidelinePercent(R.id.main_guideline_h40, 0.30f);
                    set.setGuidelinePercent(R.id.main_guideline_h67, 0.82f);

                    set.connect(R.id.main_setlist, ConstraintSet.BOTTOM, R.id.main_guideline_h67, ConstraintSet.TOP);

                    set.connect(R.id.main_preset, ConstraintSet.TOP, R.id.main_guideline_h83, ConstraintSet.BOTTOM);
                    set.connect(R.id.main_preset, ConstraintSet.BOTTOM, R.id.main_guideline_h83, ConstraintSet.TOP);

                } else {
                    // 0.0001f puts the guideline practically at the start edge; e.g. across 2000
                    // px it sits 0.2 px in.
                    set.setGuidelinePercent(R.id.main_guideline_v10, 0.0001f);
                    set.setGuidelinePercent(R.id.main_guideline_v50, 0.67f);
                    set.setGuidelinePercent(R.id.main_guideline_h33, 0.33f);
                    set.setGuidelinePercent(R.id.main_guideline_v50_fixed, 0.67f);

                    set.connect(R.id.main_preset, ConstraintSet.TOP, R.id.parent, ConstraintSet.BOTTOM);
                }

                // The round forward and backward buttons are shown while the tempo controls fade
                // out.
                setRoundButtonsVisible(true);

                animateTempoButtons(false);

                animateSetlist(true, animated);

                set.applyTo(mainConstrLayout);
                break;
            case BASIC:
                // BASIC is the only mode whose controls set depends on orientation.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mainControlsSet.applyTo(mainControls);
                    set.setGuidelinePercent(R.id.main_guideline_h33, 0.45F);
                    set.setGuidelinePercent(R.id.main_guideline_h40, 0.6F);

                    set.setGuidelinePercent(R.id.main_guideline_h67, 0.6f);

                    set.connect(R.id.main_setlist, ConstraintSet.BOTTOM, R.id.main_guideline_h83, ConstraintSet.TOP);
                    set.connect(R.id.main_preset, ConstraintSet.BOTTOM, R.id.main_guideline_h83, ConstraintSet.TOP);
                    set.connect(R.id.main_preset, ConstraintSet.TOP, R.id.main_guideline_h83, ConstraintSet.BOTTOM);

                    set.connect(R.id.main_automator, ConstraintSet.BOTTOM, R.id.main_guideline_h40, ConstraintSet.TOP);

                } else {
                    // Moves mainControls to the end of its parent's child order, so it draws above
                    // any sibling it overlaps.
                    mainControls.bringToFront();
                    ConstraintSet basicControlsSet = new ConstraintSet();
                    basicControlsSet.clone(activity, R.layout.main_controls_basic);
                    basicControlsSet.applyTo(mainControls);
                    set.setGuidelinePercent(R.id.main_guideline_v10, 0.20f);
                    set.setGuidelinePercent(R.id.main_guideline_v50, 0.2f);

                    set.setGuidelinePercent(R.id.main_guideline_h33, 0.45f);
                    set.setGuidelinePercent(R.id.main_guideline_v50_fixed, 0.55f);

                    set.connect(R.id.main_preset, ConstraintSet.TOP, R.id.parent, ConstraintSet.BOTTOM);

                    final ConstraintSet automatorSet = new ConstraintSet();
                    automatorSet.clone(activity, R.layout.main_automator_basic);
                    automatorSet.setVisibility(R.id.tracker_limit_textview, activity.findViewById(R.id.tracker_limit_textview).getVisibility());
                    automatorSet.setVisibility(R.id.tracker_limit_imageview, activity.findViewById(R.id.tracker_limit_imageview).getVisibility());
                    final ConstraintLayout automatorLayout = activity.findViewById(R.id.main_automator);
                    automatorSet.applyTo(automatorLayout);
                }
                setRoundButtonsVisible(false);

                // BASIC is the only mode that fades the tempo controls back in.
                animateTempoButtons(true);

                animateSetlist(false, animated);

                set.applyTo(mainConstrLayout);

                break;
            // PRESET never re-applies an automator set, so the automator keeps the constraints of
            // whichever mode applied one last.
            case PRESET:
                mainControlsSet.applyTo(mainControls);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    set.setGuidelinePercent(R.id.main_guideline_h33, 0.30f);
                    set.setGuidelinePercent(R.id.main_guideline_h40, 0.30f);

                    set.setGuidelinePercent(R.id.main_guideline_h67, 0.70f);
                    // In portrait the preset spans from main_guideline_h33 at 0.30 down to
                    // main_guideline_h67 at 0.70, which is 40% of the parent between them.
                    set.connect(R.id.main_preset, ConstraintSet.TOP, R.id.main_guideline_h33, ConstraintSet.BOTTOM);
                    set.connect(R.id.main_preset, ConstraintSet.BOTTOM, R.id.main_guideline_h67, ConstraintSet.TOP);
                } else {
                    set.setGuidelinePercent(R.id.main_guideline_v10, 0.0001f);
                    set.setGuidelinePercent(R.id.main_guideline_v50, 0.55f);
                    set.setGuidelinePercent(R.id.main_guideline_h33, 0.33f);
                    set.setGuidelinePercent(R.id.main_guideline_v50_fixed, 0.55f);

                    set.connect(R.id.main_preset, ConstraintSet.TOP, R.id.main_guideline_h33, ConstraintSet.BOTTOM);
                }

                setRoundButtonsVisible(false);

                // The setlist fades out while the tempo controls keep the alpha left by the
                // previous mode.
                animateSetlist(false, animated);

                set.applyTo(mainConstrLayout);

                break;
            case PRACTICE:
                mainControlsShortSet.applyTo(mainControls);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    set.setGuidelinePercent(R.id.main_guideline_h33, 0.30f);

                    set.setGuidelinePercent(R.id.main_guideline_h40, 0.40f);
                    set.setGuidelinePercent(R.id.main_guideline_h67, 0.82f);

                    set.connect(R.id.main_setlist, ConstraintSet.BOTTOM, R.id.main_guideline_h67, ConstraintSet.TOP);

                    set.connect(R.id.main_preset, ConstraintSet.TOP, R.id.main_guideline_h83, ConstraintSet.BOTTOM);
                    set.connect(R.id.main_preset, ConstraintSet.BOTTOM, R.id.main_guideline_h83, ConstraintSet.TOP);

                    set.connect(R.id.main_automator, ConstraintSet.BOTTOM, R.id.main_guideline_h40, ConstraintSet.TOP);

                } else {
                    set.setGuidelinePercent(R.id.main_guideline_v10, 0.15f);
                    set.setGuidelinePercent(R.id.main_guideline_v50, 0.67f);
                    set.setGuidelinePercent(R.id.main_guideline_h33, 0.33f);
                    set.setGuidelinePercent(R.id.main_guideline_v50_fixed, 0.67f);

                    set.connect(R.id.main_preset, ConstraintSet.TOP, R.id.parent, ConstraintSet.BOTTOM);

                    final ConstraintSet automatorSet = new ConstraintSet();
                    // In landscape, PRACTICE restores the standard automator layout, as SETLIST
                    // does.
                    automatorSet.clone(activity, R.layout.main_automator);
                    automatorSet.setVisibility(R.id.tracker_limit_textview, activity.findViewById(R.id.tracker_limit_textview).getVisibility());
                    automatorSet.setVisibility(R.id.tracker_limit_imageview, activity.findViewById(R.id.tracker_limit_imageview).getVisibility());
                    final ConstraintLayout automatorLayout = activity.findViewById(R.id.main_automator);
                    automatorSet.applyTo(automatorLayout);
                }
                setRoundButtonsVisible(true);

                animateTempoButtons(false);

                animateSetlist(true, animated);

                set.applyTo(mainConstrLayout);

                break;

        }
        // Recorded before the write-back, so an emission that results with this same mode hits the
        // early return.
        currentMode = mode;
        repository.setMode(currentMode);
    }

    /**
     * The caller owns the container and must clear or dispose it to stop updates. No scheduler is
     * set here, so applyUiState runs on whichever thread the repository's sources emit on.
     */
    public void subscribe(CompositeDisposable disposables) {
        disposables.add(repository.observeState()
                .subscribe(this::applyUiState));
    }

}
