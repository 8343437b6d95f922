/*
 * A TextView subclass with both inflation constructors, whose onDraw only delegates to TextView,
 * so it renders exactly like a plain TextView.
 */
package com.synotia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class SetlistNameView extends TextView {
    public SetlistNameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SetlistNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
