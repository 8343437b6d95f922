/*
 * Dialog fragment that lists time signatures in a table and reports the one the user taps. Each
 * button's own text is parsed into a TimeSignature, which then becomes both its styled label and
 * its tag; buttons whose text does not parse are left untouched. The current signature comes from
 * the arguments or saved state in onCreate, is highlighted in onCreateView and is replaced on each
 * click, which passes the old and new values to the listener. Without the full license, only
 * signatures in the free list are enabled.
 */
package app.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.synotia.MyApplication;
import com.synotia.playback.v2.data.TimeSignature;
import com.synotia.tempolite.R;

import dialog.BaseDialogFragment;
import metronome.MetronomeUtils;

import java.io.Serializable;

public class TimeSignatureDialog extends BaseDialogFragment {

    interface TimeSignatureListener extends Serializable {
        void onTimeSignatureChanged(TimeSignature oldValue, TimeSignature newValue);
    }

    private View selectedView;

    private TimeSignature timeSignature;
    private TimeSignatureListener listener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only buttons whose text parsed get this listener, and each of them was tagged with
            // its signature, so the tag is never null here.
            TimeSignature timeSignature = (TimeSignature) v.getTag();
            if (!timeSignature.equals(TimeSignatureDialog.this.timeSignature)) {
                selectView(v);
                // The previous value is captured before it is overwritten so the listener gets
                // both.
                TimeSignature oldSignature = TimeSignatureDialog.this.timeSignature;
                TimeSignatureDialog.this.timeSignature = timeSignature;

                if (listener != null) {
                    listener.onTimeSignatureChanged(oldSignature, timeSignature);
                }
            }
        }
    };

    private void selectView(View view) {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        selectedView = view;
        selectedView.setSelected(true);
    }

    /**
     * The full version enables every signature; otherwise each one is matched by equals against
     * the free list, and a miss returns false so the button is shown but disabled.
     */
    private boolean isSupported(TimeSignature timeSignature) {
        if (MyApplication.getInstance().getLicense().isFullVersion()) {
            return true;
        } else {
            TimeSignature[] supportedSignatures = MetronomeUtils.FREE_TIME_SIGNATURES;
            for (int i = 0; i < supportedSignatures.length; i++) {
                if (timeSignature.equals(supportedSignatures[i])) {
                    return true;
                }
            }
            return false;
        }
    }

    public static TimeSignatureDialog newInstance(TimeSignature timeSignature) {
        TimeSignatureDialog fragment = new TimeSignatureDialog();

        Bundle args = new Bundle();
        args.putParcelable("timesignature", timeSignature);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.fragment_time_signatures, container, false);
        TableLayout table = dialogView.findViewById(R.id.timeSignaturesTable);
        for (int row = 0; row < table.getChildCount(); row++) {
            TableRow tableRow = (TableRow) table.getChildAt(row);
            for (int cell = 0; cell < tableRow.getChildCount(); cell++) {
                // Every cell is assumed to be a Button; any other widget would raise a
                // ClassCastException.
                Button button = (Button) tableRow.getChildAt(cell);
                String text = button.getText().toString();
                TimeSignature timeSignature = TimeSignature.parse(text);

                if (timeSignature != null) {
                    button.setText(timeSignature.toStyledString());
                    button.setTag(timeSignature);
                    button.setEnabled(isSupported(timeSignature));
                    button.setOnClickListener(clickListener);

                    // Depends on onCreate having set the field; a null signature in the bundle
                    // would throw here.
                    if (this.timeSignature.equals(timeSignature)) {
                        selectView(button);
                    }
                }
            }
        }

        return dialogView;
    }

    @Override
    public void onDetach() {
        // MeterController sets the listener again when it is recreated.
        this.listener = null;

        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current selection rather than the initial argument, so recreation keeps the
        // user's choice.
        outState.putParcelable("timesignature", timeSignature);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            timeSignature = savedInstanceState.getParcelable("timesignature");
        } else {
            timeSignature = getArguments().getParcelable("timesignature");
        }
    }

    public void setListener(TimeSignatureListener listener) {
        this.listener = listener;
    }
}
