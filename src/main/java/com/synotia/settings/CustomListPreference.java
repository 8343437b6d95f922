/*
 * A ListPreference that also keeps one boolean per entry, all set to true whichever constructor
 * runs.
 */
package com.synotia.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import java.util.Arrays;

public class CustomListPreference extends ListPreference {

    private boolean[] selection;

    public CustomListPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSelection();
    }

    private void initSelection() {
        // Sized from the entries present right after super construction; null entries give an
        // empty array, and later entry changes do not resize it.
        selection = new boolean[getEntries() == null ? 0 : getEntries().length];
        Arrays.fill(selection, true);
    }

    public CustomListPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initSelection();
    }

}
