package dranerel.plandroid.db.dataobjects;

/**
 * The no-argument constructor leaves id at -1. The four-argument one takes the id from the caller
 * as given.
 */
public class EpubNote {
	
	//DECLARATIONS
	//////////////	
	private int id = -1;
	/**
	 * globalHighlightId and rangyHighlightId are stored separately, and nothing here checks that
	 * they point at the same highlight.
	 */
	private int globalHighlightId;
	private int rangyHighlightId;
	private String noteText;
	
	//CONSTRUCTORS
	//////////////
	public EpubNote() {
		
	}
	
	public EpubNote(int id, int globalHighlightId,int rangyHighlightId, String noteText) {
		this.id = id;
		this.globalHighlightId = globalHighlightId;
		this.rangyHighlightId = rangyHighlightId;
		this.noteText = noteText;
		
	}

	//GETTERS AND SETTERS
	/////////////////////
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
	 * @return the globalHighlightId
	 */
	public int getGlobalHighlightId() {
		return globalHighlightId;
	}
	/**
	 * @param globalHighlightId the globalHighlightId to set
	 */
	public void setGlobalHighlightId(int globalHighlightId) {
		this.globalHighlightId = globalHighlightId;
	}
	/**
	 * @return the rangyHighlightId
	 */
	public int getRangyHighlightId() {
		return rangyHighlightId;
	}
	/**
	 * @param rangyHighlightId the rangyHighlightId to set
	 */
	public void setRangyHighlightId(int rangyHighlightId) {
		this.rangyHighlightId = rangyHighlightId;
	}
	/**
	 * @return the noteText
	 */
	public String getNoteText() {
		return noteText;
	}
	/**
	 * @param noteText the noteText to set
	 */
	public void setNoteText(String noteText) {
		this.noteText = noteText;
	}


}
