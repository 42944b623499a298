package dranerel.plandroid.jworg.webIO;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The files of one language in a publication JSON document, one list per format. The field names
 * are the format keys of the JSON; a format the document lacks stays null.
 */
public class JwOrgLocalizedFile implements Parcelable {

	private JwOrgFileInfo[] EPUB;
	private JwOrgFileInfo[] PDF;
	private JwOrgFileInfo[] RTF;
	private JwOrgFileInfo[] BRL;
	private JwOrgFileInfo[] MOBI;
	private JwOrgFileInfo[] MP3;
	private JwOrgFileInfo[] AAC;

	public JwOrgLocalizedFile() {
		super();
	}

	public JwOrgLocalizedFile(Parcel in) {
		readFromParcel(in);
	}

	public JwOrgFileInfo[] getEPUB() {
		return EPUB;
	}

	public JwOrgFileInfo[] getPDF() {
		return PDF;
	}

	public JwOrgFileInfo[] getRTF() {
		return RTF;
	}

	public JwOrgFileInfo[] getBRL() {
		return BRL;
	}

	public JwOrgFileInfo[] getMOBI() {
		return MOBI;
	}

	public JwOrgFileInfo[] getMP3() {
		return MP3;
	}

	public JwOrgFileInfo[] getAAC() {
		return AAC;
	}

	/**
	 * Must read in the same order writeToParcel writes. createTypedArray gives back null for a
	 * null array, so missing formats stay missing.
	 */
	private void readFromParcel(Parcel in) {
		EPUB = in.createTypedArray(JwOrgFileInfo.CREATOR);
		PDF = in.createTypedArray(JwOrgFileInfo.CREATOR);
		RTF = in.createTypedArray(JwOrgFileInfo.CREATOR);
		BRL = in.createTypedArray(JwOrgFileInfo.CREATOR);
		MOBI = in.createTypedArray(JwOrgFileInfo.CREATOR);
		MP3 = in.createTypedArray(JwOrgFileInfo.CREATOR);
		AAC = in.createTypedArray(JwOrgFileInfo.CREATOR);
	}

	public static final Parcelable.Creator<JwOrgLocalizedFile> CREATOR = new Parcelable.Creator<JwOrgLocalizedFile>() {
		public JwOrgLocalizedFile createFromParcel(Parcel in) {
			return new JwOrgLocalizedFile(in);
		}

		public JwOrgLocalizedFile[] newArray(int size) {
			return new JwOrgLocalizedFile[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedArray(EPUB, flags);
		dest.writeTypedArray(PDF, flags);
		dest.writeTypedArray(RTF, flags);
		dest.writeTypedArray(BRL, flags);
		dest.writeTypedArray(MOBI, flags);
		dest.writeTypedArray(MP3, flags);
		dest.writeTypedArray(AAC, flags);
	}
}
