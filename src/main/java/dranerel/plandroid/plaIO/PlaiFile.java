package dranerel.plandroid.plaIO;

import java.io.File;

/**
 * A .plai file that also carries the language code read from its name.
 */
public class PlaiFile extends File {

	private static final long serialVersionUID = 1L;

	private String languageCode;

	public PlaiFile(String path, String languageCode) {
		super(path);
		this.languageCode = languageCode;
	}

	public String getLanguageCode() {
		return languageCode;
	}
}
