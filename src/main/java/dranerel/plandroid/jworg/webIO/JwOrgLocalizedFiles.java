package dranerel.plandroid.jworg.webIO;

import java.util.HashMap;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

/**
 * The "files" map of a publication JSON document, keyed by language code.
 */
public class JwOrgLocalizedFiles extends HashMap<String, JwOrgLocalizedFile> {

	public JwOrgLocalizedFiles() {
		super();
	}

	/**
	 * Returns the files of the app's content language (the lang_code resource), or null when the
	 * document has none for it.
	 */
	public JwOrgLocalizedFile getCurrentLocalizedFile() {
		return get(PlandroidApp.getContext().getString(R.string.lang_code));
	}
}
