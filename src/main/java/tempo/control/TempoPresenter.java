/*
 * Drives the tempo controls: a draggable tempo button, plus and minus buttons, a tap-tempo button,
 * a swipeable pager of tempo markings and a beat-note image. User input changes the local tempo
 * through applyTempo, which clamps it and keeps the pager on the matching range. Only publishTempo
 * sends a value on to TempoModel. Updates from the model's state stream go through setTempo
 * without publishing, so they refresh the display without echoing back. bind must be called before
 * state, practice-mode and remote command updates arrive.
 */
package tempo.control;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.synotia.main_ui.TempoActivity;
import com.synotia.playback.v2.AudioEngine;
import com.synotia.tempolite.R;
import com.synotia.views.PressAndHoldButton;

import markings.MarkingsDialog;
import markings.MarkingsPagerAdapter;
import metronome.MetronomeUtils;
import ui.ControlsPresenter;

public class TempoPresenter extends ControlsPresenter {

    /**
     * One pager entry: label shows the BPM range, marking is the name read from resources, and
     * minBpm..maxBpm is the inclusive range it covers.
     */
    public static class TempoMarking {
        public String label;
        public String marking;
        public int minBpm;
        public int maxBpm;

        public TempoMarking(String label, String marking, int minBpm, int maxBpm) {
            this.label = label;
            this.marking = marking;
            this.minBpm = minBpm;
            this.maxBpm = maxBpm;
        }
    }

    /**
     * Rebuilt by each constructor call. The ranges run without gaps from 0 to 1000, so any tempo
     * clamped to 10..400 falls in exactly one entry.
     */
    public static TempoMarking[] markings;
    /**
     * Last tempo shown on screen. During a drag it can run ahead of the model, because drags
     * publish only on release.
     */
    private int tempo;

    private final TempoActivity activity;
    private final Context context;
    private final TempoModel model;

    private Button tempoText;
    private PressAndHoldButton increaseButton;
    private PressAndHoldButton decreaseButton;
    private ImageView beatValueImage;
    private TempoTapper tapTempo;
    private Button tapButton;
    private ImageView tapIndicator;

    private ViewPager markingsPager;

    /**
     * A dialog choice moves the pager to the chosen page and shows the BPM; setTempo then also
     * aligns the pager to the range holding that BPM before it is published.
     */
    private MarkingsDialog.Listener markingsListener = new MarkingsDialog.Listener() {
        @Override
        public void onMarkingSelected(int page, int bpm) {
            markingsPager.setCurrentItem(page, true);
            setTempo(bpm);
            publishTempo(bpm);
        }
    };

    /**
     * Per-gesture touch positions, stored as the tempo button's tag: downX anchors the dead zone,
     * and lastX is where the last tempo step was measured from.
     */
    private class TouchState {
        private float lastX;
        private float downX;

        TouchState(float last, float down) {
            lastX = last;
            downX = down;
        }

        float getDownX() {
            return downX;
        }

        float getLastX() {
            return lastX;
        }

