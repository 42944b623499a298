/*
 * Parcelable, sortable letter that adds a list of PlaiWord entries and a start and end position to
 * the base letter and count. Ordering, equality and hashing all use the letter lowercased with the
 * default locale, so "A" and "a" compare as 0, are equal and share a hash code. The Parcel
 * constructor and CREATOR rely on readFromParcel reading the fields in the order writeToParcel
 * writes them.
 */
package dranerel.plandroid.features.insight;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

public class PlaiLetter extends InsightLetter implements Parcelable, Comparable<PlaiLetter> {

    private ArrayList<PlaiWord> wList;
    /**
     * Start and end positions are stored as given; nothing checks their order.
     */
    private int sPos, ePos;


    public PlaiLetter(String letter, int count, ArrayList<PlaiWord> wl) {
        this.setLetter(letter);
        this.setwCount(count);
        this.wList = wl;
    }

    public PlaiLetter(Parcel p) {
        readFromParcel(p);
    }

    public PlaiLetter() {
    }

    public ArrayList<PlaiWord> getwList() {
        return wList;
    }

    public void setwList(ArrayList<PlaiWord> wList) {
        this.wList = wList;
    }

    public int getStartPosition() {
        return sPos;
    }

    public void setStartPosition(int pos) {
        sPos = pos;
    }

    public int getEndPosition() {
        return ePos;
    }

    public void setEndPosition(int pos) {
        ePos = pos;
    }

    public static final Creator<PlaiLetter> CREATOR = new Creator<PlaiLetter>() {
        public PlaiLetter createFromParcel(Parcel in) {
            return new PlaiLetter(in);
        }

        public PlaiLetter[] newArray(int size) {
            return new PlaiLetter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getLetter());
        dest.writeInt(getwCount());
        // The word list sits between the count and the two positions, so readFromParcel must read
        // it at the same point.
        dest.writeTypedList(wList);
        dest.writeInt(sPos);
        dest.writeInt(ePos);
    }

    public void readFromParcel(Parcel in) {
        this.setLetter(in.readString());
        this.setwCount(in.readInt());
        this.wList = new ArrayList<>();
        in.readTypedList(wList, PlaiWord.CREATOR);
        this.sPos = in.readInt();
        this.ePos = in.readInt();
    }

    @Override
    public int compareTo(PlaiLetter another) {
        // Throws NullPointerException if either letter is null. For example, "b" against "A"
        // becomes "b" against "a" and gives a positive result.
        return this.getLetter().toLowerCase(Locale.getDefault()).compareTo(another.getLetter().toLowerCase(Locale.getDefault()));
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;

        // If either letter is null, the method falls through and returns false rather than
        // throwing, so an instance with a null letter equals nothing.
        if (this.getLetter() != null) {
            PlaiLetter that = (PlaiLetter) o;
            if (that.getLetter() != null)
                return this.getLetter().toLowerCase(Locale.getDefault()).equals(that.getLetter().toLowerCase(Locale.getDefault()));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the lowercased letter to stay consistent with equals; with a null letter it falls
        // back to the inherited identity hash.
        if (this.getLetter() != null)
            return this.getLetter().toLowerCase(Locale.getDefault()).hashCode();
        else
            return super.hashCode();
    }
}
