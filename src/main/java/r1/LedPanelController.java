/*
 * Drives the beat display with an LED row, a fullscreen flash and a sweeping pendulum, all fed by
 * playback streams. State updates flow applyState → applyLayout, which inflates and binds the LED
 * layout for the signature, then to the three update methods that store on/off in the toggle
 * objects. Position updates flow onBeat → dispatchBeat, which asks each enabled toggle to
 * highlight an LED, flash or swing. The leds array, ledCount and the toggles map are shared by
 * both paths, so a state must be applied before beats can reach any LED. Nothing happens until
 * bindStreams subscribes; stop and the stop stream both clear the display.
 */
package r1;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.graphics.drawable.GradientDrawable;
import android.transition.ChangeBounds;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

import com.synotia.main_ui.TempoActivity;
import com.synotia.playback.v2.PlaybackRelays;
import com.synotia.playback.v2.data.TimeSignature;
import com.synotia.tempolite.R;
import com.synotia.views.LEDButton;
import com.google.android.material.appbar.AppBarLayout;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import theme.AccentPatterns;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the LED panel layout and the LED, flash and pendulum animations.
 */
public class LedPanelController {

    private TempoActivity activity;
    private ViewPropertyAnimator flashAnimator;
    private View flashView;
    private View pendulumPanel;
    private ViewPropertyAnimator pendulumAnimator;
    /**
     * Direction of the next swing; swingPendulum flips it before each sweep and resetLeds sets it
     * back to false, so the first sweep after a stop runs left to right.
     */
    private boolean pendulumReversed;
    private final GradientDrawable pendulumDrawable;
    /**
     * Taken from the signature in applyState; when true the pendulum swings only on every third
     * beat, for three beats' time.
     */
    private boolean eighthBased;
    /**
     * AppBar vertical offsets at which the display options are shown (fully expanded) or hidden
     * (collapsed to the action bar).
     */
    private int showOffset;
    private int hideOffset;
    private Map<Integer, ToggleControl> toggles;

    public LedPanelController(TempoActivity activity) {
        this.activity = activity;
        // Thirteen slots match ledButton1..ledButton13 and the largest beat count
        // layoutForSignature handles.
        this.leds = new LEDButton[13];
        this.playbackManager = PlaybackManager.getInstance();

        this.ledPanel = activity.findViewById(R.id.ledPanel);

        flashView = activity.findViewById(R.id.flash_view);
        // The flash view starts transparent; startFlash animates its alpha up and the interpolator
        // brings it back down.
        flashView.setAlpha(0f);
        flashAnimator = flashView.animate();

        pendulumPanel = activity.findViewById(R.id.pendulumPanel);
        pendulumAnimator = pendulumPanel.animate();
        pendulumReversed = false;
        // A single gradient is reused for every swing: updatePendulum sets its colours, and
        // swingPendulum sets its orientation and size.
        pendulumDrawable = new GradientDrawable();
        pendulumDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        pendulumDrawable.setShape(GradientDrawable.RECTANGLE);
        eighthBased = false;

        // Keys 0, 1 and 2 are both the map keys and the option codes given to toggleDisplayOption;
        // the update methods cast toggles.get(n) to the subclass stored under that key.
        toggles = new HashMap<Integer,ToggleControl>() {{
            put(1, new LedToggle(false, activity.findViewById(R.id.ic_leds), (v) -> {
                playbackManager.toggleDisplayOption(1);
            }));
            put(0, new FlashToggle(false, activity.findViewById(R.id.ic_fullscreen_flash), (v) -> {
                playbackManager.toggleDisplayOption(0);
            }));
            put(2, new PendulumToggle(false, activity.findViewById(R.id.ic_pendulum), (v) -> {
                playbackManager.toggleDisplayOption(2);
            }));
        }};

        setupAppBar();
    }

    /**
     * Stores the on/off and every-beat choices where dispatchBeat reads them; switching off also
     * stops a flash in progress and hides it at once.
     */
    private void updateFlash(boolean on, boolean everyBeat) {
        FlashToggle flashToggle = (FlashToggle)toggles.get(0);
        flashToggle.setOn(on);
        flashToggle.setEveryBeat(everyBeat);
        if ( !on ) {
            flashAnimator.cancel();
            flashView.setAlpha(0f);
        }
    }

