/*
 * Pairs a week's chapter with a string ID and parcels both, ID first, in the order readFromParcel
 * reads them back. Equality and hashing use the ID, while ordering uses a number cut from the ID.
 */
package dranerel.plandroid.features.dailytext;

import android.os.Parcel;
import android.os.Parcelable;

import dranerel.plandroid.features.pubs.pubreaders.Chapter;

public class TmsWeek implements Parcelable, Comparable<TmsWeek> {
    /**
     * The week's chapter.
     */
    private Chapter wChapter;

    /**
     * The week's ID.
     */
    private String wId;

    /**
     * Leaves both fields null; setWeekId must be called before compareTo.
     */
    public TmsWeek() {

    }

    public TmsWeek(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int compareTo(TmsWeek another) {
        // Parses the two characters at indexes 3 and 4 of each ID, so an ID like "ab-07" gives 7.
        // A null ID or one shorter than five characters throws, and non-digit characters there
        // throw NumberFormatException.
        int id1 = Integer.parseInt(this.wId.substring(3, 5));
        int id2 = Integer.parseInt(another.wId.substring(3, 5));
        int id3 = Integer.parseInt(this.wId.substring(3, 5));
        int id4 = Integer.parseInt(another.wId.substring(3, 5));
        int c = 0;
        if (id1 < id2)
            c = -1;
        else if (id1 > id2)
            c = 1;
        else if (id3 < id4)
            c = -1;
        else if (id3 > id4)
            c = 1;

        return c;
    }

    @Override
    public boolean equals(Object o) {
        // A week with no ID is never equal to anything, not even itself.
        if (!(o instanceof TmsWeek) || this.wId == null) {
            return false;
        }
        return this.wId.equals(((TmsWeek) o).wId);
    }

    @Override
    public int hashCode() {
        // Without an ID the identity hash is used, matching the equals rule above.
        return this.wId != null ? this.wId.hashCode() : super.hashCode();
    }

    public static final Creator<TmsWeek> CREATOR = new Creator<TmsWeek>() {
        @Override
        public TmsWeek createFromParcel(Parcel source) {
            return new TmsWeek(source);
        }

        @Override
        public TmsWeek[] newArray(int size) {
            return new TmsWeek[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Chapter getWeekChapter() {
        return this.wChapter;
    }

    public void setWeekChapter(Chapter chapter) {
        this.wChapter = chapter;
    }

    public String getWeekId() {
        return this.wId;
    }

    public void setWeekId(String wId) {
        this.wId = wId;
    }

    private void readFromParcel(Parcel in) {
        this.wId = in.readString();
        this.wChapter = in.readParcelable(Chapter.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.wId);
        dest.writeParcelable(this.wChapter, 0);
    }
}
