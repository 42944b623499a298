/*
 * Parcelable letter that adds a reference string, a local file path and a list of JworgInsightWord
 * entries to the base letter and count. CREATOR calls the Parcel constructor, which hands off to
 * readFromParcel. Parcel values are read back by position, so writeToParcel and readFromParcel
 * must keep the same field order. Changing one side without the other misreads every later field.
 */
package dranerel.plandroid.features.insight;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class JworgInsightLetter extends InsightLetter implements Parcelable {
    private String hRef;
    private String localTempFilePath;
    private ArrayList<JworgInsightWord> wordsList;

    public JworgInsightLetter() {
    }

    public JworgInsightLetter(Parcel p) {
        readFromParcel(p);
    }

    public String gethRef() {
        return hRef;
    }

    public void sethRef(String hRef) {
        this.hRef = hRef;
    }

    public ArrayList<JworgInsightWord> getWordsList() {
        return wordsList;
    }

    public void setWordsList(ArrayList<JworgInsightWord> wordsList) {
        this.wordsList = wordsList;
    }

    public String getLocalTempFilePath() {
        return localTempFilePath;
    }

    public void setLocalTempFilePath(String localTempFilePath) {
        this.localTempFilePath = localTempFilePath;
    }


    public static final Creator<JworgInsightLetter> CREATOR = new Creator<JworgInsightLetter>() {
        public JworgInsightLetter createFromParcel(Parcel in) {
            return new JworgInsightLetter(in);
        }

        public JworgInsightLetter[] newArray(int size) {
            return new JworgInsightLetter[size];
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
        dest.writeString(hRef);
        dest.writeString(localTempFilePath);
        // writeTypedList writes the list size and then each word through
        // JworgInsightWord.writeToParcel, so the word class's own field order matters here too.
        dest.writeTypedList(wordsList);
    }

    public void readFromParcel(Parcel in) {
        this.setLetter(in.readString());
        this.setwCount(in.readInt());
        this.hRef = in.readString();
        this.localTempFilePath = in.readString();
        // readTypedList fills a list it is given rather than returning one, so a new list is
        // created first; after unparceling, wordsList is therefore never null.
        this.wordsList =new ArrayList<>();
        in.readTypedList(wordsList, JworgInsightWord.CREATOR);
    }
}
