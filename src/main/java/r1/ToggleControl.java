/*
 * Keeps one display option's on/off state in step with the selected look of its button and wires
 * the button's click handler.
 */
package r1;

import android.view.View;
import android.widget.Button;

abstract class ToggleControl {
    private final Button button;
    private boolean on;

    ToggleControl(boolean startOn, Button button, View.OnClickListener listener) {
        this.on = startOn;
        this.button = button;
        // A missing button is skipped here, so the state is still stored and the option works
        // without a button.
        if (this.button != null) {
            this.button.setSelected(startOn);
            this.button.setOnClickListener(listener);
        }
    }

    boolean isOn() {
        return on;
    }

    void setOn(boolean on) {
        this.on = on;
        this.button.setSelected(on);
    }


}
