/*
 * Shows a scrollable list of eighteen theme radio buttons for a ThemePreference, saving the choice
 * to the preference on every change of the checked button. newInstanceWithCounts stores the key
 * plus two independent counts in the arguments: how many themes can be picked and how many are
 * shown at all. onBindDialogView restores the stored value, attaches the listener, greys out
 * themes past the available count, removes themes past the visible count and posts a scroll to the
 * checked one. Values are the strings "0" to "17", translated by two inverse tables.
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

public class ThemeSetDialog extends PreferenceDialogFragmentCompat  {


    private ScrollView themeScrollView;

    private RadioGroup themeRadioGroup;
    /**
     * Button id to preference value; valueToId is the inverse, and both must list the same
     * eighteen pairs.
     */
    private final Map<Integer, String> idToValue = new HashMap<Integer, String>(12) {{
        put(R.id.theme_1_rbutton, "0");
        put(R.id.theme_2_rbutton, "1");
        put(R.id.theme_3_rbutton, "2");
        put(R.id.theme_4_rbutton, "3");
        put(R.id.theme_5_rbutton, "4");
        put(R.id.theme_6_rbutton, "5");
        put(R.id.theme_7_rbutton, "6");
        put(R.id.theme_8_rbutton, "7");
        put(R.id.theme_9_rbutton, "8");
        put(R.id.theme_10_rbutton, "9");
        put(R.id.theme_11_rbutton, "10");
        put(R.id.theme_12_rbutton, "11");
        put(R.id.theme_13_rbutton, "12");
        put(R.id.theme_14_rbutton, "13");
        put(R.id.theme_15_rbutton, "14");
        put(R.id.theme_16_rbutton, "15");
        put(R.id.theme_17_rbutton, "16");
        put(R.id.theme_18_rbutton, "17");
    }};

    private Map<String, Integer> valueToId = new HashMap<String, Integer>(12){{
        put("0", R.id.theme_1_rbutton);
        put("1", R.id.theme_2_rbutton);
        put("2", R.id.theme_3_rbutton);
        put("3", R.id.theme_4_rbutton);
        put("4", R.id.theme_5_rbutton);
        put("5", R.id.theme_6_rbutton);
        put("6", R.id.theme_7_rbutton);
        put("7", R.id.theme_8_rbutton);
        put("8", R.id.theme_9_rbutton);
        put("9", R.id.theme_10_rbutton);
        put("10", R.id.theme_11_rbutton);
        put("11", R.id.theme_12_rbutton);
        put("12", R.id.theme_13_rbutton);
        put("13", R.id.theme_14_rbutton);
        put("14", R.id.theme_15_rbutton);
        put("15", R.id.theme_16_rbutton);
        put("16", R.id.theme_17_rbutton);
        put("17", R.id.theme_18_rbutton);
    }};

    /**
     * Nothing to save here: onRadioChecked already writes each new selection as it happens.
     */
    @Override
    public void onDialogClosed(boolean positiveResult){
    }

    /**
     * Ignores both arguments and reads the group's current checked id inside saveSelection.
     */
    private void onRadioChecked(RadioGroup group, int checkedId) {
        saveSelection();
    }

    /**
     * Posted from onBindDialogView so it runs after layout, when getTop returns the button's
     * laid-out position.
     */
    private void scrollToChecked(){
        int checkedId = themeRadioGroup.getCheckedRadioButtonId();
        int y = themeRadioGroup.findViewById(checkedId).getTop();
        themeScrollView.scrollTo(0, y);
    }

    /**
     * Treats child index i as theme i; e.g. firstOption 10 disables the eleventh child onward,
     * relabelling each through AccentPatterns.markUnavailable while keeping it visible.
     */
    private void disableOptionsFrom(int firstOption) {
        for (int i = firstOption; i < themeRadioGroup.getChildCount(); i++) {
            View child = themeRadioGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                final RadioButton option = (RadioButton) child;
                option.setEnabled(false);
                CharSequence text = option.getText();
                option.setText(AccentPatterns.markUnavailable(requireContext(), text));
            }
        }
    }

    /**
     * Counts of 0 are widened by onBindDialogView to all eighteen themes, both available and
     * visible.
     */
    public static ThemeSetDialog newInstance(String key) {
        return newInstanceWithCounts(key, 0, 0);
    }

    /**
     * The two counts act separately: with 10 available and 14 visible, themes "10" to "13" appear
     * greyed out and "14" to "17" are removed from the layout.
     */
    public static ThemeSetDialog newInstanceWithCounts(String key, int numAvailableThemes, int numVisibleThemes) {
        final ThemeSetDialog fragment = new ThemeSetDialog();
        final Bundle b = new Bundle();
        b.putString("key", key);
        b.putInt("numAvailableThemes", numAvailableThemes);
        b.putInt("numVisibleThemes", numVisibleThemes);
        fragment.setArguments(b);
        return fragment;
    }

    private void saveSelection() {
        final String value = getValueForId(themeRadioGroup.getCheckedRadioButtonId());

        // Only store the value if the change listener accepts it
        final DialogPreference pref = getPreference();
        if (pref instanceof ThemePreference) {
            final ThemePreference preference = (ThemePreference) pref;
            // A false return means the listener rejected the value, so the preference keeps its
            // previous theme.
            final boolean didChange = preference.callChangeListener(value);
            if(didChange) {
                preference.setValue(value);
            }
        }
    }

    /**
     * Uses GONE, so hidden themes take no space in the scroll view, unlike disabled ones, which
     * stay in place.
     */
    private void hideOptionsFrom(int firstOption) {
        for (int i = firstOption; i < themeRadioGroup.getChildCount(); i++) {
            View child = themeRadioGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                final RadioButton option = (RadioButton) child;
                option.setVisibility(View.GONE);
            }
        }
    }

    private String getValueForId(int id){
        return idToValue.get(id);
    }

    /**
     * Unboxes the lookup, so value must be one of "0" to "17".
     */
    private int getIdForValue(String value){
        return valueToId.get(value);
    }

    @Override
    public void onBindDialogView(View v){
        super.onBindDialogView(v);
        themeRadioGroup = (RadioGroup) v.findViewById(R.id.themeset_radiogroup);
        themeScrollView = v.findViewById(R.id.themeset_scrollview);

        // A missing or out-of-range count means all 18 themes
        final Bundle b = getArguments();
        int availableThemes = 0;
        int visibleThemes = 0;
        if (b != null) {
            availableThemes = b.getInt("numAvailableThemes");
            visibleThemes = b.getInt("numVisibleThemes");
        }
        if (availableThemes <= 0 || availableThemes > 18) {
            availableThemes = 18;
        }
        if (visibleThemes <= 0 || visibleThemes > 18) {
            visibleThemes = 18;
        }

        String storedValue = null;
        DialogPreference pref = getPreference();
        if(pref instanceof ThemePreference){
            storedValue = ((ThemePreference) pref).getValue();
        }
        // Without a stored value the group is left unchecked, with no listener attached and no
        // options disabled or hidden.
        if(storedValue != null){
            int id = getIdForValue(storedValue);
            themeRadioGroup.check(id);
            // Set after restoring the stored check so that restore is not re-saved, but before the
            // fallback so the fallback is saved.
            themeRadioGroup.setOnCheckedChangeListener(this::onRadioChecked);
            // An unavailable selection falls back to the first theme
            if (Integer.parseInt(storedValue) >= availableThemes) {
                // E.g. with 10 themes available, a stored "12" becomes "0", offered to the change
                // listener.
                themeRadioGroup.check(valueToId.get("0"));
            }
            disableOptionsFrom(availableThemes);
            // Runs after disabling, so an option beyond both counts ends up both disabled and
            // gone.
            hideOptionsFrom(visibleThemes);
            themeScrollView.post(this::scrollToChecked);
        }
    }
}
