/*
 * Parcelable container for one labelled feature group: its FeatureItem children, a type string
 * that decides its icon in the adapter, and a cached icon bitmap. writeToParcel and readFromParcel
 * must keep the same order: label, children, image, type.
 */
package dranerel.plandroid.features;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExpandableFeaturesGroup implements Parcelable {

	private String groupLabel;
	private ArrayList<FeatureItem> children;
	private Bitmap groupImage;
	private String groupType;

	/**
	 * Starts with an empty children list; type and image stay null until set.
	 */
	public ExpandableFeaturesGroup(String string) {
		groupLabel = string;
		children = new ArrayList<FeatureItem>();
	}

	public ExpandableFeaturesGroup(Parcel in) {
		readFromParcel(in);
	}

	public String getGroupLabel() {
		return groupLabel;
	}

	public void setGroupLabel(String groupLabel) {
		this.groupLabel = groupLabel;
	}

	public ArrayList<FeatureItem> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<FeatureItem> children) {
		this.children = children;
	}

	// cached group 
	public Bitmap getGroupImage() {
		// Null until set; the adapter fills it on first display.
		return groupImage;
	}

	// cached group 
	public void setGroupImage(Bitmap bitmap) {
		this.groupImage = bitmap;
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
		// Children are written with FeatureItem's own parcelling and read back through
		// FeatureItem.CREATOR.
		dest.writeTypedList(children);
		// The cached bitmap is parcelled as well, so a large icon enlarges the parcel.
		dest.writeParcelable(groupImage, 0);
		dest.writeString(groupType);
	}

	private void readFromParcel(Parcel in){
		groupLabel = in.readString();
		children = new ArrayList<FeatureItem>();
		in.readTypedList(children, FeatureItem.CREATOR);
		groupImage = in.readParcelable(Bitmap.class.getClassLoader());
		groupType = in.readString();
	}

	public static final Parcelable.Creator<ExpandableFeaturesGroup> CREATOR = new Parcelable.Creator<ExpandableFeaturesGroup>() {		
		@Override
		public ExpandableFeaturesGroup createFromParcel(Parcel source) {
			return new ExpandableFeaturesGroup(source);
		}
		
		@Override
		public ExpandableFeaturesGroup[] newArray(int size) {
			return new ExpandableFeaturesGroup[size];
		}
	};
}
