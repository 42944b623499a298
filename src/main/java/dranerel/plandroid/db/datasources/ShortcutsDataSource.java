package dranerel.plandroid.db.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import dranerel.plandroid.db.dataIO.MainDatabaseHelper;
import dranerel.plandroid.features.Shortcut;

public class ShortcutsDataSource {
	
	private final String TAG = ShortcutsDataSource.class.getSimpleName();
	
	// The database wrapper
	private SQLiteDatabase database;
	private final MainDatabaseHelper dbHelper;
	// Array of shortcut fields
	private final String[] allColumns = { 
			 
			"id",
			"activityCode",
			"title",			
			"bookGroupType",
			"pubFileType",
			"plarSubFileType",
			"plarYear",
			"releaseIndex",
			"currentUrl",
			"nx",
			"pubFilePath",
			"externalUri",
			"chapterIndex",
			"percentProgression",
			"creationDate"
	};

	public ShortcutsDataSource(Context context) {
		dbHelper = new MainDatabaseHelper(context);
	}
	
	/**
	 * Must be called before any query, insert, update or delete, since database stays null until
	 * then.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Convert the Cursor to the Shortcut object.
	 * @param cursor Data source.
	 * @return Shortcut object or null if the cursor is empty (count == 0). 
	 */
	private Shortcut cursorToShortcut(Cursor cursor) {
		
		Shortcut shortcut;
		
		if (cursor.getCount() == 0)
			shortcut = null;
		else
		{
			shortcut = new Shortcut();
			shortcut.setId(cursor.getLong(0));
		    shortcut.setActivityCode(cursor.getString(1));
		    shortcut.setTitle(cursor.getString(2));
		    shortcut.setBookGroupType(cursor.getString(3));
		    shortcut.setPubFileType(cursor.getString(4));
		    shortcut.setPlarSubFileType(cursor.getString(5));
		    shortcut.setPlarYear(cursor.getString(6));
		    shortcut.setReleaseIndex(cursor.getInt(7));
		    shortcut.setCurrentUrl(cursor.getString(8));
		    shortcut.setNx(cursor.getInt(9));
		    shortcut.setPubFilePath(cursor.getString(10));
		    shortcut.setPubExternalUri(cursor.getString(11));
		    shortcut.setChapterIndex(cursor.getInt(12));
		    shortcut.setPercentProgression(cursor.getFloat(13));
		    shortcut.setCreationDate(cursor.getLong(14));
		}
		
		return shortcut;
	}
	
	public int deleteShortcut(Shortcut shortcut) {
		long id = shortcut.getId();
		int rowAffected = database.delete("t_shortcuts", "id = " + id, null);
		return rowAffected;
	}

	/**
	 * Return shortcuts lists which match with a file path and document uri.
	 * @param  filePath String the actual file path.
	 * @param  uri String an uri path.
	 * @return {@link ArrayList<Shortcut>} shortcuts lists which match.
	 */
	public ArrayList<Shortcut> getAllShortcuts(String filePath, String uri) {
		ArrayList<Shortcut> shortcuts = new ArrayList<Shortcut>();

		// Rows come back as path matches first and then URI matches, each newest first. A row
		// matching both is added twice. Both values match as substrings, so "a.pdf" also matches
		// "data.pdf".
		Cursor cursorFile = database.query(	
				"t_shortcuts", 
				allColumns, 
				"pubFilePath LIKE ?",
				new String[] {"%" + filePath + "%"},
				null, 
				null, 
				"creationDate DESC");
		cursorFile.moveToFirst();
		while (!cursorFile.isAfterLast()) {
			shortcuts.add(cursorToShortcut(cursorFile));
			cursorFile.moveToNext();
		}
		cursorFile.close();		
		
		Cursor cursorUri = database.query(	
				"t_shortcuts", 
				allColumns, 
				"externalUri LIKE ? ESCAPE '!'",
				new String[] {"%" + uri + "%"},
				null, 
				null, 
				"creationDate DESC");
		
		cursorUri.moveToFirst();
		while (!cursorUri.isAfterLast()) {
			shortcuts.add(cursorToShortcut(cursorUri));
			cursorUri.moveToNext();
		}
		cursorUri.close();		
		return shortcuts;
	}

	public ArrayList<Shortcut> getAllShortcuts() {
		ArrayList<Shortcut> shortcuts = new ArrayList<Shortcut>();

		Cursor cursor = database.query(	
				"t_shortcuts", 
				allColumns, 
				null, 
				null, 
				null, 
				null, 
				"creationDate DESC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			shortcuts.add(cursorToShortcut(cursor));
			cursor.moveToNext();
		}

		cursor.close();		
		return shortcuts;
	}

	/**
	 * Return a shortcut by its identifier.
	 * @param shortcutId Shortcut identifier.
	 * @return {@link Shortcut} or null if none matches.
	 */
	public Shortcut getShortcut(int shortcutId) {
		// The id is bound as text. If no row has it, the cursor is empty and null is returned.
		Cursor cursor2 = database.query("t_shortcuts", 
				allColumns,  
				"id = ?", 
				new String[] { String.valueOf(shortcutId) }, 
				null, 
				null, 
				null);
		cursor2.moveToFirst();
		Shortcut shortcut = cursorToShortcut(cursor2); 
		cursor2.close();
		return shortcut;
	}
	
