/*
 * Groups the DayText entries of one month under its month number. It parcels them as the number
 * followed by a typed list of days, and reads them back in that order. Months sort by number only;
 * the day list plays no part in the comparison.
 */
package dranerel.plandroid.features.dailytext;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Month implements Parcelable, Comparable<Month> {
    /**
     * List of the month's days.
     */
    private ArrayList<DayText> dtList;
    /**
     * Month's number.
     */
    private int mNumber;

    public Month(int num) {
        this.mNumber = num;
        // Starts with an empty list so callers can add days straight away.
        this.dtList = new ArrayList<>();
    }

    public Month(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int compareTo(Month another) {
        int c = 0;
        if (this.mNumber < another.mNumber)
            c = -1;
        else if (this.mNumber > another.mNumber)
            c = 1;
        return c;
    }

    public static final Creator<Month> CREATOR = new Creator<Month>() {
        @Override
        public Month createFromParcel(Parcel source) {
            return new Month(source);
        }

        @Override
        public Month[] newArray(int size) {
            return new Month[size];
        }
    };

    /**
     * Returns the stored list itself, so adding or removing through it changes this month.
     */
    public ArrayList<DayText> getDayTextsList() {
        return this.dtList;
    }

    public void setDayTextsList(ArrayList<DayText> dtList) {
        this.dtList = dtList;
    }

    public int getMonthNumber() {
        return this.mNumber;
    }

    public void setMonthNumber(int mNumber) {
        this.mNumber = mNumber;
    }

    private void readFromParcel(Parcel in) {
        this.mNumber = in.readInt();
        // readTypedList fills the list it is given, so a fresh one must exist first;
        // DayText.CREATOR rebuilds each element.
        this.dtList = new ArrayList<>();
        in.readTypedList(this.dtList, DayText.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mNumber);
        dest.writeTypedList(this.dtList);
    }
}
