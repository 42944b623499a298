/*
 * Reads saved reading marks and reading traces out of the backup database and turns each row into
 * a ReadingMark. Callers build it, call open() to get a readable database, run queries, then call
 * close(). Every query method uses the database field that open() sets. Both tables are read with
 * the same column list and mapped by one positional helper, and list queries return the newest
 * rows first.
 */
package dranerel.plandroid.db.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import dranerel.plandroid.features.bookmarks.ReadingMark;

public class ReadingMarksBackupDataSource {

	private final String TAG = ReadingMarksBackupDataSource.class.getSimpleName();

	/**
	 * Column order is fixed: cursorToReadingMark reads values by these indexes, so inserting or
	 * reordering a name here shifts every later value into the wrong setter.
	 */
	private final String[] allColumns = {
			"id",					// 0
			"activityCode",			// 1
			"title",				// 2
			"bookGroupType",		// 3
			"pubFileType",			// 4
			"plarSubFileType",		// 5
			"plarYear",				// 6
			"releaseIndex",			// 7
			"currentUrl",			// 8
			"nx",					// 9
			"pubFilePath",			// 10
			"externalUri",			// 11
			"chapterIndex",			// 12
			"percentProgression",	// 13
			"creationDate"			// 14
	};

	private final MainBackupDatabaseHelper dbHelper;
	private SQLiteDatabase database;

	public ReadingMarksBackupDataSource(Context context) {
		dbHelper = new MainBackupDatabaseHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getReadableDatabase();
	}

	/**
	 * Maps the cursor's current row into a new ReadingMark by column position. It returns null
	 * only when the query matched no rows, which is how single-row lookups report a missing id.
	 * Callers must have moved the cursor onto a row first.
	 */
	private ReadingMark cursorToReadingMark(Cursor cursor) {
		if( cursor.getCount() == 0 ) {
			return null;
		}

		ReadingMark readingMark = new ReadingMark();
		readingMark.setId( cursor.getLong(0) );
		readingMark.setActivityCode( cursor.getString(1) );
		readingMark.setTitle( cursor.getString(2) );
		readingMark.setBookGroupType( cursor.getString(3) );
		readingMark.setPubFileType(cursor.getString(4));
		readingMark.setPlarSubFileType(cursor.getString(5));
		readingMark.setPlarYear( cursor.getString(6) );
		readingMark.setReleaseIndex( cursor.getInt(7) );
		readingMark.setCurrentUrl( cursor.getString(8) );
		readingMark.setNx( cursor.getInt(9) );
		readingMark.setPubFilePath( cursor.getString(10) );
		readingMark.setPubExternalUri(cursor.getString(11));
		readingMark.setChapterIndex( cursor.getInt(12) );
		readingMark.setPercentProgression( cursor.getFloat(13) );
		readingMark.setCreationDate( cursor.getLong(14) );

		return readingMark;
	}

	public ArrayList<ReadingMark> getAllReadingMarks() {
		ArrayList<ReadingMark> readingMarks = new ArrayList<ReadingMark>();

		Cursor cursor = database.query(
				"t_reading_mark", allColumns, null, null,
				null, null, "creationDate DESC"
		);

		// Rows arrive newest first because of the creationDate DESC ordering, so the marks kept
		// are the most recent ones.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ReadingMark readingMark = cursorToReadingMark(cursor);
			// Only add reading marks for epub types that have currentUrl <> null
			if( !"epub".equals( readingMark.getPubFileType() ) ||
					readingMark.getCurrentUrl() != null ) {
				// The cap counts only kept rows. With 130 rows where the first 20 are epub without
				// a URL, rows 21 to 120 are kept and the loop breaks on row 121. A null
				// pubFileType passes the filter, since the check compares the literal against it.
				if( readingMarks.size() < 100 ) {
					readingMarks.add(readingMark);
				} else {
					break;
				}
			}
			cursor.moveToNext();
		}

		cursor.close();
		return readingMarks;
	}

	/**
	 * Same epub filter and 100-row cap as getAllReadingMarks, applied to the traces table.
	 */
	public ArrayList<ReadingMark> getAllReadingTraces() {
		ArrayList<ReadingMark> readingTraces = new ArrayList<ReadingMark>();

		Cursor cursor = database.query(
				"t_reading_traces", allColumns, null, null,
				null, null, "creationDate DESC"
		);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ReadingMark readingTrace = cursorToReadingMark(cursor);
			// Only add reading marks for epub types that have currentUrl <> null
			if( !"epub".equals( readingTrace.getPubFileType() ) ||
					readingTrace.getCurrentUrl() != null ) {
				if( readingTraces.size() < 100 ) {
					readingTraces.add(readingTrace);
				} else {
					break;
				}
			}
			cursor.moveToNext();
		}

		cursor.close();
		return readingTraces;
	}

	public ReadingMark getReadingMark( int id ) {
		ReadingMark rm = null;

		Cursor cursor = database.query(
				"t_reading_mark", allColumns, "id = " + id,
				null, null, null, null
		);

		cursor.moveToFirst();
		// An unknown id leaves the cursor empty, so the helper returns null and so does this
		// method.
		rm = cursorToReadingMark( cursor );

		cursor.close();
		return rm;
	}

	public ReadingMark getReadingTrace( int id ) {
		ReadingMark rm = null;

		Cursor cursor = database.query(
				"t_reading_traces", allColumns, "id = " + id,
				null, null, null, null
		);

		cursor.moveToFirst();
		rm = cursorToReadingMark( cursor );

		cursor.close();
		return rm;
	}

	/**
	 * Returns the newest trace for this exact file path, or null when none exists. The path is
	 * bound as a selection argument, not concatenated into the clause.
	 */
	public ReadingMark getReadingTraceForBookFilePath( String bookFilePath ) {
		// get all results sorted by creation date desc
		Cursor cursor = database.query(
				"t_reading_traces",
				allColumns,
				"pubFilePath = ?",
				new String[]{bookFilePath},
				null, null, "creationDate DESC"
		);

		if( cursor.getCount() > 0 ) {
			cursor.moveToFirst();
			// get the most recent book read
			ReadingMark readingMark = cursorToReadingMark( cursor );
			cursor.close();
			return readingMark;
		}

		cursor.close();
		return null;
	}

	/**
	 * Closing the helper ends access through the database field, so open() must be called again
	 * before any further query.
	 */
	public void close() {
		dbHelper.close();
	}
}
