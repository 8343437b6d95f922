/*
 * Holds one song's playback settings and moves them between objects and processes. The main
 * constructor fills in default accents when none are given. The copy constructor rebuilds a song
 * from any SongInfo and keeps its id. writeToParcel and the Parcel constructor must read and write
 * fields in the same order. computeGroupCode turns a time signature into a numeric meter code, and
 * getNoteValue and toGroupIndex read the beat unit and beat count back out of that code.
 */
package com.synotia.playback.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.UUID;

/**
 * Parcelable song settings: tempo, meter, subdivision, accents, and the automator, coach and
 * tracker settings.
 */
public class Song implements Parcelable, SongInfo {

    /**
     * Written to a Parcel by ordinal, so reordering or inserting constants changes how saved
     * parcels decode.
     */
    public enum BeatAccent {ACCENT, NO_ACCENT, SILENT, ACCENT_2}

    /**
     * Also stored by ordinal in parcels, for both the automator and the tracker mode.
     */
    public enum CountMode {OFF, BARS, TIME}

    private String title;

    private int tempo;
    private TimeSignature timeSignature;

    private int subdivision;

    // One accent per beat of the time signature
    private BeatAccent[] accents;

    private CountMode automatorMode;
    private int tempoStep;
    private int barCount;
    private int timeCount;

    private int mutedBars;
    private int unmutedBars;

    private Song.CountMode trackerMode;

    private int barsLimit;
    private int secondsLimit;
    private boolean trackerLimitOn;
    private boolean trackerStopAtEnd;

    /**
     * A new random UUID is assigned on every call. The copy constructor then overwrites it. The
     * given accent array is stored without copying, and modified always starts false.
     */
    public Song(String title, int tempo, TimeSignature timeSignature, int subdivision,
                BeatAccent[] beatAccents, CountMode automatorMode, int tempoStep, int barCount, int timeCount, int mutedBars, int unmutedBars,
                CountMode trackerMode, boolean trackerLimitOn, int barsLimit, int secondsLimit, boolean trackerStopAtEnd, boolean trackerResetAtEnd) {

        this.uuid = UUID.randomUUID();
        this.title = title;
        this.tempo = tempo;
        this.timeSignature = timeSignature;
        this.subdivision = subdivision;

        if (beatAccents != null) {
            accents = beatAccents;
        } else {
            // Default accents for a 3/4 signature come out as [ACCENT, NO_ACCENT, NO_ACCENT].
            // accents[0] is written unconditionally, so this path needs at least one beat.
            accents = new BeatAccent[timeSignature.getBeats()];

            accents[0] = BeatAccent.ACCENT;
            for (int i = 1; i < accents.length; i++) {
                accents[i] = BeatAccent.NO_ACCENT;
            }

        }

        this.automatorMode = automatorMode;
        this.tempoStep = tempoStep;
        this.barCount = barCount;
        this.timeCount = timeCount;

        this.mutedBars = mutedBars;
        this.unmutedBars = unmutedBars;
        this.trackerMode = trackerMode;

        this.barsLimit = barsLimit;
        this.secondsLimit = secondsLimit;

        this.trackerLimitOn = trackerLimitOn;
        this.trackerStopAtEnd = trackerStopAtEnd;

        this.trackerResetAtEnd = trackerResetAtEnd;

        modified = false;
    }

    private UUID uuid;

    /**
     * Reads the beat unit back out of a meter code from computeGroupCode. Codes below 14 (x/4)
     * give 4, codes 14–17 (x/8 in threes) give 8, codes 18–30 (x/2) give 2, and codes above 30
     * (grouped x/8) give 8. For example, 3/2 has code 20, which returns 2.
     */
    public static int getNoteValue(int rate) {
        return rate <= 30 ? (rate < 18 ? (rate < 14 ? 4 : 8) : 2) : 8;
    }

    /**
     * Turns a meter code back into a beat count. Codes below 14 are returned unchanged. For 14–17,
     * ((v - 14) + 1) * 3 gives 3, 6, 9 or 12, so 6/8's code 15 returns 6. For 18–30, v - 17
     * applies, so code 20 returns 3. Codes 31 and 32 return 5 and higher codes return 7, which
     * match the groupings TimeSignature assigns to codes 31–35.
     */
    public static int toGroupIndex(int indexInView) {
        indexInView = indexInView > 32 ?
                7 : indexInView > 30 ? 5 : indexInView < 18 ? indexInView < 14 ?  indexInView :
                ((indexInView - 14) + 1) * 3 : (indexInView - 18) + 1;

        return indexInView;
    }

    public void setTempoStep(int tempoStep) {
        this.tempoStep = tempoStep;
    }

    public void setBarCount(int barCount) {
        this.barCount = barCount;
    }

    public void setTimeCount(int timeCount) {
        this.timeCount = timeCount;
    }

    public void setAutomatorMode(CountMode automatorMode) {
        this.automatorMode = automatorMode;
    }

    public void setSubdivision(int subdivision) {
        this.subdivision = subdivision;
    }

