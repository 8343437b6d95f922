/*
 * Drives the automator and tracker summary panels on the tempo activity. The constructor finds the
 * views and makes each panel open its settings dialog on tap. bindSubscriptions then renders every
 * AutomatorValue from the shared AutomatorModel and every TrackerValue segment from TrackerState
 * on the main thread, and routes reset clicks into the tracker state's reset request. A render
 * plays a one-shot animation when the value's animate flag is set, and clears the flag afterwards.
 */
package app.tracker;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.synotia.main_ui.TempoActivity;
import com.synotia.tempolite.R;

import java.text.DecimalFormatSymbols;

import model.AutomatorValue;
import model.TrackerValue;

import controllers.ViewController;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import com.jakewharton.rxbinding4.view.RxView;

public class AutomatorTrackerView extends ViewController {

    /**
     * Same instance that the automator dialog edits, so changes made there reach this panel
     * through automatorValueStream.
     */
    private AutomatorModel automatorModel;
    private TrackerState trackerState;

    private View automatorLayout;
    private TextView automatorValueText;
    private TextView automatorCoachMText;

    private View trackerLayout;
    private TextView trackerValueText;
    private TextView trackerLimitText;
    private ImageView trackerLimitImage;
    private Button resetButton;

    private Context context;

    public AutomatorTrackerView(TempoActivity activity) {
        // get hosting view
        super(activity.findViewById(R.id.container));

        context = activity;

        trackerState = TrackerState.getInstance();
        automatorModel = AutomatorModel.getInstance();

        // Automator view
        automatorLayout = activity.findViewById(R.id.automator_layout);

        automatorLayout.setOnClickListener(view -> {
                    openAutomatorDialog(activity, view);
                }
        );

        automatorValueText = activity.findViewById(R.id.automator_value_textview);
        automatorCoachMText = activity.findViewById(R.id.automator_coachM_textview);

        // Hidden until an AutomatorValue reports the metronome as muted.
        automatorCoachMText.setVisibility(View.INVISIBLE);


        // Tracker view
        trackerLayout = activity.findViewById(R.id.tracker_layout);

        trackerLayout.setOnClickListener(view -> {
                    openTrackerDialog(activity, view);
                }
        );

        trackerValueText = activity.findViewById(R.id.tracker_value_textview);
        trackerLimitText = activity.findViewById(R.id.tracker_limit_textview);
        trackerLimitImage = activity.findViewById(R.id.tracker_limit_imageview);

        resetButton = activity.findViewById(R.id.reset_button);

    }

