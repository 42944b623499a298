package dranerel.plandroid.jworg.webIO;

/**
 * One entry of the "languages" map of a publication JSON document. The JSON holds the name; the
 * language code is the map key, which the caller copies in with setLangCode.
 */
public class JwOrgLanguage {

	private String name;
	private String langCode;

	public JwOrgLanguage() {
		super();
	}

	public String getName() {
		return name;
	}

	public String getLangCode() {
		return langCode;
	}

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}
}
