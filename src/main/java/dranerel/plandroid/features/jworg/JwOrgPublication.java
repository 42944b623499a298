/*
 * Holds one publication's title, code, image locations, JSON and audio JSON URLs, one URL each for
 * epub, pdf, rtf, mobi, brl, mp3, aac and online versions, and an availability flag for each of
 * those eight. It moves between Android components as a Parcelable. writeToParcel writes fourteen
 * strings and then one eight-slot boolean array, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order, so both methods must change together.
 */
package dranerel.plandroid.features.jworg;

import android.os.Parcel;
import android.os.Parcelable;

public class JwOrgPublication implements Parcelable {
	
	private String _title;
    private String _code;
    private String _imgUrl;
    private String _localImgUrl;
    private String _jsonUrl;
    private String _audioJsonUrl;
    private String _epubFileUrl;
    private String _pdfFileUrl;
    private String _rtfFileUrl;
    private String _mobiFileUrl;
    private String _brlFileUrl;
    private String _mp3FilesUrl;
    private String _aacFilesUrl;
    private String _onlineFileUrl;
    /**
     * Flags are stored apart from the URLs and change only through their setters or the parcel. A
     * URL may be set while its flag is false, and the reverse.
     */
    private boolean epubExists;
    private boolean pdfExists;
    private boolean rtfExists;
    private boolean mobiExists;
    private boolean brlExists;
    private boolean mp3Exists;
    private boolean aacExists;
    private boolean onlineVersionExists;
    
    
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

	
	public String getJsonUrl() {
		return _jsonUrl;
	}

	
	public String getAudioJsonUrl() {
		return _audioJsonUrl;
	}
	
	public void setJsonUrl(String json) {
		this._jsonUrl = json;
	}

	
	public void setAudioJsonUrl(String audioJsonUrl) {
		this._audioJsonUrl = audioJsonUrl;
	}

	
	public String getEpubFileUrl() {
		return _epubFileUrl;
	}

	public void setEpubFileUrl(String epubFileUrl) {
		this._epubFileUrl = epubFileUrl;
	}

	public String getPdfFileUrl() {
		return _pdfFileUrl;
	}

	public void setPdfFileUrl(String pdfUrl) {
		this._pdfFileUrl = pdfUrl;
	}

	
	
	public String getMp3FilesUrl() {
		return _mp3FilesUrl;
	}

	public void setMp3FilesUrl(String mp3FilesUrl) {
		this._mp3FilesUrl = mp3FilesUrl;
	}
	
	
	public String getAacFilesUrl() {
		return _aacFilesUrl;
	}

	public void setAacFilesUrl(String aacFilesUrl) {
		this._aacFilesUrl = aacFilesUrl;
	}

	
	public String getOnlineFileUrl() {
		return _onlineFileUrl;
	}

	public void setOnlineFileUrl(String _onlineFileUrl) {
		this._onlineFileUrl = _onlineFileUrl;
	}

	
	
	public String getRtfFileUrl() {
		return _rtfFileUrl;
	}

	public void setRtfFileUrl(String rtfFileUrl) {
		this._rtfFileUrl = rtfFileUrl;
	}

	
	public String getBrlFileUrl() {
		return _brlFileUrl;
	}

	public void setBrlFileUrl(String _brlFileUrl) {
		this._brlFileUrl = _brlFileUrl;
	}

	
	public String getMobiFileUrl() {
		return _mobiFileUrl;
	}

	public void setMobiFileUrl(String mobiFileUrl) {
		this._mobiFileUrl = mobiFileUrl;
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

	
	public boolean isMobiExists() {
		return mobiExists;
	}

	public void setMobiExists(boolean mobiExists) {
		this.mobiExists = mobiExists;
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

	
	public boolean isAacExists() {
		return aacExists;
	}

	public void setAacExists(boolean aacExists) {
		this.aacExists = aacExists;
	}
	

	public boolean isOnlineVersionExists() {
		return onlineVersionExists;
	}

	public void setOnlineVersionExists(boolean onlineExists) {
		this.onlineVersionExists = onlineExists;
	}

	/** Constructors */
	public JwOrgPublication() {
		// Only this constructor defaults the code to "unknown"; every URL stays null and every
		// flag false until set. A parcelled copy carries whatever code was written, null included.
		this._code = "unknown";
	}


	/**
	 * Reads the fourteen strings in write order. Here brl comes before mobi, as in writeToParcel,
	 * although mobi is declared first, so swapping only one side would exchange those two URLs.
	 */
	private void readFromParcel(Parcel in) {
		this._title = in.readString();
		this._code = in.readString();
		this._imgUrl = in.readString();
		this._localImgUrl = in.readString();
		this._jsonUrl = in.readString();
		this._audioJsonUrl = in.readString();
		this._epubFileUrl = in.readString();
		this._pdfFileUrl = in.readString();
		this._rtfFileUrl = in.readString();
		this._brlFileUrl = in.readString();
		this._mobiFileUrl = in.readString();
		this._mp3FilesUrl = in.readString();
		this._aacFilesUrl = in.readString();
		this._onlineFileUrl = in.readString();
		
		// The array given to readBooleanArray must be as long as the written one, so both sides
		// use 8. Slots run 0 epub, 1 pdf, 2 rtf, 3 mobi, 4 brl, 5 mp3, 6 aac, 7 online.
		boolean[] formatFlags = new boolean[8];
		in.readBooleanArray(formatFlags);
		this.epubExists = formatFlags[0];
		this.pdfExists = formatFlags[1];
		this.rtfExists = formatFlags[2];
		this.mobiExists = formatFlags[3];
		this.brlExists = formatFlags[4];
		this.mp3Exists = formatFlags[5];
		this.aacExists = formatFlags[6];
		this.onlineVersionExists = formatFlags[7];
	}


	/**
	 * Android calls createFromParcel to rebuild a publication and newArray to allocate arrays of
	 * them when a collection is unparcelled.
	 */
	public static final Parcelable.Creator<JwOrgPublication> CREATOR = new Parcelable.Creator<JwOrgPublication>() {
		public JwOrgPublication createFromParcel(Parcel in) {
			return new JwOrgPublication(in);
		}

		public JwOrgPublication[] newArray(int size) {
			return new JwOrgPublication[size];
		}
	};

	public JwOrgPublication(Parcel in) {
		this.readFromParcel(in);
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_title);
		dest.writeString(_code);
		dest.writeString(_imgUrl);
		dest.writeString(_localImgUrl);
		dest.writeString(_jsonUrl);
		dest.writeString(_audioJsonUrl);
		dest.writeString(_epubFileUrl);
		dest.writeString(_pdfFileUrl);
		dest.writeString(_rtfFileUrl);
		dest.writeString(_brlFileUrl);
		dest.writeString(_mobiFileUrl);
		dest.writeString(_mp3FilesUrl);
		dest.writeString(_aacFilesUrl);
		dest.writeString(_onlineFileUrl);
		
		// Flag slots follow declaration order, so mobi sits at 3 and brl at 4, while among the
		// strings brl is written before mobi. Adding a format means growing both boolean arrays to
		// the same new length and using the same index on both sides.
		boolean[] formatFlags = new boolean[8];
		formatFlags[0] = this.epubExists;
		formatFlags[1] = this.pdfExists;
		formatFlags[2] = this.rtfExists;
		formatFlags[3] = this.mobiExists;
		formatFlags[4] = this.brlExists;
		formatFlags[5] = this.mp3Exists;
		formatFlags[6] = this.aacExists;
		formatFlags[7] = this.onlineVersionExists;
		
		dest.writeBooleanArray(formatFlags);
	}
}
