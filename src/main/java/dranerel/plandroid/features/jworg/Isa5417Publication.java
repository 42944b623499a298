/*
 * Holds one publication's title, code, cover image locations, an mp3 JSON string, per-format
 * arrays of Isa5417SubPublicationLink and five format availability flags, and carries them between
 * Android components as a Parcelable. Callers fill it through the setters. writeToParcel writes
 * every field in a fixed order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order, so the two methods must change together.
 */
package dranerel.plandroid.features.jworg;

import android.os.Parcel;
import android.os.Parcelable;

import dranerel.plandroid.features.jworg.fragments.Isa5417SubPublicationLink;

public class Isa5417Publication implements Parcelable {

	private String _title;
	private String _code;
	private String _imgUrl;
	private String _localImgUrl;
	private String _mp3JsonString;
	/**
	 * Each format keeps an array of links rather than a single URL. An array left null is written
	 * as null by writeTypedArray and comes back null from createTypedArray.
	 */
	private Isa5417SubPublicationLink[] _epubFileUrls;
	private Isa5417SubPublicationLink[] _pdfFileUrls;
	private Isa5417SubPublicationLink[] _rtfFileUrls;
	private Isa5417SubPublicationLink[] _brlFileUrls;
	/**
	 * Availability flags are stored apart from the link arrays and change only through their
	 * setters or the parcel.
	 */
	private boolean epubExists;
	private boolean pdfExists;
	private boolean rtfExists;
	private boolean mp3Exists;
	private boolean brlExists;
	
	
	public String get_title() {
		return _title;
	}

	public void setTitle(String title) {
		this._title = title;
	}
	
	
	public String getCode() {
		return _code;
	}

	public void setCode(String code) {
		this._code = code;
	}

	
	public String getImgUrl() {
		return _imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this._imgUrl = imgUrl;
	}
	

	public String getLocalImgUrl() {
		return _localImgUrl;
	}

	public void setLocalImgUrl(String localImgUrl) {
		this._localImgUrl = localImgUrl;
	}

	
	public String getMp3JsonString() {
		return _mp3JsonString;
	}

	public void setMp3JsonString(String mp3JsonString) {
		this._mp3JsonString = mp3JsonString;
	}

	
	public Isa5417SubPublicationLink[] getEpubFileUrls() {
		return _epubFileUrls;
	}

	public void setEpubFileUrls(Isa5417SubPublicationLink[] epubFileUrls) {
		this._epubFileUrls = epubFileUrls;
	}

	public Isa5417SubPublicationLink[] getPdfFileUrls() {
		return _pdfFileUrls;
	}

	public void setPdfFileUrls(Isa5417SubPublicationLink[] pdfFileUrls) {
		this._pdfFileUrls = pdfFileUrls;
	}

	public Isa5417SubPublicationLink[] getRtfFileUrls() {
		return _rtfFileUrls;
	}

	public void setRtfFileUrls(Isa5417SubPublicationLink[] rtfFileUrls) {
		this._rtfFileUrls = rtfFileUrls;
	}

	
	public Isa5417SubPublicationLink[] getBrlFileUrls() {
		return _brlFileUrls;
	}

	public void setBrlFileUrls(Isa5417SubPublicationLink[] brlFileUrls) {
		this._brlFileUrls = brlFileUrls;
	}

	
	public boolean isEpubExists() {
		return epubExists;
	}

	public void setEpubExists(boolean epubExists) {
		this.epubExists = epubExists;
	}

	
	public boolean isPdfExists() {
		return pdfExists;
	}

	public void setPdfExists(boolean pdfExists) {
		this.pdfExists = pdfExists;
	}

	
	public boolean isRtfExists() {
		return rtfExists;
	}

	public void setRtfExists(boolean rtfExists) {
		this.rtfExists = rtfExists;
	}

	
	public boolean isBrlExists() {
		return brlExists;
	}

	public void setBrlExists(boolean brlExists) {
		this.brlExists = brlExists;
	}

	
	public boolean isMp3Exists() {
		return mp3Exists;
	}

	public void setMp3Exists(boolean mp3Exists) {
		this.mp3Exists = mp3Exists;
	}

	/** Constructors */
	public Isa5417Publication() {
		// Only this constructor defaults the code to "unknown"; all other fields stay null or
		// false until set. A copy rebuilt from a parcel takes whatever code was written, null
		// included.
		this._code = "unknown";
	}


	/**
	 * Must read exactly what writeToParcel writes, in the same order: five strings, four typed
	 * link arrays, then one boolean array. A shift on either side misassigns every later field.
	 */
	private void readFromParcel(Parcel in) {
		this._title = in.readString();
		this._code = in.readString();
		this._imgUrl = in.readString();
		this._localImgUrl = in.readString();
		this._mp3JsonString = in.readString();
		// createTypedArray rebuilds each element with the link class's CREATOR and preserves a
		// null array as null.
		this._epubFileUrls = in.createTypedArray(Isa5417SubPublicationLink.CREATOR);
		this._pdfFileUrls = in.createTypedArray(Isa5417SubPublicationLink.CREATOR);
		this._rtfFileUrls = in.createTypedArray(Isa5417SubPublicationLink.CREATOR);
		this._brlFileUrls = in.createTypedArray(Isa5417SubPublicationLink.CREATOR);
		
		// The array handed to readBooleanArray must be as long as the one written, so both sides
		// use 5. Slots map 0 epub, 1 pdf, 2 rtf, 3 brl, 4 mp3.
		boolean[] formatFlags = new boolean[5];
		in.readBooleanArray(formatFlags);
		this.epubExists = formatFlags[0];
		this.pdfExists = formatFlags[1];
		this.rtfExists = formatFlags[2];
		this.brlExists = formatFlags[3];
		this.mp3Exists = formatFlags[4];
	}


	/**
	 * Android calls createFromParcel to rebuild an instance and newArray to allocate arrays of
	 * them when a collection is unparcelled.
	 */
	public static final Parcelable.Creator<Isa5417Publication> CREATOR = new Parcelable.Creator<Isa5417Publication>() {
		public Isa5417Publication createFromParcel(Parcel in) {
			return new Isa5417Publication(in);
		}

		public Isa5417Publication[] newArray(int size) {
			return new Isa5417Publication[size];
		}
	};

	public Isa5417Publication(Parcel in) {
		this.readFromParcel(in);
	}


	@Override
	public int describeContents() {
		// No field holds a file descriptor, so no special content flags are reported.
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_title);
		dest.writeString(_code);
		dest.writeString(_imgUrl);
		dest.writeString(_localImgUrl);
		dest.writeString(_mp3JsonString);
		dest.writeTypedArray( _epubFileUrls, 0 );
		dest.writeTypedArray( _pdfFileUrls, 0 );
		dest.writeTypedArray( _rtfFileUrls, 0 );
		dest.writeTypedArray( _brlFileUrls, 0 );
		
		// Packing the five flags into one array writes them as a single length-prefixed block.
		// Indexes here must match readFromParcel; for example, brlExists goes to 3 and mp3Exists
		// to 4, even though mp3Exists is declared before brlExists.
		boolean[] formatFlags = new boolean[5];
		formatFlags[0] = this.epubExists;
		formatFlags[1] = this.pdfExists;
		formatFlags[2] = this.rtfExists;
		formatFlags[3] = this.brlExists;
		formatFlags[4] = this.mp3Exists;
		dest.writeBooleanArray(formatFlags);
	}

}
