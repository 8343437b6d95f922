package app.setlist.ui;

import com.synotia.playback.v2.data.SongInfo;

import java.util.List;

/**
 * One emission of the setlist panel state, shown as a whole by the controller.
 */
public class SetlistState {

    public boolean expanded;

    public boolean autoAdvance;

    public boolean loop;

    public String setlistTitle;

    public List<SongInfo> songs;

    /**
     * Index to check in the list; -1 leaves nothing checked.
     */
    public int selectedIndex;
}
