/*
 * Edits a preference stored as a comma-separated string of five integers: an enabled flag, 1 or 0,
 * followed by one action index from 0 to 5 for each of four ports. onBindDialogView finds the
 * checkbox and the four radio groups and restores their state from the stored value. After that,
 * every radio change or checkbox toggle calls saveSettings, which rebuilds the whole string from
 * the current widgets and writes it straight away. indexToButtonId and buttonIdToIndex translate
 * between stored indices and radio button ids.
 */
package com.synotia.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.synotia.tempolite.R;

public class AirturnPreferenceDialog extends PreferenceDialogFragmentCompat {

    private CheckBox airturnCheckBox;
    private RadioGroup port1Group;
    private RadioGroup port2Group;
    private RadioGroup port3Group;
    private RadioGroup port4Group;

    /**
     * Maps a stored action index to the radio button id inside the given group. Groups are
     * compared against the four fields, so this only works after onBindDialogView has assigned
     * them. An index outside 0..5 or an unknown group gives -1, which RadioGroup.check treats as
     * clearing the selection.
     */
    private int indexToButtonId(int index, RadioGroup group) {
		if (group.equals(port1Group)) {
			if (index == 0) return R.id.port1_prev_rbutton;
			if (index == 1) return R.id.port1_next_rbutton;
			if (index == 2) return R.id.port1_toggle_rbutton;
			if (index == 3) return R.id.port1_tap_rbutton;
			if (index == 4) return R.id.port1_decr_rbutton;
			if (index == 5) return R.id.port1_incr_rbutton;
		} else if (group.equals(port2Group)) {
			if (index == 0) return R.id.port2_prev_rbutton;
			if (index == 1) return R.id.port2_next_rbutton;
			if (index == 2) return R.id.port2_toggle_rbutton;
			if (index == 3) return R.id.port2_tap_rbutton;
			if (index == 4) return R.id.port2_decr_rbutton;
			if (index == 5) return R.id.port2_incr_rbutton;
		} else if (group.equals(port3Group)) {
			if (index == 0) return R.id.port3_prev_rbutton;
			if (index == 1) return R.id.port3_next_rbutton;
			if (index == 2) return R.id.port3_toggle_rbutton;
			if (index == 3) return R.id.port3_tap_rbutton;
			if (index == 4) return R.id.port3_decr_rbutton;
			if (index == 5) return R.id.port3_incr_rbutton;
		} else if (group.equals(port4Group)) {
			if (index == 0) return R.id.port4_prev_rbutton;
			if (index == 1) return R.id.port4_next_rbutton;
			if (index == 2) return R.id.port4_toggle_rbutton;
			if (index == 3) return R.id.port4_tap_rbutton;
			if (index == 4) return R.id.port4_decr_rbutton;
			if (index == 5) return R.id.port4_incr_rbutton;
		}
		return -1;
	}

	/**
	 * Inverse of indexToButtonId, shared by all four groups because the same action sits at the
	 * same index in each. An id that matches no case, including -1 from a group with nothing
	 * checked, maps to 0.
	 */
	private int buttonIdToIndex(int buttonId) {
        switch (buttonId) {
            case R.id.port1_prev_rbutton:
            case R.id.port2_prev_rbutton:
            case R.id.port3_prev_rbutton:
            case R.id.port4_prev_rbutton:
                return 0;
            case R.id.port1_next_rbutton:
            case R.id.port2_next_rbutton:
            case R.id.port3_next_rbutton:
            case R.id.port4_next_rbutton:
                return 1;
            case R.id.port1_toggle_rbutton:
            case R.id.port2_toggle_rbutton:
            case R.id.port3_toggle_rbutton:
            case R.id.port4_toggle_rbutton:
                return 2;
            case R.id.port1_tap_rbutton:
            case R.id.port2_tap_rbutton:
            case R.id.port3_tap_rbutton:
            case R.id.port4_tap_rbutton:
                return 3;
            case R.id.port1_decr_rbutton:
            case R.id.port2_decr_rbutton:
            case R.id.port3_decr_rbutton:
            case R.id.port4_decr_rbutton:
                return 4;
            case R.id.port1_incr_rbutton:
            case R.id.port2_incr_rbutton:
            case R.id.port3_incr_rbutton:
            case R.id.port4_incr_rbutton:
                return 5;
        }
        return 0;
    }

