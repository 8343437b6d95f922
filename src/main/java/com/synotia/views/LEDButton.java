/*
 * Draws one beat indicator of a metronome pattern as an LED-like disk. The disk is painted by
 * hand, and bitmaps are used only for sizing and for the highlight glow. Three fields choose the
 * look: the beat accent type, a size (0 small, 1 big) and a primary flag. Accent types add
 * upright or sideways triangles; silent beats are drawn hollow. setHighlighted overlays a tinted
 * glow. The bitmaps are static and loaded once for all instances. The setters redraw only when a
 * value actually changes.
 */
package com.synotia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.synotia.playback.v2.data.Song;
import com.synotia.tempolite.R;

import theme.AccentPatterns;

public class LEDButton extends View {

    public enum LedStyle {
        TYPE_TICK, TYPE_TOCK, TYPE_SILENT
    }

    /**
     * These are resolved once from theme attributes at construction. A later theme change does not
     * affect an existing view.
     */
    private final int ledColor;
    private final int ledOffColor;
    private final int ledAccentColor;

    private final Paint fillPaint;
    private final Paint offPaint;
    private final Paint outlinePaint;
    private final Paint accentPaint;
    private final Paint glowPaint;

    /**
     * The primary, size and type fields together choose the disk radius and the marks drawn in
     * onDraw. size is expected to be 0 or 1.
     */
    private boolean primary;
    private boolean highlighted;
    private int size;
    private Song.BeatAccent type;

    private Song.BeatAccent initialType;
    private int initialSize;

    /**
     * Width, height, centre and radius are recomputed on every onDraw from the drawing rect. They
     * are only valid during and after a draw.
     */
    private int width;
    private int height;

    private int centerX;
    private int centerY;
    private int radius;

    private ColorFilter colorFilter;

    /**
     * This rect is reused on every draw, so onDraw does not allocate a new one.
     */
    private Rect drawingRect = new Rect();

    /**
     * These bitmaps are static, so they are shared by every instance. They are filled on first
     * construction and never reloaded, so they reflect the resources of the first context used.
     */
    private static Bitmap tickBitmap;
    private static Bitmap tockBitmap;
    private static Bitmap offBitmap;
    private static Bitmap glowBitmap;

    private static Bitmap tickSmallBitmap;
    private static Bitmap tockSmallBitmap;
    private static Bitmap offSmallBitmap;
    private static Bitmap glowSmallBitmap;

    private static Bitmap glowScaledBitmap;

    public LEDButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LEDButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ledColor = AccentPatterns.getAttrColor(getContext(), R.attr.ledColor);
        ledOffColor = AccentPatterns.getAttrColor(getContext(), R.attr.ledOffColor);
        ledAccentColor = AccentPatterns.getAttrColor(getContext(), R.attr.ledAccentColor);