    private void updateLedPanel(boolean on) {
        toggles.get(1).setOn(on);

        int shortAnimationDuration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The panel fades by alpha rather than being removed, so an alpha-0 panel still takes its
        // space in the layout.
        ledPanel.animate().alpha(on ? 1f : 0f).setDuration(shortAnimationDuration);
    }

    private void updatePendulum(boolean on) {
        ((PendulumToggle)toggles.get(2)).setOn(on);
        if ( !on ) {
            pendulumPanel.setVisibility(View.INVISIBLE);
            pendulumAnimator.cancel();
        }
        else {
            int ledColor = AccentPatterns.getAttrColor(activity, R.attr.ledColor);
            // The theme alpha is stripped so each gradient stop can set its own: for ledColor
            // 0xFF00FF00 the stops run 0x00000000, 0x1F00FF00, 0x3F00FF00, 0x5F00FF00, 0x7F00FF00
            // and 0xFF00FF00, from transparent to the full LED colour.
            int ledColorRgb = ledColor & 0x00FFFFFF;
            pendulumDrawable.setColors(new int[] {
                0x00000000,
                0x1F000000 | ledColorRgb,
                0x3F000000 | ledColorRgb,
                0x5F000000 | ledColorRgb,
                0x7F000000 | ledColorRgb,
                ledColor
            });
        }
    }

    /**
     * Clamps the flash to between 50 and 250 ms whatever the beat length: a 500 ms beat flashes
     * for 250 ms, and a 30 ms beat for 50 ms.
     */
    private void startFlash(int beat, int beatDuration, boolean everyBeat) {
        this.flashDuration = beatDuration;
        final int kMin = 50;
        final int kMax = 250;
        if ( beatDuration > kMax ) {
            this.flashDuration = kMax;
        }
        else if ( beatDuration < kMin ) {
            this.flashDuration = kMin;
        }

        // Any flash still running from the previous beat is stopped and cleared first, so flashes
        // never overlap.
        flashAnimator.cancel();
        flashView.setAlpha(0f);
        // By default only beat 0 flashes; with everyBeat set, any beat whose LED is primary
        // flashes instead.
        boolean doAnim = (beat == 0);
        if ( everyBeat && beat >= 0 && beat < ledCount ) {
            LEDButton led = leds[beat];
            if ( led != null ) {
                doAnim = led.isPrimary();
            }
        }
        if ( doAnim ) {
            // Fraction of the flash spent fading in and, again, fading out; the subtraction is
            // done in integers before the division. At 250 ms it is (200/2)/250 = 0.4, so alpha
            // rises over 0–0.4, holds at 1 until 0.6, then falls. At 75 ms it is 12/75 = 0.16. At
            // 50 ms edge is 0, neither ramp branch can match, and the curve stays at 1.
            final float edge = (float)(((flashDuration - kMin) / 2)) / flashDuration;
            flashAnimator
                    .alpha(1f)
                    .setDuration(flashDuration)
                    .setInterpolator(new Interpolator() {
                        @Override
                        public float getInterpolation(float input) {
                            float result;
                            if (input < edge) {
                                result = input * (1.0f / edge);
                            }
                            else if (input > (1.0f - edge)) {
                                // Mirrors the rise so that input 1 maps back to 0; the view
                                // therefore ends transparent even though the animator's target
                                // alpha is 1.
                                input = 1.0f - input;
                                result = input * (1.0f / edge);
                            }
                            else {
                                result = 1.0f;
                            }
                            return result;
                        }
                    });
        }
    }

    /**
     * Lights only the given beat and clears every other LED up to ledCount; an out-of-range beat
     * or a missing LED leaves all LEDs as they were.
     */
    private void highlightLed(int beat) {
        if ( beat >= 0 && beat < ledCount ) {
            LEDButton led = leds[beat];
            if (led != null) {
                led.setHighlighted(true);
                leds[beat].invalidate();
                for (int i = 0; i < ledCount; i++) {
                    if (i != beat) {
                        leds[i].setHighlighted(false);
                        leds[i].invalidate();
                    }
                }
            }
        }
    }

