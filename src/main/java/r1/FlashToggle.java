package r1;

import android.view.View;
import android.widget.Button;

/**
 * enabled is passed to startFlash as primaryOnly: when true, only primary beats flash.
 */
class FlashToggle extends ToggleControl {
    private boolean enabled = false;

    FlashToggle(boolean isOn, Button button, View.OnClickListener listener) {
        super(isOn, button, listener);
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean value) {
        this.enabled = value;
    }


}
