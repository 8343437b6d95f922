package app.setlist.ui2;

import com.synotia.playback.v2.data.Song;

/**
 * The song being edited or played, with a flag: on observeSongState() whether it equals its stored setlist
 * entry, on observeLoadedSong() whether it was just loaded (selected or saved).
 */
public class SongState {
    public Song song;
    public boolean flag;

    public SongState(Song song, boolean flag) {
        this.song = song;
        this.flag = flag;
    }
}
