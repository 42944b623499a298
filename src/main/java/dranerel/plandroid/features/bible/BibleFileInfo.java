/*
 * Describes one Bible file: its title and language, its location as either a path or a Uri, a
 * short file name, an index position, an EPUB flag and an EPUB identifier. It defines the
 * ordering, equality and hashing that Bible delegates to, and it writes every field to a parcel in
 * a fixed order. Equality and hashing need language, title and path together, so an instance
 * created from a Uri, which has no path, is equal only to itself.
 */
package dranerel.plandroid.features.bible;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class BibleFileInfo implements Parcelable, Comparable<BibleFileInfo> {

    private String bibleLanguage;
    private String bibleTitle;
    private String bibleFilePath;
    private String bibleShortFileName;
    private int idxPos;
    private Uri bibleFileUri;
    private boolean isEpub;

    private String epubIdentifier;

    public BibleFileInfo(String bibleTitle, String bibleFilePath, String bibleLanguage, String epubIdentifier) {
        this.bibleTitle = bibleTitle;
        this.bibleFilePath = bibleFilePath;
        this.bibleLanguage = bibleLanguage;
        this.epubIdentifier = epubIdentifier;
    }

    public BibleFileInfo(String bibleTitle, Uri bibleFileUri, String bibleLanguage, String epubIdentifier) {
        this.bibleTitle = bibleTitle;
        this.bibleFileUri = bibleFileUri;
        this.bibleLanguage = bibleLanguage;
        this.epubIdentifier = epubIdentifier;
    }

    public BibleFileInfo(Parcel in) {
        readFromParcel(in);
    }

    public String getBibleLanguage() {
        return bibleLanguage;
    }

    public void setBibleLanguage(String bibleLanguage) {
        this.bibleLanguage = bibleLanguage;
    }

    /**
     * Within the same language, titles decide first; equal titles, or different languages, fall
     * through to the file path. For example, 'en' titled 'A' at '/b' against 'en' titled 'B' at
     * '/a' orders by title and gives a negative result. 'en' at '/b' against 'fr' at '/a' orders
     * by path and gives a positive result, because languages are never compared with each other. A
     * null language on this side yields 0.
     */
    public int compareTo(BibleFileInfo arg0) {
        int result = 0;

        if (this.getBibleLanguage() != null) {
            if (this.getBibleLanguage().equals(arg0.getBibleLanguage())) {
                if (this.bibleTitle != null) {
                    if (this.bibleTitle.compareTo(arg0.bibleTitle) != 0) {
                        return this.bibleTitle.compareTo(arg0.bibleTitle);
                    }
                }
            }

            // With a null path on this side, the result stays 0.
            if (this.bibleFilePath != null) {
                result = this.bibleFilePath.compareTo(arg0.bibleFilePath);
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        // All three fields must be non-null on this side before they are compared; otherwise only
        // the same instance is equal.
        if (this.bibleLanguage != null && this.bibleTitle != null && this.bibleFilePath != null) {
            BibleFileInfo other = (BibleFileInfo) obj;
            return (this.bibleLanguage.equals(other.getBibleLanguage()) && this.bibleTitle.equals(other.bibleTitle)
                    && this.bibleFilePath.equals(other.bibleFilePath));
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        if (this.bibleLanguage != null && this.bibleTitle != null && this.bibleFilePath != null) {
            // Hashes the three strings joined together, so 'en' + 'T' + '/b' hashes 'enT/b'. This
            // stays consistent with equals, which uses the same three fields.
            return (this.bibleLanguage + this.bibleTitle + this.bibleFilePath).hashCode();
        } else {
            return super.hashCode();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBibleFilePath() {
        return bibleFilePath;
    }

    public String getBibleShortFileName() {
        return bibleShortFileName;
    }

    public void setBibleShortFileName(String bibleShortFileName) {
        this.bibleShortFileName = bibleShortFileName;
    }

    public String getBibleTitle() {
        return bibleTitle;
    }

    public int getPlaxIndexPosition() {
        return idxPos;
    }

    public void setPlaxIndexPosition(int idxPos) {
        this.idxPos = idxPos;
    }

    public boolean isEpub() {
        return isEpub;
    }

    /**
     * Must read in the same order that writeToParcel writes: the language comes after the EPUB
     * flag, and the Uri comes last.
     */
    private void readFromParcel(Parcel in) {
        this.bibleTitle = in.readString();
        this.bibleFilePath = in.readString();

        this.bibleShortFileName = in.readString();
        this.idxPos = in.readInt();

        boolean[] myBoolArray = new boolean[1];
        in.readBooleanArray(myBoolArray);
        this.isEpub = myBoolArray[0];
        this.bibleLanguage = in.readString();

        this.epubIdentifier = in.readString();

        // The class loader of Uri is passed so that the parcelled Uri subtype can be recreated.
        this.bibleFileUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public void setIsEpub(boolean isEpub) {
        this.isEpub = isEpub;
    }

    public String getEpubIdentifier() {
        return this.epubIdentifier;
    }

    public void setEpubIdentifier(String epubIdentifier) {
        this.epubIdentifier = epubIdentifier;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.bibleTitle);
        dest.writeString(this.bibleFilePath);
        dest.writeString(this.bibleShortFileName);
        dest.writeInt(this.idxPos);
        dest.writeBooleanArray(new boolean[]{this.isEpub});
        dest.writeString(this.bibleLanguage);
        dest.writeString(epubIdentifier);
        dest.writeParcelable(bibleFileUri, 0);
    }

    public static final Parcelable.Creator<BibleFileInfo> CREATOR = new Parcelable.Creator<BibleFileInfo>() {
        public BibleFileInfo createFromParcel(Parcel in) {
            return new BibleFileInfo(in);
        }

        public BibleFileInfo[] newArray(int size) {
            return new BibleFileInfo[size];
        }
    };

    public Uri getBibleFileUri() {
        return bibleFileUri;
    }

    public void setBibleFileUri(Uri bibleUri) {
        this.bibleFileUri = bibleUri;
    }
}
