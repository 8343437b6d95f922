/*
 * A themed text button whose colors depend on its view id. The button with id meterButton uses the
 * accent pair and every other instance uses the secondary pair. In both cases the pressed variant
 * is chosen while the button is held.
 */
package com.synotia.views;

import android.content.Context;
import android.graphics.Canvas;
import androidx.appcompat.widget.AppCompatButton;
import android.util.AttributeSet;

import com.synotia.ThemeColors;
import com.synotia.tempolite.R;

public class TempoButton extends AppCompatButton
{
    public TempoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        if (isPressed()) {
            // Selection is by view id, so the same class can serve as the meter button or any
            // other tempo button.
            if (getId() == R.id.meterButton) {
                setTextColor(ThemeColors.accentPressed.getColor());
            }
            else {
                setTextColor(ThemeColors.secondaryPressed.getColor());
            }
        }
        else {
            if (getId() == R.id.meterButton) {
                setTextColor(ThemeColors.accent.getColor());
            }
            else {
                setTextColor(ThemeColors.secondary.getColor());
            }
        }
        // The superclass runs after the text color is set, so the new color is used on the redraw
        // that follows the state change.
        super.drawableStateChanged();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public TempoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
