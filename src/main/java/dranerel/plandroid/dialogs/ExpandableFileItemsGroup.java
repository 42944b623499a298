/*
 * Holds a labelled group of FileItem children with an optional image and type string, and makes it
 * Parcelable so it can travel in a Bundle or Intent. writeToParcel and readFromParcel must keep
 * the same field order: label, children, image, type.
 */
package dranerel.plandroid.dialogs;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExpandableFileItemsGroup implements Parcelable {
    private String groupLabel;
    private ArrayList<FileItem> children;
    private Bitmap groupImage;
    private String groupType;


    /**
     * Starts with an empty child list; the image and type stay null until set.
     */
    public ExpandableFileItemsGroup(String groupLabel) {
        this.groupLabel = groupLabel;
        children = new ArrayList<>();
    }


    /**
     * Rebuilds the group by reading fields in the order writeToParcel wrote them.
     */
    public ExpandableFileItemsGroup(Parcel in) {
        readFromParcel(in);
    }


    public String getGroupLabel() {
        return groupLabel;
    }

    public void setGroupLabel(String label) {
        groupLabel = label;
    }

    public ArrayList<FileItem> getChildren() {
        return children;
    }


    /**
     * Stores the given list itself, so later changes to that list show up in the group.
     */
    public void setChildren(ArrayList<FileItem> children) {
        this.children = children;
    }


    public Bitmap getGroupImage() {
        return groupImage;
    }


    public void setGroupImage(Bitmap groupImage) {
        this.groupImage = groupImage;
    }


    public String getGroupType() {
        return groupType;
    }


    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupLabel);
        dest.writeTypedList(children);
        // A null image is written as null and read back as null.
        dest.writeParcelable(groupImage, 0);
        dest.writeString(groupType);
    }


    private void readFromParcel(Parcel source) {
        this.groupLabel = source.readString();
        this.children = new ArrayList<>();
        // Children are read into a fresh list with FileItem's creator, matching writeTypedList
        // above.
        source.readTypedList(children, FileItem.CREATOR);
        this.groupImage = source.readParcelable(Bitmap.class.getClassLoader());
        this.groupType = source.readString();
    }


    /**
     * Required by the Parcelable contract so the framework can recreate groups and arrays of them.
     */
    public static final Parcelable.Creator<ExpandableFileItemsGroup> CREATOR = new Parcelable.Creator<ExpandableFileItemsGroup>() {
        @Override
        public ExpandableFileItemsGroup createFromParcel(Parcel source) {
            return new ExpandableFileItemsGroup(source);
        }

        @Override
        public ExpandableFileItemsGroup[] newArray(int size) {
            return new ExpandableFileItemsGroup[size];
        }
    };

}