	/**
	 * Return the first shortcut of a pub file path.	
	 * @param filePath Pub file location.
	 * @return {@link Shortcut} shortcut related to a specified pub file path.
	 */
	public Shortcut getShortcutByFilePath(String filePath) {
		// There is no ORDER BY, so when several rows share the path, SQLite decides which one is
		// first.
		Cursor cursor = database.query("t_shortcuts", 
				allColumns, 
				"pubFilePath = ?", 
				new String[] { filePath }, 
				null, 
				null, 
				null);
		
		if (cursor != null) {
			cursor.moveToFirst();
			Shortcut s = cursorToShortcut(cursor); 
			cursor.close();
			return s;
		}
		return null;
	}
	
	/**
	 * Return the first shortcut of a document uri.	
	 * @param DocumentUri Document uri of the shortcut.
	 * @return {@link Shortcut} shortcut related to a specified doc uri.
	 */
	public Shortcut getShortcutByDocumentUri(String DocumentUri) {

		Cursor cursor = database.query("t_shortcuts",
				allColumns,
				"externalUri = ?", 
				new String[] { DocumentUri }, null, null, null);
		
		if (cursor != null) {
			cursor.moveToFirst();
			Shortcut s = cursorToShortcut(cursor); 
			cursor.close();
			return s;
		}
		return null;
	}
	
	/**
	 * Delete the shortcut related to a specific pub file path.
	 * @param filePath Pub file location.
	 */
	public void deleteShortcutByFilePath(String filePath) {
		if (filePath == null || "".equals(filePath))
			return;
		// Only the first matching row is deleted, by its id. Null or empty input returns without
		// touching the database.
		Shortcut shortcut = getShortcutByFilePath(filePath);
		if (shortcut != null)
			deleteShortcut(shortcut);
	}
	
	/**
	 * Delete the shortcut related to a specific document uri.
	 * @param documentUri Document uri of the shortcut.
	 */
	public void deleteShortcutByDocumentUri(String documentUri) {
		if (documentUri == null || "".equals(documentUri))
			return;
		Shortcut shortcut = getShortcutByDocumentUri(documentUri);
		if (shortcut != null)
			deleteShortcut(shortcut);

	}
	
	/**
	 * Add a shortcut to database
	 * @param shortcut {@link Shortcut} to insert.
	 * @param save_id Whether the shortcut's own id is stored.
	 * @return Row id of the inserted shortcut.
	 */
	public long insertShortcut(Shortcut shortcut, boolean save_id) {
		ContentValues values = new ContentValues();
		
		// The id is narrowed to int, so only ids within int range keep their value. When save_id
		// is false, id is left out of the values.
		if (save_id)
			values.put("id", (int)shortcut.getId());
		
		values.put("activityCode", shortcut.getActivityCode());
		values.put("title", shortcut.getTitle());
		values.put("bookGroupType", shortcut.getBookGroupType());
		values.put("pubFileType", shortcut.getPubFileType());
		values.put("plarSubFileType", shortcut.getPlarSubFileType());
		values.put("plarYear", shortcut.getPlarYear());
		values.put("releaseIndex", shortcut.getReleaseIndex());
		// Values are stored as given
		String currentUrl = shortcut.getCurrentUrl(); 
		// For example, "it's" is stored as "it's". Lookups by exact path compare against this
		// stored form.
		values.put("currentUrl", currentUrl);
		
		values.put("nx", shortcut.getNx());
		String pubFilePath = shortcut.getPubFilePath();
		values.put("pubFilePath", pubFilePath);
		values.put("externalUri", shortcut.getPubExternalUri());
		values.put("chapterIndex", shortcut.getChapterIndex());
		values.put("percentProgression", shortcut.getPercentProgression());
		values.put("creationDate", shortcut.getCreationDate());
		
		// Returns -1 if the row could not be inserted.
		long insertId = database.insert("t_shortcuts", null, values);
		
		return insertId;
	}
	
	public int updateShortcut(long oldId, Shortcut shortcutNew) {
		ContentValues values = new ContentValues();
		
		values.put("activityCode", shortcutNew.getActivityCode());
		values.put("title", shortcutNew.getTitle());
		values.put("bookGroupType", shortcutNew.getBookGroupType());
		values.put("pubFileType", shortcutNew.getPubFileType());
		values.put("plarSubFileType", shortcutNew.getPlarSubFileType());
		values.put("plarYear", shortcutNew.getPlarYear());
		values.put("releaseIndex", shortcutNew.getReleaseIndex());
		values.put("currentUrl", shortcutNew.getCurrentUrl());
		values.put("nx", shortcutNew.getNx());
		values.put("pubFilePath", shortcutNew.getPubFilePath());
		values.put("externalUri", shortcutNew.getPubExternalUri());
		values.put("chapterIndex", shortcutNew.getChapterIndex());
		values.put("percentProgression", shortcutNew.getPercentProgression());	
		values.put("creationDate", shortcutNew.getCreationDate());		
	
		// Every column except id is overwritten. As in insertShortcut, currentUrl and pubFilePath
		// are written as given, without doubling quotes.
		int rowAffected = database.update("t_shortcuts", values, "id = " + oldId, null);
		return rowAffected;
	}
	
	public void close() {
		dbHelper.close();
	}
}
