package model;

/**
 * What the automator panel shows: the BPM step and the period (bars, or seconds in time mode; -1 when off).
 */
public class AutomatorValue {
    public int bpm;
    public int value;
    public boolean timeMode;
    public boolean animate;
    public boolean coachMVisible;

    public AutomatorValue(int bpm, int value, boolean timeMode, boolean animate, boolean coachMVisible) {
        this.bpm = bpm;
        this.value = value;
        this.timeMode = timeMode;
        this.animate = animate;
        this.coachMVisible = coachMVisible;
    }
}
