/*
 * Parcelable, sortable word holding the title text from InsightWord plus start and end positions.
 * compareTo, equals and hashCode all use the title lowercased with the default locale, so "Abel"
 * and "abel" sort together, are equal and hash alike. The positions play no part in comparison.
 * The parcel methods write and read the title, start and end in the same order.
 */
package dranerel.plandroid.features.insight;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class PlaiWord extends InsightWord implements Parcelable, Comparable<PlaiWord> {


    /**
     * Positions are stored as given; nothing checks that start is not after end.
     */
    private int startPos;
    private int endPos;

    public PlaiWord(Parcel p) {
        readFromParcel(p);
    }

    public PlaiWord(String ti, int sPos, int ePos) {
        setTitleText(ti);
        startPos = sPos;
        endPos = ePos;
    }

    public PlaiWord() {
    }

    public static final Creator<PlaiWord> CREATOR = new Creator<PlaiWord>() {
        public PlaiWord createFromParcel(Parcel in) {
            return new PlaiWord(in);
        }

        public PlaiWord[] newArray(int size) {
            return new PlaiWord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        this.setTitleText(in.readString());
        this.startPos = in.readInt();
        this.endPos = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTitleText());
        dest.writeInt(startPos);
        dest.writeInt(endPos);
    }

    public int getStartPos() {
        return startPos;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public void setEndPos(int endPos) {
        this.endPos = endPos;
    }

    @Override
    public int compareTo(PlaiWord another) {
        // Throws NullPointerException if either title is null. For example, "cain" against "Abel"
        // compares "cain" with "abel" and returns a positive number.
        return this.getTitleText().toLowerCase(Locale.getDefault()).compareTo(another.getTitleText().toLowerCase(Locale.getDefault()));
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;

        // A null title on either side throws inside the try, and the catch turns that into false,
        // so such a word equals nothing.
        try {
            PlaiWord that = (PlaiWord) o;
            return this.getTitleText().toLowerCase(Locale.getDefault()).equals(that.getTitleText().toLowerCase(Locale.getDefault()));
        } catch (Exception ex) {
            return false;
        }

    }

    @Override
    public int hashCode() {
        // Hashes the lowercased title to match equals; with a null title it falls back to the
        // inherited hash.
        if (this.getTitleText() != null)
            return this.getTitleText().toLowerCase(Locale.getDefault()).hashCode();
        else
            return super.hashCode();
    }
}
