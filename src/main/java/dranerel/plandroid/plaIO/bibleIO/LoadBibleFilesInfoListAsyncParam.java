/*
 * Carries the inputs of a bible directory scan: the directory path, an optional external directory
 * Uri and a language. It is Parcelable, and it writes and reads these three fields in the same
 * order. The directory is stored as a path string and turned back into a File on each
 * getBibleDirectory call.
 */
package dranerel.plandroid.plaIO.bibleIO;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import dranerel.plandroid.PlandroidApp;

public final class LoadBibleFilesInfoListAsyncParam implements Parcelable {
	String bDirectoryFileName;
	Uri bExternalDirUri;
	String bLanguage;

	/**
	 * CREATOR uses this constructor; it reads the fields in the order writeToParcel writes them.
	 */
	public LoadBibleFilesInfoListAsyncParam(Parcel source) {
		readFromParcel(source);
	}
	
	public LoadBibleFilesInfoListAsyncParam(
			String biblesDirectoryFileName, Uri biblesExternalDirUri, String lang) {
		this.bDirectoryFileName = biblesDirectoryFileName;
		this.bExternalDirUri = biblesExternalDirUri;
		this.bLanguage = lang;
		
	}
	

	public Context getApplicationContext() {
		return PlandroidApp.getContext();
	}

	/**
	 * Returns a new File on each call; a null path makes the File constructor throw
	 * NullPointerException.
	 */
	public File getBibleDirectory() {
		return new File(bDirectoryFileName);
	}

	public void setBibleDirectory(File bibleDirectory) {
		this.bDirectoryFileName = bibleDirectory.getPath();
	}

	public String getBibleLanguage() {
		return bLanguage;
	}

	public void setBibleLanguage(String lang) {
		this.bLanguage = lang;
	}
	
	private void readFromParcel(Parcel source) {
		bDirectoryFileName = source.readString();
		// Uri's class loader is needed to unmarshal it. A null Uri, which is passed on platforms
		// before Lollipop, reads back as null.
		bExternalDirUri = source.readParcelable(Uri.class.getClassLoader());
		bLanguage = source.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(bDirectoryFileName);
		dest.writeParcelable(bExternalDirUri, 0);
		dest.writeString(bLanguage);
	}

	public static final Creator<LoadBibleFilesInfoListAsyncParam> CREATOR = 
			new Creator<LoadBibleFilesInfoListAsyncParam>() {

		@Override
		public LoadBibleFilesInfoListAsyncParam createFromParcel(Parcel source) {
			return new LoadBibleFilesInfoListAsyncParam(source);
		}

		@Override
		public LoadBibleFilesInfoListAsyncParam[] newArray(int size) {
			return new LoadBibleFilesInfoListAsyncParam[size];
		}
		
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public Uri getBiblesExternalDirUri() {
		return bExternalDirUri;
	}

	public void setBiblesExternalDirUri(Uri biblesExternalDirUri) {
		this.bExternalDirUri = biblesExternalDirUri;
	}
}
