package model;

/**
 * What the tracker panel shows: the count and its limit (-1/-1 when off, limit 0 for no limit).
 */
public class TrackerValue {
    public int value;
    public int limit;
    public boolean timeMode;
    public boolean animate;

    public TrackerValue(int value, int limit, boolean timeMode, boolean animate) {
        this.value = value;
        this.limit = limit;
        this.timeMode = timeMode;
        this.animate = animate;
    }
}
