/*
 * Marks the pendulum option in the toggle map; dispatchBeat recognises it by type.
 */
package r1;

import android.view.View;
import android.widget.Button;

class PendulumToggle extends ToggleControl {
    private boolean paused = false;
    private boolean reversed = false;

    PendulumToggle(boolean startOn, Button button, View.OnClickListener listener) {
        super(startOn, button, listener);
    }
}
