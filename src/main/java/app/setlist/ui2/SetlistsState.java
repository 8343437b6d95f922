package app.setlist.ui2;

import app.setlist.ui.Setlist;

import java.util.List;

/**
 * All setlists and the index of the selected one; the presenter changes it in place and emits it again.
 */
public class SetlistsState {
    public List<Setlist> setlists;
    public int selectedIndex;
}
