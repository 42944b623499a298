package dranerel.plandroid.features.pubs.pubselectors;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;

import dranerel.plandroid.features.pubs.pubreaders.Chapter;

/**
 * A book file or folder entry that can be passed between components in a Parcel. Natural order is
 * by title; equality is by file path.
 */
public class Book implements Parcelable, Comparable<Book> {
	public static final String zipType = "zip"; // zipped folder
	public static final String epubType = "epub"; // epub ebook type
	public static final String brlType = "brl"; // brl braille file
	public static final String pdfType = "pdf"; // adobe PDF
	public static final String plarType = "plar"; // plandroid release type
	public static final String plaxType = "plax"; // plandroid extended type
	public static final String plaiType = "plai"; // plandroid extended type index file
	public static final String plabType = "plab"; // plandroid extended type book data file
	public static final String mp3Type = "mp3"; // mp3 audio file
	public static final String aacType = "m4b"; // aac audio file
	public static final String rtfType = "rtf"; // rich text format document file
	public static final String mobiType = "mobi"; // Amazon Kindle ebook format
	private String bookCode; // the code of the book
	private String bookTitle; // the title of the book
	private String bookFilePath; // the path to the book
	private String bookIndexFileName; // the file name of the book index file within the book
	private String bookPagesFileName; // the file name of the book pages file within the book
	private String bookShortFileName; // the short book file name
	private String epubBookIdentifier; // the epub identifier of the book
	private ArrayList<Chapter> chList; // the array list of Chapter objects
	private String fileType; // the type of book file
	private String plaxPubType; // the type of plax
	private int idxPos; // the plax index position
	private boolean pagesFileExist; // does the pages data file exist?
	protected boolean isDirectory;
	private Bitmap bookCoverImage;
	/**
	 * Used for book files. The short file name starts out equal to the code.
	 */
	public Book(String bookName, String bookCode, String bookMainFileType) {
		this.bookTitle = bookName;
		this.bookCode = bookCode;
		this.bookShortFileName = bookCode;
		this.fileType = bookMainFileType;
	}
	/**
	 * Code, file type and short file name stay null here, so compareTo and fileNameComparator must
	 * fall back to other fields.
	 */
	public Book(String name, String filePath) {
		// used for folder names
		isDirectory = true;
		this.bookTitle = name;
		this.bookFilePath = filePath;
	}

	public Book(Parcel in) {
		readFromParcel(in);
	}

	public void setBookIndexFilename(String bookIndexFileName) {
		this.bookIndexFileName = bookIndexFileName;
	}

	public void setBookPagesFilename(String bookPagesFileName) {
		this.bookPagesFileName = bookPagesFileName;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// readFromParcel must read in exactly this order, field for field. Document appends its
		// own fields after these, so any change here also shifts where its fields sit.
		out.writeString(bookCode);
		out.writeString(bookTitle);
		out.writeString(plaxPubType);
		out.writeString(bookFilePath);
		out.writeString(bookIndexFileName);
		out.writeString(bookPagesFileName);
		out.writeString(bookShortFileName);
		out.writeString(epubBookIdentifier);
		out.writeString(fileType);
		out.writeInt(idxPos);
		// Both flags travel in one array of exactly two entries, and readFromParcel allocates the
		// same length. Adding a third flag needs both sides changed.
		boolean[] exists = new boolean[2];
		exists[0] = pagesFileExist;
		exists[1] = isDirectory;
		out.writeBooleanArray(exists);
		// A null chapter list comes back as an empty ArrayList, because the reader always
		// allocates one.
		out.writeTypedList(chList);
		out.writeParcelable(bookCoverImage, 0);
	}

