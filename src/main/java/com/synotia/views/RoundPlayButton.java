/*
 * A floating action button that works as a checkable play toggle. When checked it draws a filled
 * square over the base button, and when unchecked it draws a right-pointing triangle. setState
 * maps a PlayState onto setChecked, which stores the flag, refreshes the drawable state and
 * invalidates the view so onDraw repaints. The normal and pressed colors are read once from the
 * image tint list at construction, and onDraw picks one of them from isPressed. Shape sizes are
 * fractions of the clip height, with larger fractions when the display is wider than it is tall.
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
import android.widget.Checkable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class RoundPlayButton extends FloatingActionButton implements Checkable {
    private Paint paint = new Paint();
    private Rect clipRect = new Rect();
    private RectF rect = new RectF();
    private Path path = new Path();
    private int normalColor;
    private int pressedColor;
    private boolean checked;

    public enum PlayState { PLAYING, STOPPED }

    public void setState(PlayState newState) {
        // Repeating the current state does nothing; state starts as null, so the first call always
        // applies.
        if (state != newState) {
            state = newState;

            switch(state) {
                case PLAYING:
                    setChecked(true);
                    break;
                case STOPPED:
                    setChecked(false);
                    break;
            }
        }
    }

    /**
     * Only setState writes this; setChecked and toggle change checked without updating it.
     */
    private PlayState state;

    public RoundPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public RoundPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColors();
    }

    private void initColors() {
        ColorStateList colors = getImageTintList();

        normalColor = colors.getDefaultColor();
        // The pressed color falls back to the default color when the tint list has no pressed
        // entry.
        pressedColor = colors.getColorForState(PRESSED_STATE_SET, normalColor);
    }

    @Override
    public boolean isChecked() { return checked; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        // All shape coordinates below are derived from the clip bounds' width and height.
        canvas.getClipBounds(clipRect);

        if (isPressed()) {
            paint.setColor(pressedColor);
        } else {
            paint.setColor(normalColor);
        }

        if (isChecked()) {
            if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels) {
                // The square has side 0.46 times the height, centred horizontally; for example,
                // with w = h = 100 it spans 27 to 73 on both axes.
                rect.left = (clipRect.width() - clipRect.height() * 0.46f) / 2;
                rect.top = clipRect.height() * 0.27f;
                rect.right = clipRect.width() / 2 + clipRect.height() * 0.23f;
                rect.bottom = clipRect.height() * 0.73f;

                canvas.drawRect(rect, paint);

            } else {
                rect.left = (clipRect.width() - clipRect.height() * 0.38f) / 2;
                rect.top = clipRect.height() * 0.31f;
                rect.right = clipRect.width() / 2 + clipRect.height() * 0.19f;
                rect.bottom = clipRect.height() * 0.69f;

                canvas.drawRect(rect, paint);
            }
        } else {
            if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels) {
                // The triangle's box is 0.5h wide and centred 0.05h right of the middle; for
                // example, with w = h = 100 it spans x 30 to 80 and y 22 to 78.
                rect.left = (clipRect.width() - clipRect.height() * 0.40f) / 2;
                rect.top = clipRect.height() * 0.22f;
                rect.right = (clipRect.width() + clipRect.height() * 0.60f) / 2;
                rect.bottom = clipRect.height() * 0.78f;
            } else {

                rect.left = (clipRect.width() - clipRect.height() * 0.34f) / 2;
                rect.top = clipRect.height() * 0.26f;
                rect.right = (clipRect.width() + clipRect.height() * 0.52f) / 2;
                rect.bottom = clipRect.height() * 0.74f;
            }

            // The path is reused across draws, so it must be reset before the top-left,
            // right-middle and bottom-left points form the triangle.
            path.reset();
            path.moveTo(rect.left, rect.top);
            path.lineTo(rect.left + rect.width(), rect.top + rect.height() / 2);
            path.lineTo(rect.left, rect.top + rect.height());
            path.close();

            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Only real changes trigger a state refresh and a redraw.
        if (this.checked != checked) {
            this.checked = checked;
            // refreshDrawableState updates state-dependent drawables, and invalidate schedules
            // onDraw to draw the other shape.
            refreshDrawableState();
            invalidate();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
