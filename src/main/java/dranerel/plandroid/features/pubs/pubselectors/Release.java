/*
 * Describes one release of a publication, with its type code, year, date string and the chapters
 * it contains, and carries them across Android components as a Parcelable. Sorting, equality and
 * hashing all go through the date string alone. Two releases with the same date but a different
 * type or year therefore count as equal. The chapters are parcelled last, as a typed list read
 * back through Chapter.CREATOR.
 */
package dranerel.plandroid.features.pubs.pubselectors;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import dranerel.plandroid.features.pubs.pubreaders.Chapter;

public class Release implements Parcelable, Comparable<Release> {

    // Data members
    private ArrayList<Chapter> listOfChapters;
    private String rTypeCode;
    private int rYear;
    private String rDate;

    public Release(Parcel p_source){

        // Initialize data members
        readFromParcel(p_source);
    }

    public Release(String p_rTypeCode, int p_rYear, String p_rDate){

        // Initialize data members
        this.rTypeCode = p_rTypeCode;
        this.rYear = p_rYear;
        this.setReleaseDate(p_rDate);

        // Starts with an empty, non-null chapter list, so callers can add to getChaptersList()
        // right away.
        this.listOfChapters = new ArrayList<>();
    }

    @Override
    public int compareTo(Release another) {
        // Compares the date strings lexically, not as calendar dates, so the order is
        // chronological only if the stored format sorts that way. Both dates must be non-null.
        return this.rDate.compareTo(another.rDate);
    }

    @Override
    public boolean equals(Object o){
        if(o == null)
            return false;
        // The exact class check means an instance of a subclass never equals a Release.
        if(getClass() != o.getClass())
            return false;
        // Without a date, equality falls back to Object identity, which matches the identity hash
        // that hashCode uses in the same case.
        if (this.rDate != null) {
            return this.rDate.equals(((Release) o).rDate);
        }
        else
            return super.equals(o);
    }

    @Override
    public int hashCode() {
        if (this.rDate != null)
            return this.rDate.hashCode();
        else
            return super.hashCode();
    }

    public ArrayList<Chapter> getChaptersList() {
        // Returns the live list rather than a copy, so changes the caller makes are seen by this
        // release and by any later parcelling.
        return this.listOfChapters;
    }
    public void setChaptersList(ArrayList<Chapter> p_listOfChapters) {
        this.listOfChapters = p_listOfChapters;
    }

    public String getReleaseDate(){ return this.rDate;}
    public void setReleaseDate(String p_rDate) { this.rDate = p_rDate; }

    public String getReleaseType(){ return this.rTypeCode;}
    public void setReleaseType(String p_rTypeCode) { this.rTypeCode = p_rTypeCode; }

    public int getReleaseYear(){ return this.rYear;}
    public void setReleaseYear(int p_rYear) { this.rYear = p_rYear; }

    private void readFromParcel(Parcel p_source) {

        this.rTypeCode = p_source.readString();
        this.rYear = p_source.readInt();
        this.rDate = p_source.readString();

        // A fresh list is created because readTypedList fills the list it is given. The read order
        // must match writeToParcel: type, year, date, then chapters.
        this.listOfChapters = new ArrayList<Chapter>();
        p_source.readTypedList(this.listOfChapters, Chapter.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel p_dest, int p_flags) {

        p_dest.writeString(this.rTypeCode);
        p_dest.writeInt(this.rYear);
        p_dest.writeString(this.rDate);
        p_dest.writeTypedList(this.listOfChapters);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public static final Parcelable.Creator<Release> CREATOR = new Parcelable.Creator<Release>() {

        @Override
        public Release createFromParcel(Parcel p_source) {
            return new Release(p_source);
        }

        @Override
        public Release[] newArray(int p_size) {
            return new Release[p_size];
        }
    };
}
