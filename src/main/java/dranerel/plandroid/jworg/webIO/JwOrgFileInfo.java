package dranerel.plandroid.jworg.webIO;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One downloadable file of a format list in a publication JSON document: its title and its file
 * record (url, modifiedDatetime, checksum), which has the shape of JwOrgTrackImage.
 */
public class JwOrgFileInfo implements Parcelable {

	private String title;
	private JwOrgTrackImage file;

	public JwOrgFileInfo(Parcel in) {
		readFromParcel(in);
	}

	public String getTitle() {
		return title;
	}

	public JwOrgTrackImage getFile() {
		return file;
	}

	/**
	 * Must read in the same order writeToParcel writes: title, then the file record.
	 */
	private void readFromParcel(Parcel in) {
		title = in.readString();
		file = in.readParcelable(JwOrgTrackImage.class.getClassLoader());
	}

	public static final Parcelable.Creator<JwOrgFileInfo> CREATOR = new Parcelable.Creator<JwOrgFileInfo>() {
		public JwOrgFileInfo createFromParcel(Parcel in) {
			return new JwOrgFileInfo(in);
		}

		public JwOrgFileInfo[] newArray(int size) {
			return new JwOrgFileInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeParcelable(file, flags);
	}
}
