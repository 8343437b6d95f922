/*
 * An image button with a transparent background that declares TempoIconDrawable, a single-layer
 * wrapper tinting its image with the theme accent color, or accentPressed while pressed. Neither
 * constructor here wraps an image in it, so the tint applies only where such a drawable is set on
 * the button. The drawable recomputes its multiply filter on each state change.
 */
package com.synotia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.synotia.ThemeColors;

public class TempoImageButton extends ImageButton
{
    public TempoImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public TempoImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both constructors clear the background so that only the image shows.
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    protected class TempoIconDrawable extends LayerDrawable {

        public TempoIconDrawable(Drawable drawable) {
            super(new Drawable[] {drawable});
        }

        @Override
        protected boolean onStateChange(int[] state) {
            boolean pressed = false;

            // Only the pressed flag matters. Any state entry equal to state_pressed selects the
            // pressed tint.
            for (int i : state) {
                if (i == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }

            // The drawable is mutated before its filter is set, so the color change does not reach
            // other users of the same drawable.
            mutate();

            if (pressed) {
                this.setColorFilter(ThemeColors.accentPressed.getColor(), PorterDuff.Mode.MULTIPLY);
            }
            else {
                this.setColorFilter(ThemeColors.accent.getColor(), PorterDuff.Mode.MULTIPLY);
            }

            invalidateSelf();
            return super.onStateChange(state);
        }

        @Override
        public boolean isStateful() {
            // Returning true is what makes the framework deliver state changes to onStateChange.
            return true;
        }
    }
}