    private void openAirturnLink(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "http://www.airturnaffiliate.com/idevaffiliate/idevaffiliate.php?id=AFFILIATE_ID&sub_id=android"));
        requireContext().startActivity(browserIntent);
    }

    /**
     * Each port listener ignores which button changed and saves the complete value, so all four
     * ports are rewritten on every change.
     */
    private void onPort1Changed(RadioGroup group, int checkedId) {
        saveSettings();
    }

	private void onPort2Changed(RadioGroup group, int checkedId) {
        saveSettings();
	}

	private void onPort3Changed(RadioGroup group, int checkedId) {
        saveSettings();
	}

	private void onPort4Changed(RadioGroup group, int checkedId) {
        saveSettings();
	}

	/**
	 * Enables or disables the four groups to follow the checkbox, then saves so the flag is stored
	 * together with the current port choices.
	 */
	private void onAirturnToggled(CompoundButton button, boolean checked) {
        port1Group.setEnabled(checked);
        port2Group.setEnabled(checked);
        port3Group.setEnabled(checked);
        port4Group.setEnabled(checked);
        saveSettings();
	}

    /**
     * Does nothing, because saveSettings has already stored each change as it happened; the stored
     * value is the same whether the dialog is confirmed or cancelled.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {

    }

    /**
     * The key goes under "key" in the arguments, which PreferenceDialogFragmentCompat reads to
     * find the preference that getPreference returns.
     */
    public static AirturnPreferenceDialog newInstance(String key) {
        AirturnPreferenceDialog dialog = new AirturnPreferenceDialog();
        Bundle args = new Bundle();
        args.putString("key", key);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Example: with the checkbox checked and ports set to next, toggle, tap and incr, the string
     * is "1,1,2,3,5".
     */
    private void saveSettings() {
        // Enabled flag followed by the action index of each of the four ports
        String newValue = (airturnCheckBox.isChecked() ? "1" : "0") + "," +
            buttonIdToIndex(port1Group.getCheckedRadioButtonId()) + "," +
            buttonIdToIndex(port2Group.getCheckedRadioButtonId()) + "," +
            buttonIdToIndex(port3Group.getCheckedRadioButtonId()) + "," +
            buttonIdToIndex(port4Group.getCheckedRadioButtonId());
        // Store the value only if the preference accepts the change
        DialogPreference pref = getPreference();
        // If the bound preference is not an AirturnPreference, the string is built but discarded.
        if (pref instanceof AirturnPreference) {
            AirturnPreference myPref = (AirturnPreference) pref;
            if (myPref.callChangeListener(newValue)) {
                myPref.setValue(newValue);
            }
        }
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        TextView link = (TextView) view.findViewById(R.id.airturn_link_textview);
        link.setOnClickListener(this::openAirturnLink);
        airturnCheckBox = (CheckBox) view.findViewById(R.id.airturn_checkbox);
        port1Group =(RadioGroup) view.findViewById(R.id.port1_radiogroup);
        port2Group =(RadioGroup) view.findViewById(R.id.port2_radiogroup);
        port3Group =(RadioGroup) view.findViewById(R.id.port3_radiogroup);
        port4Group =(RadioGroup) view.findViewById(R.id.port4_radiogroup);

        DialogPreference pref = getPreference();
        String savedValue = null;
        if (pref instanceof AirturnPreference) {
            AirturnPreference myPref = (AirturnPreference) pref;
            savedValue = myPref.getValue();
        }
        // A missing value leaves the widgets at their layout defaults. A stored value needs at
        // least five comma-separated integer fields, or parsing throws while the dialog binds.
        if (savedValue != null) {
            String[] splitStrings = savedValue.split(",");
            // Only a flag of exactly 1 counts as enabled, and the groups are enabled to match
            // before their buttons are checked.
            boolean isChecked = (Integer.parseInt(splitStrings[0]) == 1);
            airturnCheckBox.setChecked(isChecked);
            port1Group.setEnabled(isChecked);
            port2Group.setEnabled(isChecked);
            port3Group.setEnabled(isChecked);
            port4Group.setEnabled(isChecked);
            port1Group.check(indexToButtonId(Integer.parseInt(splitStrings[1]), port1Group));
            port2Group.check(indexToButtonId(Integer.parseInt(splitStrings[2]), port2Group));
            port3Group.check(indexToButtonId(Integer.parseInt(splitStrings[3]), port3Group));
            port4Group.check(indexToButtonId(Integer.parseInt(splitStrings[4]), port4Group));
        }

        // Listeners are attached only after restoring, so the check calls above do not trigger
        // saveSettings.
        port1Group.setOnCheckedChangeListener((group, checkedId) -> onPort1Changed(group, checkedId));
        port2Group.setOnCheckedChangeListener((group, checkedId) -> onPort2Changed(group, checkedId));
        port3Group.setOnCheckedChangeListener((group, checkedId) -> onPort3Changed(group, checkedId));
        port4Group.setOnCheckedChangeListener((group, checkedId) -> onPort4Changed(group, checkedId));

        airturnCheckBox.setOnCheckedChangeListener((button, checked) -> onAirturnToggled(button, checked));
    }
}
