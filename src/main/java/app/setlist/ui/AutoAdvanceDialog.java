/*
 * Shows two switches, auto-advance and loop, and writes both to the repository each time either
 * one is toggled, so there is no save button. onCreateDialog inflates the view, and restoreState
 * then fills the switches from a saved Bundle or from the repository's current setlist state
 * before attaching the listeners.
 */
package app.setlist.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.synotia.tempolite.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class AutoAdvanceDialog extends DialogFragment {

    private static final String KEY_AUTO_ADVANCE = "auto_advance";

    private static final String KEY_LOOP = "loop";

    private SetlistRepository songRepository;

    private SwitchMaterial autoAdvanceSwitch;

    private SwitchMaterial loopSwitch;

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            autoAdvanceSwitch.setChecked(savedInstanceState.getBoolean(KEY_AUTO_ADVANCE));
            loopSwitch.setChecked(savedInstanceState.getBoolean(KEY_LOOP));
        } else {
            // Only a state emitted during subscribe is applied; disposing straight away leaves no
            // subscription open.
            songRepository.setlistState().subscribe(this::applyState).dispose();
        }
        // Listeners are attached after the checked values are set, so restoring does not call
        // updateAdvanceOptions.
        autoAdvanceSwitch.setOnCheckedChangeListener(this::onAutoAdvanceToggled);
        loopSwitch.setOnCheckedChangeListener(this::onLoopToggled);
    }

    private void applyState(SetlistState state) {
        autoAdvanceSwitch.setChecked(state.autoAdvance);
        loopSwitch.setChecked(state.loop);
    }

    private void onAutoAdvanceToggled(CompoundButton button, boolean checked) {
        saveSettings();
    }

    private void onLoopToggled(CompoundButton button, boolean checked) {
        saveSettings();
    }

    public static AutoAdvanceDialog newInstance() {
        return new AutoAdvanceDialog();
    }

    private void saveSettings() {
        // Both flags are always sent together, so toggling one also writes the current value of
        // the other.
        songRepository.updateAdvanceOptions(autoAdvanceSwitch.isChecked(), loopSwitch.isChecked());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_AUTO_ADVANCE, autoAdvanceSwitch.isChecked());
        outState.putBoolean(KEY_LOOP, loopSwitch.isChecked());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        View rootView = LayoutInflater.from(builder.getContext()).inflate(R.layout.fragment_autoadvance, null);
        autoAdvanceSwitch = rootView.findViewById(R.id.auto_advance_switch);
        loopSwitch = rootView.findViewById(R.id.loop_switch);
        builder.setView(rootView);
        final AlertDialog alertDialog = builder.create();
        restoreState(savedInstanceState);
        return alertDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, which runs before onCreateDialog calls restoreState.
        songRepository = SetlistRepository.getInstance();
    }
}
