package tracking;

import com.synotia.playback.v2.data.Song;

/**
 * Tracker settings of the current song as the tracker dialog saves them (totalSeconds in seconds).
 */
public class PlaybackConfig {
    public Song.CountMode mode;
    public int barLimit;
    public int barCount;
    public int totalSeconds;
    public boolean limitEnabled;
    public boolean stopEnabled;
    public boolean resetEnabled;
    public boolean startFromEnabled;
}
