/*
 * Holds the selected theme as a decimal string index, which setValue persists and caches. The
 * summary maps indices 0 to 17 onto eighteen string resources and is refreshed after each change.
 * The initial value is the stored string if non-empty, else the XML default, else "0".
 */
package com.synotia.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.synotia.tempolite.R;

public class ThemePreference extends DialogPreference {

    private String value;

    /**
     * Only an OK button is set; the empty negative text means no cancel button is shown, and there
     * is no icon.
     */
    public ThemePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText("");
        setDialogIcon(null);
    }

    @Override
    public CharSequence getSummary() {
        // -1 marks "no match". A null value, an index above "17", or a padded form such as "05"
        // yields an empty summary. Otherwise the entry resource is the index plus one; for
        // example, "16" gives theme_entry_17.
        int resId = -1;
        if (value != null)
            switch(value) {
                case "0":
                    resId = R.string.theme_entry_1;
                    break;
                case "1":
                    resId = R.string.theme_entry_2;
                    break;
                case "2":
                    resId = R.string.theme_entry_3;
                    break;
                case "3":
                    resId = R.string.theme_entry_4;
                    break;
                case "4":
                    resId = R.string.theme_entry_5;
                    break;
                case "5":
                    resId = R.string.theme_entry_6;
                    break;
                case "6":
                    resId = R.string.theme_entry_7;
                    break;
                case "7":
                    resId = R.string.theme_entry_8;
                    break;
                case "8":
                    resId = R.string.theme_entry_9;
                    break;
                case "9":
                    resId = R.string.theme_entry_10;
                    break;
                case "10":
                    resId = R.string.theme_entry_11;
                    break;
                case "11":
                    resId = R.string.theme_entry_12;
                    break;
                case "12":
                    resId = R.string.theme_entry_13;
                    break;
                case "13":
                    resId = R.string.theme_entry_14;
                    break;
                case "14":
                    resId = R.string.theme_entry_15;
                    break;
                case "15":
                    resId = R.string.theme_entry_16;
                    break;
                case "16":
                    resId = R.string.theme_entry_17;
                    break;
                case "17":
                    resId = R.string.theme_entry_18;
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
     * Storage first, then the field, then the summary, since getSummary depends on the field.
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
        // A non-empty stored string wins; an empty one falls back to the XML default, then to "0".
        String value = getPersistedString("");
        if (value.isEmpty()){
            if (defaultValue == null)
                defaultValue = getDefaultValue();
            value = (String)defaultValue;
        }
        setValue(value);
    }

    private String getDefaultValue() {
        // Fallback index whose summary is the first theme entry string.
        return "0";
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.theme_pref_dialog;
    }

}
