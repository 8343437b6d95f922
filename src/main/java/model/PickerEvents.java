package model;

import android.widget.NumberPicker;

import io.reactivex.rxjava3.core.Observable;

/**
 * Value changes of a NumberPicker as a stream: the current value on subscribe, then each value the user picks.
 */
public class PickerEvents {

    public static Observable<Integer> valueChanges(NumberPicker picker) {
        return Observable.create(emitter -> {
            picker.setOnValueChangedListener((view, oldValue, newValue) -> emitter.onNext(newValue));
            emitter.setCancellable(() -> picker.setOnValueChangedListener(null));
            emitter.onNext(picker.getValue());
        });
    }
}
