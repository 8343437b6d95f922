/*
 * Shows a scrollable list of twelve sound-set radio buttons for a SoundSetPreference. The choice
 * is written straight back to the preference each time the checked button changes, so closing the
 * dialog saves nothing. newInstanceWithSoundCount puts the preference key and an available-sound
 * count into the fragment arguments. onBindDialogView reads them, checks the stored value's
 * button, attaches the change listener, disables buttons past the count and posts a scroll to the
 * checked one. Values are the strings "0" to "11", translated to and from button ids by two fixed
 * tables.
 */
package com.synotia.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.synotia.tempolite.R;

import java.util.HashMap;
import java.util.Map;

import theme.AccentPatterns;

public class SoundSetDialog extends PreferenceDialogFragmentCompat{

    private ScrollView scrollView;

    private RadioGroup radioGroup;
    /**
     * Maps each radio button id to the preference value it stands for; valueToId below is its
     * exact inverse, so the two tables must be changed together.
     */
    private final Map<Integer, String> idToValue = new HashMap<Integer, String>(12) {{
        put(R.id.soundset_1_rbutton, "0");
        put(R.id.soundset_2_rbutton, "1");
        put(R.id.soundset_3_rbutton, "2");
        put(R.id.soundset_4_rbutton, "3");
        put(R.id.soundset_5_rbutton, "4");
        put(R.id.soundset_6_rbutton, "5");
        put(R.id.soundset_7_rbutton, "6");
        put(R.id.soundset_8_rbutton, "7");
        put(R.id.soundset_9_rbutton, "8");
        put(R.id.soundset_10_rbutton, "9");
        put(R.id.soundset_11_rbutton, "10");
        put(R.id.soundset_12_rbutton, "11");
    }};

    private Map<String, Integer> valueToId = new HashMap<String, Integer>(12){{
        put("0", R.id.soundset_1_rbutton);
        put("1", R.id.soundset_2_rbutton);
        put("2", R.id.soundset_3_rbutton);
        put("3", R.id.soundset_4_rbutton);
        put("4", R.id.soundset_5_rbutton);
        put("5", R.id.soundset_6_rbutton);
        put("6", R.id.soundset_7_rbutton);
        put("7", R.id.soundset_8_rbutton);
        put("8", R.id.soundset_9_rbutton);
        put("9", R.id.soundset_10_rbutton);
        put("10", R.id.soundset_11_rbutton);
        put("11", R.id.soundset_12_rbutton);
    }};

    /**
     * Called through a post from onBindDialogView so the group has been laid out first; before
     * layout getTop would still report 0.
     */
    private void scrollToChecked(){
        int checkedId = radioGroup.getCheckedRadioButtonId();
        int y = radioGroup.findViewById(checkedId).getTop();
        scrollView.scrollTo(0, y);
    }

    /**
     * Walks the group's children by position from firstOption, so child i is taken to be sound i;
     * e.g. firstOption 4 disables the fifth child onward. Each disabled option stays in the list,
     * greyed out and relabelled by AccentPatterns.markUnavailable. Non-RadioButton children are
     * skipped but still count toward the position.
     */
    private void disableOptionsFrom(int firstOption) {
        for (int i = firstOption; i < radioGroup.getChildCount(); i++) {
            View child = radioGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                final RadioButton option = (RadioButton) child;
                option.setEnabled(false);
                CharSequence text = option.getText();
                option.setText(AccentPatterns.markUnavailable(requireContext(), text));
            }
        }
    }

    /**
     * A count of 0 is widened by onBindDialogView to all twelve sounds.
     */
    public static SoundSetDialog newInstance(String key) {
        return newInstanceWithSoundCount(key, 0);
    }

    /**
     * @param key - the key of the preference this dialog edits.
     * @param numAvailableSounds - how many of the sounds can be selected.
     *
     *                           values of 0 or less, or over 12, make all 12 sounds available
     *
     * @return a SoundSetDialog
     */
    public static SoundSetDialog newInstanceWithSoundCount(String key, int numAvailableSounds) {
        final SoundSetDialog fragment = new SoundSetDialog();
        final Bundle b = new Bundle();
        b.putString("key", key);
        b.putInt("numSounds", numAvailableSounds);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Left empty because saveSelection already runs on every change of the checked button, so
     * neither dialog button writes anything.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
    }

    private void saveSelection() {
        final String value = getValueForId(radioGroup.getCheckedRadioButtonId());

        // Only store the value if the change listener accepts it
        final DialogPreference pref = getPreference();
        if (pref instanceof SoundSetPreference) {
            final SoundSetPreference preference = (SoundSetPreference) pref;
            // callChangeListener returns false when the preference's listener rejects the value;
            // the stored value then stays as it was, even though the button shows the new choice.
            final boolean didChange = preference.callChangeListener(value);
            if(didChange) {
                preference.setValue(value);
            }
        }
    }


    private String getValueForId(int id){
        return idToValue.get(id);
    }

    /**
     * Unboxes the map lookup, so value must be one of the keys "0" to "11".
     */
    private int getIdForValue(String value){
        return valueToId.get(value);
    }

    private void onRadioChecked(RadioGroup group, int checkedId) {
        saveSelection();
    }

    @Override
    public void onBindDialogView(View v){
        super.onBindDialogView(v);
        radioGroup = (RadioGroup) v.findViewById(R.id.soundset_radiogroup);
        scrollView = v.findViewById(R.id.soundset_scrollview);

        // A missing or out-of-range count makes all 12 sounds available
        final Bundle b = getArguments();
        int availableSounds = 0;
        if (b != null) {
            availableSounds = b.getInt("numSounds");
        }
        if (availableSounds <= 0 || availableSounds > 12) {
            availableSounds = 12;
        }

        String storedValue = null;
        DialogPreference pref = getPreference();
        if(pref instanceof SoundSetPreference){
            storedValue = ((SoundSetPreference) pref).getValue();
        }
        // With no stored value, or a preference that is not a SoundSetPreference, nothing is
        // checked, no listener is attached and no option is disabled or scrolled to.
        if(storedValue != null){
            int id = getIdForValue(storedValue);
            radioGroup.check(id);
            // Attached after the first check so that restoring the stored selection does not save
            // it again, but before the fallback below so the fallback does go through
            // saveSelection.
            radioGroup.setOnCheckedChangeListener(this::onRadioChecked);
            // An unavailable selection falls back to the first sound
            if (Integer.parseInt(storedValue) >= availableSounds) {
                // E.g. with 4 sounds available, a stored "6" moves the check to "0", which is then
                // offered to the change listener.
                radioGroup.check(valueToId.get("0"));
            }
            disableOptionsFrom(availableSounds);
            scrollView.post(this::scrollToChecked);
        }
    }
}
