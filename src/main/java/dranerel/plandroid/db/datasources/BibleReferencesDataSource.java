/*
 * Stores ScriptureReferenceMark objects as rows of the t_bible_reference table and reads them
 * back. A caller builds the object with a Context, calls open() to get the writable database, uses
 * the insert, query, update and delete methods, and finally calls close(). Verse lists are written
 * as the toString() text of a list and parsed back by getVersesList. The full-chapter and
 * multi-chapter flags decide which verse and end-chapter columns are written and read. Age filters
 * turn a period label into milliseconds through parsePeriod and compare it with the current time
 * minus creationDate.
 */
package dranerel.plandroid.db.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import dranerel.plandroid.db.dataIO.MainDatabaseHelper;
import dranerel.plandroid.planavigation.ScriptureReferenceMark;

public class BibleReferencesDataSource {

	// Database fields
	private SQLiteDatabase database;
	/**
	 * Created once in the constructor; database stays null until open() asks this helper for it.
	 */
	private final MainDatabaseHelper dbHelper;
	private final String TAG = BibleReferencesDataSource.class.getSimpleName();
	
	/* 0 = id || 1 = bibleBook || 2 = refStartChapter || 3 = refStartVersesList || 4 = refEndChapter || 5 = refEndVersesList || 
	 * 6 = isFullChapterRef || 7 = isMultiChaptersRef || 8 = creationDate 
	 * 
	 * NB: creationDate will contain a plain "long" value for system's time in milliseconds (java.util.Calendar.getInstance().getTimeInMillis())
	 * 
	 * */
	private final String[] allColumns = { "id", "bibleBook", "refStartChapter", "refStartVersesList", "refEndChapter", 
			"refEndVersesList", "isFullChapterRef", "isMultiChaptersRef", "creationDate" };

	public BibleReferencesDataSource(final Context context) {

		dbHelper = new MainDatabaseHelper(context);

	}

	/**
	 * Must run before any CRUD method, since they all use database, which is null until this call.
	 */
	public void open() throws SQLException {

		database = dbHelper.getWritableDatabase();

	}
	
	/**
	 * Maps the cursor's current row to a ScriptureReferenceMark, reading columns by their position
	 * in allColumns. Returns null when the query matched no rows, and
	 * getScriptureReferenceMarkByCreationTime passes that null on to its caller.
	 */
	private ScriptureReferenceMark cursorToScriptureReference(final Cursor cursor) {

		int bibleBook = -1;
		
		if (cursor.getCount() == 0) return null;
		bibleBook = cursor.getInt(1);
		
		final ScriptureReferenceMark scriptureReferenceMark = new ScriptureReferenceMark(bibleBook);
		
		scriptureReferenceMark.setId(cursor.getInt(0));
		scriptureReferenceMark.setStartChapter(cursor.getInt(2));
		
		// The flags are set before any verse column is read because the later reads depend on
		// them; the booleans were stored as 1 or 0.
		if (cursor.getInt(6) == 1) {
			/* isFullChapterRef */
			scriptureReferenceMark.setIsFullChapterReference(true);
		}
		
		
		if (cursor.getInt(7) == 1) {
			/* isMultiChaptersRef */
			scriptureReferenceMark.setIsMultipleChaptersReference(true);
		}
		
		
		// Full-chapter references carry no verse lists, so column 3 is read only for partial
		// references.
		if (!scriptureReferenceMark.getIsFullChapterReferenced()) {
			
			scriptureReferenceMark.setVerses(getVersesList(cursor.getString(3)), "startChapter");
			
		} 
		
		// The end chapter is read only for multi-chapter references, and its verse list only when
		// the reference is also partial.
		if (scriptureReferenceMark.getIsMultipleChaptersReference()) {
			/* isMultiChaptersRef */
			scriptureReferenceMark.setEndChapter(cursor.getInt(4));
			
			if (!scriptureReferenceMark.getIsFullChapterReferenced()) scriptureReferenceMark.setVerses(getVersesList(cursor.getString(5)), "endChapter");
		}
		
		scriptureReferenceMark.setCreationDate(cursor.getLong(8));
		
		return scriptureReferenceMark;
	}
	
