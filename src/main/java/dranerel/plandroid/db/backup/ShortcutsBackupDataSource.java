/*
 * Reads saved shortcuts from the backup database, picking the column layout by the schema version
 * given at construction. A version above 7 uses a 15-column layout that includes externalUri, and
 * 7 or below uses a 14-column layout without it. Callers call open() before getAllShortcuts() and
 * close() afterwards.
 */
package dranerel.plandroid.db.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import dranerel.plandroid.features.Shortcut;

public class ShortcutsBackupDataSource {

	private final String TAG = dranerel.plandroid.db.backup.ShortcutsBackupDataSource.class.getSimpleName();

	/**
	 * Older layout: the same names as allColumns minus externalUri, so every index from
	 * chapterIndex on is one lower. cursorV7OrLessToShortcut relies on these positions.
	 */
	private final String[] allV7OrLessColumns = {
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
			"chapterIndex",			// 11
			"percentProgression",	// 12
			"creationDate"			// 13
	};

	/**
	 * Newer layout read by cursorToShortcut, where index 11 is externalUri.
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

	/**
	 * Selects the layout in getAllShortcuts and is not checked against the database. A value above
	 * 7 for a backup without externalUri makes the query name a column that does not exist.
	 */
	private int backupDbVersion;

	public ShortcutsBackupDataSource(Context context, int backupDbVersion) {
		dbHelper = new MainBackupDatabaseHelper(context);
		this.backupDbVersion = backupDbVersion;
	}

	public void open() throws SQLException {
		database = dbHelper.getReadableDatabase();
	}

	private Shortcut cursorToShortcut(Cursor cursor) {
		if( cursor.getCount() == 0 ) {
			return null;
		}

		Shortcut shortcut = new Shortcut();
		shortcut.setId( cursor.getLong(0) );
		shortcut.setActivityCode( cursor.getString(1) );
		shortcut.setTitle( cursor.getString(2) );
		shortcut.setBookGroupType( cursor.getString(3) );
		shortcut.setPubFileType(cursor.getString(4));
		shortcut.setPlarSubFileType(cursor.getString(5));
		shortcut.setPlarYear( cursor.getString(6) );
		shortcut.setReleaseIndex( cursor.getInt(7) );
		shortcut.setCurrentUrl( cursor.getString(8) );
		shortcut.setNx(cursor.getInt(9));
		shortcut.setPubFilePath( cursor.getString(10) );
		shortcut.setPubExternalUri(cursor.getString(11));
		shortcut.setChapterIndex( cursor.getInt(12) );
		shortcut.setPercentProgression( cursor.getFloat(13) );
		shortcut.setCreationDate( cursor.getLong(14) );

		return shortcut;
	}

	/**
	 * Leaves the external URI unset because the older layout has no such column. It returns null
	 * only for an empty result.
	 */
	private Shortcut cursorV7OrLessToShortcut(Cursor cursor) {
		if( cursor.getCount() == 0 ) {
			return null;
		}

		Shortcut shortcut = new Shortcut();
		shortcut.setId( cursor.getLong(0) );
		shortcut.setActivityCode( cursor.getString(1) );
		shortcut.setTitle( cursor.getString(2) );
		shortcut.setBookGroupType( cursor.getString(3) );
		shortcut.setPubFileType(cursor.getString(4));
		shortcut.setPlarSubFileType(cursor.getString(5));
		shortcut.setPlarYear( cursor.getString(6) );
		shortcut.setReleaseIndex( cursor.getInt(7) );
		shortcut.setCurrentUrl( cursor.getString(8) );
		shortcut.setNx(cursor.getInt(9));
		shortcut.setPubFilePath( cursor.getString(10) );
		shortcut.setChapterIndex( cursor.getInt(11) );
		shortcut.setPercentProgression( cursor.getFloat(12) );
		shortcut.setCreationDate(cursor.getLong(13));
		return shortcut;
	}

	public ArrayList<Shortcut> getAllShortcuts() {
		ArrayList<Shortcut> shortcuts = new ArrayList<>();

		// For example, version 8 takes this branch and reads allColumns, while version 7 falls to
		// the else branch. Unlike reading marks, every row is returned, newest first, with no
		// filter or size cap.
		if( backupDbVersion > 7 ) {
			Cursor cursor = database.query(
					"t_shortcuts", allColumns, null, null,
					null, null, "creationDate DESC"
			);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Shortcut shortcut = cursorToShortcut(cursor);
				shortcuts.add( shortcut );
				cursor.moveToNext();
			}

			cursor.close();
			return shortcuts;
		} else {
			Cursor cursor = database.query(
					"t_shortcuts", allV7OrLessColumns, null, null,
					null, null, "creationDate DESC"
			);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Shortcut shortcut = cursorV7OrLessToShortcut(cursor);
				shortcuts.add( shortcut );
				cursor.moveToNext();
			}

			cursor.close();
			return shortcuts;
		}
	}

	/**
	 * After this the database field can no longer be queried until open() is called again.
	 */
	public void close() {
		dbHelper.close();
	}
}
