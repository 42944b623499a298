/*
 * Holds one Bible: its file metadata, its list of books, its sorted EPUB spine and whether it is
 * the current default. Ordering delegates to BibleFileInfo, and so do equality and hashing when
 * that info is present. The spine is kept as a list and also, built lazily by getSpinHashMap, as a
 * map keyed by item number. Only the metadata, books, default flag and spine list travel through a
 * parcel, so the map is rebuilt on first access after unparcelling.
 */
package dranerel.plandroid.features.bible;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import dranerel.plandroid.epubsupport.OpfManifestItem;

public class Bible implements Parcelable, Comparable<Bible> {

    private BibleFileInfo mFileInfo;

    private ArrayList<BibleBook> bBooksList;
    private ArrayList<OpfManifestItem> spineList;
    private LinkedHashMap<String, OpfManifestItem> spineHashMap;

    private boolean isCurrentDefaultBible;

    public Bible(BibleFileInfo bibleFileInfo) {
        this.mFileInfo = bibleFileInfo;
    }

    public Bible(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int compareTo(Bible arg0) {
        return this.getBibleFileInfo().compareTo(arg0.getBibleFileInfo());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        // Without file info, equality falls back to identity, which matches the fallback in
        // hashCode below.
        if (getBibleFileInfo() != null) {
            Bible other = (Bible) obj;
            return this.getBibleFileInfo().equals(other.getBibleFileInfo());
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        if (getBibleFileInfo() != null) {
            return this.getBibleFileInfo().hashCode();
        } else {
            return super.hashCode();
        }
    }

    /**
     * Keys are item numbers as strings. The LinkedHashMap keeps the sorted spine order, so
     * iterating it walks the spine from first to last item. A null spine leaves the map untouched.
     */
    public void generateHashMap() {
        if (spineList != null) {
            spineHashMap = new LinkedHashMap<>();
            for (int i = 0; i < spineList.size(); i++) {
                OpfManifestItem item = spineList.get(i);
                spineHashMap.put(String.valueOf(item.getItemNumber()), item);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 'h' returns a copy of the first 39 books and 'g' a copy of books 39 to 65 (0-based), so the
     * list must hold at least 66 books for those categories. Any other category, including null,
     * returns the stored list itself, so changes to the returned list affect this Bible.
     */
    public ArrayList<BibleBook> getBibleBooksList(String category) {
        if ("h".equals(category)) {
            return new ArrayList<>(bBooksList.subList(0, 39));
        } else if ("g".equals(category)) {
            return new ArrayList<>(bBooksList.subList(39, 66));
        } else {
            return bBooksList;
        }
    }

    public BibleFileInfo getBibleFileInfo() {
        return mFileInfo;
    }

    public void setBibleFileInfo(BibleFileInfo bibleFileInfo) {
        this.mFileInfo = bibleFileInfo;
    }

    public String getBibleFilePath() {
        return mFileInfo.getBibleFilePath();
    }

    public String getBibleShortFileName() {
        return mFileInfo.getBibleShortFileName();
    }

    public void setBibleShortFileName(String bibleShortFileName) {
        mFileInfo.setBibleShortFileName(bibleShortFileName);
    }

    public String getBibleTitle() {
        return mFileInfo.getBibleTitle();
    }

    public int getPlaxIndexPosition() {
        return mFileInfo.getPlaxIndexPosition();
    }

    public void setPlaxIndexPosition(int plaxIndexPosition) {
        mFileInfo.setPlaxIndexPosition(plaxIndexPosition);
    }

    public ArrayList<OpfManifestItem> getSpineList() {
        return spineList;
    }

    /**
     * The list passed in is sorted in place, using the natural order of OpfManifestItem.
     */
    public void setSpineList(ArrayList<OpfManifestItem> spineList) {
        this.spineList = spineList;
        Collections.sort(spineList);
    }

    public LinkedHashMap<String, OpfManifestItem> getSpinHashMap() {
        if (spineHashMap == null) {
            generateHashMap();
        }
        return spineHashMap;
    }

    public boolean isCurrentDefaultBible() {
        return isCurrentDefaultBible;
    }

    public void setCurrentDefaultBible(boolean theDefaultBible) {
        this.isCurrentDefaultBible = theDefaultBible;
    }

    public boolean isEpub() {
        return mFileInfo.isEpub();
    }

    /**
     * Reads in exactly the order that writeToParcel writes: file info, books, a one-element
     * boolean array, then the spine.
     */
    private void readFromParcel(Parcel in) {
        mFileInfo = in.readParcelable(BibleFileInfo.class.getClassLoader());
        this.bBooksList = new ArrayList<>();
        in.readTypedList(this.bBooksList, BibleBook.CREATOR);

        boolean[] myBoolArray = new boolean[1];
        in.readBooleanArray(myBoolArray);
        this.isCurrentDefaultBible = myBoolArray[0];

        this.spineList = new ArrayList<>();
        in.readTypedList(this.spineList, OpfManifestItem.CREATOR);
    }

    /**
     * A null list is ignored, and the current books are kept.
     */
    public void setBibleBooksLists(ArrayList<BibleBook> booksList) {
        if (booksList != null) {
            this.bBooksList = booksList;
        }

    }

    public void setIsEpub(boolean isEpub) {
        mFileInfo.setIsEpub(isEpub);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mFileInfo, 0);
        dest.writeTypedList(this.bBooksList);
        // The flag is wrapped in a one-element array, and readFromParcel allocates the same length
        // to read it back.
        dest.writeBooleanArray(new boolean[]{this.isCurrentDefaultBible});
        dest.writeTypedList(this.spineList);
    }

    public static final Parcelable.Creator<Bible> CREATOR = new Parcelable.Creator<Bible>() {
        public Bible createFromParcel(Parcel in) {
            return new Bible(in);
        }

        public Bible[] newArray(int size) {
            return new Bible[size];
        }
    };

    public String getBibleLanguage() {
        return mFileInfo.getBibleLanguage();
    }
}
