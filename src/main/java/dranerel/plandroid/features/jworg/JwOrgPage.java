/*
 * Pairs a page number, kept as text, with its URL, and lets the pair travel between Android
 * components as a Parcelable.
 */
package dranerel.plandroid.features.jworg;

import android.os.Parcel;
import android.os.Parcelable;

public class JwOrgPage implements Parcelable {

	private String number;
	private String url;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	
	/**
	 * Writes number before url, and readFromParcel reads in that same order. Either value may be
	 * null, since Parcel strings keep null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(number);
		dest.writeString(url);
	}

	private void readFromParcel(Parcel in) {
		this.number = in.readString();
		this.url = in.readString();
	}

	public static final Parcelable.Creator<JwOrgPage> CREATOR = new Parcelable.Creator<JwOrgPage>() {
		public JwOrgPage createFromParcel(Parcel in) {
			return new JwOrgPage(in);
		}

		public JwOrgPage[] newArray(int size) {
			return new JwOrgPage[size];
		}
	};


	public JwOrgPage(Parcel in) {
		this.readFromParcel(in);
	}
	
	public JwOrgPage() {}

	@Override
	public int describeContents() {
		return 0;
	}
}
