/*
 * A button for adding a song that keeps TempoAdjustButton's text tint, which switches between
 * secondary and secondaryPressed.
 */
package com.synotia.views;

import android.content.Context;
import android.util.AttributeSet;

public class AddSongButton extends TempoAdjustButton
{
    public AddSongButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AddSongButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