    /**
     * Each call sweeps the other way at constant speed over the given duration. With a panel 1000
     * px wide and a pendulum 200 px wide, a left-to-right sweep starts at -150 and ends at 800,
     * and a right-to-left sweep starts at 950 and ends at 0. The gradient puts its transparent end
     * at the back, so the solid colour leads.
     */
    private void swingPendulum(int duration) {
        pendulumAnimator.cancel();
        pendulumReversed = !pendulumReversed;
        int panelWidth = ledPanel.getWidth();
        int pendulumWidth = pendulumPanel.getWidth();
        int pendulumHeight = pendulumPanel.getHeight();
        pendulumDrawable.setOrientation(
                (pendulumReversed) ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.RIGHT_LEFT);
        pendulumDrawable.setSize(pendulumWidth, pendulumHeight);
        pendulumPanel.setBackground(pendulumDrawable);
        pendulumPanel.setTranslationX((pendulumReversed) ? -pendulumWidth * 0.75f : (panelWidth - pendulumWidth * 0.25f));
        pendulumAnimator.translationX((pendulumReversed) ? (panelWidth - pendulumWidth) : 0)
                .setInterpolator(new LinearInterpolator())
                .setDuration(duration);
        pendulumPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Clears all 13 slots rather than just ledCount, then stops the flash and the pendulum, so
     * nothing stays lit after playback ends.
     */
    private void resetLeds() {
        for (int i = 0; i < leds.length; i++) {
            if ( leds[i] != null) {
                leds[i].setHighlighted(false);
                leds[i].invalidate();
            }
        }
        flashAnimator.cancel();
        flashView.setAlpha(0f);
        pendulumAnimator.cancel();
        pendulumPanel.setVisibility(View.INVISIBLE);
        pendulumReversed = false;
    }

    /**
     * With an eighth-note unit the layout depends on the beat count and, for 5/8 and 7/8, on the
     * grouping. 5/8 starting with a 3 gets 3+2, otherwise 2+3. 7/8 checks the first group and then
     * the second to choose 3+2+2, 2+3+2 or 2+2+3. Other units choose by beat count alone, from 1
     * to 13. Any other signature returns -1, which applyLayout passes to the inflater unchanged.
     */
    private int layoutForSignature(TimeSignature ts) {
        int layout = -1;
        int beatUnit = ts.getBeatUnit();
        int beats = ts.getBeats();
        if ( beatUnit == 8 ) {
            if ( beats == 3 ) {
                layout = R.layout.new_leds_38;
            }
            else if ( beats == 9 ) {
                layout = R.layout.new_leds_98;
            }
            else if ( beats == 12 ) {
                layout = R.layout.new_leds_128;
            }
            else if ( beats == 5 ) {
                if ( ts.getGrouping()[0] == 3 ) {
                    layout = R.layout.new_leds_58_32;
                }
                else {
                    layout = R.layout.new_leds_58_23;
                }
            }
            else if ( beats == 6 ) {
                layout = R.layout.new_leds_68;
            }
            else if ( beats == 7 ) {
                if ( ts.getGrouping()[0] == 3 ) {
                    layout = R.layout.new_leds_78_322;
                }
                else if ( ts.getGrouping()[1] == 3 ) {
                    layout = R.layout.new_leds_78_232;
                }
                else {
                    layout = R.layout.new_leds_78_223;
                }
            }
        }
        else {
            switch (beats) {
                case 1: layout = R.layout.new_leds_12_14; break;
                case 2: layout = R.layout.new_leds_22_24; break;
                case 3: layout = R.layout.new_leds_32_34; break;
                case 4: layout = R.layout.new_leds_42_44; break;
                case 5: layout = R.layout.new_leds_52_54; break;
                case 6: layout = R.layout.new_leds_62_64; break;
                case 7: layout = R.layout.new_leds_72_74; break;
                case 8: layout = R.layout.new_leds_82_84; break;
                case 9: layout = R.layout.new_leds_92_94; break;
                case 10: layout = R.layout.new_leds_102_104; break;
                case 11: layout = R.layout.new_leds_112_114; break;
                case 12: layout = R.layout.new_leds_122_124; break;
                case 13: layout = R.layout.new_leds_132_134; break;
            }
        }
        return layout;
    }

    /**
     * Walks the HashMap, whose iteration order is not fixed, and acts for each toggle that is on.
     * For an eighth-based signature the pendulum swings on beats 0, 3, 6 and so on; with 200 ms
     * beats each sweep then lasts 600 ms and ends as the next group begins.
     */
    private void dispatchBeat(int beat, int beatDuration) {
        ToggleControl toggle;
        for ( Integer key: toggles.keySet() ) {
            toggle = toggles.get(key);
            if ( toggle.isOn() ) {
                if ( toggle instanceof LedToggle ) {
                    highlightLed(beat);
                }
                else if ( toggle instanceof FlashToggle ) {
                    startFlash(beat, beatDuration, ((FlashToggle)toggle).isEveryBeat());
                }
                else if ( toggle instanceof PendulumToggle ) {
                    if ( !eighthBased || (beat % 3) == 0 ) {
                        swingPendulum((eighthBased) ? (beatDuration * 3) : beatDuration);
                    }
                }
            }
        }
    }

    private int currentLayoutId;

    /**
     * Starts with the bar collapsed, without animation, and the options hidden. hideOffset is the
     * collapsed offset: action bar height minus expanded toolbar height, which is negative. The
     * listener reacts only at exactly fully open or fully collapsed; offsets in between leave the
     * options as they are.
     */
    private void setupAppBar() {
        AppBarLayout appBar = activity.findViewById(R.id.app_bar);
        appBar.setExpanded(false, false);

        final View toolbarDisplayOptions = activity.findViewById(R.id.toolbar_display_options);
        toolbarDisplayOptions.setVisibility(View.INVISIBLE);
        hideOffset = AccentPatterns.getAttrDimensionPixelSize(activity, R.attr.actionBarSize) - activity.getResources().getDimensionPixelSize(R.dimen.main_toolbar_expanded_height);
        showOffset = 0;
        appBar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (bar, offset) -> onAppBarOffset(toolbarDisplayOptions, bar, offset));
    }

