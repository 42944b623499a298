/*
 * Stores and reads ReadingMark objects in two SQLite tables with identical columns: the marks
 * table and t_reading_traces. open() must be called before any other method, because every query
 * and write goes through the database field it sets. Reads map rows by position through allColumns
 * and cursorToReadingMark. The list getters also delete epub entries that have no currentUrl, once
 * their cursor is closed. Inserts and updates go through insertMark and updateMark, where a type
 * string picks the table; the public mark and trace methods are thin wrappers over those two.
 */
package dranerel.plandroid.db.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import dranerel.plandroid.db.dataIO.MainDatabaseHelper;
import dranerel.plandroid.features.bookmarks.ReadingMark;

public class ReadingMarksDataSource {

	/**
	 * Marks live in this table; traces use the literal "t_reading_traces" everywhere, with the
	 * same columns and the same row mapping.
	 */
	private static final String TABLE_READING_MARK = "t_reading_mark";

	// Database fields
	private SQLiteDatabase database;
	/**
	 * Created in the constructor; only open() gets a database from it, and close() closes it.
	 */
	private final MainDatabaseHelper dbHelper;
	private final String TAG = ReadingMarksDataSource.class.getSimpleName();
	/**
	 * Order matters: cursorToReadingMark reads by position, so index 0 is id and 14 is
	 * creationDate. A column added here must go in at the same position there, and also in
	 * insertMark and updateMark.
	 */
	private final String[] allColumns = { "id", "activityCode", "title",
			"bookGroupType", "pubFileType", "plarSubFileType", "plarYear",
			"releaseIndex", "currentUrl", "nx", "pubFilePath", "externalUri",
			"chapterIndex", "percentProgression", "creationDate" };

