package dranerel.plandroid.db.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import dranerel.plandroid.db.dataIO.MainDatabaseHelper;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.db.dataobjects.ExtractedEpubHighlight;

/**
 * Read-only access to the EPUB highlights and notes tables of the backup database. open() must be
 * called before any query.
 */
public class HighlightsBackupDataSource {

    /*PROPERTIES*/
    // Database fields
    private final MainBackupDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private final String TAG = HighlightsBackupDataSource.class.getSimpleName();

    /*CONSTRUCTOR*/

    /**
     *
     * @param context The context from which the class is called
     */
    public HighlightsBackupDataSource(final Context context) {
        this.dbHelper = new MainBackupDatabaseHelper(context);
    }

    /*QUERIES METHODS*/

    /**
     * Allows to open the connection to the DB
     *
     * @throws SQLException Throws a SQL Exception if the database can not be opened
     */
    public void open () throws SQLException {
        this.database = this.dbHelper.getReadableDatabase();
    }

    /**
     * This method return a list of EPUB Highlights objects from the Epub Highlights table
     */
    public ArrayList<EpubHighlight> getAllEpubHighlights() {
        // Cursor indexes in cursorToEpubHighlight must follow the column order of
        // MainDatabaseHelper.allEpubHighlightsColumns.
        ArrayList<EpubHighlight> epubHls = new ArrayList<>();

        //Order by descending current HTML file path
        Cursor cursor = database.query(
                "t_epub_highlights",
                MainDatabaseHelper.allEpubHighlightsColumns,
                null,
                null,
                null,
                null,
                "curr_html_filepath DESC"
        );

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            EpubHighlight currHlEpub = cursorToEpubHighlight(cursor);
            epubHls.add(currHlEpub);
            cursor.moveToNext();
        }

