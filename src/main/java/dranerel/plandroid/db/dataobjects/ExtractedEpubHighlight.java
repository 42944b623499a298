package dranerel.plandroid.db.dataobjects;

import java.util.ArrayList;

public class ExtractedEpubHighlight extends EpubHighlight {
	private ArrayList<EpubNote> relatedNotes;
	
	/**
	 * Copies only id, current HTML path, serialized highlights and creationDate. epubFilePath,
	 * epubFileId and relatedNotes stay null.
	 */
	public ExtractedEpubHighlight(EpubHighlight highlight) {
		super();
		setId(highlight.getId());
		setCurrentHtmlFilePath(highlight.getCurrentHtmlFilePath());
		setSerializedHighlights(highlight.getSerializedHighlights());
		setCreationDate(highlight.getCreationDate());
	}

	public ArrayList<EpubNote> getRelatedNotes() {
		return relatedNotes;
	}

	public void setRelatedNotes(ArrayList<EpubNote> relatedNotes) {
		this.relatedNotes = relatedNotes;
	}


}
