/*
 * Builds reading marks for the books activity from either a local Book or a Document, stamping the
 * current time and zero progress. It restores them from a parcel through the parent's parcel
 * constructor.
 */
package dranerel.plandroid.features;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.Document;

public class Shortcut extends ReadingMark {

    public Shortcut() {
    }

    public Shortcut(Parcel in) {
        super(in);
    }

    public Shortcut(Book book) {
        setCreationDate(Calendar.getInstance().getTimeInMillis());
        setTitle(book.getBookTitle());
        setPubFilePath(book.getBookFilePath());
        setActivityCode("books");
        setPubFileType(book.getFileType());
        setPercentProgression(0);
    }

    /**
     * The document URI string serves as both the file path and the external URI.
     */
    public Shortcut(Document pubDocument) {
        setCreationDate(Calendar.getInstance().getTimeInMillis());
        setTitle(pubDocument.getBookTitle());
        setPubFilePath(pubDocument.getDocumentUri().toString());
        setPubExternalUri(pubDocument.getDocumentUri().toString());
        setActivityCode("books");
        setPubFileType(pubDocument.getFileType());
        setPercentProgression(0);
    }

    /**
     * A Shortcut needs its own CREATOR so that unparcelling yields a Shortcut rather than a plain
     * ReadingMark.
     */
    public static final Parcelable.Creator<Shortcut> CREATOR = new Parcelable.Creator<Shortcut>() {
        public Shortcut createFromParcel(Parcel in) {
            return new Shortcut(in);
        }

        public Shortcut[] newArray(int size) {
            return new Shortcut[size];
        }
    };
}
