package com.synotia.playback.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.UUID;

/**
 * Parcelable song settings. Several SongInfo getters return fields whose names differ from the
 * getter. For example, getTempo returns silentThreshold and getSongIndex returns tempo, so callers
 * depend on this mapping.
 */
public class Song implements Parcelable, SongInfo {

    public enum BeatAccent {ACCENT, NO_ACCENT, SILENT, ACCENT_2}

    public enum CountMode {OFF, BARS, TIME}

    private String title;

    private int tempo;
    private TimeSignature timeSignature;

    private int subdivision;

    // One accent per beat of the time signature
    private BeatAccent[] accents;

    private CountMode countMode;
    private int tempoStep;
    private int barCount;
    private int timeCount;

    private int segmentLength;
    private int silentThreshold;

    private Song.CountMode endMode;

    private int barsLimit;
    private int secondsLimit;
    private boolean countIn;
    private boolean loop;

    public Song(String title, int songIndex, TimeSignature timeSignature, int beatsPerBar,
                BeatAccent[] beatAccents, CountMode countMode, int tempoStep, int barCount, int timeCount, int segmentLength, int silentThreshold,
                CountMode songBeatsPerBar, boolean countIn, int barsLimit, int secondsLimit, boolean loop, boolean locked) {

        this.uuid = UUID.randomUUID();
        this.title = title;
        this.tempo = songIndex;
        this.timeSignature = timeSignature;
        this.subdivision = beatsPerBar;

        if (beatAccents != null) {
            accents = beatAccents;
        } else {
            // With no accents given, beat 0 gets ACCENT and every other beat NO_ACCENT. This needs
            // at least one beat.
            accents = new BeatAccent[timeSignature.getBeats()];

            accents[0] = BeatAccent.ACCENT;
            for (int i = 1; i < accents.length; i++) {
                accents[i] = BeatAccent.NO_ACCENT;
            }

        }

        this.countMode = countMode;
        this.tempoStep = tempoStep;
        this.barCount = barCount;
        this.timeCount = timeCount;

        this.segmentLength = segmentLength;
        this.silentThreshold = silentThreshold;
        this.endMode = songBeatsPerBar;

        this.barsLimit = barsLimit;
        this.secondsLimit = secondsLimit;

        this.countIn = countIn;
        this.loop = loop;

        this.clickEnabled = locked;

        modified = false;
    }

    private UUID uuid;

    public static int getNoteValue(int rate) {
        // Maps values up to 13 to 4, 14..17 to 8, 18..30 to 2 and anything above 30 to 8. It is
        // the inverse side of computeGroupCode's code ranges.
        return rate <= 30 ? (rate < 18 ? (rate < 14 ? 4 : 8) : 2) : 8;
    }

