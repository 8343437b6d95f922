/*
 * Describes a musical meter as a beat count, a beat unit and, for compound eighth-note meters, a
 * grouping such as 2+2+3. A signature can be built from numbers, from a meter code, from the text
 * that toString produces, or from a Parcel. toString puts the grouping on a second line in
 * parentheses. parse reads that format back, and toDisplayString and toStyledString reshape it for
 * display. The grouping array is kept and returned as given, not copied.
 */
package com.synotia.playback.v2.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import java.util.Arrays;

public class TimeSignature implements Parcelable {

    private final int beats;

    private final int beatUnit;
    private final boolean compound;

    // Null if it isn't compound
    private final int[] grouping;

    public TimeSignature(int beats, int beatUnit) {
        this.beats = beats;
        this.beatUnit = beatUnit;
        this.grouping = null;
        this.compound = false;
    }

    /**
     * compound is true exactly when a grouping is supplied.
     */
    public TimeSignature(int beats, int beatUnit, int[] grouping) {
        this.beats = beats;
        this.beatUnit = beatUnit;
        this.grouping = grouping;
        this.compound = grouping != null;
    }

    /**
     * Codes 31 and 32 give five-beat groupings and codes 33–35 give seven-beat ones. Any other
     * code leaves the grouping null. A code above 35 still marks the signature compound with no
     * grouping, so toString checks both flags.
     */
    public TimeSignature(int beats, int beatUnit, int groupCode) {
        this.beats = beats;
        this.beatUnit = beatUnit;

        // Group codes above 30 select an eighth-note grouping
        switch (groupCode) {
            case 31:
                this.grouping = new int[] {3, 2};
                break;
            case 32:
                this.grouping = new int[] {2, 3};
                break;
            case 33:
                this.grouping = new int[] {3, 2, 2};
                break;
            case 34:
                this.grouping = new int[] {2, 3, 2};
                break;
            case 35:
                this.grouping = new int[] {2, 2, 3};
                break;
            default:
                this.grouping = null;
                break;
        }

        this.compound = groupCode > 30;
    }

    /**
     * Shrinks everything after the first newline to 70% size. ++start skips the newline itself.
     * Text with no newline is returned as the same String.
     */
    public static CharSequence styleSecondLine(String title) {

        CharSequence spannable = title;
        int start;

        if ((start = title.indexOf("\n")) != -1) {

            spannable = new SpannableString(title);

            ((Spannable) spannable).setSpan(new RelativeSizeSpan(0.7f),
                    ++start, title.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * An empty string gives null. For "7/8\n(2+2+3)", the unit text is "8\n", which trims to 8,
     * and the parenthesised part splits on "+" into {2, 2, 3}. Groupings are only parsed for
     * eighth-note units; otherwise anything in parentheses is ignored.
     */
    public static TimeSignature parse(String timeSignatureString) {
        if (timeSignatureString.length() == 0) {
            return null;
        }

        int start = timeSignatureString.indexOf("/");
        int end = timeSignatureString.indexOf("(");

        if (end == -1) {
            end = timeSignatureString.length();
        }

        int beatCount = Integer.parseInt(timeSignatureString.substring(0,
                start).trim());

        int beatUnit = Integer.parseInt(timeSignatureString
                .substring(start + 1, end)
                .trim()
                .replace("\n", ""));

        if (beatUnit == 8) {

            start = timeSignatureString.indexOf("(");

            if (start != -1) {
                start++;
                end = timeSignatureString.indexOf(")");
                String groupText = timeSignatureString.substring(start, end);
                String[] groupArray = groupText.split("\\+");
                int[] group = new int[groupArray.length];
                for (int index = 0; index < groupArray.length; index++) {
                    group[index] = Integer.parseInt(groupArray[index]);
                }
                return new TimeSignature(beatCount, beatUnit, group);
            }
        }

        return new TimeSignature(beatCount, beatUnit);
    }

    /**
     * For "7/8\n(2+2+3)", the newline is dropped to give "7/8(2+2+3)". The slash is at index 1,
     * the group starts at 3 and ends at 9, which gives "7(2+2+3)/8".
     */
    public String toDisplayString() {

        // Moves the grouping in front of the "/"
        String label = toString().replace("\n", "");

        int groupStart;	// Group Parentheses start index
        if ((groupStart = label.indexOf("(")) != -1) {

            int groupEnd = label.indexOf(")");
            int slash = label.indexOf("/");
            label = label.substring(0, slash)
                    + label.substring(groupStart, groupEnd + 1)
                    + label.substring(slash, groupStart);
        }

        return label;
    }

    public int getBeatUnit() {
        return beatUnit;
    }

    public int getBeats() {
        return beats;
    }

    public int[] getGrouping() {
        return grouping;
    }

    /**
     * Groupings are compared by content, and two null groupings count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TimeSignature)) {
            return false;
        }

        TimeSignature signature = (TimeSignature) o;

        return signature.getBeats() == beats &&
                signature.getBeatUnit() == beatUnit &&
                Arrays.equals(signature.getGrouping(), grouping);
    }

    public boolean isEighthBased() {
        return beatUnit == 8;
    }

    /**
     * Like styleSecondLine, but only shrinks the grouping line of compound signatures.
     */
    public CharSequence toStyledString() {

        CharSequence spannable = toString();

        int groupIndex;	// Group indicator (first line break)
        if (compound && (groupIndex = spannable.toString().indexOf("\n")) != -1) {
            spannable = new SpannableString(spannable);

            ((Spannable) spannable).setSpan(new RelativeSizeSpan(0.7f),	++groupIndex,
                    spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Grouping {3, 2} yields "5/8\n(3+2)", the format that parse accepts.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append(beats).append("/").append(beatUnit);

        if (compound && grouping != null) {
            builder.append("\n").append("(");
            int index = 0;
            while (index < grouping.length - 1) {
                builder.append(grouping[index]).append("+");
                index++;
            }

            builder.append(grouping[index]).append(")");
        }

        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A length of 0 stands for a null grouping, so an empty array also reads back as null.
     * compound is written separately, so it survives even without a grouping.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(beats);
        dest.writeInt(beatUnit);

        if (grouping == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(grouping.length);
            dest.writeIntArray(grouping);
        }

        dest.writeInt(compound ? 1 : 0);
    }

    protected TimeSignature(Parcel in) {
        this.beats = in.readInt();
        this.beatUnit = in.readInt();

        int groupSize = in.readInt();

        if (groupSize != 0) {
            this.grouping = new int[groupSize];
            // readIntArray fills an existing array, which is why it is sized from groupSize first.
            in.readIntArray(grouping);
        } else {
            this.grouping = null;
        }

        this.compound = in.readInt() == 1;
    }

    public static final Creator<TimeSignature> CREATOR = new Creator<TimeSignature>() {
        @Override
        public TimeSignature createFromParcel(Parcel in) {
            return new TimeSignature(in);
        }

        @Override
        public TimeSignature[] newArray(int size) {
            return new TimeSignature[size];
        }
    };
}
