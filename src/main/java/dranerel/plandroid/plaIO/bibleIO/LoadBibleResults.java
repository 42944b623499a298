/*
 * Holds the outcome of one bible load: the bible if one was built, two optional warnings with
 * their messages, a default-bible flag and the file path. The EPUB loader sets the bible only once
 * a book list has been read, and it sets each warning flag together with its message. A null bible
 * with no exception therefore means that no container stream, OPF path or book list was found.
 */
package dranerel.plandroid.plaIO.bibleIO;

import dranerel.plandroid.asyncLoaders.AsyncLoadResult;
import dranerel.plandroid.features.bible.Bible;

public class LoadBibleResults extends AsyncLoadResult {

	/**
	 * Null unless the load got as far as a book list; callers must check it before use.
	 */
	Bible loadedBible;
	boolean isNoMatchIdWarning;
	String noMatchIdWarningMessage;
	boolean isModifiedDatedWarning;
	String modifiedDateWarningMessage;
	boolean defaultBibleRequired;
	/**
	 * The constructor sets this to the path being loaded, so a result can be matched to its file
	 * even when no bible was built.
	 */
	String bibleFilePath;

	public LoadBibleResults(String usedBy, String thePath) {
		super(usedBy);
		this.bibleFilePath = thePath;
	}

	public Bible getLoadedBible() {
		return loadedBible;
	}
	public void setLoadedBible(Bible loadedBible) {
		this.loadedBible = loadedBible;
	}
	public boolean isNoMatchIdWarning() {
		return isNoMatchIdWarning;
	}
	public void setIsNoMatchIdWarning(boolean isNoMatchIdWarning) {
		this.isNoMatchIdWarning = isNoMatchIdWarning;
	}
	public String getNoMatchIdWarningMessage() {
		return noMatchIdWarningMessage;
	}
	public void setNoMatchIdWarningMessage(String noMatchIdWarningMessage) {
		this.noMatchIdWarningMessage = noMatchIdWarningMessage;
	}
	public boolean isModifiedDatedWarning() {
		return isModifiedDatedWarning;
	}
	public void setIsModifiedDatedWarning(boolean isModifiedDatedWarning) {
		this.isModifiedDatedWarning = isModifiedDatedWarning;
	}
	public String getModifiedDateWarningMessage() {
		return modifiedDateWarningMessage;
	}
	public void setModifiedDateWarningMessage(String modifiedDateWarningMessage) {
		this.modifiedDateWarningMessage = modifiedDateWarningMessage;
	}
	public boolean wasDefaultBibleRequired() {
		return defaultBibleRequired;
	}
	public void setDefaultBibleRequired(boolean defaultBibleRequired) {
		this.defaultBibleRequired = defaultBibleRequired;
	}
	public String getBibleFilePath() {
		return bibleFilePath;
	}
	public void setBibleFilePath(String thePath) {
		this.bibleFilePath = thePath;
	}
}
