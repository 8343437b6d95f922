/*
 * Copies from a SongInfo the values AddSongDialog displays, plus an overwrite flag given by the
 * caller; the time signature is read twice, once for its display string and once for its beat
 * unit.
 */
package app.setlist.ui;

import com.synotia.playback.v2.data.SongInfo;

class SongSnapshot {

    boolean canOverwrite;

    String title;

    String meterLabel;

    int subdivision;

    int bpm;

    int meterCode;

    int beatUnit;

    public SongSnapshot(SongInfo currentSong, boolean availableToOverwrite) {
        title = currentSong.getTitle();
        canOverwrite = availableToOverwrite;
        bpm = currentSong.getTempo();
        meterLabel = currentSong.getTimeSignature().toDisplayString();
        beatUnit = currentSong.getTimeSignature().getBeatUnit();
        subdivision = currentSong.getSubdivision();
        meterCode = currentSong.getMeterCode();
    }
}
