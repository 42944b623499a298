/*
 * A parcelable holder for one nav element of an EPUB 3 navigation document: its type, its heading
 * and its list of NavItem entries. writeToParcel and the Parcel constructor must keep the same
 * field order, type, title and then the list, or a rebuilt object gets its fields swapped.
 */
package dranerel.plandroid.epubsupport.epub30;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One nav element of an EPUB 3 navigation document: its epub:type ("toc", "page-list", ...), its
 * heading and its entries.
 */
public class NavList implements Parcelable {

    private String type;
    private String title;
    private ArrayList<NavItem> mList;

    public NavList() {
    }

    /**
     * Rebuilds from a parcel in the order writeToParcel wrote: two strings and then the typed
     * list, read back through NavItem.CREATOR.
     */
    public NavList(Parcel in) {
        this.type = in.readString();
        this.title = in.readString();
        mList = new ArrayList<NavItem>();
        in.readTypedList(mList, NavItem.CREATOR);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns null for an object made with the no-argument constructor until setList is called.
     */
    public ArrayList<NavItem> getList() {
        return mList;
    }

    public void setList(ArrayList<NavItem> list) {
        this.mList = list;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(title);
        dest.writeTypedList(mList);
    }

    public static final Creator<NavList> CREATOR = new Creator<NavList>() {
        @Override
        public NavList createFromParcel(Parcel source) {
            return new NavList(source);
        }

        @Override
        public NavList[] newArray(int size) {
            return new NavList[size];
        }
    };
}
