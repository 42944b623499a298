package dranerel.plandroid;

import java.io.File;

import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.plaIO.EpubIO;

/**
 * Test helper: the highlights and notes the EPUB reader stores for the pages of a book.
 */
public final class HighlightedBooks {

    private HighlightedBooks() {
    }

    /** The unzipped path of a page of this book, the key of its highlights. */
    public static String pagePath(File book, String page) {
        return EpubIO.getEpubUnzipedDirectory(book.getName()).getPath() + "/OEBPS/" + page;
    }

    /** Stores a page's highlights and one note on them, as the EPUB reader does. */
    public static EpubHighlight highlight(File book, String identifier, String page, String serialized, String note) {
        EpubHighlight highlight = new EpubHighlight(pagePath(book, page));
        highlight.setSerializedHighlights(serialized);
        highlight.setEpubFilePath(book.getPath());
        highlight.setEpubFileId(identifier);
        highlight.setId((int) DataIO.addEpubHighlight(highlight));
        DataIO.addEpubNote(new EpubNote(-1, highlight.getId(), 1, note));
        return highlight;
    }
}
