/*
 * A text button for tempo adjustment whose text color follows the theme's secondary colors and
 * switches to secondaryPressed while pressed. AddSongButton inherits this behavior.
 */
package com.synotia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

import com.synotia.ThemeColors;

public class TempoAdjustButton extends Button
{
    public TempoAdjustButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        // The color is chosen on every drawable state change, before the superclass call, so
        // pressing and releasing swap the text color right away.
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

    public TempoAdjustButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
