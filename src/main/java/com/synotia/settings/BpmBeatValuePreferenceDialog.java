/*
 * Edits a preference holding three AudioEngine.NoteValue ordinals separated by commas, one each
 * for the n2, n4 and n8 radio groups. onBindDialogView restores the groups from the stored
 * ordinals and then listens to the n2 and n8 groups. Each change rebuilds all three ordinals
 * through buttonIdToValueIndex, and saveSettings stores them if the preference's change listener
 * accepts. valueToButtonId maps any value for the n4 group to its quarter button.
 */
package com.synotia.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.synotia.playback.v2.AudioEngine;
import com.synotia.tempolite.R;

public class BpmBeatValuePreferenceDialog extends PreferenceDialogFragmentCompat {

    private RadioGroup n2Group;
    private RadioGroup n4Group;
    private RadioGroup n8Group;

    @Override
    public void onDialogClosed(boolean positiveResult) {
    }

    private void onN2Changed(RadioGroup group, int checkedId) {
        saveSettings();
    }

    private void onN8Changed(RadioGroup group, int checkedId) {
        saveSettings();
    }

    /**
     * Maps a note value to the matching button of the given group. For n8 and n2, a value the
     * group has no button for falls through to -1, which clears that group's selection; for n4,
     * every value maps to the quarter button.
     */
    private int valueToButtonId(AudioEngine.NoteValue value, RadioGroup group) {
        if (group.equals(n8Group)) {
            switch (value) {
                case Eighth:
                    return R.id.n8_eighth_rbutton;
                case Quarter:
                    return R.id.n8_quarter_rbutton;
                case DottedQuarter:
                    return R.id.n8_dotted_quarter_rbutton;
            }
        } else if (group.equals(n4Group)) {
            return R.id.n4_quarter_rbutton;
        } else if (group.equals(n2Group)) {
            switch (value) {
                case Quarter:
                    return R.id.n2_quarter_rbutton;
                case Half:
                    return R.id.n2_half_rbutton;
            }
        }
        return -1;
    }

    /**
     * Button ids from every group become enum ordinals, so the stored numbers depend on the
     * declaration order of AudioEngine.NoteValue, and reordering that enum changes what saved
     * values mean. Unknown ids, including -1 from a group with nothing checked, become Quarter.
     */
    private int buttonIdToValueIndex(int buttonId) {
        switch (buttonId) {
            case R.id.n2_quarter_rbutton:
            case R.id.n4_quarter_rbutton:
            case R.id.n8_quarter_rbutton:
                return AudioEngine.NoteValue.Quarter.ordinal();
            case R.id.n2_half_rbutton:
                return AudioEngine.NoteValue.Half.ordinal();
            case R.id.n8_eighth_rbutton:
                return AudioEngine.NoteValue.Eighth.ordinal();
            case R.id.n8_dotted_quarter_rbutton:
                return AudioEngine.NoteValue.DottedQuarter.ordinal();
            default:
                return AudioEngine.NoteValue.Quarter.ordinal();
        }
    }

    /**
     * Puts the key under "key", where PreferenceDialogFragmentCompat looks it up for
     * getPreference.
     */
    public static BpmBeatValuePreferenceDialog newInstance(String key) {
        BpmBeatValuePreferenceDialog dialog = new BpmBeatValuePreferenceDialog();
        Bundle args = new Bundle();
        args.putString("key", key);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Example: with n2 on half, n4 on quarter and n8 on eighth, the string is the Half, Quarter
     * and Eighth ordinals joined in that order by commas.
     */
    private void saveSettings() {
        // Note value ordinals for the n2, n4 and n8 groups
        String newValue = buttonIdToValueIndex(n2Group.getCheckedRadioButtonId()) + "," +
            buttonIdToValueIndex(n4Group.getCheckedRadioButtonId()) + "," +
            buttonIdToValueIndex(n8Group.getCheckedRadioButtonId());
        // Store the value only if the preference accepts the change
        DialogPreference pref = getPreference();
        if (pref instanceof BpmBeatValuePreference) {
            BpmBeatValuePreference myPref = (BpmBeatValuePreference) pref;
            if (myPref.callChangeListener(newValue)) {
                myPref.setValue(newValue);
            }
        }
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        DialogPreference pref = getPreference();
        String savedValue = null;
        if (pref instanceof BpmBeatValuePreference) {
            BpmBeatValuePreference myPref = (BpmBeatValuePreference) pref;
            savedValue = myPref.getValue();
        }
        n2Group =(RadioGroup) view.findViewById(R.id.n2_radiogroup);
        n4Group =(RadioGroup) view.findViewById(R.id.n4_radiogroup);
        n8Group =(RadioGroup) view.findViewById(R.id.n8_radiogroup);
        // The value needs three integer fields, each within the range of NoteValue.values();
        // otherwise parsing or array indexing throws here.
        if (savedValue != null) {
            String[] splitStrings = savedValue.split(",");
            int n2 = Integer.parseInt(splitStrings[0]);
            n2Group.check(valueToButtonId(AudioEngine.NoteValue.values()[n2], n2Group));
            int n4 = Integer.parseInt(splitStrings[1]);
            n4Group.check(valueToButtonId(AudioEngine.NoteValue.values()[n4], n4Group));
            int n8 = Integer.parseInt(splitStrings[2]);
            n8Group.check(valueToButtonId(AudioEngine.NoteValue.values()[n8], n8Group));
        }
        // Attached after the restore, so the check calls above do not save. The n4 group gets no
        // listener, so its entry is only rewritten when n2 or n8 changes.
        n2Group.setOnCheckedChangeListener((group, checkedId) -> onN2Changed(group, checkedId));
        n8Group.setOnCheckedChangeListener((group, checkedId) -> onN8Changed(group, checkedId));
    }

}
