package sheets;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Base of the app's bottom sheets. The sheet opens fully expanded, and its behavior is kept for
 * subclasses once the dialog exists (null before onStart).
 */
public class BaseBottomSheetDialog extends BottomSheetDialogFragment {
    protected BottomSheetBehavior<?> behavior;

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() instanceof BottomSheetDialog) {
            behavior = ((BottomSheetDialog) getDialog()).getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