        void setLastX(float x) {
            lastX = x;
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN has to come first, since MOVE casts and reads the TouchState it leaves
            // in the view tag.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (tapTempo != null) {
                        tapTempo.cancel();
                    }
                    v.setTag(new TouchState(event.getX(), event.getX()));
                    v.setPressed(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float currentX = event.getX();
                    TouchState state = (TouchState) v.getTag();
                    float diff = state.getDownX() - currentX;

                    // Ignore movement within 10 pixels of the touch-down position
                    if (diff > 10.0f || diff < -10.0f) {
                        // Tempo changes with the movement since the last update
                        int tempoSlide = (int) ((currentX - state.getLastX()) * 0.3f);
                        // Each step is 0.3 BPM per pixel, truncated toward zero. A 20 px move to
                        // the right adds 6, while a 3 px move gives 0 but still advances lastX.
                        setTempo(tempo + tempoSlide);

                        // Reflect the updated position for use in next size calculation
                        state.setLastX(currentX);

                        return true;
                    }
                    // Moves inside the dead zone fall through to return false, leaving the event
                    // unconsumed.
                    break;
                case MotionEvent.ACTION_UP:
                    // Only release publishes, so a whole drag reaches the model as one tempo
                    // change.
                    publishTempo(tempo);
                    v.setPressed(false);
                    return true;
            }
            return false;
        }
    };

    private View.OnClickListener increaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int newTempo = tempo + 1;
            setTempo(newTempo);
            publishTempo(tempo);
        }
    };

    private View.OnLongClickListener increaseLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Jumps to the next multiple of ten strictly above the current tempo: 123 becomes 130,
            // and 120 also becomes 130.
            int updatedTempo = ((tempo + 10) / 10) * 10;
            setTempo(updatedTempo);
            publishTempo(tempo);
            return true;
        }
    };

    private View.OnClickListener decreaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int newTempo = tempo - 1;
            setTempo(newTempo);
            publishTempo(tempo);
        }
    };

    private View.OnLongClickListener decreaseLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Drops to the multiple of ten strictly below. 123 floors to 120, while 120 first
            // steps back to 110 and stays there.
            int base = (tempo % 10 > 0) ? tempo : (tempo - 10);
            int updatedTempo = (base / 10) * 10;
            setTempo(updatedTempo);
            publishTempo(tempo);
            return true;
        }
    };

    public TempoPresenter(TempoActivity context) {
        super(context.findViewById(R.id.tempoControlsShapeContainer),
                context.findViewById(R.id.playButton));
        this.context = context.findViewById(R.id.tempoControlsShapeContainer).getContext();
        this.activity = context;
        model = TempoModel.getInstance();

        // The string array needs at least 19 entries, one for each marking below.
        String[] markingStrings = this.context.getResources().getStringArray(R.array.tempo_italian_markings);
        markings = new TempoMarking[] {
            new TempoMarking("<20", markingStrings[0], 0, 19),
            new TempoMarking("20-39", markingStrings[1], 20, 39),
            new TempoMarking("40-44", markingStrings[2], 40, 44),
            new TempoMarking("45-49", markingStrings[3], 45, 49),
            new TempoMarking("50-54", markingStrings[4], 50, 54),
            new TempoMarking("55-64", markingStrings[5], 55, 64),
            new TempoMarking("65-68", markingStrings[6], 65, 68),
            new TempoMarking("69-72", markingStrings[7], 69, 72),
            new TempoMarking("73-77", markingStrings[8], 73, 77),
            new TempoMarking("78-82", markingStrings[9], 78, 82),
            new TempoMarking("83-85", markingStrings[10], 83, 85),
            new TempoMarking("86-97", markingStrings[11], 86, 97),
            new TempoMarking("98-109", markingStrings[12], 98, 109),
            new TempoMarking("110-131", markingStrings[13], 110, 131),
            new TempoMarking("132-139", markingStrings[14], 132, 139),
            new TempoMarking("140-149", markingStrings[15], 140, 149),
            new TempoMarking("150-167", markingStrings[16], 150, 167),
            new TempoMarking("168-177", markingStrings[17], 168, 177),
            new TempoMarking(">177", markingStrings[18], 178, 1000)
        };

        tempoText = context.findViewById(R.id.tempoButton);
        tempoText.setOnTouchListener(touchListener);
        increaseButton = context.findViewById(
                R.id.tempoIncreaseButton);
        decreaseButton = context.findViewById(
                R.id.tempoDecreaseButton);
        increaseButton.setOnClickListener(increaseClickListener);
        increaseButton.setOnLongClickListener(increaseLongClickListener);
        decreaseButton.setOnClickListener(decreaseClickListener);
        decreaseButton.setOnLongClickListener(decreaseLongClickListener);

        beatValueImage = context.findViewById(R.id.beatValue);

        tapButton = context.findViewById(R.id.tap_button);
        tapButton.setOnClickListener((view) -> onTapClicked(view));
        tapIndicator = context.findViewById(R.id.tap_indicator_imageview);

        markingsPager = context.findViewById(R.id.tempo_marking_viewpager);
        // The adapter receives a callback that opens the markings dialog for the clicked view.
        markingsPager.setAdapter(new MarkingsPagerAdapter(
            this.context,
            (v) -> showMarkings(context, v)
        ));
        markingsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Set only while the user drags. Pages changed by applyTempo through setCurrentItem
            // therefore never publish a tempo here.
            boolean dragging = false;

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    dragging = true;
                }
                // A drag that snaps back to the same page selects none, so the flag ends with it.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    dragging = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (dragging) {
                    dragging = false;
                    if (tapTempo != null) {
                        tapTempo.cancel();
                    }
                    // Uses the lower bound of the first marking with the selected page's name, so
                    // swiping to the 110-131 page sets 110. Passing false keeps applyTempo from
                    // moving the pager again mid-swipe.
                    String label = markings[position].marking;
                    int newTempo;
                    for (int i = 0; i < markings.length; ++i) {
                        if (markings[i].marking.equals(label)) {
                            newTempo = markings[i].minBpm;
                            applyTempo(newTempo, false);
                            publishTempo(newTempo);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Scroll offsets are not used
            }
        });

        // A markings dialog already held by the fragment manager under this tag gets this
        // presenter's listener, so its choices reach this instance.
        MarkingsDialog markingsDialog = (MarkingsDialog) context.getSupportFragmentManager().findFragmentByTag(
                "markings_fragment_dialog");
        if( markingsDialog != null) {
            markingsDialog.setListener(markingsListener);
        }
    }

    void onSetup() {}

    /**
     * Any note value other than the three listed keeps the quarter-note drawable.
     */
    private void updateBeatValueImage(AudioEngine.NoteValue beatValue) {
        int resid = R.drawable.beatvalue_4;
        switch (beatValue) {
            case Eighth:
                resid = R.drawable.beatvalue_8;
                break;
            case DottedQuarter:
                resid = R.drawable.beatvalue_3;
                break;
            case Half:
                resid = R.drawable.beatvalue_2;
                break;
        }
        if (beatValueImage != null) {
            beatValueImage.setImageResource(resid);
        }
    }

    private void setTempo(int newTempo) {
        applyTempo(newTempo, true);
    }

    /**
     * Clamps to 10..400 and shows the result. When setPosition is true, it also scrolls the pager
     * to the first range containing the tempo: 120 selects the 110-131 page, and 5 is shown as 10
     * on the <20 page.
     */
    private void applyTempo(int newTempo, boolean setPosition) {
        tempo = newTempo;
        if (newTempo > 400) {
            tempo = 400;
        } else if (newTempo < 10) {
            tempo = 10;
        }
        tempoText.setText(String.valueOf(tempo));
        if (setPosition) {
            for (int i = 0; i < markings.length; ++i) {
                if (tempo >= markings[i].minBpm &&
                    tempo <= markings[i].maxBpm) {

                    markingsPager.setCurrentItem(i, true);
                    break;
                }
            }
        }
    }

    /**
     * Called when playback is playing or the practice mode changes, ending any tap session in
     * progress.
     */
    private void cancelTapIndicator() {
        if (tapTempo != null) {
            tapTempo.cancel();
        }
    }

    /**
     * The tapper is made on the first tap. tap returns -1 until an interval is recorded, so that
     * first tap only starts the indicator and publishes nothing.
     */
    private void onTapPressed() {
        if (tapTempo == null) {
            tapTempo = new TempoTapper(context, tapIndicator);
        }

        int bpm = tapTempo.tap();
        if (bpm != -1) {
            setTempo(bpm);
            publishTempo(bpm);
        }
    }

    /**
     * While the button stays pressed, a long click fires every 500 ms, so a held remote plus or
     * minus keeps jumping by tens until the release command clears the pressed state.
     */
    private void scheduleRepeat(PressAndHoldButton button) {
        button.postDelayed(() -> repeatPress(button), 500);
    }

    private void repeatPress(PressAndHoldButton button) {
        if (button.isPressed()) {
            button.performLongClick(); // Release is controlled by user
            scheduleRepeat(button);
        }
    }

    private void onTapClicked(View view) {
        onTapPressed();
    }

    private void showMarkings(TempoActivity activity, View button) {
        if( tapTempo != null ) {
            tapTempo.cancel();
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag("markings_fragment_dialog");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }
        MarkingsDialog markingsDialog = MarkingsDialog.newInstance(tempo);
        markingsDialog.setListener(markingsListener);
        markingsDialog.show(fm, "markings_fragment_dialog");
    }

    /**
     * Model updates go through setTempo but not publishTempo, so the display follows the model
     * without sending the value back.
     */
    private void onStateChanged(PlaybackState state) {
        updateBeatValueImage(state.beatValue);
        setTempo(state.tempo);
        if( state.playing ) {
            cancelTapIndicator();
        }
    }

    private void onPracticeModeChanged(MetronomeUtils.PracticeMode mode) {
        cancelTapIndicator();
    }

    /**
     * Remote command codes: 0 taps, and 1 or 3 press plus or minus (one single step, then repeated
     * ten-steps). 2 or 4 release them, and any other code is ignored.
     */
    private void onCommand(Integer command) {
        switch(command) {
            case 0:
                onTapPressed();
                break;
            case 1:
                increaseButton.performClick();
                increaseButton.setPressed(true);
                increaseButton.invalidate();
                scheduleRepeat(increaseButton);
                break;
            case 2:
                increaseButton.setPressed(false);
                increaseButton.invalidate();
                break;
            case 3:
                decreaseButton.performClick();
                decreaseButton.setPressed(true);
                decreaseButton.invalidate();
                scheduleRepeat(decreaseButton);
                break;
            case 4:
                decreaseButton.setPressed(false);
                decreaseButton.invalidate();
                break;
        }
    }

    /**
     * The only path by which this presenter sends a tempo to the model.
     */
    private void publishTempo(int newTempo) {
        model.setTempo(newTempo);
    }

    /**
     * Reloads the marking pages, then runs the onSetup hook.
     */
    public void refresh() {
        refreshMarkings();
        this.onSetup();
    }

    public void refreshMarkings() {
        if( markingsPager != null ) {
            markingsPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The base class binds first. Each subscription goes into the caller's CompositeDisposable, so
     * disposing it ends all three.
     */
    public void bind(io.reactivex.rxjava3.disposables.CompositeDisposable disposables) {
        super.bind(disposables);
        disposables.add(
            model.getStateStream().subscribe((state) -> onStateChanged(state))
        );

        disposables.add(
            model.getPracticeModeStream().subscribe((mode) -> onPracticeModeChanged(mode))
        );

        disposables.add(
            model.getTempoCommandStream().subscribe((command) -> onCommand(command))
        );
    }
}
