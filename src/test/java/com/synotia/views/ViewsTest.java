/*
 * Robolectric tests for the app's custom views. Before each test, useTheFirstTheme applies display
 * theme 0 and builds a context from the no-action-bar theme id that AccentPatterns reports, so the
 * colour constants match. draw lays a view out at 56 by 56, sets its pressed state and renders it
 * to a bitmap canvas, then returns the ShadowCanvas whose recorded circles and paths the tests
 * compare. show attaches a view to a new activity and idles the looper, for views that need a
 * window or posted callbacks.
 */
package com.synotia.views;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlBlock;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.synotia.playback.v2.data.Song;
import com.synotia.tempolite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;

import metronome.MetronomeUtils;
import theme.AccentPatterns;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    // theme 0's colours (res/values/themes.xml)
    private static final int ACCENT = 0xFFFFB300, ACCENT_PRESSED = 0xFFB27D00, SECONDARY = 0xFFAFB5B8,
            SECONDARY_PRESSED = 0xFF7A7E80, LED_OFF = 0xFF303030;
    /**
     * Views built with this context resolve their theme attributes from theme 0.
     */
    private Context context;

    @Before
    public void useTheFirstTheme() {
        // The theme setting is applied before the theme id is read, because the id depends on it:
        // the last test applies theme 1 and then gets different colours from a freshly read id.
        MetronomeUtils.applyDisplaySettings(RuntimeEnvironment.getApplication(), 0, false);
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), AccentPatterns.getNoActionBarThemeId());
    }

    /**
     * Three LEDs as a new_leds_* layout holds them, compiled by aapt: a wrap_content LinearLayout of three wrap_content
     * com.synotia.views.LEDButton with type="tickSmall" primary="false", type="tock" and type="off".
     */
    private ViewGroup inflateLeds() throws Exception {
        // The layout ships as compiled binary XML on the test classpath next to this class.
        // XmlBlock turns it into the parser that LayoutInflater expects. A missing resource makes
        // getResourceAsStream return null and this line throw.
        byte[] xml = getClass().getResourceAsStream("leds.xml.bin").readAllBytes();
        // With no parent given, the returned view is the layout's root LinearLayout holding the
        // three LEDs.
        return (ViewGroup) LayoutInflater.from(context).inflate(new XmlBlock(xml).newParser(), null);
    }

    private ShadowCanvas draw(View view, boolean pressed) {
        // The bitmap and the layout bounds have the same size, and the pressed state is set before
        // drawing so that pressed colours show in the recorded paints.
        Canvas canvas = new Canvas(Bitmap.createBitmap(56, 56, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 56, 56);
        view.setPressed(pressed);
        view.draw(canvas);
        return shadowOf(canvas);
    }

    private Activity show(View view) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void ledTakesItsLookFromTheLayoutAndDrawsInTheThemeColours() throws Exception {
        ViewGroup leds = inflateLeds();
        LEDButton small = (LEDButton) leds.getChildAt(0);
        // The test expects the layout attributes to map to these values: the tickSmall type reads
        // back as ACCENT, with size 0, and primary="false" gives a non-primary LED.
        assertEquals(Song.BeatAccent.ACCENT, small.getType());
        assertEquals(0, small.getSize());
        assertFalse(small.isPrimary());
        small.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(48, small.getMeasuredWidth()); // ledglow's size
        // The tock LED's first circle uses the accent colour, and the off LED fills with LED_OFF
        // and then draws an accent outline as its second circle.
        assertEquals(ACCENT, draw(leds.getChildAt(1), false).getDrawnCircle(0).paint.getColor());
        ShadowCanvas off = draw(leds.getChildAt(2), false);
        assertEquals(LED_OFF, off.getDrawnCircle(0).paint.getColor());
        assertEquals(ACCENT, off.getDrawnCircle(1).paint.getColor()); // the outline
    }

    @Test
    public void highlightRedrawsTheLedOnlyWhenItChanges() throws Exception {
        LEDButton led = (LEDButton) inflateLeds().getChildAt(1);
        // The canvas description is a text record of the draw calls, so two renders can be
        // compared as strings.
        String unlit = draw(led, false).getDescription();
        // Clearing the flag before each setHighlighted call isolates that call: the first call
        // changes the state and invalidates, while the repeat call with the same value does not.
        shadowOf(led).clearWasInvalidated();
        led.setHighlighted(true);
        assertTrue(shadowOf(led).wasInvalidated());
        shadowOf(led).clearWasInvalidated();
        led.setHighlighted(true);
        assertFalse(shadowOf(led).wasInvalidated());
        assertNotEquals(unlit, draw(led, false).getDescription()); // the glow bitmap on top
    }

    @Test
    public void beatButtonShowsTheIconOfThePattern() {
        assertEquals(R.drawable.beatpattern_8_2_24dp, BeatButton.getPatternIcon(8, 2));
        BeatButton button = new BeatButton(context, null);
        button.setPatternIcon(2, 5);
        assertEquals(R.drawable.beatpattern_2_5_24dp, shadowOf(button.getIcon()).getCreatedFromResId());
    }

    @Test
    public void holdingRepeatsFasterUntilReleased() {
        PressAndHoldButton button = new PressAndHoldButton(context, null);
        // clicks[0] counts plain clicks and clicks[1] counts long clicks. The long-click listener
        // returns true because the count it just incremented is always above zero.
        int[] clicks = new int[2];
        button.setOnClickListener(v -> clicks[0]++);
        button.setOnLongClickListener(v -> ++clicks[1] > 0);
        show(button);
        // The ACTION_DOWN alone already counts as one click.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(1, clicks[0]);
        // Each wait equals the next expected repeat interval, so exactly one repeat lands per
        // wait: 500 ms gives the first, a further 400 the second, and so on down to two 100 ms
        // waits for six in all.
        int[] delays = {500, 400, 300, 200, 100, 100};
        for (int i = 0; i < delays.length; i++) {
            assertEquals(i, clicks[1]);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(delays[i]));
        }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // A full second after ACTION_UP with no new long clicks shows that the repeating stopped,
        // which leaves the totals at {1, 6}.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(button.isPressed());
        assertArrayEquals(new int[]{1, 6}, clicks);
    }

    @Test
    public void playButtonTogglesBetweenTriangleAndSquare() {
        RoundPlayButton play = new RoundPlayButton(context, null);
        // The test tells the glyphs apart by counting path draws: the playing square takes one
        // path fewer than the triangle.
        int triangle = draw(play, false).getPathPaintHistoryCount();
        play.setState(RoundPlayButton.PlayState.PLAYING);
        assertTrue(play.isChecked());
        assertEquals(triangle - 1, draw(play, false).getPathPaintHistoryCount()); // a square instead
        play.toggle();
        play.setState(RoundPlayButton.PlayState.PLAYING); // the same state again: ignored
        assertFalse(play.isChecked());
    }

    @Test
    public void roundButtonsDrawTheirGlyphInTheNormalAndPressedColours() {
        RoundForwardButton forward = new RoundForwardButton(context, null);
        ShadowCanvas normal = draw(forward, false);
        // The last path drawn is the glyph, which is opaque black when not pressed and black with
        // 0x99 alpha when pressed.
        assertEquals(0xFF000000, normal.getDrawnPathPaint(normal.getPathPaintHistoryCount() - 1).getColor());
        ShadowCanvas pressed = draw(new RoundBackwardButton(context, null), true);
        assertEquals(0x99000000, pressed.getDrawnPathPaint(pressed.getPathPaintHistoryCount() - 1).getColor());
    }

    @Test
    public void listRowsShowTheCheckedStateOfTheChoiceMode() {
        ListView list = new ListView(context);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 3; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row pairs a checkbox with a checked text view through bindViews, and
                // setParent gives the row the list whose choice mode it follows.
                CheckableView row = new CheckableView(context, null);
                CheckBox box = new CheckBox(context);
                CheckedTextView title = new CheckedTextView(context);
                row.addView(box);
                row.addView(title);
                row.bindViews(box, title);
                row.setParent(list);
                return row;
            }
        });
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        show(list);
        // In single-choice mode only the title is checked, and the checked row's background takes
        // colorControlHighlight while the others keep colour 0.
        list.setItemChecked(1, true);
        shadowOf(getMainLooper()).idle();
        CheckableView row = (CheckableView) list.getChildAt(1);
        assertTrue(((CheckedTextView) row.getChildAt(1)).isChecked());
        assertFalse(((CheckBox) row.getChildAt(0)).isChecked());
        assertEquals(AccentPatterns.getAttrColor(context, R.attr.colorControlHighlight),
                ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        // In multiple-choice mode the checkbox shows the check, and row 0, never checked, stays
        // unchecked.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemChecked(2, true);
        shadowOf(getMainLooper()).idle();
        assertTrue(((CheckBox) ((ViewGroup) list.getChildAt(2)).getChildAt(0)).isChecked());
        assertFalse(((CheckableView) list.getChildAt(0)).isChecked());
    }

    @Test
    public void textButtonsTakeTheirPressedColours() {
        TempoButton meter = new TempoButton(context, null);
        meter.setId(R.id.meterButton);
        // Only the TempoButton with the meterButton id uses the accent pair. The other buttons use
        // the secondary pair, and each pair in colours is pressed first, then normal.
        Button[] buttons = {meter, new TempoButton(context, null), new AddSongButton(context, null),
                new SetlistNavButton(context, null)};
        int[][] colours = {{ACCENT_PRESSED, ACCENT}, {SECONDARY_PRESSED, SECONDARY}, {SECONDARY_PRESSED, SECONDARY},
                {SECONDARY_PRESSED, SECONDARY}};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setPressed(true);
            assertEquals(colours[i][0], buttons[i].getCurrentTextColor());
            buttons[i].setPressed(false);
            assertEquals(colours[i][1], buttons[i].getCurrentTextColor());
        }
    }

    @Test
    public void iconButtonsTintTheirDefaultIconWhilePressed() {
        InfoButton info = new InfoButton(context, Robolectric.buildAttributeSet().build());
        SetlistButton setlist = new SetlistButton(context, Robolectric.buildAttributeSet().build());
        // Layer 0 of the LayerDrawable is the icon that the pressed tint is applied to.
        Drawable infoIcon = ((LayerDrawable) info.getDrawable()).getDrawable(0);
        Drawable setlistIcon = ((LayerDrawable) setlist.getDrawable()).getDrawable(0);
        assertEquals(R.drawable.info_icon, shadowOf(infoIcon).getCreatedFromResId());
        assertEquals(R.drawable.setlist_icon, shadowOf(setlistIcon).getCreatedFromResId());
        info.setPressed(true);
        setlist.setPressed(true);
        // Pressing tints with a MULTIPLY filter in the pressed colour, and releasing puts back the
        // normal colour rather than clearing the filter.
        assertEquals(new PorterDuffColorFilter(ACCENT_PRESSED, PorterDuff.Mode.MULTIPLY), infoIcon.getColorFilter());
        assertEquals(new PorterDuffColorFilter(SECONDARY_PRESSED, PorterDuff.Mode.MULTIPLY), setlistIcon.getColorFilter());
        info.setPressed(false);
        assertEquals(new PorterDuffColorFilter(ACCENT, PorterDuff.Mode.MULTIPLY), infoIcon.getColorFilter());
    }

    @Test
    public void muteButtonShowsItsCheckedState() {
        MuteButton mute = new MuteButton(context, Robolectric.buildAttributeSet().build());
        // Layer 0 is a state-based drawable, so getCurrent returns the image for the button's
        // present checked state.
        Drawable face = ((LayerDrawable) mute.getBackground()).getDrawable(0);
        mute.setChecked(true);
        assertEquals(R.drawable.mutebutton_off, shadowOf(face.getCurrent()).getCreatedFromResId());
        // A click toggles the checked state, which switches the face image.
        mute.performClick();
        assertFalse(mute.isChecked());
        assertEquals(R.drawable.mutebutton_on, shadowOf(face.getCurrent()).getCreatedFromResId());
    }

    @Test
    public void aThemeSwitchChangesTheColoursAndKeepsTheTwoFamilies() {
        // Switching to theme 1 on the wrapper context and then wrapping it again with the id read
        // afresh gives the meter button theme 1's accent colour, the value the test expects.
        MetronomeUtils.applyDisplaySettings(context, 1, false);
        TempoButton meter = new TempoButton(new ContextThemeWrapper(context, AccentPatterns.getNoActionBarThemeId()), null);
        meter.setId(R.id.meterButton);
        meter.setPressed(true);
        meter.setPressed(false);
        assertEquals(0xFFD81B60, meter.getCurrentTextColor());
        TypedValue actionBar = new TypedValue();
        // Both theme families stay separate after the switch: the no-action-bar id resolves
        // windowActionBar to 0, and the regular id resolves it to a non-zero value.
        new ContextThemeWrapper(context, AccentPatterns.getNoActionBarThemeId()).getTheme()
                .resolveAttribute(R.attr.windowActionBar, actionBar, true);
        assertEquals(0, actionBar.data);
        new ContextThemeWrapper(context, AccentPatterns.getThemeResId()).getTheme()
                .resolveAttribute(R.attr.windowActionBar, actionBar, true);
        assertNotEquals(0, actionBar.data);
    }
}
