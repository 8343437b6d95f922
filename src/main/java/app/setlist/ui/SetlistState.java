package app.setlist.ui;

import com.synotia.playback.v2.data.SongInfo;

import java.util.List;

/**
 * One emission of the setlist panel state, shown as a whole by the controller.
 */
public class SetlistState {

    /**
     * Whether the song being edited differs from its stored setlist entry, i.e. has unsaved changes.
     */
    public boolean songModified;

    public boolean autoAdvance;

    public boolean loop;

    public String setlistTitle;

    public List<SongInfo> songs;

    /**
     * Index to check in the list; -1 leaves nothing checked.
     */
    public int selectedIndex;
}
