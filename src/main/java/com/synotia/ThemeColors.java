package com.synotia;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.synotia.tempolite.R;

import theme.AccentPatterns;

/**
 * The colour pairs of the themed buttons, read without a Context: each comes from the current app theme
 * (AccentPatterns.getNoActionBarThemeId()) and is resolved again once the theme changes.
 */
public enum ThemeColors {
    accent(R.attr.colorSecondary),
    accentPressed(R.attr.accentPressedColor),
    secondary(R.attr.secondaryColor),
    secondaryPressed(R.attr.secondaryPressedColor);

    private final int attr;
    private int color;
    private int themeId;

    ThemeColors(int attr) {
        this.attr = attr;
    }

    public int getColor() {
        int currentTheme = AccentPatterns.getNoActionBarThemeId();
        if (themeId != currentTheme) {
            Context themed = new ContextThemeWrapper(MyApplication.getAppContext(), currentTheme);
            color = AccentPatterns.getAttrColor(themed, attr);
            themeId = currentTheme;
        }
        return color;
    }
}
