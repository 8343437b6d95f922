package app.setlist.ui;

import com.synotia.playback.v2.data.SongInfo;

/**
 * Copy of the current song's fields used to fill the add-song dialog.
 */
class SongSnapshot {

    boolean visible;

    String title;

    String meterLabel;

    int imageResId;

    int bpm;

    int songId;

    int beatsPerMeasure;

    public SongSnapshot(SongInfo currentSong, boolean availableToOverwrite) {
        title = currentSong.getTitle();
        visible = availableToOverwrite;
        bpm = currentSong.getTempo();
        meterLabel = currentSong.getTimeSignature().toDisplayString();
        beatsPerMeasure = currentSong.getTimeSignature().getBeatUnit();
        imageResId = currentSong.getSubdivision();
        songId = currentSong.getMeterCode();
    }
}
