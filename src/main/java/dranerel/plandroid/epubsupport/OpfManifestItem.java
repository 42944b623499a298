package dranerel.plandroid.epubsupport;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One manifest item of an OPF file: its id, the full path of its file and its media type. The
 * item number is its 1-based place in the spine (0 while it is not in the spine), and items sort
 * by it.
 */
public class OpfManifestItem implements Parcelable, Comparable<OpfManifestItem> {

    private String _id;
    private String hRef;
    private String mediaType;
    private int itemNumber;

    public OpfManifestItem(String id, String href, String mediaType) {
        this._id = id;
        this.hRef = href;
        this.mediaType = mediaType;
    }

    public OpfManifestItem(Parcel in) {
        this._id = in.readString();
        this.hRef = in.readString();
        this.mediaType = in.readString();
        this.itemNumber = in.readInt();
    }

    public String get_id() {
        return _id;
    }

    public String getHRef() {
        return hRef;
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(int itemNumber) {
        this.itemNumber = itemNumber;
    }

    @Override
    public int compareTo(OpfManifestItem another) {
        return Integer.compare(this.itemNumber, another.itemNumber);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(hRef);
        dest.writeString(mediaType);
        dest.writeInt(itemNumber);
    }

    public static final Creator<OpfManifestItem> CREATOR = new Creator<OpfManifestItem>() {
        @Override
        public OpfManifestItem createFromParcel(Parcel source) {
            return new OpfManifestItem(source);
        }

        @Override
        public OpfManifestItem[] newArray(int size) {
            return new OpfManifestItem[size];
        }
    };
}
