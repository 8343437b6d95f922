/*
 * Dialog fragment that shows a grid of beat buttons for one beat value and reports which pattern
 * the user taps. newInstance puts the beat value and pattern index into the arguments, and
 * onCreate reads them back, preferring saved state over the arguments. onCreateView inflates a
 * layout chosen by the beat value, numbers each BeatButton and highlights the one that matches the
 * current index. Clicks move the highlight and notify the listener given to setListener, which
 * onDetach clears.
 */
package app.meter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.synotia.tempolite.R;
import com.synotia.views.BeatButton;

import dialog.BaseDialogFragment;

import java.io.Serializable;

public class BeatPickerDialog extends BaseDialogFragment {

    /**
     * Receives the index of a tapped button, counted in onCreateView's row-major order;
     * MeterController implements it.
     */
    interface BeatListener extends Serializable {
        void onPatternSelected(int patternIndex);
    }

    private int beatValue;
    // Beginning (upper left) is always 0
    private int patternIndex;
    /**
     * Not saved with the fragment state, so after recreation the host must call setListener again,
     * as MeterController's constructor does.
     */
    private BeatListener listener;
    /**
     * The highlighted button; selectView clears the previous one first, so at most one stays
     * selected.
     */
    private View selectedView;

    private final View.OnClickListener beatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was stored in onCreateView under the same key as a boxed int, so the cast
            // unboxes it.
            int index = (int) v.getTag(R.string.beat_code_tag);
            // Tapping the button that is already selected does nothing, so the listener fires only
            // when the index changes.
            if (index != patternIndex) {
                selectView(v);
                patternIndex = index;
                if (listener != null) {
                    listener.onPatternSelected(patternIndex);
                }
            }
        }
    };

    public static BeatPickerDialog newInstance(int beatValue, int patternIndex) {
        BeatPickerDialog fragment = new BeatPickerDialog();

        Bundle args = new Bundle();
        args.putInt("beat_value", beatValue);
        args.putInt("beat_pattern_index", patternIndex);
        fragment.setArguments(args);

        return fragment;
    }

    private void selectView(View view) {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        selectedView = view;
        selectedView.setSelected(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutResource = 0;

        // Beat values 2 and 8 have their own layouts; every other value, 4 included, falls through
        // to the layout for 4.
        switch (beatValue) {
            case 2:
                layoutResource = R.layout.fragment_beat_values_2;
                break;
            case 8:
                layoutResource = R.layout.fragment_beat_values_8;
                break;
            default:
                layoutResource = R.layout.fragment_beat_values_4;
        }

        View dialogView = inflater.inflate(layoutResource, container, false);

        TableLayout table = dialogView.findViewById(R.id.beatValuesTable);
        // This local counter shadows the field and numbers BeatButtons across all rows, e.g. rows
        // of 3 and 2 buttons get 0–2 and 3–4; other child views are skipped without using up an
        // index.
        int patternIndex = 0;
        for (int row = 0; row < table.getChildCount(); row++) {
            TableRow tableRow = (TableRow) table.getChildAt(row);
            for (int cell = 0; cell < tableRow.getChildCount(); cell++) {
                View item = tableRow.getChildAt(cell);
                if (!(item instanceof BeatButton)) {
                    continue;
                }
                BeatButton beatButton = (BeatButton) item;
                beatButton.setOnClickListener(beatClickListener);
                // The counter is compared with the restored field to preselect the current
                // pattern.
                if (patternIndex == this.patternIndex) {
                    selectView(beatButton);
                }
                // Post-increment tags the button with the current count, then advances it for the
                // next button.
                beatButton.setTag(R.string.beat_code_tag, patternIndex++);
            }
        }

        return dialogView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Dropping the listener keeps a detached dialog from holding the controller.
        this.listener = null;

        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same keys as the arguments are used, so onCreate can read either bundle the same
        // way.
        outState.putInt("beat_value", beatValue);
        outState.putInt("beat_pattern_index", patternIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setListener(BeatListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins because it holds the latest selection, while the arguments only hold
        // the initial values.
        if (savedInstanceState != null) {
            beatValue = savedInstanceState.getInt("beat_value");
            patternIndex = savedInstanceState.getInt("beat_pattern_index");
        } else {
            // Requires an instance built by newInstance; without arguments getArguments returns
            // null and this throws.
            beatValue = getArguments().getInt("beat_value");
            patternIndex = getArguments().getInt("beat_pattern_index");
        }
    }
}
