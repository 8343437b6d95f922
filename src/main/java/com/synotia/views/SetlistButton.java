/*
 * An image button like InfoButton but tinted with the theme's secondary colors. The two-argument
 * constructor reads android:src, falls back to the setlist icon and wraps the image in
 * SetlistIconDrawable. That drawable switches its multiply tint between secondary and
 * secondaryPressed as the pressed state changes.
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
import com.synotia.tempolite.R;

public class SetlistButton extends ImageButton
{
    public SetlistButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // This constructor only clears the background and does not install the tinting drawable.
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public SetlistButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setBackgroundColor(Color.TRANSPARENT);
        // A compiled resource reference arrives as "@" plus the numeric id.
        String resImg_str = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
        int resImg_ID;

        if (resImg_str == null) {
            resImg_ID = R.drawable.setlist_icon;
        }
        else {
            // Keeps only the digits to recover the id, for example "@123" becomes 123. A missing
            // src uses the default setlist icon.
            resImg_ID = Integer.parseInt(resImg_str.replaceAll("\\D+", ""));
        }

        Drawable resImg = this.getResources().getDrawable(resImg_ID);
        this.setImageDrawable(new SetlistIconDrawable(resImg));
    }

    protected class SetlistIconDrawable extends LayerDrawable {

        public SetlistIconDrawable(Drawable drawable) {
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

            // The drawable is mutated before the filter is set, so the tint stays on this
            // instance.
            mutate();

            // secondaryPressed while pressed, secondary otherwise. The filter uses multiply mode,
            // so the icon's own shading is kept under the tint.
            if (pressed) {
                this.setColorFilter(ThemeColors.secondaryPressed.getColor(), PorterDuff.Mode.MULTIPLY);
            }
            else {
                this.setColorFilter(ThemeColors.secondary.getColor(), PorterDuff.Mode.MULTIPLY);
            }

            invalidateSelf();
            return super.onStateChange(state);
        }

        @Override
        public boolean isStateful() {
            // Returning true makes the framework call onStateChange when the pressed state
            // changes.
            return true;
        }
    }
}