	/**
	 * Only builds the helper; no database is opened until open() is called.
	 */
	public ReadingMarksDataSource(Context context) {
		dbHelper = new MainDatabaseHelper(context);
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Must run before any other method, since every query and write uses the database field, which
	 * stays null until this call.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Reads the row the cursor points at, so callers must first move it onto a row. Returns null
	 * only when the whole result set is empty, which is how the single-row getters report a
	 * missing id.
	 */
	private ReadingMark cursorToReadingMark(Cursor cursor) {
		if (cursor.getCount() == 0) {
			return null;
		} else {
			ReadingMark readingMark = new ReadingMark();

			readingMark.setId(cursor.getLong(0));
			readingMark.setActivityCode(cursor.getString(1));
			readingMark.setTitle(cursor.getString(2));
			readingMark.setBookGroupType(cursor.getString(3));
			readingMark.setPubFileType(cursor.getString(4));
			readingMark.setPlarSubFileType(cursor.getString(5));
			readingMark.setPlarYear(cursor.getString(6));
			readingMark.setReleaseIndex(cursor.getInt(7));
			readingMark.setCurrentUrl(cursor.getString(8));
			readingMark.setNx(cursor.getInt(9));
			readingMark.setPubFilePath(cursor.getString(10));
			readingMark.setPubExternalUri(cursor.getString(11));
			readingMark.setChapterIndex(cursor.getInt(12));
			readingMark.setPercentProgression(cursor.getFloat(13));
			readingMark.setCreationDate(cursor.getLong(14));

			return readingMark;
		}
	}

	/**
	 * Deletes by id alone and ignores the other fields. Returns the number of rows removed, which
	 * is 0 when no mark has that id.
	 */
	public int deleteMark(ReadingMark readingMark) {
		long id = readingMark.getId();
		return database.delete(TABLE_READING_MARK, "id = " + id, null);
	}

	/**
	 * Trace counterpart of deleteMark; the id is looked up only in the traces table.
	 */
	public int deleteTrace(ReadingMark readingTrace) {
		long id = readingTrace.getId();
		return database.delete("t_reading_traces", "id = " + id, null);
	}

	/**
	 * Returns a newest-first list of at most 50 marks. An epub mark with no currentUrl is not
	 * returned but queued for deletion. The cap is tested only for rows that would be kept, so
	 * such rows keep being queued until the first keepable row after 50 stops the loop. Example:
	 * 50 valid rows, then an epub row with no URL, then a valid row. The 51st row is queued, the
	 * 52nd breaks the loop, and rows after it are neither returned nor pruned.
	 */
	public ArrayList<ReadingMark> getAllRecentReadingMarks() {
		int threshold = 50;
		ArrayList<ReadingMark> readingMarks = new ArrayList<ReadingMark>();
		ArrayList<ReadingMark> marksToDelete = new ArrayList<ReadingMark>();

		Cursor cursor = database.query(TABLE_READING_MARK, allColumns, null,
				null, null, null, "creationDate DESC");

		// On an empty table moveToFirst fails and isAfterLast is already true, so the loop body
		// never runs and cursorToReadingMark never returns null here.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ReadingMark readingMark = cursorToReadingMark(cursor);
			if ("epub".equals(readingMark.getPubFileType())
					&& readingMark.getCurrentUrl() == null) {
				marksToDelete.add(readingMark);
			} else {
				if (readingMarks.size() >= threshold) {
					break;
				}
				readingMarks.add(readingMark);
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		// Deleting waits until the cursor is closed, so the rows are not changed while they are
		// being walked.
		if (!marksToDelete.isEmpty()) {
			for (ReadingMark readingMark : marksToDelete) {
				deleteMark(readingMark);
			}
		}
		return readingMarks;
	}

	/**
	 * Get all the readingMarks that are saved in the database.
	 * 
	 * @return ArrayList<ReadingMark> : all the saved readingMarks
	 */
	public ArrayList<ReadingMark> getAllReadingMarks() {
		// There is no cap here, unlike getAllRecentReadingMarks, so every epub mark that lacks a
		// currentUrl is pruned.
		ArrayList<ReadingMark> readingMarks = new ArrayList<ReadingMark>();
		ArrayList<ReadingMark> marksToDelete = new ArrayList<ReadingMark>();

		Cursor cursor = database.query(TABLE_READING_MARK, allColumns, null,
				null, null, null, "creationDate DESC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ReadingMark readingMark = cursorToReadingMark(cursor);
			if ("epub".equals(readingMark.getPubFileType())
					&& readingMark.getCurrentUrl() == null) {
				marksToDelete.add(readingMark);
			} else {
				readingMarks.add(readingMark);
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		if (!marksToDelete.isEmpty()) {
			for (ReadingMark readingMark : marksToDelete) {
				deleteMark(readingMark);
			}
		}
		return readingMarks;
	}

	/**
	 * Unbounded trace counterpart of getAllReadingMarks: same pruning, but stale rows are removed
	 * from the traces table through deleteTrace.
	 */
	public ArrayList<ReadingMark> getAllReadingTraces() {
		ArrayList<ReadingMark> readingMarks = new ArrayList<ReadingMark>();
		ArrayList<ReadingMark> marksToDelete = new ArrayList<ReadingMark>();

		Cursor cursor = database.query("t_reading_traces", allColumns, null,
				null, null, null, "creationDate DESC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ReadingMark readingTrace = cursorToReadingMark(cursor);
			if ("epub".equals(readingTrace.getPubFileType())
					&& readingTrace.getCurrentUrl() == null) {
				marksToDelete.add(readingTrace);
			} else {
				readingMarks.add(readingTrace);
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		if (!marksToDelete.isEmpty()) {
			for (ReadingMark readingMark : marksToDelete) {
				deleteTrace(readingMark);
			}
		}
		return readingMarks;
	}

	/**
	 * Get the last readingTraces saved in the database.
	 * 
	 * @return ArrayList<ReadingMark> : the latest saved readingTraces
	 */
	public ArrayList<ReadingMark> getAllRecentReadingTraces() {
		// Same cap of 50 and same break rule as getAllRecentReadingMarks, applied to traces.
		int threshold = 50;
		ArrayList<ReadingMark> readingMarks = new ArrayList<ReadingMark>();
		ArrayList<ReadingMark> marksToDelete = new ArrayList<ReadingMark>();

		Cursor cursor = database.query("t_reading_traces", allColumns, null,
				null, null, null, "creationDate DESC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ReadingMark readingTrace = cursorToReadingMark(cursor);
			if ("epub".equals(readingTrace.getPubFileType())
					&& readingTrace.getCurrentUrl() == null) {
				marksToDelete.add(readingTrace);
			} else {
				if (readingMarks.size() >= threshold) {
					break;
				}
				readingMarks.add(readingTrace);
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		if (!marksToDelete.isEmpty()) {
			for (ReadingMark readingMark : marksToDelete) {
				deleteTrace(readingMark);
			}
		}
		return readingMarks;
	}
	
	/**
	 * A null or empty path does nothing. Otherwise each trace whose pubFilePath equals the path
	 * exactly is deleted by its id, one at a time, as the cursor walks the matches.
	 */
	public void deleteReadingTracesByBookFilePath(String absoluteBookFilePath) {
		if (absoluteBookFilePath != null && !"".equals(absoluteBookFilePath)) {
			Cursor cursor = database.query("t_reading_traces", allColumns,
					"pubFilePath = ?", new String[] { absoluteBookFilePath },
					null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ReadingMark readingTrace = cursorToReadingMark(cursor);
				deleteTrace(readingTrace);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		}

	}
	
	/**
	 * Only externalUri is compared, so a trace that matches by file path alone is left in place.
	 */
	public void deleteReadingTracesByDocumentUri(String documentUri) {
		if (documentUri != null && !"".equals(documentUri)) {
			Cursor cursor = database.query(
					"t_reading_traces",
					allColumns,
					 "externalUri = ?", new String[]{ documentUri },
					null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ReadingMark readingTrace = cursorToReadingMark(cursor);
				deleteTrace(readingTrace);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		}

	}
	
	/**
	 * Mark counterpart of deleteReadingTracesByBookFilePath; it deletes from the marks table
	 * through deleteMark.
	 */
	public void deleteReadingMarksByBookFilePath(String absoluteBookFilePath) {
		if (absoluteBookFilePath != null && !"".equals(absoluteBookFilePath)) {
			Cursor cursor = database.query(TABLE_READING_MARK, allColumns,
					"pubFilePath = ?", new String[] { absoluteBookFilePath },
					null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ReadingMark readingMark = cursorToReadingMark(cursor);
				deleteMark(readingMark);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		}

	}
	
	/**
	 * Mark counterpart of deleteReadingTracesByDocumentUri; null or empty input does nothing.
	 */
	public void deleteReadingMarksByDocumentUri(String documentUri) {
		if (documentUri != null && !"".equals(documentUri)) {
			Cursor cursor = database.query(
					TABLE_READING_MARK,
					allColumns,
					 "externalUri = ?", new String[]{ documentUri },
					null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ReadingMark readingMark = cursorToReadingMark(cursor);
				deleteMark(readingMark);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		}

	}

	/**
	 * Get the readingMark with a specific id
	 * 
	 * @param iReadingMark
	 * @return
	 */
	public ReadingMark getReadingMark(int iReadingMark) {
		// The int id is appended to the where clause as text, so 7 gives "id = 7". With no such
		// row the cursor is empty and cursorToReadingMark returns null.
		Cursor cursor = database.query(TABLE_READING_MARK, allColumns, "id = "
				+ iReadingMark, null, null, null, null);

		cursor.moveToFirst();
		ReadingMark readingMark = cursorToReadingMark(cursor);
		cursor.close();
		return readingMark;
	}

	/**
	 * Trace counterpart of getReadingMark; returns null when the id is not in the traces table.
	 */
	public ReadingMark getReadingTrace(int iReadingMark) {
		Cursor cursor = database.query("t_reading_traces", allColumns, "id = "
				+ iReadingMark, null, null, null, null);

		cursor.moveToFirst();
		ReadingMark readingTrace = cursorToReadingMark(cursor);
		cursor.close();
		return readingTrace;
	}
	
	/**
	 * Get the readingTrace with a specific absolute book file path
	 * 
	 * @param absoluteBookFilePath
	 * @return
	 */
	public ReadingMark getReadingTraceForBookFilePath(String absoluteBookFilePath) {
		// Several traces can share a path. Sorting by creationDate descending puts the newest
		// first, and only that one is returned. The count check returns null without mapping when
		// nothing matches.
		Cursor cursor = database.query("t_reading_traces", allColumns,
				"pubFilePath = ?", new String[] { absoluteBookFilePath }, null, null,
				"creationDate" + " DESC");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			ReadingMark readingTrace = cursorToReadingMark(cursor);

			cursor.close();
			return readingTrace;
		} else {
			cursor.close();
			return null;
		}
	}
	
	/**
	 * Get the readingTrace with a specific document uri
	 * 
	 * @param documentUri
	 * @return
	 */
	public ReadingMark getReadingTraceForDocumentUri(String documentUri) {
		// Same newest-first selection as the path lookup, keyed on externalUri instead of
		// pubFilePath.
		Cursor cursor = database.query("t_reading_traces", allColumns,
				"externalUri = ?", new String[] { documentUri }, null, null,
				"creationDate" + " DESC");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			ReadingMark readingTrace = cursorToReadingMark(cursor);

			cursor.close();
			return readingTrace;
		} else {
			cursor.close();
			return null;
		}
	}

	/**
	 * Get the readingMark with a specific absolute book file path
	 * 
	 * @param absoluteBookFilePath
	 * @return
	 */
	public ReadingMark getReadingMarkForBookFilePath(String absoluteBookFilePath) {
		// Returns the newest mark for the path, or null. Several marks may exist for one file; the
		// older ones are ignored.
		Cursor cursor = database.query(TABLE_READING_MARK, allColumns,
				"pubFilePath = ?", new String[] { absoluteBookFilePath }, null, null,
				"creationDate" + " DESC");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			ReadingMark readingMark = cursorToReadingMark(cursor);

			cursor.close();
			return readingMark;
		} else {
			cursor.close();
			return null;
		}
	}

	/**
	 * Insert a readingMark into database
	 * 
	 * @param newReadingMark
	 * @return long
	 */
	private long insertMark(ReadingMark newReadingMark, String type, boolean importInsert) {
		// Shared by both insert overload pairs. Type "trace" targets the traces table and any
		// other string targets the marks table. Returns the new row id from SQLiteDatabase.insert,
		// or -1 when the insert fails.
		ContentValues values = new ContentValues();
		// Only an import supplies the id, so an imported row keeps its own id; otherwise id is
		// left out and the database assigns one.
		if (importInsert) {
			values.put("id", (int) newReadingMark.getId());
		}
		
		values.put("activityCode", newReadingMark.getActivityCode());
		values.put("title", newReadingMark.getTitle());
		values.put("bookGroupType", newReadingMark.getBookGroupType());
		values.put("pubFileType", newReadingMark.getPubFileType());
		values.put("plarSubFileType", newReadingMark.getPlarSubFileType());
		values.put("plarYear", newReadingMark.getPlarYear());
		values.put("releaseIndex", newReadingMark.getReleaseIndex());
		values.put("currentUrl", newReadingMark.getCurrentUrl());
		values.put("nx", newReadingMark.getNx());
		values.put("pubFilePath", newReadingMark.getPubFilePath());
		values.put("externalUri", newReadingMark.getPubExternalUri());
		values.put("chapterIndex", newReadingMark.getChapterIndex());
		values.put("percentProgression",
				newReadingMark.getPercentProgression());
		values.put("creationDate", newReadingMark.getCreationDate());

		if ("trace".equals(type)) {
			return database.insert("t_reading_traces", null, values);
		} else {
			return database.insert(TABLE_READING_MARK, null, values);
		}
	}

	/**
	 * Normal insert: the database chooses the id.
	 */
	public long insertReadingMark(ReadingMark newReadingMark) {
		return insertMark(newReadingMark, "mark", false);
	}
	
	/**
	 * With importMark true, the id carried by the ReadingMark is written as well.
	 */
	public long insertReadingMark(ReadingMark newReadingMark, boolean importMark) {
		return insertMark(newReadingMark, "mark", importMark);
	}

	/**
	 * Normal trace insert: the database chooses the id.
	 */
	public long insertReadingTrace(ReadingMark newReadingMark) {
		return insertMark(newReadingMark, "trace", false);
	}
	
	/**
	 * With importTrace true, the trace keeps its own id.
	 */
	public long insertReadingTrace(ReadingMark newReadingMark, boolean importTrace) {
		return insertMark(newReadingMark, "trace", importTrace);
	}

	/**
	 * Rewrites every column except id, so the row keeps idMark even if newReadingMark carries
	 * another id. Returns the number of rows changed, 0 when idMark is absent. Type "trace"
	 * selects the traces table; any other value selects the marks table.
	 */
	private int updateMark(long idMark, ReadingMark newReadingMark, String type) {
		ContentValues values = new ContentValues();
		values.put("activityCode", newReadingMark.getActivityCode());
		values.put("title", newReadingMark.getTitle());
		values.put("bookGroupType", newReadingMark.getBookGroupType());
		values.put("pubFileType", newReadingMark.getPubFileType());
		values.put("plarSubFileType", newReadingMark.getPlarSubFileType());
		values.put("plarYear", newReadingMark.getPlarYear());
		values.put("releaseIndex", newReadingMark.getReleaseIndex());
		values.put("currentUrl", newReadingMark.getCurrentUrl());
		values.put("nx", newReadingMark.getNx());
		values.put("pubFilePath", newReadingMark.getPubFilePath());
		values.put("externalUri", newReadingMark.getPubExternalUri());
		values.put("chapterIndex", newReadingMark.getChapterIndex());
		float pct = newReadingMark.getPercentProgression();
		// NaN or infinite progress is stored as 0; for example, a progression computed as 0f/0f is
		// saved as 0.
		if (Float.isNaN(pct) || Float.isInfinite(pct)) {
			pct = 0f;
		}
		values.put("percentProgression", pct);
		values.put("creationDate", newReadingMark.getCreationDate());

		if (type.equals("trace")) {
			return database.update("t_reading_traces", values, "id = " + idMark,
					null);
		} else {
			return database.update(TABLE_READING_MARK, values, "id = " + idMark, null);
		}
	}

	/**
	 * Updates the mark row with this id in the marks table.
	 */
	public int updateReadingMark(long idReadingMark, ReadingMark newReadingMark) {
		return updateMark(idReadingMark, newReadingMark, "mark");
	}

	/**
	 * Updates the trace row with this id in the traces table.
	 */
	public int updateReadingTrace(long idReadingTrace, ReadingMark newReadingTrace) {
		return updateMark(idReadingTrace, newReadingTrace, "trace");
	}
}