	/**
	 * Reverses the List.toString() text written on insert: "[3, 4, 5]" loses its brackets and
	 * splits on commas with any surrounding whitespace into "3", "4", "5". A null column gives
	 * null, while "[]" gives a list holding one empty string.
	 */
	private ArrayList<String> getVersesList(final String verses) {
		if (verses == null) return null;
		
		return new ArrayList<String>(Arrays.asList(verses.replace("[", "").replace("]", "").split("\\s*,\\s*")));
		
	}
	
	
	/**** CRUD Operations ****/
	public int deleteScriptureReference(final ScriptureReferenceMark scriptureReferenceMark) {

		final Integer id = scriptureReferenceMark.getId();
		// Deletes by the mark's id and returns the number of rows removed, 0 when no row has that
		// id.
		return database.delete("t_bible_reference", "id = " + id, null);

	}
	
	
	/**
	 * Removes rows whose age, the current time minus creationDate in milliseconds, exceeds the
	 * span from parsePeriod; for example "oneMonth" deletes rows older than 2419200000 ms.
	 */
	public int deleteOldScriptureReferences(final String oldPeriod) {
		
			
		final long todayDate = Calendar.getInstance().getTimeInMillis();
		
		final long differenceTime = parsePeriod(oldPeriod);
		
		return database.delete("t_bible_reference", todayDate+" - creationDate> " + differenceTime, null);

		
	}
	
	private long parsePeriod(String oldPeriod) {
		final long todayDate = Calendar.getInstance().getTimeInMillis();
		
		// A null label, or one matching no case such as "day", falls through the switch and keeps
		// this value.
		long differenceTime = 604800000L; //oneWeek as default parsed time;
		
		if (oldPeriod != null) { 		
			// Short and long labels share a case, so "month" and "oneMonth" give the same span.
			switch (oldPeriod) {
				case "oneWeek":
				case "week":
					differenceTime = 604800000L;
					break;
				case "oneMonth":
				case "month":
					differenceTime = 2419200000L;
					break;
				case "sixMonths":
					differenceTime = 14515200000L;
					break;
				case "oneYear":
				case "year":
					differenceTime = 29030400000L;
					break;
			}
		}
		
		return differenceTime;
	}

	//get all bible references marks 
	public ArrayList<ScriptureReferenceMark> getAllBibleReferenceMarks(final String excludeOldPeriod) {

		final ArrayList<ScriptureReferenceMark> bibleReferencesMarks = new ArrayList<>();

		final long todayDate = Calendar.getInstance().getTimeInMillis();
		final long differenceTime = parsePeriod(excludeOldPeriod);;

		// Keeps only rows younger than the period, newest first by creationDate and capped at 50.
		// The bound argument is a string, so the CAST makes the comparison numeric.
		final Cursor cursor = database.query("t_bible_reference", allColumns, todayDate+" - creationDate< CAST(? AS INTEGER)", new String[] {String.valueOf(differenceTime)}, null, null, "creationDate DESC", "50");
		cursor.moveToFirst();

		// An empty result leaves the cursor after the last row at once, so an empty list is
		// returned.
		while (!cursor.isAfterLast()) {

			final ScriptureReferenceMark scriptureReferenceMark = cursorToScriptureReference(cursor);
			bibleReferencesMarks.add(scriptureReferenceMark);

			cursor.moveToNext();

		}

		// make sure to close the cursor
		cursor.close();

		return bibleReferencesMarks;

	}
	
	//get creation times of all bible references marks 
		public ArrayList<Long> getAllBibleReferenceMarkTimes(final String excludeOldPeriod) {

			final ArrayList<Long> bibleReferencesTimeStamps = new ArrayList<>();

			final long todayDate = Calendar.getInstance().getTimeInMillis();
			final long differenceTime = parsePeriod(excludeOldPeriod);;

			// Uses the same age filter as getAllBibleReferenceMarks but returns only creationDate
			// values, ordered by id rather than by date and capped at 500.
			final Cursor cursor = database.query("t_bible_reference", new String[] {"creationDate"}, todayDate+" - creationDate< CAST(? AS INTEGER)", new String[] {String.valueOf(differenceTime)}, null, null, "id DESC", "500");
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				bibleReferencesTimeStamps.add(cursor.getLong(0));

				cursor.moveToNext();

			}

