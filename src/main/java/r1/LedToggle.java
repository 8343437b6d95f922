/*
 * Marks the LED-row option in the toggle map without adding behaviour.
 */
package r1;

import android.view.View;
import android.widget.Button;

class LedToggle extends ToggleControl {
    LedToggle(boolean startOn, Button button, View.OnClickListener listener) {
        super(startOn, button, listener);
    }
}