    public void setMutedBars(int mutedBars) {
        this.mutedBars = mutedBars;
    }

    public void setUnmutedBars(int unmutedBars) {
        this.unmutedBars = unmutedBars;
    }

    public void setAccents(BeatAccent[] accents) {
        this.accents = accents;
    }

    /**
     * Produces the codes that TimeSignature(int, int, int) and toGroupIndex understand. For x/8
     * with beats divisible by 3, the code is 13 + beats/3, so 12/8 gives 17. For 5/8 it is 31 or
     * 32, chosen by whether the first group is 3. For other x/8 it is 33, 34 or 35, chosen by
     * where the 3 falls. For x/4 the code is the beat count, for x/2 it is 17 + beats, and any
     * other beat unit gives 0.
     */
    private static int computeGroupCode(TimeSignature timeSignature) {

        int directive = timeSignature.getBeatUnit();
        int beats = timeSignature.getBeats();
        int grouping = 0;

        switch (directive) {
            case 8:

                if (beats % 3 == 0) {
                    grouping = 13 + (beats / 3);
                } else {

                    // For x/8 whose beats are not a multiple of 3, this relies on the signature
                    // having a non-null grouping.
                    int[] groupingArray = timeSignature.getGrouping();

                    if (beats == 5) {
                        grouping = 30 + (groupingArray[0] == 3 ? 1 : 2);
                    } else {
                        grouping = 30 + (groupingArray[0] == 3 ? 3 : (groupingArray[1] == 3 ? 4 : 5));
                    }

                }

                break;
            case 4:
                grouping = beats;
                break;
            case 2:
                grouping = 17 + beats;
                break;
        }

        return grouping;
    }

    /**
     * x/8 always yields {1}, whatever the subdivision. x/4 and x/2 share the same table, so
     * subdivision 3 gives {1, 2, 1} for both.
     */
    private static int[] buildSubdivisionPattern(int beatUnit, int subdivision) {

        // Null for unknown beat units or subdivisions
        int[] subdivisionPattern = null;

        switch (beatUnit) {
            case 8:
                subdivisionPattern = new int[]{1};
                break;
            case 4:
                switch (subdivision) {
                    case 5:
                        subdivisionPattern = new int[]{1, 2, 2, 1};
                        break;
                    case 4:
                        subdivisionPattern = new int[]{1, 1, 1, 1};
                        break;
                    case 3:
                        subdivisionPattern = new int[]{1, 2, 1};
                        break;
                    case 2:
                        subdivisionPattern = new int[]{1, 1, 1};
                        break;
                    case 1:
                        subdivisionPattern = new int[]{1, 1};
                        break;
                    case 0:
                        // Quarter basis
                        subdivisionPattern = new int[]{1};
                        break;
                }
                break;
            case 2:
                switch (subdivision) {
                    case 5:
                        subdivisionPattern = new int[]{1, 2, 2, 1};
                        break;
                    case 4:
                        subdivisionPattern = new int[]{1, 1, 1, 1};
                        break;
                    case 3:
                        subdivisionPattern = new int[]{1, 2, 1};
                        break;
                    case 2:
                        subdivisionPattern = new int[]{1, 1, 1};
                        break;
                    case 1:
                        subdivisionPattern = new int[]{1, 1};
                        break;
                    case 0:
                        // Half basis
                        subdivisionPattern = new int[]{1};
                        break;
                }


                break;
        }

        return subdivisionPattern;
    }

    private boolean modified;

    public void setTrackerResetAtEnd(boolean trackerResetAtEnd) {
        this.trackerResetAtEnd = trackerResetAtEnd;
    }

    private boolean trackerResetAtEnd;

    public void setTrackerStopAtEnd(boolean enable) {
        trackerStopAtEnd = enable;
    }

    /**
     * Clamps the tempo to 10–400 and returns the stored value, so 450 becomes 400. Repeated tempo
     * steps therefore stop at either bound.
     */
    public int setTempo(int bpm) {

        if (bpm < 10) {
            bpm = 10;
        } else if (400 < bpm) {
            bpm = 400;
        }

        tempo = bpm;

        return tempo;
    }

    public void setTimeSignature(TimeSignature timeSignature) {
        this.timeSignature = timeSignature;
    }

    public void setTitle(String songName) {
        this.title = songName;
    }

    public void setTrackerLimitOn(boolean trackerLimitOn) {
        this.trackerLimitOn = trackerLimitOn;
    }

    public void setBarsLimit(int barsLimit) {
        this.barsLimit = barsLimit;
    }

    public void setSecondsLimit(int secondsLimit) {
        this.secondsLimit = secondsLimit;
    }

    public void setTrackerMode(Song.CountMode trackerMode) {
        this.trackerMode = trackerMode;
    }

    /**
     * Recomputed from the time signature on each call, so it always reflects the latest
     * setTimeSignature.
     */
    @Override
    public int getMeterCode() {
        return computeGroupCode(timeSignature);
    }

    @Override
    public boolean isTrackerLimitOn() {
        return trackerLimitOn;
    }

