/*
 * Shows the setlist title dialog prefilled with a title, types a new one and presses the positive
 * button, expecting the listener to receive the typed text.
 */
package com.synotia.setlists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.synotia.tempolite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditSetlistDialogFragmentTest {

    @Test
    public void renameHandsTheTypedTitleOn() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme_0);
        // A one-element array lets the anonymous listener hand the title back to the test.
        String[] saved = new String[1];
        EditSetlistDialogFragment dialogFragment = EditSetlistDialogFragment.newInstance("Gig");
        dialogFragment.setListener(new EditSetlistDialogFragment.TitleListener() {
            @Override
            public void onTitleSaved(DialogInterface dialog, String title) {
                saved[0] = title;
            }

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialogFragment.show(activity.getSupportFragmentManager(), "new_setlist_dialog");
        // show commits the fragment asynchronously, so the main looper is idled before the dialog
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        // The text field is the first child of the dialog's custom view area.
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("Gig", input.getText().toString());
        input.setText("Wedding");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the click reach the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wedding", saved[0]);
    }
}