        // The bitmaps must exist before measuring and drawing, because both read their dimensions.
        loadBitmaps(getContext());

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ledColor);

        offPaint = new Paint();
        offPaint.setAntiAlias(true);
        offPaint.setStyle(Paint.Style.FILL);
        offPaint.setColor(ledOffColor);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(getResources().getDimension(R.dimen.led_off_outline_width));
        outlinePaint.setColor(ledColor);

        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setStyle(Paint.Style.STROKE);
        // The accent stroke is a fixed 2 px, not a dimension resource, so it does not scale with
        // screen density.
        accentPaint.setStrokeWidth(2.0f);

        accentPaint.setColor(ledAccentColor);

        glowPaint = new Paint();

        // The unqualified "type" XML attribute is required and must be one of the eight names
        // below. If it is absent, the equals call fails. An unknown value leaves type null, and
        // the switch in onDraw then fails.
        String typeString = attrs.getAttributeValue(null,"type");
        if (typeString.equals("tick")) {
            type = Song.BeatAccent.ACCENT;
            size = 1;
        } else if (typeString.equals("tock")) {
            type = Song.BeatAccent.NO_ACCENT;
            size = 1;
        } else if (typeString.equals("off")) {
            type = Song.BeatAccent.SILENT;
            size = 1;
        } else if (typeString.equals("tickSmall")) {
            type = Song.BeatAccent.ACCENT;
            size = 0;
        } else if (typeString.equals("tockSmall")) {
            type = Song.BeatAccent.NO_ACCENT;
            size = 0;
        } else if (typeString.equals("offSmall")) {
            type = Song.BeatAccent.SILENT;
            size = 0;
        } else if (typeString.equals("tack")) {
            type = Song.BeatAccent.ACCENT_2;
            size = 1;
        } else if (typeString.equals("tackSmall")) {
            type = Song.BeatAccent.ACCENT_2;
            size = 0;
        }
        initialType = type;
        initialSize = size;
        String primaryString = attrs.getAttributeValue(null, "primary");
        // Any value other than exactly "false", including a missing attribute, makes the LED
        // primary.
        if (primaryString != null && primaryString.equals("false")) {
            primary = false;
        } else {
            primary = true;
        }
        highlighted = false;

        setDrawingCacheEnabled(false);
    }

    /**
     * Rasterises a drawable at its intrinsic size into an ARGB bitmap. This works for vector
     * drawables too. A drawable with no intrinsic size reports -1, and bitmap creation then fails.
     */
    private static Bitmap loadBitmap(Context context, int id) {
        Drawable drawable = context.getResources().getDrawable(id);

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }


    private void drawGlow(Canvas canvas) {
        // Draw forelight
        colorFilter = new LightingColorFilter(ledColor, 1);

        // LightingColorFilter multiplies each channel by ledColor and adds 1. The white glow image
        // therefore takes on the LED colour.
        glowPaint.setColorFilter(colorFilter);
        int gleft;
        int gtop;
        // The glow is centred in the view. Big non-primary LEDs use the 70% copy to match their
        // smaller disk. Sizes other than 0 or 1 draw no glow.
        switch (size) {
            case 0: // small
                gleft = (width - glowSmallBitmap.getWidth()) / 2;
                gtop = (height - glowSmallBitmap.getHeight()) / 2;
                canvas.drawBitmap(glowSmallBitmap, gleft, gtop, glowPaint);
                break;
            case 1: // big
                if (primary) {
                    gleft = (width - glowBitmap.getWidth()) / 2;
                    gtop = (height - glowBitmap.getHeight()) / 2;
                    canvas.drawBitmap(glowBitmap, gleft, gtop, glowPaint);
                } else {
                    gleft = (width - glowScaledBitmap.getWidth()) / 2;
                    gtop = (height - glowScaledBitmap.getHeight()) / 2;
                    canvas.drawBitmap(glowScaledBitmap, gleft, gtop, glowPaint);
                }
                break;
        }
    }

    private void drawSidewaysTriangleMarks(Canvas canvas, int centerX, int centerY, int radius, Paint paint) {
        // Geometry is scaled from the radius: pad = 0.45r and the width is 3·pad. For r = 20, pad
        // = 9, the width is 27, heightTop is about 15.6, and the lines start at x = centerX - 4.5.
        float pad = radius * 0.45f;

        double width = pad * 3;
        double heightTop = width / Math.sqrt(3);
        double half = width / 2;
        double left = centerX - half + pad;

        // lower edge
        for (int i = 0; i < 12; i++) {
            // Each pass shifts both endpoints by about a pixel, so 12 (and below, 6) one-pixel
            // lines build up a solid wedge instead of a single hairline.
            canvas.drawLine((float) (left), (float) (centerY + heightTop / 2 - i), (float) (centerX + pad - i * Math.sqrt(3) / 2), (float) (centerY - i / 2.0) ,paint);
        }

        // upper edge
        for (int i = 0; i < 6; i++) {
            canvas.drawLine((float) (left), (float) (centerY - heightTop / 2 + i), (float) (centerX + pad - i * Math.sqrt(3) / 2), (float) (centerY + i / 2.0) ,paint);
        }
    }

    private void drawTriangleMarks(Canvas canvas, int centerX, int centerY, int radius, Paint paint) {

        // The same scaling as the sideways marks is used. The apex is at (centerX, centerY - pad)
        // and the base is at y = centerY + pad/2. For r = 20 the base is 15.6 px wide.
        float pad = radius * 0.45f;

        double width = pad * 3;
        double heightTop = width / Math.sqrt(3);
        double half = width / 2;
        double bottom = centerY + half - pad;

        // Left
        for (int i = 0; i < 6; i++) {
            // Both edges are thickened by repeating lines offset one pixel per pass. The right
            // edge gets 12 lines and the left 6, so the two edges differ in weight.
            canvas.drawLine((float) (centerX - heightTop / 2 + i), (float) (bottom), (float) (centerX + i / 2.0), (float) (centerY - pad + i * Math.sqrt(3) / 2),paint);
        }

        // Right
        for (int i = 0; i < 12; i++) {
            canvas.drawLine((float) (centerX + heightTop / 2 - i), (float) (bottom), (float) (centerX - i / 2.0), (float) (centerY - pad + i * Math.sqrt(3) / 2),paint);
        }
    }


    /**
     * The null checks mean each bitmap is created once per process, however many LEDs are built.
     */
    private static void loadBitmaps(Context context) {

        if (glowBitmap == null) {
            glowBitmap = loadBitmap(context, R.drawable.ledglow);
        }

        if (tickBitmap == null) {
            tickBitmap = loadBitmap(context, R.drawable.ledtick);
        }

        if (tockBitmap == null) {
            tockBitmap = loadBitmap(context, R.drawable.ledtock);
        }

        if (offBitmap == null) {
            offBitmap = loadBitmap(context, R.drawable.ledoff);
        }

        if (tickSmallBitmap == null) {
            tickSmallBitmap = loadBitmap(context, R.drawable.ledticksmall);
        }

        if (tockSmallBitmap == null) {
            tockSmallBitmap = loadBitmap(context, R.drawable.ledtocksmall);
        }

        if (offSmallBitmap == null) {
            offSmallBitmap = loadBitmap(context, R.drawable.ledoffsmall);
        }

        if (glowSmallBitmap == null) {
            glowSmallBitmap = loadBitmap(context, R.drawable.ledglowsmall);
        }

        if (glowScaledBitmap == null) {
            // glowBitmap must already be loaded, because the scaled glow is derived from it. For
            // example, a 100×100 glow becomes 70×70 with no filtering. The freshly loaded bitmap
            // on the line above is discarded.
            glowScaledBitmap = loadBitmap(context, R.drawable.ledglow);

            int newWidth = (int) (glowBitmap.getWidth() * 0.7f);
            int newHeight = (int) (glowBitmap.getHeight() * 0.7f);

            glowScaledBitmap = Bitmap.createScaledBitmap(
                    glowBitmap, newWidth, newHeight, false);
        }
    }



    /**
     * For EXACTLY, this uses the given size. Otherwise the natural size is the glow bitmap's
     * height, so the glow always fits, capped by the AT_MOST limit. UNSPECIFIED returns the full
     * bitmap height.
     */
    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = 0;

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the height
            result = glowBitmap.getHeight();

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * This is the width counterpart of measureHeight. It also sizes from the glow bitmap, so the
     * view's natural size is the same for every type.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = 0;

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the width
            result = glowBitmap.getWidth();


            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    public boolean isPrimary() {
        return primary;
    }

    public int getSize() {
        return size;
    }

    public Song.BeatAccent getType() {
        return type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        getDrawingRect(drawingRect);

        width = drawingRect.width();
        height = drawingRect.height();

        centerX = width / 2;
        centerY = height / 2;

        // The radius is half the matching bitmap's height; big non-primary LEDs use 70%. It is
        // then clamped to the half-width and half-height so the disk fits. For example, a 48 px
        // tick bitmap, non-primary, gives (int)(48·0.7/2) = 16. In a 30 px wide view this is
        // clamped to 15.
        switch (type) {
            case ACCENT:
                if (size == 1) {
                    radius = tickBitmap.getHeight() / 2;
                    if (!primary) {
                        radius = (int) (tickBitmap.getHeight() * 0.7f / 2.0f);
                    }
                } else {
                    radius = tickSmallBitmap.getHeight() / 2;
                }
                if (radius > centerX) {
                    radius = centerX;
                }
                if (radius > centerY) {
                    radius = centerY;
                }
                // The paint colours are reset before every draw, so each case is self-contained.
                fillPaint.setColor(ledColor);
                canvas.drawCircle(centerX, centerY, radius, fillPaint);
                accentPaint.setColor(ledAccentColor);
                // An accented beat is a filled disk with a triangle mark.
                drawTriangleMarks(canvas, centerX, centerY, radius, accentPaint);
                break;
            case ACCENT_2:
                if (size == 1) {
                    radius = tickBitmap.getHeight() / 2;
                    if (!primary) {
                        radius = (int) (tickBitmap.getHeight() * 0.7f / 2.0f);
                    }
                } else {
                    radius = tickSmallBitmap.getHeight() / 2;
                }
                if (radius > centerX) {
                    radius = centerX;
                }
                if (radius > centerY) {
                    radius = centerY;
                }
                fillPaint.setColor(ledColor);
                canvas.drawCircle(centerX, centerY, radius, fillPaint);
                accentPaint.setColor(ledAccentColor);
                // The second accent level differs from ACCENT only in drawing the sideways
                // triangle instead of the upright one.
                drawSidewaysTriangleMarks(canvas, centerX, centerY, radius, accentPaint);
                break;
            case NO_ACCENT:
                if (size == 1) {
                    radius = tockBitmap.getHeight() / 2;
                    if (!primary) {
                        radius = (int) (tockBitmap.getHeight() * 0.7f / 2.0f);
                    }
                } else {
                    radius = tockSmallBitmap.getHeight() / 2;
                }
                if (radius > centerX) {
                    radius = centerX;
                }
                if (radius > centerY) {
                    radius = centerY;
                }
                fillPaint.setColor(ledColor);
                // A normal beat is a plain filled disk with no marks.
                canvas.drawCircle(centerX, centerY, radius, fillPaint);
                break;
            case SILENT:
                if (size == 1) {
                    radius = offBitmap.getHeight() / 2;
                    if (!primary) {
                        radius = (int) (offBitmap.getHeight() * 0.7f / 2.0f);
                    }
                } else {
                    radius = offSmallBitmap.getHeight() / 2;
                }
                if (radius > centerX) {
                    radius = centerX;
                }
                if (radius > centerY) {
                    radius = centerY;
                }
                // A silent beat is filled with the off colour and ringed with an LED-coloured
                // outline, so it reads as an unlit LED.
                offPaint.setColor(ledOffColor);
                canvas.drawCircle(centerX, centerY, radius, offPaint);
                outlinePaint.setColor(ledColor);
                canvas.drawCircle(centerX, centerY, radius, outlinePaint);
                break;
        }

        // The glow is drawn last, so it lies over the disk and marks.
        if (highlighted) {
            drawGlow(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Only an actual change triggers a redraw, so calling this every beat with the same value
     * costs nothing.
     */
    public void setHighlighted(boolean on) {
        if (highlighted != on) {
            highlighted = on;
            invalidate();
        }
    }

    public void setPrimary(boolean primary) {
        if (this.primary != primary) {
            this.primary = primary;

            invalidate();
        }
    }

    public void setSize(int size) {
        if (this.size != size) {
            this.size = size;

            invalidate();
        }
    }

    public void setType(Song.BeatAccent type) {
        if (this.type != type) {
            this.type = type;

            invalidate();
            // postInvalidate also queues a redraw through the view's message queue, in addition to
            // the direct invalidate.
            postInvalidate();
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
