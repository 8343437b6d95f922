/*
 * A text button for setlist navigation whose text color follows the theme's secondary colors,
 * darkening to secondaryPressed while pressed.
 */
package com.synotia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

import com.synotia.ThemeColors;

public class SetlistNavButton extends Button
{
    public SetlistNavButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        // The text color is set before the superclass updates drawable state, so each press or
        // release redraws with the matching color.
        if (isPressed()) {
            setTextColor(ThemeColors.secondaryPressed.getColor());
        }
        else {
            setTextColor(ThemeColors.secondary.getColor());
        }
        super.drawableStateChanged();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public SetlistNavButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