			// make sure to close the cursor
			cursor.close();

			return bibleReferencesTimeStamps;

		}
		
	
	/**
	 * Finds a mark by its exact creationDate timestamp. When several rows share it, only the first
	 * one returned is mapped, and null comes back when none match.
	 */
	public ScriptureReferenceMark getScriptureReferenceMarkByCreationTime(final long creationTime) {
		
		final Cursor cursor = database.query("t_bible_reference",
				allColumns, "creationDate = " + creationTime, null, null, null, null);
		
		cursor.moveToFirst();
		
		final ScriptureReferenceMark scriptureReferenceMark = cursorToScriptureReference(cursor);
		
		/* Close cursor */
		cursor.close();

		return scriptureReferenceMark;
		
	}

	/**
	 * Writes the flags, then only the columns they call for: the start verse list for partial
	 * references, and the end chapter for multi-chapter ones, plus the end verse list when also
	 * partial. Returns the new row id, or -1 on failure as SQLiteDatabase.insert reports.
	 */
	public long insertScriptureReferenceMark(final ScriptureReferenceMark scriptureReferenceMark) {
		
		final ContentValues values = new ContentValues();
		
		values.put("bibleBook", scriptureReferenceMark.getBibleBookNumber());
		values.put("refStartChapter", scriptureReferenceMark.getStartChapter());
		values.put("isFullChapterRef", scriptureReferenceMark.getIsFullChapterReferenced());
		values.put("isMultiChaptersRef", scriptureReferenceMark.getIsMultipleChaptersReference());
		
		if (!scriptureReferenceMark.getIsFullChapterReferenced()){
			values.put("refStartVersesList", scriptureReferenceMark.getVerses("startChapter").toString());
			if (scriptureReferenceMark.getIsMultipleChaptersReference()) {
				values.put("refEndChapter", scriptureReferenceMark.getEndChapter());
				values.put("refEndVersesList", scriptureReferenceMark.getVerses("endChapter").toString());
			}
			
		} else {
			if (scriptureReferenceMark.getIsMultipleChaptersReference()) {
				values.put("refEndChapter", scriptureReferenceMark.getEndChapter());
			}
		}
		
		values.put("creationDate", scriptureReferenceMark.getCreationDate());

		return database.insert("t_bible_reference", null, values);

	}
	
	/**
	 * Builds the same column set as insertScriptureReferenceMark, so any column the flags leave
	 * out keeps the value the row already had. Returns the number of rows changed, which is 0 if
	 * the id matches none.
	 */
	public int updateScriptureReferenceMark(final int scriptureReferenceMarkId, final ScriptureReferenceMark scriptureReferenceMark) {
		
		final ContentValues values = new ContentValues();
		
		values.put("bibleBook", scriptureReferenceMark.getBibleBookNumber());
		values.put("refStartChapter", scriptureReferenceMark.getStartChapter());
		values.put("isFullChapterRef", scriptureReferenceMark.getIsFullChapterReferenced());
		values.put("isMultiChaptersRef", scriptureReferenceMark.getIsMultipleChaptersReference());
		
		if (!scriptureReferenceMark.getIsFullChapterReferenced()) {
			values.put("refStartVersesList", scriptureReferenceMark.getVerses("startChapter").toString());
			if (scriptureReferenceMark.getIsMultipleChaptersReference()) {
				values.put("refEndChapter", scriptureReferenceMark.getEndChapter());
				values.put("refEndVersesList", scriptureReferenceMark.getVerses("endChapter").toString());
			}
		} else {
			if (scriptureReferenceMark.getIsMultipleChaptersReference()) values.put("refEndChapter", scriptureReferenceMark.getEndChapter());
		}
		
		values.put("creationDate", scriptureReferenceMark.getCreationDate());

		final int rowsAffected = database.update("t_bible_reference", values, "id = " + scriptureReferenceMarkId, null);

		return(rowsAffected);

	}

	/**
	 * Closes the helper and the database it opened; open() has to be called again before any
	 * further query.
	 */
	public void close() {

		dbHelper.close();

	}

}
