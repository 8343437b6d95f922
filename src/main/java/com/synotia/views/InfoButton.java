/*
 * An image button with a transparent background whose icon is tinted with the theme accent color
 * and turns accentPressed while pressed. The two-argument constructor reads the android:src
 * attribute itself and wraps the image in InfoIconDrawable. That drawable recomputes a multiply
 * color filter on each drawable state change.
 */
package com.synotia.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.synotia.ThemeColors;
import com.synotia.tempolite.R;

public class InfoButton extends ImageButton
{
    public InfoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public InfoButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setBackgroundColor(Color.TRANSPARENT);
        // For a compiled resource reference this raw value is "@" followed by the resource id in
        // digits. Without src, the default info icon is used.
        String resImg_str = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
        int resImg_ID;

        if (resImg_str == null) {
            resImg_ID = R.drawable.info_icon;
        }
        else {
            // Strips every non-digit so the id can be parsed, for example "@123" becomes 123.
            resImg_ID = Integer.parseInt(resImg_str.replaceAll("\\D+", ""));
        }

        Drawable resImg = this.getResources().getDrawable(resImg_ID);
        this.setImageDrawable(new InfoIconDrawable(resImg));
    }

    /**
     * Wraps a single layer so the tint can be applied to the wrapper instead of the view.
     */
    protected class InfoIconDrawable extends LayerDrawable {

        public InfoIconDrawable(Drawable drawable) {
            super(new Drawable[] {drawable});
        }

        @Override
        protected boolean onStateChange(int[] state) {
            boolean pressed = false;

            for (int i : state) {
                if (i == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }

            // The drawable is mutated before its filter is set, so the tint does not leak into
            // other users of the same resource drawable.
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
