/*
 * Parcelable volume holding an int number and a list of PlaiPage entries, each of which carries
 * its own PlaiWord list. Writing a volume walks the whole nesting: first the number, then through
 * writeTypedList each page's number and words. readFromParcel reads everything back in the same
 * order via PlaiPage.CREATOR, so the field order in both methods must stay matched.
 */
package dranerel.plandroid.features.insight;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PlaiVolume implements Parcelable {

    private int itNumber;
    private ArrayList<PlaiPage> volpages;


    public PlaiVolume() {
    }

    public PlaiVolume(Parcel p) {
        readFromParcel(p);
    }

    public PlaiVolume(int itNumber, ArrayList<PlaiPage> volpages) {
        this.itNumber = itNumber;
        this.volpages = volpages;
    }

    public static final Creator<PlaiVolume> CREATOR = new Creator<PlaiVolume>() {
        public PlaiVolume createFromParcel(Parcel in) {
            return new PlaiVolume(in);
        }

        public PlaiVolume[] newArray(int size) {
            return new PlaiVolume[size];
        }
    };

   public int getItNumber() {
        return itNumber;
    }

    public void setItNumber(int itNumber) {
        this.itNumber = itNumber;
    }

    public ArrayList<PlaiPage> getVolpages() {
        return volpages;
    }

    public void setVolpages(ArrayList<PlaiPage> volpages) {
        this.volpages = volpages;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itNumber);
        dest.writeTypedList(volpages);
    }

    public void readFromParcel(Parcel in) {
        this.itNumber = in.readInt();
        // The new list is filled by readTypedList with newly built pages, so the reader gets its
        // own page objects.
        this.volpages = new ArrayList<>();
        in.readTypedList(volpages, PlaiPage.CREATOR);
    }
}
