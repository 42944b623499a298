package dranerel.plandroid.db.dataobjects;

import java.util.ArrayList;

/* Springboard dataObject to structure the highlights and notes from individual epub(s)*/

public class HighlightedEpub {
	
	/**
	 * epubFileName and epubFileId are set independently, and nothing here keeps them consistent.
	 */
	private String epubFileName;
	private String epubFileId;
	/**
	 * Null until setExtractedHighlights is called. The setter keeps the caller's list itself, so
	 * later changes to that list show here.
	 */
	private ArrayList<ExtractedEpubHighlight> extractedHighlights;
	
	
	
	/**
	 * @return the epubFileName
	 */
	public String getEpubFileName() {
		return epubFileName;
	}
	/**
	 * @param epubFileName the epubFileName to set
	 */
	public void setEpubFileName(String epubFileName) {
		this.epubFileName = epubFileName;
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
	/**
	 * @return the extractedHighlights
	 */
	public ArrayList<ExtractedEpubHighlight> getExtractedHighlights() {
		return extractedHighlights;
	}
	/**
	 * @param extractedHighlights the extractedHighlights to set
	 */
	public void setExtractedHighlights(
			ArrayList<ExtractedEpubHighlight> extractedHighlights) {
		this.extractedHighlights = extractedHighlights;
	}

}
