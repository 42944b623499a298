package dranerel.plandroid.db.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import dranerel.plandroid.planavigation.ScriptureReferenceMark;

/**
 * This class is the content provider used to execute SGBD requests linked to the Reference marks
 * associated with the Scripture Text Search Engine
 */
public class BibleReferencesBackupDataSource {

    /*PROPERTIES*/
    // Database fields
    private final MainBackupDatabaseHelper dbHelper;
    /**
     * Null until open() is called. Every query method needs open() first.
     */
    private SQLiteDatabase database;
    private final String TAG = BibleReferencesBackupDataSource.class.getSimpleName();

    /**
     * For call convenience, this array will contain the names of the columns used in the thisDb.
     */
    private final String[] allColumns = {
            "id",
            "bibleBook",
            "refStartChapter",
            "refStartVersesList",
            "refEndChapter",
            "refEndVersesList",
            "isFullChapterRef",
            "isMultiChaptersRef",
            "creationDate"
    };

    /*CONSTRUCTOR*/

    /**
     *
     * @param context The context from which the class is called
     */
    public BibleReferencesBackupDataSource(final Context context) {
        /*NOTE: Here we call the special backup database helper*/
        this.dbHelper = new MainBackupDatabaseHelper(context);
    }

    /*QUERIES METHODS*/
    /**
     * Allows to open the connection to the DB
     * @throws SQLException Throws a SQL Exception if the database can not be opened
     */
    public void open () throws SQLException {
        // Opened read-only on purpose: this class only queries the backup database.
        this.database = this.dbHelper.getReadableDatabase();
    }

    /**
     * Will get a single scripture reference mark object from a cursor
     * @param cursor The cursor probably placed via a query method used just before the call
     *               to this method
     * @return A Reference mark object instance based on the Cursor content
     */
    private ScriptureReferenceMark cursorToScriptureReference (final Cursor cursor) {

        // Returns null for an empty result, which getScriptureReferenceMark passes on as "no
        // match".
        if (cursor.getCount() == 0) {
            return null;
        }

        //1- Create the base reference object - without start and end chapters or verses,
        // these will be defined according to the booleans set in the step 4
        ScriptureReferenceMark currentReference = new ScriptureReferenceMark(
                cursor.getInt(1)
        );

        //2- Set the ID of the reference mark
        currentReference.setId(cursor.getInt(0));

        //3- Set the start chapter - from which verses will be attached -
        // Note that sometimes, several chapters may have been referenced
        currentReference.setStartChapter(cursor.getInt(2));

        //4- Define what kind of Reference this object is referencing
        if (cursor.getInt(6) == 1 ) {
            currentReference.setIsFullChapterReference(true);
        }
        if (cursor.getInt(7) == 1) {
            currentReference.setIsMultipleChaptersReference(true);
        }

        //5- Set the verses of the references mark for the start chapter, only if needed
        if (!currentReference.getIsFullChapterReferenced()) {
            // Verse lists are read only for partial-chapter references. The verse column must then
            // be non-null, or getVersesList throws.
            currentReference.setVerses(
                    getVersesList(cursor.getString(3)),
                    "startChapter"
            );
        }

        //6- Finally, set the end chapter and the end verses - if needed - of the mark
        if (currentReference.getIsMultipleChaptersReference()) {
            // The end chapter and end verses are set only for multi-chapter references. Otherwise
            // they keep the object's defaults.
            currentReference.setEndChapter(cursor.getInt(4));

            if (!currentReference.getIsFullChapterReferenced()) {
                currentReference.setVerses(
                        getVersesList(cursor.getString(5)),
                        "endChapter"
                );
            }
        }

        //7- Set the creation date of the bookmark
        currentReference.setCreationDate(cursor.getLong(8));

        return currentReference;
    }