	private void readFromParcel(Parcel in) {
		bookCode = in.readString();
		bookTitle = in.readString();
		plaxPubType = in.readString();
		bookFilePath = in.readString();
		bookIndexFileName = in.readString();
		bookPagesFileName = in.readString();
		bookShortFileName = in.readString();
		epubBookIdentifier = in.readString();
		fileType = in.readString();
		idxPos = in.readInt();
		boolean[] exists = new boolean[2];
		in.readBooleanArray(exists);
		pagesFileExist = exists[0];
		isDirectory = exists[1];
		chList = new ArrayList<>();
		in.readTypedList(chList, Chapter.CREATOR);
		bookCoverImage = in.readParcelable(Bitmap.class.getClassLoader());
	}
	/**
	 * Sorts by book title first, then by bookFilePath, then by bookCode
	 * @param book The other Book to compare to
	 * @return a negative value, zero or a positive value if this Book sorts before, equal to, or after the supplied Book
	 */
	@Override
	public int compareTo(Book book) {
		// Only the first field set on both books decides. Books with the same title compare equal
		// even when their paths differ, and 0 is returned when no field is set on both.
		if (bookTitle != null && book.bookTitle != null) {
			return bookTitle.compareTo(book.bookTitle);
		}
		else if (bookFilePath != null && book.bookFilePath != null) {
			return bookFilePath.compareTo(book.bookFilePath);
		}
		else if (bookCode != null && book.bookCode != null) {
			return bookCode.compareTo(book.bookCode);
		}
		return 0;
	}

	/**
	 * Sorts by short file name in descending order, since o2 is compared to o1. If either short
	 * name is null, the reversed natural order is used instead.
	 */
	public static final Comparator<Book> fileNameComparator = new Comparator<Book>() {

		@Override
		public int compare(Book o1, Book o2) {
			if (o1.getBookShortFileName() == null || o2.getBookShortFileName() == null)
				return o2.compareTo(o1);
			return o2.getBookShortFileName().compareTo(o1.getBookShortFileName());
		}
	};

	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
		public Book createFromParcel(Parcel in) {
			return new Book(in);
		}

		public Book[] newArray(int size) {
			return new Book[size];
		}
	};

	public String getBookCode() {
		return bookCode;
	}

	public String getBookFilePath() {
		return bookFilePath;
	}

	public void setBookFilePath(String filePath) {
		this.bookFilePath = filePath;
	}

	public String getBookIndexFileName() {
		return bookIndexFileName;
	}

	public String getBookPagesFileName() {
		return bookPagesFileName;
	}

	public String getBookShortFileName() {
		return bookShortFileName;
	}

	public void setBookShortFileName(String bookShortFileName) {
		this.bookShortFileName = bookShortFileName;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public void setBookTitle(String title) {
		this.bookTitle = title;
	}

	public ArrayList<Chapter> getChaptersList() {
		return chList;
	}

	public void setChaptersList(ArrayList<Chapter> chs) {
		this.chList = chs;
	}

	public Bitmap getCoverImage() {
		return bookCoverImage;
	}

	public void setCoverImage(Bitmap coverImage) {
		this.bookCoverImage = coverImage;
	}

	public String getFileType() {
		return fileType;
	}

	public int getPlaxIndexPosition() {
		return idxPos;
	}

	public void setPlaxIndexPosition(int idxPos) {
		this.idxPos = idxPos;
	}

	public String getPlaxPubType() {
		return plaxPubType;
	}
	public void setPlaxPubType(String pubType) { plaxPubType = pubType; }

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setDirectory(boolean state) {
		isDirectory = state;
	}

	public boolean PagesFileExist() {
		return pagesFileExist;
	}

	public void PagesFileExist(boolean state) {
		pagesFileExist = state;
	}

	public String getEpubBookIdentifier() {
	    return epubBookIdentifier;
	}

	public void setEpubBookIdentifier(String identifier) {
	    epubBookIdentifier = identifier;
	}

	/**
	 * Books that have a file path are equal when their paths match; a book without one equals only
	 * itself. The class check means a Book never equals a Document.
	 */
	@Override
	public boolean equals(Object o) {
		if (o==null) return false;
		if (this.getClass() != o.getClass()) return false;
		if (this.getBookFilePath() != null) {
			Book b = (Book)o;
			return this.getBookFilePath().equals(b.getBookFilePath());
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Mirrors equals: hashed by file path when present, otherwise by identity.
		if (this.bookFilePath != null) return this.bookFilePath.hashCode();
		return super.hashCode();
	}
}
