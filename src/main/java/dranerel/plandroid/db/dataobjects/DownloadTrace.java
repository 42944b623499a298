package dranerel.plandroid.db.dataobjects;

/**
 * Holds one download record. The three-argument constructor leaves id and creationDate at 0 until
 * their setters are called.
 */
public class DownloadTrace {
	/* id || refereceId (from DownloadManager) || remoteUri || localUri || date creation
	 * 
	 * */
	private int id;
	private long donwloadReference;
	private String remoteUri;
	private String localUri;
	private long creationDate;
	
	public DownloadTrace() {
		
	}
	
	/**
	 * The arguments run reference, localUri, remoteUri, so local comes before remote, unlike the
	 * field order. Swapping the two strings stores them in the wrong fields with no error.
	 */
	public DownloadTrace(long donwloadReference, String localUri, String remoteUri) {
		this.donwloadReference = donwloadReference;
		this.localUri = localUri;
		this.remoteUri = remoteUri;
	}
	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * @return the donwloadReference
	 */
	public long getDonwloadReference() {
		return donwloadReference;
	}
	/**
	 * @param donwloadReference the donwloadReference to set
	 */
	public void setDonwloadReference(long donwloadReference) {
		this.donwloadReference = donwloadReference;
	}
	/**
	 * @return the remoteUri
	 */
	public String getRemoteUri() {
		return remoteUri;
	}
	/**
	 * @param remoteUri the remoteUri to set
	 */
	public void setRemoteUri(String remoteUri) {
		this.remoteUri = remoteUri;
	}
	/**
	 * @return the localUri
	 */
	public String getLocalUri() {
		return localUri;
	}
	/**
	 * @param localUri the localUri to set
	 */
	public void setLocalUri(String localUri) {
		this.localUri = localUri;
	}
	/**
	 * @return the creationDate
	 */
	public long getCreationDate() {
		return creationDate;
	}
	/**
	 * @param creationDate the creationDate to set
	 */
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

}
