/*
 * Shows every entry of TempoPresenter.markings as a scrolling list, filling each row through
 * MarkingsPagerAdapter.bindMarking, and scrolls to the first marking whose bpm range holds the
 * tempo passed to newInstance. A tap on a row hands that row's index and the marking's minBpm to
 * the listener, then dismisses. The tempo travels in the fragment arguments, while the listener is
 * a plain field that a recreated instance lacks until setListener is called again.
 */
package markings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.synotia.tempolite.R;

import dialog.BaseDialogFragment;
import tempo.control.TempoPresenter;

/**
 * Lists every tempo marking, centred on the one whose range holds the given tempo. Picking one
 * reports its page and lowest bpm to the listener and closes the dialog.
 */
public class MarkingsDialog extends BaseDialogFragment {

    public interface Listener {
        void onMarkingSelected(int page, int bpm);
    }

    /**
     * Null until setListener is called; a click then only dismisses the dialog.
     */
    private Listener listener;

    public static MarkingsDialog newInstance(int tempo) {
        MarkingsDialog dialog = new MarkingsDialog();
        Bundle args = new Bundle();
        args.putInt("tempo", tempo);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The row position serves as both the page reported and the index into markings, so row 2
     * reports page 2 with markings[2].minBpm.
     */
    private void onMarkingClicked(int position) {
        if (listener != null) {
            listener.onMarkingSelected(position, TempoPresenter.markings[position].minBpm);
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_markings, container, false);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.markings_page, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                MarkingsPagerAdapter.bindMarking(holder.itemView, position);
                // The position is read when the click happens rather than fixed at bind time.
                holder.itemView.setOnClickListener(view -> onMarkingClicked(holder.getAdapterPosition()));
            }

            @Override
            public int getItemCount() {
                return TempoPresenter.markings.length;
            }
        });
        // Ranges are inclusive at both ends and the scan stops at the first match, so a tempo on a
        // shared boundary goes to the lower index; a tempo outside every range leaves the list at
        // its top.
        int tempo = requireArguments().getInt("tempo");
        for (int i = 0; i < TempoPresenter.markings.length; i++) {
            if (tempo >= TempoPresenter.markings[i].minBpm && tempo <= TempoPresenter.markings[i].maxBpm) {
                final int current = i;
                // Posted so the scroll runs once the returned list is attached and laid out.
                list.post(() -> list.smoothScrollToPosition(current));
                break;
            }
        }
        return list;
    }
}
