/*
 * Mutable state holder; ModeRepository overwrites and re-emits one shared instance.
 */
package app.ui;

import metronome.MetronomeUtils.PracticeMode;

public class ModeUiState {
    public PracticeMode mode;
    public boolean modeButtonVisible;
    public boolean animated;
}