    /**
     * Will create a List of String from the comma-separated verses referenced in a Reference
     * Mark
     * @param verses The String
     * @return The List
     */
    private ArrayList<String> getVersesList(final String verses) {
        // Brackets are stripped and the text is split on commas with any surrounding spaces. For
        // example, "[1, 2,3]" gives ["1", "2", "3"].
        return new ArrayList<>(
                Arrays.asList(
                        verses.replace("[", "").replace("]", "")
                                .split("\\s*,\\s*")
                )
        );
    }

    /**
     * This method return a list of reference marks objects from the Reference table
     * @return a list of ScriptureReference objects.
     * @param periodToKeep A String indicating the period of times to keep Bookmarks records,
     *                      besides from the current time. Possible values are:
     *                      - oneWeek -> 604800000 ms
     *                      - oneMonth -> 2419200000 ms
     *                      - sixMonths -> 14515200000 ms
     *                      - oneYear -> 29030400000 ms (also used for any other value)
     */
    public ArrayList<ScriptureReferenceMark> getAllBibleReferenceMarks (final String periodToKeep) {
        ArrayList<ScriptureReferenceMark> outputArrayList = new ArrayList<>();

        //Get the current time in millis - lose unit, but it should not be important
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();

        //Convert the period string to keep in an integer value matching the SwitchAndCase constant
        int constantIntegerPeriod;
        // periodToKeep must be non-null, because switching on a null String throws. Unknown values
        // map to -1.
        switch (periodToKeep) {
            case "oneWeek":
                constantIntegerPeriod = 0;
                break;
            case "oneMonth":
                constantIntegerPeriod = 1;
                break;
            case "sixMonths":
                constantIntegerPeriod = 2;
                break;
            case "oneYear":
                constantIntegerPeriod = 3;
                break;
            default:
                constantIntegerPeriod = -1;
                break;
        }

        //Now define the longPeriodToKeep variable, using the above switch case
        long longPeriodToKeep;
        switch (constantIntegerPeriod) {
            case 0:
                // The periods are 7 days (604800000 = 7*24*3600*1000), 28 days, 168 days and 336
                // days. Only the first fits in an int; the others need the L suffix.
                longPeriodToKeep = 604800000;
                break;
            case 1:
                longPeriodToKeep = 2419200000L;
                break;
            case 2:
                longPeriodToKeep = 14515200000L;
                break;
            case 3:
                longPeriodToKeep = 29030400000L;
                break;
            default:
                // Any unknown period falls back to the one-year value.
                longPeriodToKeep = 29030400000L;
                break;
        }

        // The current time is written into the SQL text, and the period is bound as an argument
        // cast back to a number. Rows come newest id first.
        Cursor cursor = database.query(
                "t_bible_reference",
                this.allColumns,
                currentTimeInMillis
                        + " - " + "creationDate"
                        + "< CAST(? AS INTEGER)",
                new String[] {String.valueOf(longPeriodToKeep)},
                null,
                null,
                "id" + " DESC"
        );

        // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ScriptureReferenceMark currentMark = cursorToScriptureReference(cursor);
            outputArrayList.add(currentMark);
            cursor.moveToNext();
        }

        cursor.close();
        return outputArrayList;
    }

    /**
     * Will get a single reference mark from the "t_bible_reference" table, based on the provided ID
     * @return The bible ReferenceMark object matching the ID, or null if none
     * @param id: The row "id" column value for the parameter, and, then, the Reference mark
     *           object we need
     */
    public ScriptureReferenceMark getScriptureReferenceMark (final int id) {
        // The id is an int, so concatenating it into the selection can only add digits.
        Cursor cursor = database.query(
                "t_bible_reference",
                this.allColumns,
                "id = " + id,
                null,
                null,
                null,
                null
        );
        cursor.moveToFirst();
        ScriptureReferenceMark result = cursorToScriptureReference(cursor);
        cursor.close();
        return result;
    }

    /**
     * Allows to close the connection to the DB
     */
    public void close(){
        // Closing the helper closes the database opened in open().
        this.dbHelper.close();
    }
}
