/*
 * Creates and versions a separate database holding one FTS3 full-text virtual table of chapter
 * text, with language, file and book columns stored beside it. onCreate builds the virtual table
 * and removes a table named t_bible_fts if one is present. onUpgrade drops the FTS table and
 * reruns onCreate, so every indexed row is lost on a version change.
 */
package dranerel.plandroid.db.dataIO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dranerel.plandroid.PlaLogger;

public class SearchableDbOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = SearchableDbOpenHelper.class
			.getSimpleName();

	private static final String DATABASE_NAME = "searchable_data.db";
	/**
	 * Raising this number triggers onUpgrade, which empties the search index.
	 */
	private static final int DATABASE_VERSION = 3;

	public static final String TABLE_BIBLE_FTS = "t_epub_bible_fts";

	/**
	 * rowid is the implicit key of every FTS3 table, which is why the CREATE statement declares no
	 * id column.
	 */
	public static final String COLUMN_ID = "rowid";
	public static final String COLUMN_CHAPTER_EPUB_PAGE = "epubPage";
	public static final String COLUMN_CHAPTER_NUMBER = "chapterNumber";
	public static final String COLUMN_CHAPTER_CONTENT = "content";
	/**
	 * A second text column beside content, so a MATCH can target either column.
	 */
	public static final String COLUMN_NORMALIZED_CHAPTER_CONTENT = "asciiContent";
	public static final String COLUMN_BIBLE_BOOK = "bibleBook";
	public static final String COLUMN_BIBLE_BOOK_NUMBER = "bibleBookNumber";
	public static final String COLUMN_BIBLE_LANG = "language";
	public static final String COLUMN_BIBLE_FNAME = "fileName";
	public static final String COLUMN_BIBLE_LANG_FNAME_BNUMB = "bLangfNamebNumb"; // --
																					// LangHolder
																					// <==>
																					// fNameHolder
																					// <==>
																					// bNumber
																					// <==>

	private static final String CREATE_TABLE_BIBLE_FTS = "CREATE VIRTUAL TABLE "
			+ "["
			+ TABLE_BIBLE_FTS
			+ "] "
			+ "USING FTS3 ("
			+ COLUMN_BIBLE_LANG_FNAME_BNUMB
			+ " TEXT, "
			+ COLUMN_BIBLE_FNAME
			+ " TEXT, "
			+ COLUMN_BIBLE_LANG
			+ " TEXT, "
			+ COLUMN_BIBLE_BOOK
			+ " TEXT, "
			+ COLUMN_BIBLE_BOOK_NUMBER
			+ " TEXT, "
			+ COLUMN_CHAPTER_NUMBER
			+ " TEXT, "
			+ COLUMN_CHAPTER_EPUB_PAGE
			+ " TEXT, "
			+ COLUMN_CHAPTER_CONTENT
			+ " TEXT, "
			+ COLUMN_NORMALIZED_CHAPTER_CONTENT + " TEXT" + ");";

	public SearchableDbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "Creating database "
				+ DATABASE_NAME);
		database.execSQL(CREATE_TABLE_BIBLE_FTS);
		// ----------------------------------------------------------
		// drop the old table
		database.execSQL("DROP TABLE IF EXISTS t_bible_fts;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		PlaLogger.appendLog(TAG, "<p class='warningMsg'>",
				"Upgrading database " + DATABASE_NAME + " from version "
						+ oldVersion + " to " + newVersion);

		// SQLiteOpenHelper calls onUpgrade only when the stored version is below DATABASE_VERSION,
		// so on that path this branch always runs.
		if (oldVersion < newVersion) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_BIBLE_FTS + ";");
			PlaLogger.appendLog(TAG, "<p class='warningMsg'>",
					"All old data has been deleted");
			// onCreate recreates the FTS table and also drops t_bible_fts, so that table is
			// removed on upgrade as well.
			onCreate(database);
		}
	}
}
