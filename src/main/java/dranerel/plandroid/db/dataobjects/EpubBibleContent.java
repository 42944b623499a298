package dranerel.plandroid.db.dataobjects;

/**
 * One chapter of an EPUB Bible as it is stored in the searchable table: the Bible file and
 * language, the book, the chapter number and page, and the chapter's plain text.
 */
public class EpubBibleContent {
	private long id;
	private String bibleFileName;
	private String bibleLanguage;
	private String bookName;
	private int bookNumber;
	private String chapterNumber;
	private String chapterEpubPage;
	private String chapterContent;

	public EpubBibleContent() {

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBibleFileName() {
		return bibleFileName;
	}

	public void setBibleFileName(String bibleFileName) {
		this.bibleFileName = bibleFileName;
	}

	public String getBibleLanguage() {
		return bibleLanguage;
	}

	public void setBibleLanguage(String bibleLanguage) {
		this.bibleLanguage = bibleLanguage;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public int getBookNumber() {
		return bookNumber;
	}

	public void setBookNumber(int bookNumber) {
		this.bookNumber = bookNumber;
	}

	public String getChapterNumber() {
		return chapterNumber;
	}

	public void setChapterNumber(String chapterNumber) {
		this.chapterNumber = chapterNumber;
	}

	public String getChapterEpubPage() {
		return chapterEpubPage;
	}

	public void setChapterEpubPage(String chapterEpubPage) {
		this.chapterEpubPage = chapterEpubPage;
	}

	public String getChapterContent() {
		return chapterContent;
	}

	public void setChapterContent(String chapterContent) {
		this.chapterContent = chapterContent;
	}
}
