/*
 * A FloatingActionButton with a "rewind" glyph: two left-pointing triangles drawn by hand over the
 * base drawing. The colours are taken once from the image tint list, and onDraw picks the pressed
 * or normal colour on each draw. The geometry scales with the clip bounds.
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

public class RoundBackwardButton extends FloatingActionButton {

    private int normalColor;
    private int pressedColor;

    public RoundBackwardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public RoundBackwardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColors();
    }

    /**
     * This expects an image tint to be set in the layout or style, because the tint list is
     * dereferenced directly. If no pressed colour is defined, the pressed colour falls back to the
     * default.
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

        // The clip bounds give the drawing size, so the glyph scales with the button.
        Rect rect = canvas.getClipBounds();
        if (this.isPressed()) {
            paint.setColor(this.pressedColor);
        } else {
            paint.setColor(this.normalColor);
        }

        // draw left backward triangle
        float left = rect.width()  - ((rect.width() + rect.height() * .52f) * .5f);
        // Each triangle is 0.21h wide and spans 36%–64% of the height. The left edge works out to
        // w/2 - 0.26h. For w = h = 100, this triangle spans x 24..45 with its point on the left.
        RectF leftBounds = new RectF(left, rect.height() * .36f, left + rect.height() * 0.21f, rect.height() * 0.64f);

        Path leftPath = new Path();
        leftPath.moveTo(leftBounds.right, leftBounds.top);
        leftPath.lineTo(leftBounds.left, leftBounds.top + leftBounds.height()/2);
        leftPath.lineTo(leftBounds.right, leftBounds.top + leftBounds.height());
        leftPath.close();

        canvas.drawPath(leftPath, paint);

        // draw right backward triangle
        float startX = rect.width() - ((rect.width() - rect.height() * 0.34f)/2);

        // startX is w/2 + 0.17h. For w = h = 100, this triangle spans 46..67, leaving about a
        // pixel of gap after the first. The pair covers 24..67, the mirror of the forward button's
        // 33..76.
        RectF rightBounds = new RectF(startX - rect.height() * 0.21f, rect.height() * 0.36f, startX, rect.height() * 0.64f);
        Path rightPath = new Path();
        rightPath.moveTo(rightBounds.right, rightBounds.top);
        rightPath.lineTo(rightBounds.left, rightBounds.top + rightBounds.height()/2);
        rightPath.lineTo(rightBounds.right, rightBounds.top + rightBounds.height());
        rightPath.close();

        canvas.drawPath(rightPath, paint);
    }
}
