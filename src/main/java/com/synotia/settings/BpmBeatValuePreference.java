/*
 * Stores beat note values as a comma-separated list of AudioEngine.NoteValue ordinals, persisted
 * through setValue. The initial value is the stored string if it is non-empty, else the XML
 * default, else a three-entry fallback built from the enum. Unlike the other dialog preferences
 * here, it keeps no summary in step with the value.
 */
package com.synotia.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.synotia.playback.v2.AudioEngine;
import com.synotia.tempolite.R;

public class BpmBeatValuePreference extends DialogPreference {

    private String value;

    public BpmBeatValuePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText("");
        setDialogIcon(null);
    }

    private String getDefaultValue() {

        // The fallback is built from enum ordinals, so reordering NoteValue changes both this
        // default and what previously stored strings map to.
        return AudioEngine.NoteValue.Half.ordinal() + "," + AudioEngine.NoteValue.Quarter.ordinal() + "," + AudioEngine.NoteValue.DottedQuarter.ordinal();
    }

    public String getValue() {
        return value;
    }

    /**
     * Writes through to storage and the field; no summary refresh happens here.
     */
    public void setValue(final String value) {
        persistString(value);
        this.value = value;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Same precedence as the sibling preferences: a non-empty stored string, then the XML
        // default, then the enum-built fallback.
        String value = getPersistedString("");
        if (value.isEmpty()){
            if (defaultValue == null)
                defaultValue = getDefaultValue();
            value = (String)defaultValue;
        }
        setValue(value);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.bpm_beat_value_pref_dialog;
    }

}
