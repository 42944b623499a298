/*
 * Parcelable page made of a page number and a list of PlaiWord entries. writeToParcel writes the
 * number and then the list. readFromParcel reads them in that order into a newly created list, so
 * after unparceling the list is never null. CREATOR and the Parcel constructor both go through
 * readFromParcel, and PlaiVolume nests a list of pages using the same mechanism.
 */
package dranerel.plandroid.features.insight;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PlaiPage implements Parcelable {

    private int pNumber;
    private ArrayList<PlaiWord> wList;


    public PlaiPage() {
    }

    public PlaiPage(Parcel p) {
        readFromParcel(p);
    }

    public PlaiPage(int pNumber, ArrayList<PlaiWord> wList) {
        this.pNumber = pNumber;
        this.wList = wList;
    }

    public static final Creator<PlaiPage> CREATOR = new Creator<PlaiPage>() {
        public PlaiPage createFromParcel(Parcel in) {
            return new PlaiPage(in);
        }

        public PlaiPage[] newArray(int size) {
            return new PlaiPage[size];
        }
    };

    public int getpNumber() {
        return pNumber;
    }

    public void setpNumber(int pNumber) {
        this.pNumber = pNumber;
    }

    public ArrayList<PlaiWord> getwList() {
        return wList;
    }

    public void setwList(ArrayList<PlaiWord> wList) {
        this.wList = wList;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pNumber);
        dest.writeTypedList(wList);
    }

    public void readFromParcel(Parcel in) {
        this.pNumber = in.readInt();
        // readTypedList fills an existing list rather than returning one, so a list is created
        // first.
        this.wList = new ArrayList<>();
        in.readTypedList(wList, PlaiWord.CREATOR);
    }
}