    /**
     * Any fragment still registered under the tag is removed before a new dialog is shown under
     * the same tag; the tracker dialog below follows the same pattern with its own tag.
     */
    private static void openAutomatorDialog(TempoActivity activity, View view) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag("auto_fragment_dialog");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }

        AutomatorDialog fragment = AutomatorDialog.newInstance();

        fragment.show(fm, "auto_fragment_dialog");
    }

    private static void openTrackerDialog(TempoActivity activity, View view) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag("tracker_fragment_dialog");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }

        TrackerFragment fragment = TrackerFragment.newInstance();

        fragment.show(fm, "tracker_fragment_dialog");
    }

    /**
     * A value of -1 (automator off) shows dashes for both parts. Time mode drops zero parts, so 90
     * gives 1m 30s, 60 gives 1m and 45 gives 45s. Positive steps get a plus sign, so 5 shows as
     * +5, while -5 keeps its own minus.
     */
    private void showAutomatorValue(AutomatorValue automatorValue) {

        String value;

        if (automatorValue.value == -1) {
            value = context.getResources().getString(R.string.automator_value, "-", "-");
        } else if (automatorValue.timeMode) {

            String minutesStr = automatorValue.value / 60 != 0 ? String.valueOf(automatorValue.value / 60) + "m " : "";
            String secondsStr = automatorValue.value % 60 != 0 ? String.valueOf(automatorValue.value % 60) + "s" : "";

            value = minutesStr + secondsStr;

            String bpm = (automatorValue.bpm > 0 ? "+" : "") + String.valueOf(automatorValue.bpm);

            value = context.getResources().getString(R.string.automator_value, bpm, value);
        } else {
            String bpm = (automatorValue.bpm > 0 ? "+" : "") + String.valueOf(automatorValue.bpm);

            value = context.getResources().getString(R.string.automator_value, bpm, String.valueOf(automatorValue.value));

        }

        automatorValueText.setText(value);

        if (automatorValue.animate) {
            // The flag is cleared on the object itself. automatorValue is a BehaviorRelay that
            // replays this same object to a new subscriber, so a later rebind does not pulse
            // again.
            automatorValue.animate = false;

            AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.pulse_once);
            set.setTarget(automatorValueText);
            set.start();
        }

        // muted
        automatorCoachMText.setVisibility(automatorValue.coachMVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A limit of -1 means no limit and shows dashes. Time mode formats seconds as mm:ss, so 125
     * gives 02:05, and picks the clockwise clock icon for a positive limit. Bars mode shows the
     * count and the limit, or the locale's infinity sign when the limit is 0.
     */
    private void showTrackerValue(TrackerValue value) {

        int orientation = context.getResources().getConfiguration().orientation;

        if (value.limit == -1) {
            // limit not set

            trackerValueText.setText("-");

            trackerValueText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

            trackerLimitText.setText("-");
            trackerLimitText.setVisibility(View.VISIBLE);
            // In portrait the unused icon is GONE and frees its space; in landscape it stays
            // INVISIBLE and keeps its space.
            trackerLimitImage.setVisibility(orientation == Configuration.ORIENTATION_PORTRAIT ? View.GONE : View.INVISIBLE);
        } else if (value.timeMode) {
            String timeStr = String.format("%02d:%02d", value.value / 60, value.value % 60);

            trackerValueText.setText(timeStr);

            trackerValueText.setGravity(orientation == Configuration.ORIENTATION_PORTRAIT ? Gravity.CENTER_VERTICAL | Gravity.RIGHT : Gravity.CENTER);

            trackerLimitText.setText("");
            trackerLimitText.setVisibility(orientation == Configuration.ORIENTATION_PORTRAIT ? View.INVISIBLE : View.GONE);
            trackerLimitImage.setVisibility(View.VISIBLE);

            int resId = value.limit > 0 ? R.drawable.ic_clock_cw : R.drawable.ic_clock;
            trackerLimitImage.setImageResource(resId);

        } else {
            // bars

            trackerValueText.setText(String.valueOf(value.value));

            trackerValueText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

            String limitStr = value.limit == 0 ? DecimalFormatSymbols.getInstance().getInfinity() : String.valueOf(value.limit);
            trackerLimitText.setText(limitStr);

            trackerLimitText.setVisibility(View.VISIBLE);
            trackerLimitImage.setVisibility(orientation == Configuration.ORIENTATION_PORTRAIT ? View.GONE : View.INVISIBLE);
        }

        if (value.animate) {
            // Cleared here so the blink runs once for this object even if the same object is
            // rendered again.
            value.animate = false;

            AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.blink);
            set.setTarget(trackerValueText);
            set.start();
        }
    }


    @Override
    public void bindSubscriptions(CompositeDisposable disposables) {

        // Both value streams are observed on the main thread before the views are
        // touched.
        disposables.add(
                automatorModel.automatorValueStream()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(value -> showAutomatorValue(value))
        );

        // Reset clicks go straight to TrackerState's reset request consumer; RxView delivers
        // clicks on the main thread, so no scheduler is needed.
        disposables.add(
                RxView.clicks(resetButton)
                        .subscribe(trackerState.getResetRequest())
        );

        disposables.add(
                trackerState.getSegment()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(value -> showTrackerValue(value))
        );
    }
}
