/*
 * Carries a track image's url, modified datetime and checksum as strings so Android can pass the
 * image between components as a Parcelable. writeToParcel writes the three strings in a fixed
 * order, and readFromParcel reads them back in that same order; it is reached through CREATOR and
 * the Parcel constructor. The two orders must stay aligned, or values land in the wrong fields.
 */
package dranerel.plandroid.jworg.webIO;

import android.os.Parcel;
import android.os.Parcelable;

public class JwOrgTrackImage implements Parcelable {

	private String url;
	private String modifiedDatetime;
	private String checksum;

	public JwOrgTrackImage(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the modifiedDatetime
	 */
	public String getModifiedDatetime() {
		return modifiedDatetime;
	}

	/**
	 * @param modifiedDatetime
	 *            the modifiedDatetime to set
	 */
	public void setModifiedDatetime(String modifiedDatetime) {
		this.modifiedDatetime = modifiedDatetime;
	}

	/**
	 * @return the checksum
	 */
	public String getChecksum() {
		return checksum;
	}

	/**
	 * @param checksum
	 *            the checksum to set
	 */
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	private void readFromParcel(Parcel in) {
		url = in.readString();
		modifiedDatetime = in.readString();
		checksum = in.readString();
	}

	public static final Parcelable.Creator<JwOrgTrackImage> CREATOR = new Parcelable.Creator<JwOrgTrackImage>() {
		public JwOrgTrackImage createFromParcel(Parcel in) {
			return new JwOrgTrackImage(in);
		}

		public JwOrgTrackImage[] newArray(int size) {
			return new JwOrgTrackImage[size];
		}
	};

	@Override
	public int describeContents() {
		// The fields are plain strings with no file descriptors, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(modifiedDatetime);
		dest.writeString(checksum);
	}

}
