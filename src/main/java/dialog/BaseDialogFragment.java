package dialog;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's plain dialogs; each subclass supplies its content in onCreateView.
 */
public class BaseDialogFragment extends DialogFragment {
}