        cursor.close();
        return epubHls;
    }

    /**
     * This method return a list of String of physical filepaths of the highlighted books in a backup
     * Note that it does not return the highlights INSIDE the books
     *
     */
    public ArrayList<String> getAllPathsOfHighlightedEpubBooks() {
        // The query sorts by path, and the contains() check skips repeats. The result is the
        // distinct non-null paths in sorted order.
        ArrayList<String> outputPathsList = new ArrayList<>();

        //1- Run the correct query which will:
        //- return only the specified String column (ie. path of a logically highlighted publication)
        //- use an order by clause
        Cursor cursor = database.query(
                "t_epub_highlights",
                new String[] {"epubBookFilePath"},
                null,
                null,
                null,
                null,
                "epubBookFilePath",
                null);

        //2- Iterate the retrieved data and put it into the Strings List object
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String bookFilePath = cursor.getString(0);
            // contains() scans the whole list for each row, so the cost grows with the square of
            // the number of rows.
            if (bookFilePath != null
                    && !outputPathsList.contains(bookFilePath)) {
                outputPathsList.add(bookFilePath);
            }
            cursor.moveToNext();
        }

        //3- Close the cursor and return the result to the calling method
        cursor.close();
        return outputPathsList;
    }

    /**
     * This method return a list of EPUB Highlights objects from the Epub Highlights table, based
     *  on the global cache path
     *
     */
    public ArrayList<EpubHighlight> getAllEpubHighlightsForBookCacheFilePath(final String cacheFilePath) {
        ArrayList<EpubHighlight> epubHls = new ArrayList<>();
        if (cacheFilePath != null && !"".equals(cacheFilePath)) {

            Uri cacheFolderUri = Uri.parse(cacheFilePath);

            //The LIKE pattern is passed as a bound argument
            Cursor cursor = database.query(
                    "t_epub_highlights",
                    MainDatabaseHelper.allEpubHighlightsColumns,
                    "curr_html_filepath" + " LIKE ?",
                    new String[] {"%" + cacheFolderUri.toString() + "%"},
                    null,
                    null,
                    "creationDate" + " DESC",
                    null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                epubHls.add(cursorToEpubHighlight(cursor));
                cursor.moveToNext();
            }

            cursor.close();
        }
        return epubHls;
    }

    /**
     * This method allows to know if there is anything backed up for a specified top folder
     * path for an EPUB reading book.
     */
    public boolean hasEpubHighlightsForBookCacheFilePath(final String cacheFilePath) {
        boolean outputBoolean = false;
        if (cacheFilePath != null && !"".equals(cacheFilePath)) {

            Uri cacheFolderUri = Uri.parse(cacheFilePath);

            // Unlike getAllEpubHighlightsForBookCacheFilePath, this matches only paths that start
            // with the cache path. The two methods can therefore disagree for the same argument.
            Cursor cursor = database.query(
                    "t_epub_highlights",
                    MainDatabaseHelper.allEpubHighlightsColumns,
                    "curr_html_filepath" + " LIKE ?",
                    new String[] {cacheFolderUri.toString() + "%"},
                    null,
                    null,
                    "creationDate" + " DESC",
                    null);

            cursor.moveToFirst();
            // Only the row count matters. The fetched columns are not read.
            if (cursor.getCount() > 0) { outputBoolean = true; }
            cursor.close();
        }

        return outputBoolean;
    }

    /**
     * This method generates and return a list of Extracted (custom class) Highlights objects based
     * on EPUB raw highlights ones backups, returned within an ArrayList object containing all the
     * highlights for a particular cachePath
     * Note: Basically returns all saved highlights and save data for an EPUB book related to the
     * cacheFilePath
     */
    public ArrayList<ExtractedEpubHighlight> generateExtractedEpubHighlightsForBookFilePath (
            final String cacheFilePath
    ) {
        ArrayList<ExtractedEpubHighlight> outputExtractedHighlightsArray = new ArrayList<>();

        // Returns an empty list for a null or empty path, so the loop below is then skipped.
        ArrayList<EpubHighlight> highlightsArray = getAllEpubHighlightsForBookCacheFilePath(cacheFilePath);

        if (highlightsArray != null && !highlightsArray.isEmpty()) {
            for (EpubHighlight currentHl : highlightsArray) {
                ExtractedEpubHighlight currentExtractedHl
                        = new ExtractedEpubHighlight(currentHl);
                // One notes query runs per highlight, keyed by the highlight row id as a string.
                currentExtractedHl.setRelatedNotes(
                        getAllNotesForGlobalHighlightId(String.valueOf(currentHl.getId()))
                );
                outputExtractedHighlightsArray.add(currentExtractedHl);
            }
        }

        return outputExtractedHighlightsArray;
    }

    /**
     * This method return a list of EPUB Note objects from the Epub Notes table, based
     * on an Epub Highlights row id, called here "globalHighlightId"
     */
    public ArrayList<EpubNote> getAllNotesForGlobalHighlightId(final String globalHighlightId) {
        ArrayList<EpubNote> epubNotes = new ArrayList<>();

        // "gobalhl_id" is the column name as spelled in the table and must stay as is.
        Cursor cursor = database.query(
                "t_epub_notes",
                MainDatabaseHelper.allEpubNotesColumns,
                "gobalhl_id" + " = ?",
                new String[] { globalHighlightId },
                null,
                null,
                null,
                null
        );

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            EpubNote currNoteEpub = cursorToEpubNote(cursor);
            epubNotes.add(currNoteEpub);
            cursor.moveToNext();
        }

        cursor.close();
        return epubNotes;
    }

    /**
     * Will get a single EPUB highlight object from a cursor
     * @param cursor The cursor probably placed via a query method used just before the call
     *               to this method
     * @return A EpubHighlight object instance based on the Cursor content
     */
    private EpubHighlight cursorToEpubHighlight(final Cursor cursor) {

        // Returns null for an empty result, which the single-row getters return as "none".
        if (cursor.getCount() == 0) {
            return null;
        }

        EpubHighlight currentEpubHl = new EpubHighlight();

        // Get the _id of the Highlight
        currentEpubHl.setId(cursor.getInt(0));

        // Get the CurrentHtmlFile value
        currentEpubHl.setCurrentHtmlFilePath(cursor.getString(1));

        // Set the Serialized Highlights (as a String object, which will stay in the String format)
        currentEpubHl.setSerializedHighlights(cursor.getString(2));

        // Get the date of creation
        currentEpubHl.setCreationDate(cursor.getLong(3));

        // Get the main EPUB physical filepath
        currentEpubHl.setEpubFilePath(cursor.getString(4));

        // Get the EPUB file ID
        currentEpubHl.setEpubFileId(cursor.getString(5));

        return currentEpubHl;
    }

    /**
     * Will get a single EPUB highlight object from the database, based on the provided ID
     * @param highlightId: The row "id" column value for the parameter, and, then, the Highlight
     *           object we need
     * @return The EpubHighlight object matching the ID, or null if none
     */
    public EpubHighlight getEpubHighlight(final int highlightId) {
        Cursor cursor = database.query(
                "t_epub_highlights",
                MainDatabaseHelper.allEpubHighlightsColumns,
                "id = " + highlightId,
                null,
                null,
                null,
                null
        );
        cursor.moveToFirst();
        EpubHighlight result = cursorToEpubHighlight(cursor);
        cursor.close();
        return result;
    }

    /**
     * Will get a single EPUB highlight object from the database, based on the provided HTML cache file path
     * @param cacheFilePath The physical path of the HTML displayed on the reader screen
     * @return The EpubHighlight object matching the HTML file path, or null if none
     */
    public EpubHighlight getEpubHighlight(final String cacheFilePath) {
        // Null or empty paths return null without querying. This lookup is an exact match, not
        // LIKE.
        if (cacheFilePath != null && !"".equals(cacheFilePath)) {

            Uri cacheFileUriPath = Uri.parse(cacheFilePath);

            //The file path is passed as a bound argument
            Cursor cursor = database.query(
                    "t_epub_highlights",
                    MainDatabaseHelper.allEpubHighlightsColumns,
                    "curr_html_filepath"
                            + " = ?",
                    new String[] {cacheFileUriPath.toString()},
                    null,
                    null,
                    null
            );
            // If several rows share the path, the first row the cursor returns is used, with no
            // ordering applied.
            cursor.moveToFirst();
            EpubHighlight result = cursorToEpubHighlight(cursor);
            cursor.close();
            return result;
        }
        return null;
    }

    /**
     * Will get a single EPUB Note object from a cursor
     * @param cursor The cursor probably placed via a query method used just before the call
     *               to this method
     * @return A EpubNote object instance based on the Cursor content
     */
    private EpubNote cursorToEpubNote(Cursor cursor) {

        if (cursor.getCount() == 0) {
            return null;
        }

        // Cursor indexes must follow the column order of MainDatabaseHelper.allEpubNotesColumns: 0
        // id, 1 global highlight id, 2 Rangy id, 3 text.
        EpubNote currentEpubNote = new EpubNote();

        // Get the _id of the Note
        currentEpubNote.setId(cursor.getInt(0));

        // Get the GlobalHighlightId value (as a Int)
        currentEpubNote.setGlobalHighlightId(cursor.getInt(1));

        // Get the RangyHighlightId value (as a Int)
        currentEpubNote.setRangyHighlightId(cursor.getInt(2));

        // Get the note content string
        currentEpubNote.setNoteText(cursor.getString(3));

        return currentEpubNote;
    }

    /**
     * Will get a single note from the EPUB notes table, based on the provided ID
     * @param noteId: The row "id" column value for the parameter, and, then, the EPUB Note
     *           object we need
     * @return The EpubNote object matching the ID, or null if none
     */
    public EpubNote getEpubNote(final int noteId) {
        Cursor cursor = database.query(
                "t_epub_notes",
                MainDatabaseHelper.allEpubNotesColumns,
                "id = " + noteId,
                null,
                null,
                null,
                null
        );
        cursor.moveToFirst();
        EpubNote result = cursorToEpubNote(cursor);
        cursor.close();
        return result;
    }

    /**
     * Will get a single note from the EPUB notes table, based on the provided Global and Rangy
     * ids
     * @param globalHlId The global ID of highlight of the note
     * @param rangyHlId The Rangy ID of the related highlight linked to the note
     * @return The EpubNote object matching the IDs, or null if none
     */
    public EpubNote getEpubNote(final int globalHlId, final int rangyHlId) {
        // Both ids are bound as strings. If several notes match, the first row returned is used.
        Cursor cursor = database.query(
                "t_epub_notes",
                MainDatabaseHelper.allEpubNotesColumns,
                "gobalhl_id" + " = ? AND "
                        + "hl_id" + " = ?",
                new String[] {
                        String.valueOf(globalHlId),
                        String.valueOf(rangyHlId)
                },
                null,
                null,
                null
        );
        cursor.moveToFirst();
        EpubNote result = cursorToEpubNote(cursor);
        cursor.close();
        return result;
    }

    /**
     * Allows to close the connection to the DB
     */
    public void close(){
        this.dbHelper.close();
    }
}
