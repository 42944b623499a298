package dranerel.plandroid.plaIO;

import java.io.File;

/**
 * A .plad file that also carries the language code read from its name.
 */
public class PladFile extends File {

	private static final long serialVersionUID = 1L;

	private String languageCode;

	public PladFile(String path, String languageCode) {
		super(path);
		this.languageCode = languageCode;
	}

	public String getLanguageCode() {
		return languageCode;
	}
}
