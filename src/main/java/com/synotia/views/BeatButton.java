/*
 * A MaterialButton whose icon shows a beat pattern, picked by beat unit and pattern index. The
 * static table maps that pair to a drawable resource. getPatternIcon only looks up the id, while
 * setPatternIcon also loads the drawable with the current theme and shows it.
 */
package com.synotia.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import com.synotia.tempolite.R;
import com.google.android.material.button.MaterialButton;

/**
 * A Button that displays an icon that represents the beat pattern
 */

public class BeatButton extends MaterialButton {

    /**
     * The first index is the beat unit and the second is the pattern. Only rows 2 and 4 (six
     * patterns each) and row 8 (three patterns) hold entries. Any other pair throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[][] patternIcons = new int[][] {
            {},
            {},
            {R.drawable.beatpattern_2_0_24dp, R.drawable.beatpattern_2_1_24dp, R.drawable.beatpattern_2_2_24dp,
                    R.drawable.beatpattern_2_3_24dp, R.drawable.beatpattern_2_4_24dp, R.drawable.beatpattern_2_5_24dp},
            {},
            {R.drawable.beatpattern_4_0_24dp, R.drawable.beatpattern_4_1_24dp, R.drawable.beatpattern_4_2_24dp,
                    R.drawable.beatpattern_4_3_24dp, R.drawable.beatpattern_4_4_24dp, R.drawable.beatpattern_4_5_24dp},
            {},
            {},
            {},
            {R.drawable.beatpattern_8_0_24dp, R.drawable.beatpattern_8_1_24dp, R.drawable.beatpattern_8_2_24dp}
    };

    public BeatButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static int getPatternIcon(int beatUnit, int patternIndex) {
        return patternIcons[beatUnit][patternIndex];
    }

    public void setPatternIcon(int beatUnit, int patternIndex) {
        // The drawable is resolved against the view's current theme, so theme attributes inside it
        // take the active theme's values.
        setIcon(ResourcesCompat.getDrawable(getResources(),
                patternIcons[beatUnit][patternIndex], getContext().getTheme()));
    }
}