    @Override
    public int getUnmutedBars() {
        return unmutedBars;
    }

    @Override
    public Song.CountMode getAutomatorMode() {
        return automatorMode;
    }

    /**
     * Builds a new array on every call. Returns null when the beat unit is not 8, 4 or 2, or when
     * a 4 or 2 unit has a subdivision outside 0–5.
     */
    @Override
    public int[] getSubdivisionPattern() {
        return buildSubdivisionPattern(timeSignature.getBeatUnit(), subdivision);
    }

    @Override
    public boolean isTrackerResetAtEnd() {
        return trackerResetAtEnd;
    }

    @Override
    public int getTempo() {
        return tempo;
    }

    @Override
    public UUID getId() {
        return uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getSubdivision() {
        return subdivision;
    }

    @Override
    public int getTimeCount() {
        return timeCount;
    }

    @Override
    public boolean isTrackerStopAtEnd() {
        return trackerStopAtEnd;
    }

    @Override
    public int getMutedBars() {
        return mutedBars;
    }

    @Override
    public int getBarCount() {
        return barCount;
    }

    @Override
    public TimeSignature getTimeSignature() {
        return timeSignature;
    }

    @Override
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public int getSecondsLimit() {
        return secondsLimit;
    }

    @Override
    public int getBarsLimit() {
        return barsLimit;
    }

    /**
     * Returns a copy, so callers cannot change this song's accents through it. A song built by the
     * copy constructor from a Song therefore gets its own array.
     */
    @Override
    public BeatAccent[] getAccents() {
        return Arrays.copyOf(accents, accents.length);
    }

    @Override
    public int getTempoStep() {
        return tempoStep;
    }

    @Override
    public Song.CountMode getTrackerMode() {
        return trackerMode;
    }

    @Override
    public boolean isModified() {
        return modified;
    }


    /**
     * Keeps the source's id in place of the fresh random one, so the copy counts as the same song.
     * The modified flag is not carried over and ends up false.
     */
    public Song(SongInfo song) {
        this(song.getTitle(), song.getTempo(), song.getTimeSignature(), song.getSubdivision(),
                song.getAccents(), song.getAutomatorMode(), song.getTempoStep(), song.getBarCount(),
                song.getTimeCount(), song.getMutedBars(), song.getUnmutedBars(), song.getTrackerMode(),
                song.isTrackerLimitOn(), song.getBarsLimit(), song.getSecondsLimit(), song.isTrackerStopAtEnd(),
                song.isTrackerResetAtEnd());

        uuid = song.getId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the contract with Song(Parcel). Only as many accents as the time
     * signature has beats are written. Enums go out as ordinals and booleans as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(tempo);
        // Written with writeValue so the TimeSignature Parcelable is tagged for readValue on the
        // other side.
        dest.writeValue(timeSignature);

        dest.writeInt(subdivision);

        int beats = timeSignature.getBeats();

        for (int index = 0; index < beats; index++) {
            dest.writeInt(accents[index].ordinal());
        }

        dest.writeInt(automatorMode.ordinal());

        dest.writeInt(tempoStep);
        dest.writeInt(barCount);
        dest.writeInt(timeCount);

        dest.writeInt(mutedBars);
        dest.writeInt(unmutedBars);

        dest.writeInt(barsLimit);
        dest.writeInt(secondsLimit);

        dest.writeInt(trackerMode.ordinal());
        dest.writeInt(trackerLimitOn ? 1 : 0);
        dest.writeInt(trackerStopAtEnd ? 1 : 0);

        dest.writeInt(trackerResetAtEnd ? 1 : 0);
        dest.writeString(uuid.toString());

        dest.writeInt(modified ? 1 : 0);
    }

    /**
     * The time signature must be read before the accents, because its beat count sets how many
     * accent ints follow.
     */
    protected Song(Parcel in) {

        this.title = in.readString();
        this.tempo = in.readInt();
        this.timeSignature = (TimeSignature) in.readValue(TimeSignature.class.getClassLoader());

        this.subdivision = in.readInt();

        accents = new BeatAccent[this.timeSignature.getBeats()];

        for (int i = 0; i < accents.length; i++) {
            // Each int is mapped back through values() by ordinal, so a value outside the enum's
            // range throws.
            accents[i] = BeatAccent.values()[in.readInt()];
        }

        this.automatorMode = CountMode.values()[in.readInt()];

        this.tempoStep = in.readInt();
        this.barCount = in.readInt();
        this.timeCount = in.readInt();

        this.mutedBars = in.readInt();
        this.unmutedBars = in.readInt();

        this.barsLimit = in.readInt();
        this.secondsLimit = in.readInt();

        this.trackerMode = CountMode.values()[in.readInt()];

        this.trackerLimitOn = in.readInt() == 1;
        this.trackerStopAtEnd = in.readInt() == 1;

        this.trackerResetAtEnd = in.readInt() == 1;
        uuid = UUID.fromString(in.readString());

        modified = (in.readInt() == 1);

    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
