package dranerel.plandroid.jworg.webIO;

/**
 * Cover image entry of a publication JSON document ("pubImage").
 */
public class JwOrgPubImage {

	private String url;
	private String modifiedDatetime;
	private String checksum;

	public JwOrgPubImage() {
		super();
	}

	public String getUrl() {
		return url;
	}

	public String getModifiedDatetime() {
		return modifiedDatetime;
	}

	public String getChecksum() {
		return checksum;
	}
}
