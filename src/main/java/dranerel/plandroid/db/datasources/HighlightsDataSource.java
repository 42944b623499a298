/*
 * Stores and reads ePub highlights and their notes in SQLite, and deletes text highlights. The
 * constructor only builds the helper; open() must run before any other method, because every query
 * goes through the database field, which stays null until then. ePub highlight rows are keyed by
 * the HTML file path they belong to and carry a serialized highlight payload, while note rows
 * point back to a highlight through its row id. For export,
 * getSerializedEpubHighlightsForEpubBookFile resolves the book's unzipped directory, gathers every
 * highlight stored under it with its notes, and turns the result into JSON with Gson.
 */
package dranerel.plandroid.db.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.db.dataIO.MainDatabaseHelper;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.db.dataobjects.ExtractedEpubHighlight;
import dranerel.plandroid.db.dataobjects.Highlight;
import dranerel.plandroid.db.dataobjects.HighlightedEpub;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.plaIO.EpubIO;

public class HighlightsDataSource {

    private final String TAG = HighlightsDataSource.class.getSimpleName();
    /**
     * Shared by every query method; set by open() and left null before that.
     */
    private SQLiteDatabase database;
    private final MainDatabaseHelper dbHelper;

    public HighlightsDataSource(Context context) {
        dbHelper = new MainDatabaseHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public ArrayList<EpubHighlight> getAllEpubHighlights() {
        ArrayList<EpubHighlight> epubHighlights = new ArrayList();

        // Reads every ePub highlight row, sorted by HTML file path in descending order.
        Cursor cursor = database.query("t_epub_highlights", MainDatabaseHelper.allEpubHighlightsColumns, null, null, null, null, "curr_html_filepath" + " DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            EpubHighlight highlight = cursorToEpubHighlight(cursor);
            epubHighlights.add(highlight);
            cursor.moveToNext();
        }
        cursor.close();
        return epubHighlights;
    }

    public ArrayList<String> getAllPathsOfHighlightedEpubBooks() {
        ArrayList<String> bookPaths = new ArrayList();
        // The column is used as ORDER BY, so paths come back ascending; nulls are skipped and the
        // contains check drops repeats, leaving one entry per book.
        Cursor cursor = database.query("t_epub_highlights", new String[]{"epubBookFilePath"}, null, null, null, null, "epubBookFilePath", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String currentPath = cursor.getString(0);
            if (currentPath != null && !bookPaths.contains(currentPath))
                bookPaths.add(currentPath);
            cursor.moveToNext();
        }
        cursor.close();
        return bookPaths;
    }

    public ArrayList<EpubHighlight> getAllEpubHighlightsForBookCacheFilePath(String bookCacheFilePath) {
        ArrayList<EpubHighlight> epubHighlights = new ArrayList();
        // A null or empty path returns an empty list without touching the database.
        if (bookCacheFilePath != null && !"".equals(bookCacheFilePath)) {

            String cleanFileUriForDb = Uri.parse(bookCacheFilePath).toString();
            // The stored path has each single quote doubled, so the same is done here before the
            // value is bound as an argument. For example, a'b becomes a''b.
            cleanFileUriForDb = (cleanFileUriForDb != null) ?
                    cleanFileUriForDb.replace("'", "''") : cleanFileUriForDb;

            // The prefix plus % matches any stored HTML path that starts with the given value, so
            // /a/book finds /a/book/ch1.html and /a/book/ch2.html; results come newest first.
            Cursor cursor = database.query("t_epub_highlights", MainDatabaseHelper.allEpubHighlightsColumns, "curr_html_filepath" + " LIKE ?", new String[]{cleanFileUriForDb + "%"}, null, null, "creationDate" + " DESC", null);


            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                EpubHighlight highlight = cursorToEpubHighlight(cursor);
                epubHighlights.add(highlight);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return epubHighlights;
    }

    /**
     * Runs the same prefix match as getAllEpubHighlightsForBookCacheFilePath but only reports
     * whether any row was found; null or empty input gives false.
     */
    public boolean hasEpubHighlightsForBookCacheFilePath(String bookCacheFilePath){
        boolean hasHighlights = false;
        if (bookCacheFilePath != null && !"".equals(bookCacheFilePath)) {

            String cleanFileUriForDb = Uri.parse(bookCacheFilePath).toString();
            cleanFileUriForDb = (cleanFileUriForDb != null) ?
                    cleanFileUriForDb.replace("'", "''") : cleanFileUriForDb;

            Cursor cursor = database.query("t_epub_highlights", MainDatabaseHelper.allEpubHighlightsColumns, "curr_html_filepath" + " LIKE ?", new String[]{cleanFileUriForDb + "%"}, null, null, "creationDate" + " DESC", null);

            cursor.moveToFirst();
            if (cursor.getCount() > 0){
                hasHighlights = true;
            }
            cursor.close();

        }
        return hasHighlights;
    }

    /**
     * Wraps each highlight found under the given path and attaches its notes. This costs one notes
     * query per highlight, and the list is empty when nothing matches.
     */
    public ArrayList<ExtractedEpubHighlight> generateExtractedEpubHighlightsForBookFilePath(String bookFilePath){
        ArrayList<ExtractedEpubHighlight> extractedEpubHighlights = new ArrayList();

        ArrayList<EpubHighlight> autonomousEpubHighlights = getAllEpubHighlightsForBookCacheFilePath(bookFilePath);

        if(autonomousEpubHighlights != null && !autonomousEpubHighlights.isEmpty()){
            for(EpubHighlight eh : autonomousEpubHighlights){
                ExtractedEpubHighlight eeh = new ExtractedEpubHighlight(eh);
                // Notes are linked by the highlight's row id, passed as a string argument.
                ArrayList<EpubNote> associatedNotes = getAllNotesForGlobalHighlightId(String.valueOf(eh.getId()));
                eeh.setRelatedNotes(associatedNotes);
                extractedEpubHighlights.add(eeh);
            }
        }

        return extractedEpubHighlights;
    }


    public String getSerializedEpubHighlightsForEpubBookFile(Book epubBook){
        String serializedEpubHighlights = null;

        String bookFileName = epubBook.getBookShortFileName();

        // Document books are unzipped under a name with the temp_ prefix, so a.epub becomes
        // temp_a.epub; the check keeps the prefix from being added twice.
        if(epubBook instanceof Document && !bookFileName.startsWith("temp_")){
            bookFileName = "temp_" + bookFileName;
        }

        String uriOfEpubDir = EpubIO.getEpubUnzipedDirectory(bookFileName).getPath();
        ArrayList<ExtractedEpubHighlight> extractedHighlights = generateExtractedEpubHighlightsForBookFilePath(uriOfEpubDir);

        // Returns null, not empty JSON, when no highlights exist or the book has no identifier.
        if(extractedHighlights != null && !extractedHighlights.isEmpty() && epubBook.getEpubBookIdentifier() != null){
            String epubBookIdentifier = epubBook.getEpubBookIdentifier();
            HighlightedEpub highlightsOfEpubFileId = new HighlightedEpub();
            // The unprefixed short file name is stored, even for a Document whose directory lookup
            // used temp_.
            highlightsOfEpubFileId.setEpubFileName(epubBook.getBookShortFileName());
            highlightsOfEpubFileId.setEpubFileId(epubBookIdentifier);
            highlightsOfEpubFileId.setExtractedHighlights(extractedHighlights);

            Gson gson = new Gson();

            serializedEpubHighlights = gson.toJson(highlightsOfEpubFileId);
        }

        return serializedEpubHighlights;
    }


    /**
     * Returns an empty list when the highlight has no notes.
     */
    public ArrayList<EpubNote> getAllNotesForGlobalHighlightId(String globalHighlightId) {
        ArrayList<EpubNote> epubNotes = new ArrayList();
        Cursor cursor = database.query("t_epub_notes",
                MainDatabaseHelper.allEpubNotesColumns, "gobalhl_id" + " = ?", new String[]{globalHighlightId}, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            EpubNote note = cursorToEpubNote(cursor);
            epubNotes.add(note);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return epubNotes;
    }

    /**
     * Columns are read by position, so allEpubHighlightsColumns must list id, HTML path,
     * serialized highlights, creation date, book path and book id in that order. An empty cursor
     * yields null.
     */
    private EpubHighlight cursorToEpubHighlight(Cursor cursor) {
        if (cursor.getCount() == 0) return null;
        EpubHighlight highlight = new EpubHighlight();
        highlight.setId(cursor.getInt(0));
        highlight.setCurrentHtmlFilePath(cursor.getString(1));
        highlight.setSerializedHighlights(cursor.getString(2));
        highlight.setCreationDate(cursor.getLong(3));
        highlight.setEpubFilePath(cursor.getString(4));
        highlight.setEpubFileId(cursor.getString(5));
        return highlight;
    }

    public int deleteHighlight(Highlight highlight) {
        int nbDeletedItems = 0;
        if (highlight != null) {
            // Any Highlight has its notes looked up, but the loop below deletes them only when it
            // is an EpubHighlight.
            int id = highlight.getId();
            // Notes of an ePub highlight are deleted before the highlight and are matched by id.
            // The returned count covers only the highlight table.
            ArrayList<EpubNote> associatedNotes = getAllNotesForGlobalHighlightId(String.valueOf(id));
            if(EpubHighlight.class.isInstance(highlight) && associatedNotes != null && !associatedNotes.isEmpty()){
                for(EpubNote note : associatedNotes){
                    deleteEpubNote(note);
                }
            }
            // The subclass picks the table: ePub highlights go to t_epub_highlights and all other
            // highlights to t_text_highlights. The int id is placed straight into the clause.
            if (EpubHighlight.class.isInstance(highlight)) {
                nbDeletedItems = database.delete("t_epub_highlights",
                        "id"
                                + " = " + id, null);
            } else {
                nbDeletedItems = database.delete("t_text_highlights",
                        "id"
                                + " = " + id, null);
            }
        }
        return nbDeletedItems;
    }

    public EpubHighlight getEpubHighlight(int id) {
        // Returns null when no row has this id.
        Cursor cursor = database.query("t_epub_highlights", MainDatabaseHelper.allEpubHighlightsColumns, "id" + " = " + id, null, null, null, null);
        cursor.moveToFirst();
        EpubHighlight highlight = cursorToEpubHighlight(cursor);
        cursor.close();
        return highlight;
    }

    public EpubHighlight getEpubHighlight(String htmlFilePath) {
        // Returns null for a null or empty path, and also when no row matches exactly; if several
        // match, the first row is used.
        if (htmlFilePath == null || "".equals(htmlFilePath)) return null;
        String cleanFileUriForDb = Uri.parse(htmlFilePath).toString();
        // The path is rewritten the same way as on insert, so an exact match against the stored
        // value is possible.
        cleanFileUriForDb = (cleanFileUriForDb != null) ?
                cleanFileUriForDb.replace("'", "''") : cleanFileUriForDb;

        Cursor cursor = database.query("t_epub_highlights", MainDatabaseHelper.allEpubHighlightsColumns, "curr_html_filepath" + " = ?", new String[]{cleanFileUriForDb}, null, null, null);

        cursor.moveToFirst();
        EpubHighlight highlight = cursorToEpubHighlight(cursor);
        cursor.close();
        return highlight;
    }

    public long insertEpubHighlight(EpubHighlight highlight) {
        ContentValues values = new ContentValues();

        // The path is normalised through Uri and has its quotes doubled, giving the stored form
        // the lookups above expect.
        String cleanFileUriForDb = Uri.parse(highlight.getCurrentHtmlFilePath()).toString();
        cleanFileUriForDb = (cleanFileUriForDb != null) ?
                cleanFileUriForDb.replace("'", "''") : cleanFileUriForDb;

        values.put("curr_html_filepath", cleanFileUriForDb);
        values.put("serializedHighlights", highlight.getSerializedHighlights());
        values.put("epubBookFilePath", highlight.getEpubFilePath());
        values.put("epubBookFileId", highlight.getEpubFileId());
        values.put("creationDate", highlight.getCreationDate());

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        long insertId = database.insert("t_epub_highlights", null, values);
        return insertId;
    }

    /**
     * The HTML path is not part of the update, so the row keeps the path it was inserted with.
     * Returns the count of rows changed, which is 0 when the id is not found.
     */
    public int updateEpubHighlight(EpubHighlight highlight) {
        int id = highlight.getId();
        ContentValues values = new ContentValues();
        values.put("serializedHighlights", highlight.getSerializedHighlights());
        values.put("epubBookFilePath", highlight.getEpubFilePath());
        values.put("epubBookFileId", highlight.getEpubFileId());
        values.put("creationDate", highlight.getCreationDate());

        int updatedItemsCount = database.update("t_epub_highlights", values, "id" + " = " + id, null);

        return updatedItemsCount;
    }


    /**
     * Columns are read by position: id, global highlight id, rangy highlight id, then note text.
     * An empty cursor yields null.
     */
    private EpubNote cursorToEpubNote(Cursor cursor) {
        if (cursor.getCount() == 0) return null;
        EpubNote note = new EpubNote();
        note.setId(cursor.getInt(0));
        note.setGlobalHighlightId(cursor.getInt(1));
        note.setRangyHighlightId(cursor.getInt(2));
        note.setNoteText(cursor.getString(3));
        return note;
    }

    public int deleteEpubNote(EpubNote note) {
        int nbDeletedItems = 0;
        if (note != null) {
            int id = note.getId();
            nbDeletedItems = database.delete("t_epub_notes",
                    "id"
                            + " = " + id, null);
            // A log entry is written only when a row was actually removed.
            if (nbDeletedItems > 0) {
                PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "EpubNote deleted with id: " + id);
            }
        }
        return nbDeletedItems;
    }

    /**
     * Returns null when no note has this id.
     */
    public EpubNote getEpubNote(int id) {
        Cursor cursor = database.query("t_epub_notes",
                MainDatabaseHelper.allEpubNotesColumns,
                "id" + " = " + id, null, null, null, null);
        cursor.moveToFirst();
        EpubNote note = cursorToEpubNote(cursor);
        // make sure to close the cursor
        cursor.close();
        return note;
    }

    /**
     * Both ids must match; when several notes do, the first row is returned, and null when none
     * does.
     */
    public EpubNote getEpubNote(int globalHighlightId, int rangyHighlightId) {
        Cursor cursor = database.query("t_epub_notes",
                MainDatabaseHelper.allEpubNotesColumns,
                "gobalhl_id" + " = ? AND " + "hl_id" + " = ?",
                new String[] {String.valueOf(globalHighlightId), String.valueOf(rangyHighlightId)}, null, null, null);
        cursor.moveToFirst();
        EpubNote note = cursorToEpubNote(cursor);
        // make sure to close the cursor
        cursor.close();
        return note;
    }

    /**
     * The id is left out so the database assigns it; the returned row id, or -1 on failure, is
     * what callers would store on the note.
     */
    public long insertEpubNote(EpubNote note) {

        ContentValues values = new ContentValues();
        values.put("gobalhl_id", note.getGlobalHighlightId());
        values.put("hl_id", note.getRangyHighlightId());
        values.put("notetext", note.getNoteText());

        long insertId = database.insert("t_epub_notes", null, values);
        return insertId;
    }


    /**
     * Overwrites all three note fields on the row whose id matches, and returns how many rows
     * changed.
     */
    public int updateEpubNote(EpubNote note) {
        int id = note.getId();

        ContentValues values = new ContentValues();
        values.put("gobalhl_id", note.getGlobalHighlightId());
        values.put("hl_id", note.getRangyHighlightId());
        values.put("notetext", note.getNoteText());

        int updatedItemsCount = database.update("t_epub_notes", values, "id" + " = " + id, null);

        return updatedItemsCount;
    }


    /**
     * Closes the helper's database; open() must be called again before this source is used any
     * further.
     */
    public void close() {
        dbHelper.close();
    }
}
