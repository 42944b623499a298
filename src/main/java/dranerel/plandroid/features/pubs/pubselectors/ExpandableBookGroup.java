/*
 * Holds one labelled group of Book entries for an expandable list, together with an optional image
 * and a type string, and carries them between components as a Parcelable.
 */
package dranerel.plandroid.features.pubs.pubselectors;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExpandableBookGroup implements Parcelable {
	
	private String groupLabel;
	private ArrayList<Book> children;
	private Bitmap groupImage;
	private String groupType;
	
	
	/**
	 * Starts with an empty child list, so getChildren does not return null for a newly built
	 * group. The image and type stay null until set.
	 */
	public ExpandableBookGroup(String group) {
		groupLabel = group;
		children = new ArrayList<>();
	}

	public ExpandableBookGroup(Parcel in) {
		readFromParcel(in);
	}

	public String getGroupLabel() {
		return groupLabel;
	}
	public void setGroupLabel(String name) { this.groupLabel = name; }

	public ArrayList<Book> getChildren() {
		return children;
	}
	public void setChildren(ArrayList<Book> list) { this.children = list; }

	public Bitmap getGroupImage() { return groupImage; }
	public void setGroupImage(Bitmap image) { this.groupImage = image; }

	public String getGroupType() {return groupType;}
	public void setGroupType(String type) { this.groupType = type; }

	public static final Creator<ExpandableBookGroup> CREATOR = new Creator<ExpandableBookGroup>() {
		public ExpandableBookGroup createFromParcel(Parcel in) {
			return new ExpandableBookGroup(in);
		}

		public ExpandableBookGroup[] newArray(int size) {
			return new ExpandableBookGroup[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are written as label, children, image, type, and readFromParcel must read them in
	 * this same order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(groupLabel);
		out.writeTypedList(children);
		out.writeParcelable(groupImage, 0);
		out.writeString(groupType);
	}

	private void readFromParcel(Parcel in) {
		groupLabel = in.readString();
		// A fresh list is filled through Book.CREATOR, so each child comes back as a new Book
		// object.
		children = new ArrayList<>();
		in.readTypedList(children, Book.CREATOR);
		groupImage = in.readParcelable(Bitmap.class.getClassLoader());
		groupType = in.readString();
	}
}
