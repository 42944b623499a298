/*
 * Holds one day's text as a chapter plus the day number taken from that chapter's title, and
 * passes it between Android components as a Parcelable. Equality, hashing and ordering all use the
 * day number alone, so two DayText objects with different chapters but the same number are equal
 * and sort together. The parcel layout is the number followed by the chapter, written by
 * writeToParcel and read back in that same order by readFromParcel.
 */
package dranerel.plandroid.features.dailytext;

import android.os.Parcel;
import android.os.Parcelable;

import dranerel.plandroid.features.pubs.pubreaders.Chapter;

public class DayText implements Parcelable, Comparable<DayText> {
    /**
     * The day's chapter.
     */
    private Chapter dChapter;

    /**
     * The day's number.
     */
    private int dNumber;

    /**
     * Leaves the chapter null and the number 0 until setDayChapter is called.
     */
    public DayText() {
    }

    public DayText(Chapter dChapter) {
        this.dChapter = dChapter;
        // The day number is the second '/'-separated part of the chapter title
        this.dNumber = Integer.parseInt(dChapter.getChapterTitle().split("[/]")[1]);
    }

    public DayText(int dNumber) {
        this.dNumber = dNumber;
    }

    public DayText(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DayText && this.dNumber == ((DayText) obj).dNumber;
    }

    @Override
    public int hashCode() {
        return this.dNumber;
    }

    @Override
    public int compareTo(DayText another) {
        int c = 0;
        if (this.dNumber < another.dNumber)
            c = -1;
        else if (this.dNumber > another.dNumber)
            c = 1;
        return c;
    }

    /**
     * Parcelable interface implementation.
     */
    public static final Parcelable.Creator<DayText> CREATOR = new Parcelable.Creator<DayText>() {

        @Override
        public DayText createFromParcel(Parcel source) {
            return new DayText(source);
        }

        @Override
        public DayText[] newArray(int size) {
            return new DayText[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Chapter getDayChapter() {
        return dChapter;
    }

    public void setDayChapter(Chapter chapter) {
        this.dChapter = chapter;
        // Same parsing as the chapter constructor: a title of "5/14" gives day 14, a title with no
        // '/' throws ArrayIndexOutOfBoundsException, and a non-numeric second part throws
        // NumberFormatException.
        this.dNumber = Integer.parseInt(chapter.getChapterTitle().split("[/]")[1]);
    }

    public int getDayNumber() {
        return dNumber;
    }

    private void readFromParcel(Parcel in) {
        this.dNumber = in.readInt();
        this.dChapter = in.readParcelable(Chapter.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.dNumber);
        dest.writeParcelable(dChapter, 0);
    }
}
