/*
 * Lets the user edit the current song's title and tempo in a bottom sheet. onCreate creates the
 * subscription container and reads any saved values; onCreateView finds the views, and observeSong
 * binds the first songEditState, with saved values taking priority. The tempo changes by tapping
 * plus or minus (one step), long-pressing them (to a multiple of ten) or dragging across the tempo
 * button, and setTempo keeps it between 10 and 400. Each change is sent to the repository through
 * previewTempo; a drag sends its tempo only when the finger is released. Save passes the title and
 * the shown tempo, and cancel passes the tempo the dialog opened with.
 */
package app.setlist.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.synotia.tempolite.R;
import com.synotia.views.PressAndHoldButton;
import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import sheets.BaseBottomSheetDialog;

public class QuickEditDialog extends BaseBottomSheetDialog {

    private static final String EXTRA_TITLE = "savedTitle";

    private static final String EXTRA_TEMPO = "savedTempo";

    private static final String EXTRA_INITIAL_TEMPO = "savedInitialTempo";

    private TextInputEditText titleEditText;

    private Button tempoButton;

    private Button cancelButton;

    private Button saveButton;

    private PressAndHoldButton minusButton;

    private PressAndHoldButton plusButton;

    private SetlistRepository songRepository;

    private CompositeDisposable subscriptions;

    /**
     * Tempo shown on tempoButton; every change made through setTempo keeps it within 10 to 400.
     */
    private int tempo;

    /**
     * Tempo at the time the dialog was first bound; it survives recreation and is given to the
     * repository on cancel.
     */
    private int initialTempo;

    /**
     * Values read from the saved Bundle in onCreate; null and 0 mean that nothing was saved.
     */
    private String savedTitle;

    private int savedTempo;

    private int savedInitialTempo;

