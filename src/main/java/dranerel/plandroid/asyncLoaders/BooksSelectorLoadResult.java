/*
 * Carries the outcome of a book-selector load: either a flat book list or grouped books, plus a
 * success flag.
 */
package dranerel.plandroid.asyncLoaders;

import java.util.ArrayList;

import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.ExpandableBookGroup;

public class BooksSelectorLoadResult {

    private ArrayList<Book> booksList = null;
    private ArrayList<ExpandableBookGroup> bookGroups = null;
    private boolean wasOk;

    /**
     * Both lists start empty rather than null, so a fresh result can be iterated; the setters may
     * still replace them with null.
     */
    public BooksSelectorLoadResult () {
        this.booksList = new ArrayList<>();
        this.bookGroups = new ArrayList<>();
    }


    public ArrayList<Book> getBooksList() {
        return booksList;
    }

    public void setBooksList(ArrayList<Book> booksList) {
        this.booksList = booksList;
    }

    public ArrayList<ExpandableBookGroup> getBookGroups() {
        return bookGroups;
    }

    public void setBookGroups(ArrayList<ExpandableBookGroup> bookGroups) {
        this.bookGroups = bookGroups;
    }


    /**
     * False until setSucceded(true) is called, so a fresh result reports failure.
     */
    public boolean succeded() {
        return wasOk;
    }

    public void setSucceded(boolean wasOk) {
        this.wasOk = wasOk;
    }
}
