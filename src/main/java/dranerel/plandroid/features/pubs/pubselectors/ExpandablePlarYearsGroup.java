/*
 * Holds one labelled group of PlarYear entries with an optional image and a type string, and is
 * passed between components as a Parcelable. Its identity comes from the group type.
 */
package dranerel.plandroid.features.pubs.pubselectors;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExpandablePlarYearsGroup implements Parcelable {
	private String groupLabel;
	private ArrayList<PlarYear> children;
	private Bitmap groupImage;
	private String groupType;

	/**
	 * The child list starts empty. The type stays null until setGroupType is called, and while it
	 * is null, equals and hashCode fall back to object identity.
	 */
	public ExpandablePlarYearsGroup(String group) {
		groupLabel = group;
		children = new ArrayList<>();
	}

	public ExpandablePlarYearsGroup(Parcel in) {
		readFromParcel(in);
	}

	public String getGroupLabel() {
		return groupLabel;
	}
	public void setGroupLabel(String name) { this.groupLabel = name; }

	public ArrayList<PlarYear> getChildren() {
		return children;
	}
	public void setChildren(ArrayList<PlarYear> r) { this.children = r; }

	public Bitmap getGroupImage() {return groupImage;}
	public void setGroupImage(Bitmap b) { this.groupImage = b; }

	public String getGroupType() { return groupType; }
	public void setGroupType(String t) { this.groupType = t; }

	public static final Creator<ExpandablePlarYearsGroup> CREATOR = new Creator<ExpandablePlarYearsGroup>() {
		public ExpandablePlarYearsGroup createFromParcel(Parcel in) {
			return new ExpandablePlarYearsGroup(in);
		}

		public ExpandablePlarYearsGroup[] newArray(int size) {
			return new ExpandablePlarYearsGroup[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Written as label, children, image, type. readFromParcel reads them back in the same order
	 * and rebuilds the children with PlarYear.CREATOR.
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
		children = new ArrayList<>();
		in.readTypedList(children, PlarYear.CREATOR);
		groupImage = in.readParcelable(Bitmap.class.getClassLoader());
		groupType = in.readString();
	}

	/**
	 * Two groups are equal when their group types match, whatever their labels or children; for
	 * example, two groups both typed "plar" are equal. When this group's type is null, only the
	 * same object counts as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o==null) return false;
		if (this.getClass() != o.getClass()) return false;
		if (this.groupType != null) {
			ExpandablePlarYearsGroup p = (ExpandablePlarYearsGroup) o;
			return this.groupType.equals(p.getGroupType());
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		if (this.groupType != null) return groupType.hashCode();
		return super.hashCode();
	}
}
