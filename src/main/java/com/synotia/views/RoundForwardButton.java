/*
 * A FloatingActionButton with a "fast-forward" glyph: two right-pointing triangles drawn by hand
 * over the base drawing. The colours are read once from the image tint list, and onDraw picks the
 * pressed or normal colour on each draw. The triangle sizes scale with the clip bounds.
 */
package com.synotia.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class RoundForwardButton extends FloatingActionButton {

    private int normalColor;
    private int pressedColor;

    public RoundForwardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public RoundForwardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColors();
    }

    /**
     * The image tint list must be set, because it is read without a null check. The pressed colour
     * falls back to the default colour when there is no pressed state.
     */
    private void initColors() {
        ColorStateList tintStateList = this.getImageTintList();

        normalColor = tintStateList.getDefaultColor();
        pressedColor = tintStateList.getColorForState(PRESSED_STATE_SET, normalColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Rect rect = canvas.getClipBounds();
        if (this.isPressed()) {
            paint.setColor(this.pressedColor);
        } else {
            paint.setColor(this.normalColor);
        }

        // draw left forward triangle
        float left = (rect.width() - rect.height() * 0.34f) / 2;
        // The left edge is (w - 0.34h)/2 and the width is 0.21h, vertically spanning 36%–64%. For
        // w = h = 100, the first triangle covers x 33..54 with its point on the right.
        RectF leftBounds = new RectF(left, rect.height() * .36f, left + rect.height() * 0.21f, rect.height() * 0.64f);

        Path leftPath = new Path();
        leftPath.moveTo(leftBounds.left, leftBounds.top);
        leftPath.lineTo(leftBounds.left + leftBounds.width(), leftBounds.top + leftBounds.height()/2);
        leftPath.lineTo(leftBounds.left, leftBounds.top + leftBounds.height());
        leftPath.close();

        canvas.drawPath(leftPath, paint);

        // draw right forward triangle
        float startX = left + rect.height() * 0.21f;

        // The second triangle starts where the first ends and runs to (w + 0.52h)/2. For w = h =
        // 100 that is 54..76, so the two triangles touch at x 54. This is a mirror image of the
        // backward button's layout.
        RectF rightBounds = new RectF(startX, rect.height() * 0.36f, ((rect.width() + rect.height() * .52f) * .5f), rect.height() * 0.64f);
        Path rightPath = new Path();
        rightPath.moveTo(rightBounds.left, rightBounds.top);
        rightPath.lineTo(rightBounds.left + rightBounds.width(), rightBounds.top + rightBounds.height()/2);
        rightPath.lineTo(rightBounds.left, rightBounds.top + rightBounds.height());
        rightPath.close();

        canvas.drawPath(rightPath, paint);
    }
}
