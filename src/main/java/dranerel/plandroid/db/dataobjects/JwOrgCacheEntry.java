package dranerel.plandroid.db.dataobjects;

/**
 * One row of t_global_cache_ids: a page seen online, keyed by the hex hash of its URI.
 */
public class JwOrgCacheEntry {
	/* id || hash_id || type || url || percentProgression || creationDate */
	private int id;
	private String uri_hash_id;
	private String contentType;
	private String url;
	private float progression;
	private long creationDate;

	public JwOrgCacheEntry() {

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUri_hash_id() {
		return uri_hash_id;
	}

	public void setUri_hash_id(String uri_hash_id) {
		this.uri_hash_id = uri_hash_id;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public float getProgression() {
		return progression;
	}

	public void setProgression(float progression) {
		this.progression = progression;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
}
