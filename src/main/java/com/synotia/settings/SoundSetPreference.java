/*
 * Holds the chosen sound set as a decimal string index, which setValue persists and caches. The
 * summary maps indices 0 to 11 onto twelve string resources and is recomputed after every change.
 * The initial value comes from storage when it is non-empty, else from the XML default, else "0".
 */
package com.synotia.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.synotia.tempolite.R;

public class SoundSetPreference extends DialogPreference {

    private String value;

    /**
     * Only an OK button is set; the empty negative text means no cancel button is shown, and there
     * is no icon.
     */
    public SoundSetPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText("");
        setDialogIcon(null);
    }

    @Override
    public CharSequence getSummary() {
        // -1 marks "no match". A null value, anything outside "0" to "11", or text such as "01"
        // gives an empty summary, because the switch compares whole strings. For example, "3"
        // picks sound_set_entry_4, the index plus one.
        int resId = -1;
        if (value != null)
            switch(value) {
                case "0":
                    resId = R.string.sound_set_entry_1;
                    break;
                case "1":
                    resId = R.string.sound_set_entry_2;
                    break;
                case "2":
                    resId = R.string.sound_set_entry_3;
                    break;
                case "3":
                    resId = R.string.sound_set_entry_4;
                    break;
                case "4":
                    resId = R.string.sound_set_entry_5;
                    break;
                case "5":
                    resId = R.string.sound_set_entry_6;
                    break;
                case "6":
                    resId = R.string.sound_set_entry_7;
                    break;
                case "7":
                    resId = R.string.sound_set_entry_8;
                    break;
                case "8":
                    resId = R.string.sound_set_entry_9;
                    break;
                case "9":
                    resId = R.string.sound_set_entry_10;
                    break;
                case "10":
                    resId = R.string.sound_set_entry_11;
                    break;
                case "11":
                    resId = R.string.sound_set_entry_12;
                    break;
            }
        if (resId == -1)
            return "";

        return getContext().getString(resId);
    }

    public String getValue() {
        return value;
    }

    /**
     * Storage is written first, and the summary is recomputed last because getSummary reads the
     * field just set.
     */
    public void setValue(final String value) {
        persistString(value);
        this.value = value;

        setSummary(getSummary());
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // An empty stored string is treated as unset.
        String value = getPersistedString("");
        if (value.isEmpty()){
            if (defaultValue == null)
                defaultValue = getDefaultValue();
            value = (String)defaultValue;
        }
        setValue(value);
    }

    private String getDefaultValue() {
        // Fallback index, whose summary is the first sound set entry string.
        return "0";
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.soundset_pref_dialog;
    }

}
