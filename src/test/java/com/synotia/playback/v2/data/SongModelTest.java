/*
 * Checks the Song and TimeSignature models: the parsing and labels of signatures, the meter codes
 * a song derives, a round trip through a Parcel, default accents, tempo limits and the subdivision
 * pattern.
 */
package com.synotia.playback.v2.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongModelTest {

    /**
     * Fixed values, several of which the parcel test reads back: tempo 132, subdivision 3, BARS
     * and TIME modes, and a seconds limit of 125.
     */
    private static Song song(TimeSignature ts) {
        return new Song("Intro", 132, ts, 3, null, Song.CountMode.BARS, 5, 8, 30, 2, 3,
                Song.CountMode.TIME, true, 16, 125, true, false);
    }

    @Test
    public void parsesAndLabelsSignatures() {
        TimeSignature seven = TimeSignature.parse("7/8(2+2+3)");
        assertArrayEquals(new int[]{2, 2, 3}, seven.getGrouping());
        // toString puts the grouping on a second line; toDisplayString puts it after the beat
        // count.
        assertEquals("7/8\n(2+2+3)", seven.toString());
        assertEquals("7(2+2+3)/8", seven.toDisplayString());
        // a grouping is read only for eighths
        assertNull(TimeSignature.parse("5/4(3+2)").getGrouping());
        // An empty label gives null rather than a signature.
        assertNull(TimeSignature.parse(""));
    }

    @Test
    public void groupCodesGiveTheSignatureBack() {
        String[] labels = {"4/4", "3/2", "6/8", "5/8(3+2)", "5/8(2+3)", "7/8(3+2+2)", "7/8(2+3+2)", "7/8(2+2+3)"};
        int[] codes = {4, 20, 15, 31, 32, 33, 34, 35};
        for (int i = 0; i < labels.length; i++) {
            TimeSignature ts = TimeSignature.parse(labels[i]);
            int code = song(ts).getMeterCode();
            // Each label maps to its code, and the beats, the note value taken from the code and
            // the code itself rebuild an equal signature.
            assertEquals(labels[i], codes[i], code);
            assertEquals(labels[i], ts, new TimeSignature(ts.getBeats(), Song.getNoteValue(code), code));
        }
    }

    @Test
    public void songSurvivesAParcelWithItsId() {
        Song original = song(TimeSignature.parse("5/8(3+2)"));
        original.setAccents(new Song.BeatAccent[]{Song.BeatAccent.ACCENT_2, Song.BeatAccent.SILENT,
                Song.BeatAccent.NO_ACCENT, Song.BeatAccent.ACCENT, Song.BeatAccent.SILENT});
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Writing leaves the parcel positioned at its end, so it is rewound before reading.
        parcel.setDataPosition(0);
        Song copy = Song.CREATOR.createFromParcel(parcel);

        // The copy keeps the original id rather than getting a new one.
        assertEquals(original.getId(), copy.getId());
        assertEquals(original.getTimeSignature(), copy.getTimeSignature());
        assertArrayEquals(original.getAccents(), copy.getAccents());
        assertEquals(132, copy.getTempo());
        assertEquals(3, copy.getSubdivision());
        assertEquals(Song.CountMode.BARS, copy.getAutomatorMode());
        assertEquals(Song.CountMode.TIME, copy.getTrackerMode());
        assertEquals(125, copy.getSecondsLimit());
        assertEquals(original.getUnmutedBars(), copy.getUnmutedBars());
        assertEquals(original.isTrackerStopAtEnd(), copy.isTrackerStopAtEnd());
    }

    @Test
    public void defaultAccentsAndTempoLimits() {
        Song s = song(new TimeSignature(3, 4));
        // With no accents set, a 3/4 song accents only the first beat.
        assertArrayEquals(new Song.BeatAccent[]{Song.BeatAccent.ACCENT, Song.BeatAccent.NO_ACCENT,
                Song.BeatAccent.NO_ACCENT}, s.getAccents());
        // setTempo clamps into 10..400 and returns the tempo it kept: 3 gives 10 and 900 gives
        // 400.
        assertEquals(10, s.setTempo(3));
        assertEquals(400, s.setTempo(900));
        assertArrayEquals(new int[]{1, 2, 1}, s.getSubdivisionPattern());
    }
}
