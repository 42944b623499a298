package dranerel.plandroid.jworg.webIO;

import java.util.HashMap;

/**
 * The "languages" map of a publication JSON document, keyed by language code.
 */
public class JwOrgLanguages extends HashMap<String, JwOrgLanguage> {

	public JwOrgLanguages() {
		super();
	}
}
