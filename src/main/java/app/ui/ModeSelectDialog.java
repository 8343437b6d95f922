/*
 * Dialog fragment that offers five mode buttons, highlights the mode the repository currently
 * reports and sends a tapped mode to the repository. onCreate obtains the repository and a
 * disposable container. onCreateDialog inflates the view and maps each mode to its button.
 * onResume subscribes and onPause clears, so selection updates only arrive while the dialog is
 * resumed. A tap does not mark a button directly; the highlight moves when the repository emits
 * the new mode.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.synotia.tempolite.R;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import metronome.MetronomeUtils.PracticeMode;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ModeSelectDialog extends DialogFragment {
    private CompositeDisposable subscriptions;
    private ModeRepository repository;
    private Map<PracticeMode, View> modeViews;
    private PracticeMode selectedMode;
    /**
     * Shared by all five buttons; the mode comes from the tag that bindModeButton set.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PracticeMode mode = (PracticeMode) v.getTag();
            // Re-tapping the highlighted mode does nothing.
            if (mode.equals(selectedMode)) return;

            repository.setMode(mode);
        }
    };

    public ModeSelectDialog() {
    }

    /**
     * Moves the highlight from the previous button to the one for state.mode; a null mode leaves
     * no button selected.
     */
    private void updateSelection(ModeUiState state) {
        if (selectedMode != null) {
            modeViews.get(selectedMode).setSelected(false);
        }
        selectedMode = state.mode;
        if (selectedMode != null) {
            modeViews.get(selectedMode).setSelected(true);
        }
    }

    public static ModeSelectDialog newInstance() {
        return new ModeSelectDialog();
    }

    private void bindModeButton(Map<PracticeMode, View> map, View contentView, int id, PracticeMode mode) {
        View button = contentView.findViewById(id);
        button.setTag(mode);
        button.setOnClickListener(clickListener);
        map.put(mode, button);
    }

    private void subscribe() {
        subscriptions.add(repository.observeState()
                .subscribe(this::updateSelection));
    }

    @Override
    public void onPause() {
        // clear rather than dispose keeps the container reusable, so the next onResume can add a
        // fresh subscription.
        subscriptions.clear();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribe();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        final View contentView = inflater.inflate(R.layout.fragment_select_mode, null);
        // Inside the anonymous map subclass's initializer, this is the map itself, so each call
        // adds one mode-to-button entry.
        modeViews = new HashMap<PracticeMode, View>() {
            {
                bindModeButton(this, contentView, R.id.mode_basic_button, PracticeMode.BASIC);
                bindModeButton(this, contentView, R.id.mode_gig_button, PracticeMode.GIG);
                bindModeButton(this, contentView, R.id.mode_preset_button, PracticeMode.PRESET);
                bindModeButton(this, contentView, R.id.mode_setlist_button, PracticeMode.SETLIST);
                bindModeButton(this, contentView, R.id.mode_practice_button, PracticeMode.PRACTICE);
            }
        };

        return builder
                .setView(contentView)
                .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateDialog and onResume use them.
        subscriptions = new CompositeDisposable();
        repository = ModeRepository.getInstance();
    }
}
