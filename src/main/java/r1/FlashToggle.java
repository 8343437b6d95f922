package r1;

import android.view.View;
import android.widget.Button;

/**
 * everyBeat is passed to startFlash: when true, every primary beat flashes, otherwise only the first.
 */
class FlashToggle extends ToggleControl {
    private boolean everyBeat = false;

    FlashToggle(boolean isOn, Button button, View.OnClickListener listener) {
        super(isOn, button, listener);
    }

    boolean isEveryBeat() {
        return everyBeat;
    }

    void setEveryBeat(boolean value) {
        this.everyBeat = value;
    }


}
