package app.ui;

import meter.MetronomeUtils.PracticeMode;

public class ModeUiState {
    public PracticeMode mode;
    public boolean modeButtonVisible;
    public boolean animated;
}
