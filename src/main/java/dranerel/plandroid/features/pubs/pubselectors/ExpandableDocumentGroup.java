/*
 * Holds one labelled group of Document entries, folders or files, with an optional image and a
 * type string, and carries them between components as a Parcelable.
 */
package dranerel.plandroid.features.pubs.pubselectors;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExpandableDocumentGroup implements Parcelable {

	private String groupLabel;
	private ArrayList<Document> children;
	private Bitmap groupImage;
	private String groupType;
	
	/**
	 * The child list starts empty rather than null, and the image and type are left unset.
	 */
	public ExpandableDocumentGroup(String group) {
		groupLabel = group;
		children = new ArrayList<>();
	}

	public ExpandableDocumentGroup(Parcel in) {
		readFromParcel(in);
	}
	
	public String getGroupLabel() {
		return groupLabel;
	}
	public void setGroupLabel(String name) { this.groupLabel = name; }

	public ArrayList<Document> getChildren() {
		return children;
	}
	public void setChildren(ArrayList<Document> list) { this.children = list; }

	public Bitmap getGroupImage() { return groupImage; }
	public void setGroupImage(Bitmap image) { this.groupImage = image;	}

	public String getGroupType() { return groupType; }
	public void setGroupType(String type) { this.groupType = type; }

	public static final Creator<ExpandableDocumentGroup> CREATOR = new Creator<ExpandableDocumentGroup>() {
		public ExpandableDocumentGroup createFromParcel(Parcel in) {
			return new ExpandableDocumentGroup(in);
		}

		public ExpandableDocumentGroup[] newArray(int size) {
			return new ExpandableDocumentGroup[size];
		}
	};
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order is label, children, image, type. Each child writes itself through
	 * Document.writeToParcel, which includes its parent chain.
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
		// The list is rebuilt with Document.CREATOR, so the children come back as Document objects
		// rather than plain Book objects.
		children = new ArrayList<>();
		in.readTypedList(children, Document.CREATOR);
		groupImage = in.readParcelable(Bitmap.class.getClassLoader());
		groupType = in.readString();
	}
}
