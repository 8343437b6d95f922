/*
 * Holds one persisted int that packs two settings: whether the theme image shows its LEDs or fills
 * the screen, and a transparency progress. The dialog view reads packedValue to set up its radio
 * group, seek bar and preview image. Every user change rebuilds the int from the live widgets and
 * persists it at once, so the widgets must exist before saveValue or computePackedValue runs.
 * onSetInitialValue fills packedValue from storage or the default before the dialog is first
 * built.
 */
package com.synotia.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synotia.tempolite.R;

public class ThemeImageSetupPreference extends DialogPreference {

    private RadioButton ledsRadioButton;
    private RadioButton fullscreenRadioButton;
    private RadioGroup backRadioGroup;
    private SeekBar transparencySeekBar;
    private TextView transparencyValueText;
    private ImageView ledsImageView;
    /**
     * Mirrors the last value read or saved. The LEDs flag sits above bit 16 and the progress in
     * the low 16 bits.
     */
    private int packedValue;

    public ThemeImageSetupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.theme_image_setup_pref_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText("");
        setDialogIcon(null);

        initDefaults(context);
    }

    // Upper 16 bits: LEDs flag, lower 16 bits: transparency progress
    private int computePackedValue() {
        // The ternary binds last, so the LEDs case is (1 << 16) | progress. For example, LEDs
        // checked at progress 40 gives 65536 + 40 = 65576, while fullscreen at 40 gives just 40.
        return ledsRadioButton.isChecked() ? 1 << 16 | transparencySeekBar.getProgress() :
                transparencySeekBar.getProgress();
    }

    private boolean isLedsEnabled() {
        return isLedsFlag(packedValue);
    }

    private int getProgress() {
        return extractProgress(packedValue);
    }

    /**
     * Persists first and then updates the cached copy, so isLedsEnabled and getProgress always
     * reflect what was last written.
     */
    private void saveValue() {
        int value = computePackedValue();
        persistInt(value);
        packedValue = value;
    }

    private void initDefaults(Context context) {
        // This runs after the super constructor has already asked onGetDefaultValue for any XML
        // default, so 100 replaces it. 100 unpacks to LEDs off and progress 100.
        setDefaultValue(Integer.valueOf(100));
    }

    /**
     * Fades over 200 ms when the user switches the radio buttons. It sets alpha instantly when the
     * dialog is first built, so the preview opens already in its final state.
     */
    private void updateImageAlpha(boolean ledsVisible, boolean useAnim) {
        if (useAnim) {
            if (ledsVisible) ledsImageView.animate().alpha(1f).setDuration(200);
            else ledsImageView.animate().alpha(0f).setDuration(200);
        }
        else {
            ledsImageView.setAlpha(ledsVisible ? 1f : 0f);
        }
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();

        ledsRadioButton = (RadioButton)view.findViewById(R.id.leds_rbutton);
        fullscreenRadioButton = (RadioButton)view.findViewById(R.id.fullscreen_rbutton);
        backRadioGroup = (RadioGroup)view.findViewById(R.id.themepack_back_radiogroup);
        // The group is checked before its listener is attached, so restoring the saved choice does
        // not trigger a save or an animation.
        backRadioGroup.check(isLedsEnabled() ? R.id.leds_rbutton : R.id.fullscreen_rbutton);
        backRadioGroup.setOnCheckedChangeListener((RadioGroup radioGroup, int checkedId) -> {
            switch(checkedId) {
                case R.id.fullscreen_rbutton:
                    saveValue();
                    updateImageAlpha(false, true);
                    break;
                case R.id.leds_rbutton:
                    saveValue();
                    updateImageAlpha(true, true);
                    break;
            }
        });

        transparencyValueText = (TextView)view.findViewById(R.id.transp_value_textview);
        transparencySeekBar = (SeekBar)view.findViewById(R.id.transp_seekbar);
        // The listener is attached before setProgress below. Restoring a progress that differs
        // from the bar's current one therefore goes through onProgressChanged, which re-saves the
        // same value and fills the percentage label.
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                saveValue();
                transparencyValueText.setText(getContext().getResources().getString(R.string.transparency, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // By this point the radio buttons are already checked, so a save triggered here recomputes
        // the same packed value.
        transparencySeekBar.setProgress(getProgress());

        ledsImageView = (ImageView)view.findViewById(R.id.leds_imageview);
        updateImageAlpha(isLedsEnabled(), false);

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Changes have already been persisted as they happened; OK only writes the widgets'
        // current state once more.
        if (positiveResult) {
            saveValue();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as an int and uses 0 when it is absent.
        return Integer.valueOf(a.getInt(index, 0));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // -1 marks "use the default". Either there is nothing to restore, or the stored int itself
        // is -1. When restoring with nothing stored, getPersistedInt yields 0, which unpacks to
        // fullscreen at progress 0.
        int value = restoreValue ? getPersistedInt(0) : -1;
        packedValue = (value == -1) ? ((Integer)defaultValue).intValue() : value;
    }

    public static boolean isLedsFlag(int packedValue) {
        // Any nonzero bit above bit 15 counts as LEDs on. 65576 >> 16 = 1 gives true, and 100 >>
        // 16 = 0 gives false.
        return (packedValue >> 16) != 0;
    }

    public static int extractProgress(int packedValue) {
        // Keeps only the low 16 bits. For example, 65576 & 0xFFFF = 40.
        return packedValue & 0xFFFF;
    }
}
