/*
 * Asks for a setlist title: "new setlist" when started without one, "rename setlist" with the
 * current title filled in otherwise. OK hands the typed title to the TitleListener, Cancel tells it
 * so; the listener dismisses the dialog.
 */
package com.synotia.setlists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.synotia.tempolite.R;

public class EditSetlistDialogFragment extends DialogFragment {

   public interface TitleListener {
      void onTitleSaved(DialogInterface dialog, String title);

      void onCancel(DialogInterface dialog);
   }

   private TitleListener listener;

   public static EditSetlistDialogFragment newInstance(String title) {
      EditSetlistDialogFragment fragment = new EditSetlistDialogFragment();
      Bundle args = new Bundle();
      args.putString("title", title);
      fragment.setArguments(args);
      return fragment;
   }

   public void setListener(TitleListener listener) {
      this.listener = listener;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      String title = requireArguments().getString("title");
      final EditText input = new EditText(requireContext());
      input.setSingleLine();
      input.setText(title);
      return new AlertDialog.Builder(requireContext())
            .setTitle(title == null ? R.string.new_setlist : R.string.rename_setlist)
            .setView(input)
            .setPositiveButton(R.string.ok, (dialog, which) -> {
               // A listener is lost when the screen is recreated; the dialog then just closes.
               if (listener != null) listener.onTitleSaved(dialog, input.getText().toString());
            })
            .setNegativeButton(R.string.cancel, (dialog, which) -> {
               if (listener != null) listener.onCancel(dialog);
            })
            .create();
   }
}
