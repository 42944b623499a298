/*
 * Represents one EPUB 3 navigation entry that can hold child entries, and can be passed between
 * components as a Parcelable. equals treats two items as equal when their titles match ignoring
 * case under the app's current locale, otherwise when their ids match, and otherwise falls back to
 * identity. writeToParcel and readFromParcel mirror each other field by field, and the child list
 * is written and read recursively through CREATOR.
 */
package dranerel.plandroid.epubsupport.epub30;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;

public class NavItem implements Parcelable {
    private static final String TAG = NavItem.class.getSimpleName();
    public NavItem() {

    }

    public NavItem(String id, String title) {
        this._id = id;
        this.title = title;
    }

    public NavItem(Parcel in) {
        readFromParcel(in);
    }

    private String _id;
    private String title;
    private String hRef;
    /**
     * Read back through isNavGroup and stored in the parcel as a one-element boolean array.
     */
    private boolean isGroup;
    /**
     * Child entries; null on a new item until setList is called, but readFromParcel always
     * replaces it with a new list filled from the parcel.
     */
    private ArrayList<NavItem> mList;
    private int _spineItemNum;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {

            return false;
        }

        // Exact class check, so a subclass instance is never equal to a plain NavItem.
        if (getClass() != obj.getClass()) {

            return false;
        }
        try {
            final NavItem otherNavItem = (NavItem) obj;
            // Titles take precedence: when both items have titles the ids are never compared, so
            // equal titles with different ids still count as equal.
            if (this.title != null && otherNavItem.title != null) {

                // Lowercasing uses the app's configured locale, so "Intro" and "INTRO" compare as
                // equal.
                Configuration config = PlandroidApp.getContext().getResources().getConfiguration();
                return this.title.toLowerCase(config.locale).equals(otherNavItem.title.toLowerCase(config.locale));
            } else if (this._id != null && otherNavItem._id != null) {

                // Reached only when at least one title is null and both ids are set.
                return this._id.equals(otherNavItem._id);
                // since we don't have a title or an ID to compare we'll just fall through and let this be compared like other parcelables.

            }

        } catch (Exception ex) {
            // Any failure is logged, and the comparison falls back to identity.
            PlaLogger.appendLog(TAG, ex);
            return super.equals(obj);
        }
        // Identity comparison, used when neither the titles nor the ids are present on both items.
        return super.equals(obj);

    }

    @Override
    public int hashCode() {
        if (this.title != null || this._id != null) {
            // Title matches and id matches can link any items that have a title or an id, so they
            // share one value to keep equal items in the same bucket.
            return 0;
        }
        return super.hashCode();
    }

    public String getId() {
        return this._id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String gethRef() {
        return this.hRef;
    }

    public void sethRef(String hRef) {

        this.hRef = hRef;
    }

    public boolean isNavGroup() {
        return this.isGroup;
    }

    public void setIsNavGroup(boolean isNavGroup) {
        this.isGroup = isNavGroup;
    }

    public ArrayList<NavItem> getList() {
        return this.mList;
    }

    public void setList(ArrayList<NavItem> list) {
        this.mList = list;
    }

    public int getSpineItemNumber() {
        return this._spineItemNum;

    }

    public void setSpineItemNumber(int spineItemNumber) {
        this._spineItemNum = spineItemNumber;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(title);
        dest.writeString(hRef);
        dest.writeInt(_spineItemNum);
        // Written as a one-element array; readFromParcel reads back exactly one element into
        // tempBooleans.
        dest.writeBooleanArray(new boolean[]{ isGroup });
        // Each child is written through its own writeToParcel, so nested groups are serialized
        // depth-first.
        dest.writeTypedList(mList);
    }

    private void readFromParcel(Parcel in) {
        this._id = in.readString();
        this.title = in.readString();
        this.hRef = in.readString();
        this._spineItemNum = in.readInt();
        boolean[] tempBooleans = new boolean[1];
        in.readBooleanArray(tempBooleans);
        this.isGroup = tempBooleans[0];

        mList = new ArrayList<NavItem>();
        // CREATOR rebuilds each child through the Parcel constructor, which in turn reads that
        // child's own children.
        in.readTypedList(mList, CREATOR);
    }

    public static final Creator<NavItem> CREATOR = new Creator<NavItem>() {
        @Override
        public NavItem createFromParcel(Parcel source) {
            return new NavItem(source);
        }

        @Override
        public NavItem[] newArray(int size) {
            return new NavItem[size];
        }
    };
}