    public static int toGroupIndex(int indexInView) {
        // For example, 15 gives (15-14+1)*3 = 6, 20 gives 3, and 31 gives 5.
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

    public void setCountMode(CountMode countMode) {
        this.countMode = countMode;
    }

    public void setSubdivision(int subdivision) {
        this.subdivision = subdivision;
    }

    public void setSegmentLength(int segmentLength) {
        this.segmentLength = segmentLength;
    }

    public void setSilentThreshold(int silentThreshold) {
        this.silentThreshold = silentThreshold;
    }

    public void setAccents(BeatAccent[] accents) {
        this.accents = accents;
    }

    /**
     * Codes: a 4-based beat unit gives the beat count; a 2-based unit gives 17 + beats; an 8-based
     * unit gives 13 + beats/3 when beats divide by 3, otherwise 31..35 chosen by grouping. Any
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

                    // Needs a non-null grouping. For 7 beats it reads up to the second entry.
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

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    private boolean clickEnabled;

    public void setLoop(boolean enable) {
        loop = enable;
    }

    /**
     * Clamps to 10..400 and returns the stored value.
     */
    public int setTempo(int songIndex) {

        if (songIndex < 10) {
            songIndex = 10;
        } else if (400 < songIndex) {
            songIndex = 400;
        }

        tempo = songIndex;

        return tempo;
    }

    public void setTimeSignature(TimeSignature timeSignature) {
        this.timeSignature = timeSignature;
    }

    public void setTitle(String songName) {
        this.title = songName;
    }

    public void setCountIn(boolean countIn) {
        this.countIn = countIn;
    }

    public void setBarsLimit(int barsLimit) {
        this.barsLimit = barsLimit;
    }

    public void setSecondsLimit(int secondsLimit) {
        this.secondsLimit = secondsLimit;
    }

    public void setEndMode(Song.CountMode endMode) {
        this.endMode = endMode;
    }

    @Override
    public int getBeatCount() {
        return computeGroupCode(timeSignature);
    }

    @Override
    public boolean isMuted() {
        return countIn;
    }

    @Override
    public int getTempo() {
        return silentThreshold;
    }

    @Override
    public Song.CountMode getKey() {
        return countMode;
    }

    @Override
    public int[] getSectionLengths() {
        return buildSubdivisionPattern(timeSignature.getBeatUnit(), subdivision);
    }

    @Override
    public boolean isLocked() {
        return clickEnabled;
    }

    @Override
    public int getSongIndex() {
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
    public int getStartBar() {
        return subdivision;
    }

    @Override
    public int getEndBar() {
        return timeCount;
    }

    @Override
    public boolean isFavorite() {
        return loop;
    }

    @Override
    public int getRepeatCount() {
        return segmentLength;
    }

    @Override
    public int getDuration() {
        return barCount;
    }

    @Override
    public TimeSignature getTimeSignature() {
        return timeSignature;
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.modified = isSelected;
    }

    @Override
    public int getMeasureCount() {
        return secondsLimit;
    }

    @Override
    public int getPosition() {
        return barsLimit;
    }

    @Override
    public BeatAccent[] getSections() {
        // Returns a copy, so the caller cannot change the stored accents.
        return Arrays.copyOf(accents, accents.length);
    }

    @Override
    public int getSectionCount() {
        return tempoStep;
    }

    @Override
    public Song.CountMode getBeatPattern() {
        return endMode;
    }

    @Override
    public boolean isPlaying() {
        return modified;
    }


    /**
     * Copy constructor that keeps the source id, so the copy compares to the original by UUID.
     */
    public Song(SongInfo song) {
        this(song.getTitle(), song.getSongIndex(), song.getTimeSignature(), song.getStartBar(),
                song.getSections(), song.getKey(), song.getSectionCount(), song.getDuration(),
                song.getEndBar(), song.getRepeatCount(), song.getTempo(), song.getBeatPattern(),
                song.isMuted(), song.getPosition(), song.getMeasureCount(), song.isFavorite(),
                song.isLocked());

        uuid = song.getId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(tempo);
        dest.writeValue(timeSignature);

        dest.writeInt(subdivision);

        int beats = timeSignature.getBeats();

        // Writes exactly as many accents as there are beats. The parcel constructor reads back by
        // the same count, so accents must have at least that many entries.
        for (int index = 0; index < beats; index++) {
            dest.writeInt(accents[index].ordinal());
        }

        dest.writeInt(countMode.ordinal());

        dest.writeInt(tempoStep);
        dest.writeInt(barCount);
        dest.writeInt(timeCount);

        dest.writeInt(segmentLength);
        dest.writeInt(silentThreshold);

        dest.writeInt(barsLimit);
        dest.writeInt(secondsLimit);

        dest.writeInt(endMode.ordinal());
        dest.writeInt(countIn ? 1 : 0);
        dest.writeInt(loop ? 1 : 0);

        dest.writeInt(clickEnabled ? 1 : 0);
        // The field order here must match Song(Parcel) exactly.
        dest.writeString(uuid.toString());

        dest.writeInt(modified ? 1 : 0);
    }

    protected Song(Parcel in) {

        this.title = in.readString();
        this.tempo = in.readInt();
        this.timeSignature = (TimeSignature) in.readValue(TimeSignature.class.getClassLoader());

        this.subdivision = in.readInt();

        accents = new BeatAccent[this.timeSignature.getBeats()];

        for (int i = 0; i < accents.length; i++) {
            // Ordinals index into the enum values, so reordering BeatAccent or CountMode breaks
            // stored parcels.
            accents[i] = BeatAccent.values()[in.readInt()];
        }

        this.countMode = CountMode.values()[in.readInt()];

        this.tempoStep = in.readInt();
        this.barCount = in.readInt();
        this.timeCount = in.readInt();

        this.segmentLength = in.readInt();
        this.silentThreshold = in.readInt();

        this.barsLimit = in.readInt();
        this.secondsLimit = in.readInt();

        this.endMode = CountMode.values()[in.readInt()];

        this.countIn = in.readInt() == 1;
        this.loop = in.readInt() == 1;

        this.clickEnabled = in.readInt() == 1;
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
