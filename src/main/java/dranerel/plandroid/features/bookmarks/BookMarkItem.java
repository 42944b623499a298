/*
 * Pairs a stored reading mark with an optional cover bitmap so the pair can be passed between
 * Android components as a Parcelable. CREATOR rebuilds an item through the Parcel constructor,
 * which reads the fields back in the order writeToParcel wrote them.
 */
package dranerel.plandroid.features.bookmarks;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class BookMarkItem implements Parcelable {

    private ReadingMark mReadingMark;
    private Bitmap cover;

    public BookMarkItem() {}

    public BookMarkItem(ReadingMark mark) {
        this.mReadingMark = mark;
    }

    public BookMarkItem(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<BookMarkItem> CREATOR = new Creator<BookMarkItem>() {
        public BookMarkItem createFromParcel(Parcel in) {
            return new BookMarkItem(in);
        }

        public BookMarkItem[] newArray(int size) {
            return new BookMarkItem[size];
        }
    };

    protected void readFromParcel(Parcel in) {
        // The read order must match writeToParcel: cover first, then the mark.
        cover = in.readParcelable(Bitmap.class.getClassLoader());
        mReadingMark = in.readParcelable(ReadingMark.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(cover, 0);
        dest.writeParcelable(mReadingMark, 0);
    }

    public Bitmap getCover() {
        return cover;
    }

    public void setCover(Bitmap cover) {
        this.cover = cover;
    }

    public ReadingMark getReadingMark() {
        return mReadingMark;
    }

}
