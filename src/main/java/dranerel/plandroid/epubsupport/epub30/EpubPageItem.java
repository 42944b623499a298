/*
 * Holds one EPUB 3 page entry, made of a title, a link target and a float progression value, and
 * lets it travel inside a Parcel. writeToParcel and readFromParcel use the same field order
 * (title, href, then progression), and the Parcel constructor that CREATOR calls depends on that
 * order.
 */
package dranerel.plandroid.epubsupport.epub30;

import android.os.Parcel;
import android.os.Parcelable;

public class EpubPageItem implements Parcelable {
    private String title = null;
    private String hRef = null;
    /**
     * This is a primitive float, so it reads 0 until it is set; the setter unboxes its Float
     * argument, so passing null throws a NullPointerException.
     */
    private float percentProgression;
    public EpubPageItem() {

    }

    public EpubPageItem(Parcel in)
    {
        readFromParcel(in);
    }

    public EpubPageItem(String title, String href) {
        this.title = title;
        this.hRef = href;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHref() {
        return this.hRef;
    }

    public void setHref(String href) {
        this.hRef = href;
    }

    public Float getPercentProgression() {
        return percentProgression;
    }

    public void setPercentProgression(Float percentProgression) {
        this.percentProgression = percentProgression;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(hRef);
        dest.writeFloat(percentProgression);
    }

    /**
     * Fields must be read in exactly the order writeToParcel wrote them; changing one method
     * without the other misaligns every later field.
     */
    private void readFromParcel(Parcel in)
    {
        this.title = in.readString();
        this.hRef = in.readString();
        this.percentProgression = in.readFloat();

    }
    public static final Creator<EpubPageItem> CREATOR = new Creator<EpubPageItem>() {
        @Override
        public EpubPageItem createFromParcel(Parcel source) {
            return new EpubPageItem(source);
        }

        @Override
        public EpubPageItem[] newArray(int size) {
            return new EpubPageItem[size];
        }
    };
}
