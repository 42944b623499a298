package dranerel.plandroid.db.dataobjects;

/**
 * Only id access is shared; EpubHighlight implements it.
 */
public interface Highlight {
	
	//GETTERS AND SETTERS
	/////////////////////
	/**
	 * @return the id
	 */
	public int getId();
	/**
	 * @param id the id to set
	 */
	public void setId(int id);

}
