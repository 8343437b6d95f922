/*
 * Lets the user save the current song under a new title, optionally overwriting the existing
 * entry, from a dialog that shows the song's tempo, meter and pattern icon. onCreateDialog
 * inflates and finds the views, then restoreState fills them either from a saved Bundle or from
 * the repository's song snapshot. The overwrite check box switches the title field between empty
 * and the song's own title. Save, or Done on the keyboard, sends the trimmed title and the check
 * box state to the repository and dismisses. onSaveInstanceState stores the shown texts, so a
 * recreated dialog rebuilds from the Bundle and does not read the repository again.
 */
package app.setlist.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.synotia.tempolite.R;
import com.synotia.views.BeatButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class AddSongDialog extends DialogFragment {

    /**
     * Bundle keys under which onSaveInstanceState writes the view contents and restoreState reads
     * them back; each key must be the same in both places.
     */
    private static final String KEY_BPM = "bpm";

    private static final String KEY_TIME_SIGNATURE = "ts";

    private static final String KEY_IMAGE_RES_ID = "imageResId";

    private static final String KEY_TITLE = "title";

    private static final String KEY_OVERWRITE_CHECK_BOX_VISIBILITY = "box_visibility";

    private static final String KEY_OVERWRITE_CHECK_BOX_CHECKED = "box_checked";

    private static final String KEY_INIT_TITLE = "init_title";

    private TextInputEditText titleEditText;

    private MaterialCheckBox overwriteCheckBox;

    private TextView bpmTextView;

    private TextView meterTextView;

    private ImageView songImageView;

    private SetlistRepository songRepository;

    /**
     * Song title from the snapshot; it is put back into the title field whenever the overwrite box
     * is checked.
     */
    private String initialTitle;

    /**
     * Icon resource chosen by BeatButton.getPatternIcon; it is applied to the image only when
     * greater than zero.
     */
    private int imageResId;

    /**
     * When checked, the field shows the title with the cursor placed after its last character;
     * otherwise the field is cleared.
     */
    private void setTitleText(boolean checked, String title) {
        if (checked) {
            titleEditText.setText(title);
            titleEditText.setSelection(title.length());
        } else {
            titleEditText.setText("");
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            overwriteCheckBox.setVisibility(savedInstanceState.getInt(KEY_OVERWRITE_CHECK_BOX_VISIBILITY));
            overwriteCheckBox.setChecked(savedInstanceState.getBoolean(KEY_OVERWRITE_CHECK_BOX_CHECKED));
            final String title = savedInstanceState.getString(KEY_TITLE);
            // The restored text always takes the checked branch, so the cursor ends up after the
            // last restored character.
            setTitleText(true, title);
            bpmTextView.setText(savedInstanceState.getString(KEY_BPM));
            meterTextView.setText(savedInstanceState.getString(KEY_TIME_SIGNATURE));
            imageResId = savedInstanceState.getInt(KEY_IMAGE_RES_ID);
            initialTitle = savedInstanceState.getString(KEY_INIT_TITLE);
        } else {
            // Disposing right after subscribing means applySnapshot runs only for a value emitted
            // during subscribe, and no subscription is left open.
            songRepository.songSnapshot().subscribe(this::applySnapshot).dispose();
        }
        if (imageResId > 0) {
            songImageView.setImageResource(imageResId);
        }
        // The listener is attached after the restored checked state is set, so restoring does not
        // fire onOverwriteToggled and replace the restored title.
        overwriteCheckBox.setOnCheckedChangeListener(this::onOverwriteToggled);
    }

    private void applySnapshot(SongSnapshot song) {
        overwriteCheckBox.setVisibility(song.canOverwrite ? View.VISIBLE : View.GONE);
        // A fresh dialog starts unchecked with an empty title field, while initialTitle keeps the
        // song title for a later toggle.
        overwriteCheckBox.setChecked(false);
        setTitleText(false, song.title);
        initialTitle = song.title;
        final int bpm = song.bpm;
        // For example, a tempo of 120 is shown as "120 bpm".
        bpmTextView.setText(String.format("%d bpm", bpm));
        final String meterLabel = song.meterLabel;
        meterTextView.setText(meterLabel);
        int beatUnit = song.beatUnit;
        imageResId = BeatButton.getPatternIcon(beatUnit, song.subdivision);
    }

    private void onOverwriteToggled(CompoundButton button, boolean checked) {
        setTitleText(checked, initialTitle);
    }

    /**
     * Returning true consumes the Done action; any other action returns false and is left to the
     * default handling.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveSong();
            return true;
        }
        return false;
    }

    private void onSaveClicked(android.content.DialogInterface dialog, int which) {
        saveSong();
    }

    private void onCancelClicked(android.content.DialogInterface dialog, int which) {
        dismiss();
    }

    public static AddSongDialog newInstance() {
        return new AddSongDialog();
    }

    private void saveSong() {
        // Leading and trailing spaces are dropped, so "  Intro " is saved as "Intro".
        String title = titleEditText.getText().toString().trim();
        boolean overwrite = overwriteCheckBox.isChecked();
        songRepository.saveCurrentSong(title, overwrite);
        dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_OVERWRITE_CHECK_BOX_VISIBILITY, overwriteCheckBox.getVisibility());
        outState.putBoolean(KEY_OVERWRITE_CHECK_BOX_CHECKED, overwriteCheckBox.isChecked());
        outState.putString(KEY_BPM, bpmTextView.getText().toString());
        outState.putString(KEY_TIME_SIGNATURE, meterTextView.getText().toString());
        outState.putInt(KEY_IMAGE_RES_ID, imageResId);
        outState.putString(KEY_TITLE, titleEditText.getText().toString());
        outState.putString(KEY_INIT_TITLE, initialTitle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with the builder's context so its views take the dialog's theme.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        View rootView = LayoutInflater.from(builder.getContext()).inflate(R.layout.fragment_add_song, null);
        titleEditText = rootView.findViewById(R.id.title_edittext);
        titleEditText.setOnEditorActionListener(this::onEditorAction);
        titleEditText.requestFocus();
        // In landscape the no-suggestions flag is ORed into the existing input type, which keeps
        // the other flags.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int inputType = titleEditText.getInputType();
            titleEditText.setInputType(inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        bpmTextView = rootView.findViewById(R.id.song_bpm_textview);
        meterTextView = rootView.findViewById(R.id.song_meter_textview);
        songImageView = rootView.findViewById(R.id.song_imageview);
        overwriteCheckBox = rootView.findViewById(R.id.overwrite_checkbox);
        builder.setView(rootView).setPositiveButton(R.string.save, this::onSaveClicked)
            .setNegativeButton(R.string.cancel, this::onCancelClicked);
        // The dialog gets a title only in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            builder.setTitle(R.string.save_current_configuration);
        }
        final AlertDialog alertDialog = builder.create();
        // restoreState writes to every view field, so it runs only after all of them have been
        // found.
        restoreState(savedInstanceState);
        return alertDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository is fetched here because onCreate runs before onCreateDialog, and
        // restoreState needs it.
        songRepository = SetlistRepository.getInstance();
    }
}
