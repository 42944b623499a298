/*
 * Wraps an existing EpubHighlight in a subclass that can also carry a list of EpubNote objects.
 * The constructor copies all six fields of the given highlight through the inherited setters, and
 * the note list is attached afterwards with setRelatedNotes.
 */
package dranerel.plandroid.db.dataobjects;

import java.util.ArrayList;

public class ExtractedEpubHighlight extends EpubHighlight {
	private ArrayList<EpubNote> relatedNotes;
	
	/**
	 * Copies the highlight's fields. relatedNotes stays null.
	 */
	public ExtractedEpubHighlight(EpubHighlight highlight) {
		super();
		setId(highlight.getId());
		setCurrentHtmlFilePath(highlight.getCurrentHtmlFilePath());
		setSerializedHighlights(highlight.getSerializedHighlights());
		setCreationDate(highlight.getCreationDate());
		setEpubFilePath(highlight.getEpubFilePath());
		setEpubFileId(highlight.getEpubFileId());
	}

	public ArrayList<EpubNote> getRelatedNotes() {
		return relatedNotes;
	}

	public void setRelatedNotes(ArrayList<EpubNote> relatedNotes) {
		this.relatedNotes = relatedNotes;
	}


}
