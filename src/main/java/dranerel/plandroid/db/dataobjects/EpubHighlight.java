package dranerel.plandroid.db.dataobjects;

import java.util.Calendar;

/**
 * id starts at -1, so -1 marks a highlight that has not yet been given an id through setId.
 */
public class EpubHighlight implements Highlight {

	//DECLARATIONS
	//////////////
	private int id = -1;
	private String currentHtmlFilePath;
	
	private String epubFilePath;
	private String epubFileId;
	
	/**
	 * Kept as an opaque string; nothing in this class parses or checks it.
	 */
	private String serializedHighlights;
	private long creationDate;

	//CONSTRUCTORS
	//////////////
	public EpubHighlight() {
		
	}
	
	/**
	 * Only this constructor stamps creationDate with the current time in milliseconds; the
	 * no-argument one leaves it 0. epubFilePath and epubFileId stay null in both until set.
	 */
	public EpubHighlight(String currentHtmlFilePath) {
		this.currentHtmlFilePath = currentHtmlFilePath;
		creationDate = Calendar.getInstance().getTimeInMillis();

	}
	
	//GETTERS AND SETTERS
	/////////////////////
	/**
	 * @return the id
	 */
	@Override
	public int getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	@Override
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * @return the currentHtmlFilePath
	 */
	public String getCurrentHtmlFilePath() {
		return currentHtmlFilePath;
	}
	/**
	 * @param currentHtmlFilePath the currentHtmlFilePath to set
	 */
	public void setCurrentHtmlFilePath(String currentHtmlFilePath) {
		this.currentHtmlFilePath = currentHtmlFilePath;
	}
	/**
	 * @return the serializedHighlights
	 */
	public String getSerializedHighlights() {
		return serializedHighlights;
	}
	/**
	 * @param serializedHighlights the serializedHighlights to set
	 */
	public void setSerializedHighlights(String serializedHighlights) {
		this.serializedHighlights = serializedHighlights;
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
	/**
	 * @return the epubFilePath
	 */
	public String getEpubFilePath() {
		return epubFilePath;
	}
	/**
	 * @param epubFilePath the epubFilePath to set
	 */
	public void setEpubFilePath(String epubFilePath) {
		this.epubFilePath = epubFilePath;
	}
	/**
	 * @return the epubFileId
	 */
	public String getEpubFileId() {
		return epubFileId;
	}
	/**
	 * @param epubFileId the epubFileId to set
	 */
	public void setEpubFileId(String epubFileId) {
		this.epubFileId = epubFileId;
	}


}
