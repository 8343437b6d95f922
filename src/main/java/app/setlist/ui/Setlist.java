package app.setlist.ui;

import com.synotia.playback.v2.data.SongInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A named list of songs, with its loop and auto-advance switches, as the library file stores it. */
public class Setlist {

    public static final int NO_INDEX = -1;

    private String name;
    private List<SongInfo> songs = new ArrayList<>();
    private boolean loop;
    private boolean autoAdvance;

    public Setlist(String title) {
        this.name = title;
    }

    public String getTitle() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SongInfo> getSongs() {
        return songs;
    }

    public void setSongs(List<SongInfo> songs) {
        this.songs = songs == null ? new ArrayList<>() : songs;
    }

    public int getSongCount() {
        return songs.size();
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isAutoAdvance() {
        return autoAdvance;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public void moveSong(int from, int to) {
        songs.add(to, songs.remove(from));
    }

    /**
     * Moves the songs at the given rows of the source setlist to the end of this one, in their order.
     * Nothing moves, and false comes back, when the source is this setlist, no row is given or a row is out of range.
     */
    public boolean moveSongsTo(Setlist source, List<Integer> indices) {
        if (source == this || indices.isEmpty()) {
            return false;
        }
        List<Integer> rows = new ArrayList<>(indices);
        Collections.sort(rows);
        if (rows.get(0) < 0 || rows.get(rows.size() - 1) >= source.songs.size()) {
            return false;
        }
        for (int row : rows) {
            songs.add(source.songs.get(row));
        }
        for (int i = rows.size() - 1; i >= 0; i--) {
            source.songs.remove((int) rows.get(i));
        }
        return true;
    }
}