    private void cancelEdit() {
        // The dialog and the starting tempo are handed to the repository, which decides how to end
        // the edit.
        songRepository.cancelSongEdit(getDialog(), initialTempo);
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveSong();
            return true;
        }
        return false;
    }

    private void onCancelClicked(View view) {
        cancelEdit();
    }

    private void onSaveClicked(View view) {
        saveSong();
    }

    private void bindSong(SongEditState state) {
        // A title saved before recreation wins over the repository's title.
        if (savedTitle == null) {
            titleEditText.setText(state.title);
        } else {
            titleEditText.setText(savedTitle);
        }
        titleEditText.setOnEditorActionListener(this::onEditorAction);
        titleEditText.requestFocus();
        // Moves the cursor after the last character of whichever title was set.
        titleEditText.setSelection(titleEditText.getText().length());
        cancelButton.setOnClickListener(this::onCancelClicked);
        saveButton.setOnClickListener(this::onSaveClicked);
        // A saved tempo of 0 means nothing was saved. For example, after a rotation at 132 that
        // started from 120, tempo becomes 132 and initialTempo stays 120, instead of both being
        // read again.
        if (savedTempo == 0) {
            initialTempo = tempo = state.tempo;
        } else {
            initialTempo = savedInitialTempo;
            tempo = savedTempo;
        }
        tempoButton.setText(String.valueOf(tempo));
        tempoButton.setOnTouchListener(tempoTouchListener);
        plusButton.setOnClickListener(plusClickListener);
        plusButton.setOnLongClickListener(plusLongClickListener);
        minusButton.setOnClickListener(minusClickListener);
        minusButton.setOnLongClickListener(minusLongClickListener);
        // observeSong takes only the first emission, so later repository updates cannot overwrite
        // edits in progress.
        subscriptions.clear();
    }

    public static QuickEditDialog newInstance() {
        return new QuickEditDialog();
    }

    private void previewTempo(int tempo) {
        songRepository.applyTempo(tempo);
    }

    private void saveSong() {
        String title = titleEditText.getText().toString();
        // The button text is only ever written with String.valueOf of an int, so it parses back to
        // the shown tempo.
        int bpm = Integer.parseInt(tempoButton.getText().toString());
        songRepository.saveSongEdit(getDialog(), title, bpm);
    }

    /**
     * Out-of-range values are clamped, so 405 becomes 400 and 7 becomes 10.
     */
    private void setTempo(int newTempo) {
        tempo = newTempo;
        if (tempo > 400) {
            tempo = 400;
        } else if (tempo < 10) {
            tempo = 10;
        }
        tempoButton.setText(String.valueOf(tempo));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_quick_edit_song, container, false);
        titleEditText = rootView.findViewById(R.id.title_edittext);
        cancelButton = rootView.findViewById(R.id.cancel_button);
        saveButton = rootView.findViewById(R.id.save_button);
        tempoButton = rootView.findViewById(R.id.tempo_button);
        plusButton = rootView.findViewById(R.id.plus_button);
        minusButton = rootView.findViewById(R.id.minus_button);
        observeSong();
        return rootView;
    }

    private void observeSong() {
        // Only the first emission is bound; the subscription is kept so onDestroyView can dispose
        // it if nothing has arrived yet.
        subscriptions.add(songRepository.songEditState().take(1).subscribe(this::bindSong));
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            // Clears the message the dialog would send when dismissed.
            getDialog().setDismissMessage(null);
        }
        subscriptions.dispose();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Title, starting tempo and current tempo are saved so that bindSong can restore the edit
        // in progress.
        outState.putString(EXTRA_TITLE, titleEditText.getText().toString());
        outState.putInt(EXTRA_INITIAL_TEMPO, initialTempo);
        outState.putInt(EXTRA_TEMPO, tempo);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that it exists before onCreateView's observeSong adds to it.
        subscriptions = new CompositeDisposable();
        songRepository = SetlistRepository.getInstance();
        if (savedInstanceState != null) {
            savedTitle = savedInstanceState.getString(EXTRA_TITLE);
            savedTempo = savedInstanceState.getInt(EXTRA_TEMPO);
            savedInitialTempo = savedInstanceState.getInt(EXTRA_INITIAL_TEMPO);
        }
    }

    // Dragging horizontally across the tempo button changes the tempo; the sheet is not draggable meanwhile
    private final View.OnTouchListener tempoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Dragging of the sheet is turned off so the horizontal gesture goes to the
                    // tempo button; the behavior may be null.
                    if (behavior != null) {
                        behavior.setDraggable(false);
                    }
                    // Start and last x both begin at the touch point; the state is stored as the
                    // view's tag so later move events can read it.
                    DragState state = new DragState(event.getX(), event.getX());
                    view.setTag(state);
                    view.setPressed(true);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float fingerX = event.getX();
                    DragState state = (DragState) view.getTag();
                    float delta = state.getStartX() - fingerX;
                    // Moves within 10 px of the start are not consumed and change nothing.
                    if (delta > 10 || delta < -10) {
                        // The step is 0.3 of the x movement since the last update, truncated
                        // toward zero; a finger at start + 12 px gives (int) 3.6 = 3, so tempo
                        // rises by 3.
                        int ticks = (int) ((fingerX - state.getLastX()) * 0.3f);
                        setTempo(tempo + ticks);
                        state.setLastX(fingerX);
                    } else {
                        return false;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // The repository receives the dragged tempo once, on release, rather than on
                    // each move.
                    previewTempo(tempo);
                    if (behavior != null) {
                        behavior.setDraggable(true);
                    }
                    // Reports the gesture as a click, which accessibility services expect from a
                    // touch listener.
                    view.performClick();
                    view.setPressed(false);
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // A gesture taken over by a parent ends here instead of in ACTION_UP.
                    if (behavior != null) {
                        behavior.setDraggable(true);
                    }
                    view.setPressed(false);
                    break;
                }
                default:
                    // Other actions are not consumed.
                    return false;
            }
            return true;
        }
    };

    View.OnClickListener plusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A single tap moves the tempo by one and sends it straight away.
            setTempo(tempo + 1);
            previewTempo(tempo);
        }
    };

    View.OnLongClickListener plusLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Rounds up to the next multiple of ten above the tempo: 123 gives 133 / 10 * 10 =
            // 130, and 120 gives 130.
            setTempo(((tempo + 10) / 10) * 10);
            previewTempo(tempo);
            return true;
        }
    };

    View.OnClickListener minusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTempo(tempo - 1);
            previewTempo(tempo);
        }
    };

    View.OnLongClickListener minusLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Rounds down to the multiple of ten below the tempo: 123 gives 120, while 120 has no
            // remainder and so drops to 110; 10 would give 0, which setTempo raises to 10.
            int roundingBase = tempo % 10 > 0 ? tempo : tempo - 10;
            setTempo((roundingBase / 10) * 10);
            previewTempo(tempo);
            return true;
        }
    };

    /**
     * Positions for one drag gesture: startX stays fixed for the 10 px threshold, and lastX
     * advances with each applied step.
     */
    private static class DragState {

        private float startX;

        private float lastX;

        DragState(float initialX, float lastX) {
            this.startX = initialX;
            this.lastX = lastX;
        }

        float getStartX() {
            return startX;
        }

        float getLastX() {
            return lastX;
        }

        void setLastX(float lastX) {
            this.lastX = lastX;
        }
    }
}
