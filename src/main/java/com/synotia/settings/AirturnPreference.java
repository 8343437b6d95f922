/*
 * Keeps the Airturn setting as one comma-separated string, which setValue writes to storage and to
 * the value field together. On first binding, onSetInitialValue takes the stored string, then the
 * XML default, then a built-in fallback. It passes the result to setValue, which also refreshes
 * the summary. The summary reads only the first field to pick an enabled or disabled label.
 */
package com.synotia.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.synotia.tempolite.R;

public class AirturnPreference extends DialogPreference {

    private String value;

    /**
     * Only an OK button is set; the empty negative text means no cancel button is shown, and there
     * is no icon.
     */
    public AirturnPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText("");
        setDialogIcon(null);
    }

    @Override
    public CharSequence getSummary() {
        // With no value yet the summary is blank. A first field of 1 gives the enabled string, and
        // any other integer gives disabled. The first field must be a decimal number, or parseInt
        // throws.
        if (value == null)
            return "";
        // the first field of the stored value is the enabled flag
        if (Integer.parseInt(value.split(",")[0]) == 1)
            return getContext().getString(R.string.enabled);
        return getContext().getString(R.string.disabled);
    }

    public String getValue() {
        return value;
    }

    /**
     * Storage is written first, then the field, and the summary is recomputed last because
     * getSummary reads the field.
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
        // An empty persisted string counts as unset, so it is replaced by the default.
        String value = getPersistedString("");
        if (value.isEmpty()){
            if (defaultValue == null)
                defaultValue = getDefaultValue();
            value = (String)defaultValue;
        }
        setValue(value);
    }

    /**
     * Used only when the XML supplies no default; its first field is 0, so the summary starts as
     * disabled.
     */
    private String getDefaultValue() {
        return "0,0,1,2,3";
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.airturn_pref_dialog;
    }

}
