/*
 * Stores a single boolean for the themes pack dialog, with the dialog title, negative text and
 * icon all cleared. Unlike the string preferences here, onSetInitialValue uses a supplied default
 * ahead of the persisted value. It reads storage only when no default is given, and then treats a
 * missing stored value as false.
 */
package com.synotia.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.synotia.tempolite.R;

class ThemesPackPreference extends DialogPreference {

    private boolean value;

    public ThemesPackPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setDialogTitle("");
        setNegativeButtonText("");
        setDialogIcon(null);
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(final boolean value) {
        persistBoolean(value);
        this.value = value;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing XML attribute gives false.
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A non-null default is persisted over any stored value; only a null default reads the
        // stored boolean.
        this.setValue(defaultValue == null ? getPersistedBoolean(false) : (boolean)defaultValue);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.themes_pack_pref_dialog;
    }

}