    private void onAppBarOffset(final View toolbarDisplayOptions, AppBarLayout appBarLayout, int verticalOffset) {
        if ( verticalOffset == showOffset ) {
            toolbarDisplayOptions.setVisibility(View.VISIBLE);
            toolbarDisplayOptions.animate().alpha(1);
        }
        else if ( verticalOffset == hideOffset ) {
            toolbarDisplayOptions.setVisibility(View.INVISIBLE);
            toolbarDisplayOptions.animate().alpha(0);
        }
    }

    /**
     * The layout is applied first so that leds and ledCount match the new signature before the
     * display options use them.
     */
    private void applyState(PanelState state) {
        applyLayout(state);

        eighthBased = state.signature.isEighthBased();

        updateLedPanel(state.ledsVisible);
        updateFlash(state.flashSelected, state.flashEveryBeat);
        updatePendulum(state.pendulumOn);
    }

    private boolean playing = false;

    /**
     * Only a true value starts playing; false is ignored, and only onStop clears the flag.
     */
    private void onPlayStart(Boolean starting) {
        if ( starting ) {
            playing = true;
        }
    }

    private void onStop(Integer reason) {
        playing = false;
        resetLeds();
    }

    private void onBeat(Integer value) {
        if ( playing ) {
            // low 16 bits: beat index, high 16 bits: beat duration
            dispatchBeat(value & 0x0000FFFF, (value >> 16) & 0x0000FFFF);
        }
    }

    private int ledCount;

    /**
     * findViewById gives null for IDs the inflated layout lacks, so slots beyond its LED count are
     * cleared of views from the previous layout.
     */
    private void bindLeds(View ledPanel) {
        leds[0] = ledPanel.findViewById(R.id.ledButton1);
        leds[1] = ledPanel.findViewById(R.id.ledButton2);
        leds[2] = ledPanel.findViewById(R.id.ledButton3);
        leds[3] = ledPanel.findViewById(R.id.ledButton4);
        leds[4] = ledPanel.findViewById(R.id.ledButton5);
        leds[5] = ledPanel.findViewById(R.id.ledButton6);
        leds[6] = ledPanel.findViewById(R.id.ledButton7);
        leds[7] = ledPanel.findViewById(R.id.ledButton8);
        leds[8] = ledPanel.findViewById(R.id.ledButton9);
        leds[9] = ledPanel.findViewById(R.id.ledButton10);
        leds[10] = ledPanel.findViewById(R.id.ledButton11);
        leds[11] = ledPanel.findViewById(R.id.ledButton12);
        leds[12] = ledPanel.findViewById(R.id.ledButton13);
        // The tag is the beat index that ledClickListener sends to toggleAccent; tagging stops at the
        // first LED the layout lacks.
        for ( int i = 0; i < 13; i++ ) {
            if ( leds[i] == null ) {
                break;
            }
            leds[i].setTag(i);
        }
    }

