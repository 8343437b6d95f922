/*
 * A check box that draws a themed mute icon as its background instead of the usual check mark
 * area. The two-argument constructor wraps the mutebutton drawable in MuteIconDrawable. On each
 * state change, that drawable picks a multiply tint from the theme accent colors.
 */
package com.synotia.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.synotia.ThemeColors;
import com.synotia.tempolite.R;

public class MuteButton extends CheckBox
{
    public MuteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public MuteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundColor(Color.TRANSPARENT);

        Drawable resImg = this.getResources().getDrawable(R.drawable.mutebutton);
        // Only this constructor installs the tinting drawable; the three-argument one just clears
        // the background color.
        this.setBackground(new MuteIconDrawable(resImg));
    }

    protected class MuteIconDrawable extends LayerDrawable {

        public MuteIconDrawable(Drawable drawable) {
            super(new Drawable[] {drawable});
        }

        @Override
        protected boolean onStateChange(int[] state) {
            boolean checked = false;
            boolean pressed = false;

            // Each state entry is tested on its own, so a state holding both checked and pressed
            // sets both flags.
            for (int i : state) {
                if (i == android.R.attr.state_checked) {
                    checked = true;
                }
                else if (i == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }

            // The drawable is mutated first so the filter stays with this instance and not the
            // shared resource drawable.
            mutate();
            // In both the checked and unchecked branches, the tint depends only on pressed:
            // accentPressed while pressed and accent otherwise.
            if (checked) {
                if (pressed) {
                    this.setColorFilter(ThemeColors.accentPressed.getColor(), PorterDuff.Mode.MULTIPLY);
                }
                else {
                    this.setColorFilter(ThemeColors.accent.getColor(), PorterDuff.Mode.MULTIPLY);
                }
            }
            else {
                if (pressed) {
                    this.setColorFilter(ThemeColors.accentPressed.getColor(), PorterDuff.Mode.MULTIPLY);
                }
                else {
                    this.setColorFilter(ThemeColors.accent.getColor(), PorterDuff.Mode.MULTIPLY);
                }
            }

            invalidateSelf();
            return super.onStateChange(state);
        }

        @Override
        public boolean isStateful() {
            // Returning true is what makes the framework deliver checked and pressed changes to
            // onStateChange.
            return true;
        }
    }
}
