package model;

import com.synotia.playback.v2.data.Song;

/**
 * Automator (tempo step) and coach settings of the current song as the automator dialog saves them.
 */
public class AutomatorStatus {
    public Song.CountMode mode;
    public int bpm;
    public int bars;
    public int seconds;
    public int mutedBars;
    public int unmutedBars;
}
