/*
 * Parcelable word entry that adds a reference string, a local file path and a page description to
 * the title text inherited from InsightWord. writeToParcel writes the four strings in a fixed
 * order, and readFromParcel reads them back in that same order. The Parcel constructor and CREATOR
 * use readFromParcel to rebuild an instance. JworgInsightLetter carries a list of these through
 * its own parcel methods, so a change to the order here also affects how letters are rebuilt.
 */
package dranerel.plandroid.features.insight;

import android.os.Parcel;
import android.os.Parcelable;

public class JworgInsightWord extends InsightWord implements Parcelable {
    private String hRef;
    private String localTempFilePath;
    private String pageDescription;

    public String gethRef() {
        return hRef;
    }

    public void sethRef(String hRef) {
        this.hRef = hRef;
    }

    public JworgInsightWord() {
    }

    public JworgInsightWord(Parcel p) {
        readFromParcel(p);
    }

    public String getLocalTempFilePath() {
        return localTempFilePath;
    }

    public void setLocalTempFilePath(String localTempFilePath) {
        this.localTempFilePath = localTempFilePath;
    }

    public String getPageDescription() {
        return pageDescription;
    }

    public void setPageDescription(String pageDescription) {
        this.pageDescription = pageDescription;
    }

    public static final Creator<JworgInsightWord> CREATOR = new Creator<JworgInsightWord>() {
        public JworgInsightWord createFromParcel(Parcel in) {
            return new JworgInsightWord(in);
        }

        public JworgInsightWord[] newArray(int size) {
            return new JworgInsightWord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The title goes first so that readFromParcel can restore it through setTitleText before
        // the three subclass fields.
        dest.writeString(getTitleText());
        dest.writeString(hRef);
        dest.writeString(localTempFilePath);
        dest.writeString(pageDescription);
    }

    public void readFromParcel(Parcel in) {
        this.setTitleText(in.readString());
        this.hRef = in.readString();
        this.localTempFilePath = in.readString();
        this.pageDescription = in.readString();
    }
}
