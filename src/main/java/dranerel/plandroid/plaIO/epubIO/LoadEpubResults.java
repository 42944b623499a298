/*
 * Carries the outcome of an EPUB load through the async loader classes. The loader name goes to
 * AsyncLoadResult and the EPUB path is set at construction. The parsed description, bookmark type,
 * reading mark, identifier and dual-instance id are filled in later through setters. Fields that
 * are never set stay null, or 0 for the instance id.
 */
package dranerel.plandroid.plaIO.epubIO;

import dranerel.plandroid.asyncLoaders.AsyncLoadResult;
import dranerel.plandroid.epubsupport.EpubFileDescription;
import dranerel.plandroid.features.bookmarks.ReadingMark;

public class LoadEpubResults extends AsyncLoadResult {
	
	EpubFileDescription epubDesc;
	String epubFilePath, bookmarkType;
	ReadingMark rMark;
	String epubIdentifier;
	int dualInstanceId;

	public LoadEpubResults(String loaderName, String epubPath){
		super(loaderName);
		epubFilePath = epubPath;
	}
	
	public EpubFileDescription getLoadedEpubDescription() {
		return epubDesc;
	}

	public void setLoadedEpubDescription(EpubFileDescription epubDesc) {
		this.epubDesc = epubDesc;
	}

	public String getEpubFilePath() {
		return epubFilePath;
	}

	public void setEpubFilePath(String epubFilePath) {
		this.epubFilePath = epubFilePath;
	}

	public String getBookmarkType() {
		return bookmarkType;
	}

	public void setBookmarkType(String bookmarkType) {
		this.bookmarkType = bookmarkType;
	}

	public ReadingMark getrMark() {
		return rMark;
	}

	public void setrMark(ReadingMark rMark) {
		this.rMark = rMark;
	}

	public String getEpubIdentifier() {
		return epubIdentifier;
	}

	public void setEpubIdentifier(String epubIdentifier) {
		this.epubIdentifier = epubIdentifier;
	}

	public int getDualInstanceId() {
		return dualInstanceId;
	}

	public void setDualInstanceId(int dualInstanceId) {
		this.dualInstanceId = dualInstanceId;
	}

}