    /**
     * Builds a new panel only on the first call (currentLayoutId still 0) or when the signature
     * needs a different layout; accents are applied on every call. ledCount is taken from the beat
     * count, so both the layout and state.accents must have at least that many entries.
     */
    private void applyLayout(PanelState state) {
        TimeSignature ts = state.signature;

        int layoutRes = layoutForSignature(ts);
        if ( currentLayoutId == 0 || currentLayoutId != layoutRes ) {
            currentLayoutId = layoutRes;
            ViewGroup newLedPanel = (ViewGroup)activity.getLayoutInflater().inflate(layoutRes, null);

            bindLeds(newLedPanel);

            ledCount = ts.getBeats();
            for ( int i = 0; i < ledCount; i++ ) {
                if ( leds[i].isPrimary() ) {
                    // Only primary LEDs get the accent click handler; the others cannot be tapped
                    // to change an accent.
                    leds[i].setOnClickListener(ledClickListener);
                }
            }

            Scene nextScene = new Scene(ledPanel, newLedPanel);
            nextScene.setEnterAction(state.enterAction);
            // With autoTransition the new panel scales in while bounds animate over 250 ms;
            // otherwise the old scene exits and the new one appears at once. Either way the
            // scene's enter action runs as it enters.
            if ( state.autoTransition ) {
                TransitionManager.go(nextScene,
                        new TransitionSet()
                                .addTransition(new ScaleVisibility())
                                .addTransition(new ChangeBounds())
                                .setDuration(250));
            }
            else {
                if ( currentScene != null ) {
                    currentScene.exit();
                }

                nextScene.enter();
            }

            currentScene = nextScene;
        }

        // Reapplied even when the layout is kept, so an accent change shows without inflating the
        // panel again.
        for ( int i = 0; i < ledCount; i++ ) {
            leds[i].setType(state.accents[i]);
        }
    }

    private PlaybackManager playbackManager;
    private LEDButton[] leds;
    private ViewGroup ledPanel;
    private Scene currentScene;

    /**
     * Adds four subscriptions to the caller's container, so disposing it stops all updates. Errors
     * and completion of the position stream are swallowed, and the other three subscriptions pass
     * no error handler.
     */
    public void bindStreams(CompositeDisposable disposables) {
        disposables.add(playbackManager.stateStream().subscribe((state) -> applyState(state)));
        disposables.add(PlaybackRelays.playingRelay.observe().subscribe((play) -> onPlayStart(play)));
        disposables.add(PlaybackRelays.stopReasonRelay.observe().subscribe((stop) -> onStop(stop)));
        disposables.add(PlaybackRelays.positionRelay.observe().subscribe((value) -> onBeat(value),
                (error) -> ignoreError(error),
                () -> ignoreComplete()));
    }

    private static void ignoreError(Throwable error) {
        // errors of the position stream are ignored
    }

    private static void ignoreComplete() {
        // no-op
    }

    /**
     * Clears the LEDs, flash and pendulum but leaves playing and the subscriptions as they are.
     */
    public void stop() {
        resetLeds();
    }

    /**
     * Plays a one-shot pulse on the tapped LED, then asks playback to toggle the accent of the
     * beat stored in its tag by bindLeds.
     */
    private View.OnClickListener ledClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            LEDButton ledButton = (LEDButton)v;
            AnimatorSet pulse = (AnimatorSet)AnimatorInflater.loadAnimator(activity, R.animator.pulse_once);
            pulse.setTarget(ledButton);
            pulse.start();
            int beatNumber = (Integer)ledButton.getTag();
            playbackManager.toggleAccent(beatNumber);
        }
    };

    /**
     * Last clamped flash length from startFlash, in the same units as the beat duration.
     */
    private int flashDuration;

}
