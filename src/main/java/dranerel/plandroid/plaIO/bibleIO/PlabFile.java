/*
 * A File that can also carry a language code, given through the two-argument constructor or the
 * setter.
 */
package dranerel.plandroid.plaIO.bibleIO;

import java.io.File;

public class PlabFile extends File {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Null unless it is given; the first two constructors leave it unset.
	 */
	private String languageCode;

	public PlabFile(File dir, String name) {
		super(dir, name);
	}

	public PlabFile(String path) {
		super(path);
	}

	public PlabFile(String path, String languageCode) {
		super(path);
		this.languageCode = languageCode;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
}
