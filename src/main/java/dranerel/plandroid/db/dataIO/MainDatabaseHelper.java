/*
 * Defines the SQLite schema for reading marks, reading traces, bible references, epub highlights,
 * epub notes and shortcuts, and opens it through SQLiteOpenHelper at version 8. When no database
 * file exists the framework calls onCreate, and when the stored version is lower it calls
 * onUpgrade. onUpgrade picks an entry point by the old version and then runs a chain of
 * doV*To8Updates methods, each applying its own changes and calling the next, ending in
 * doV8Updates. Below version 3 the four older tables are dropped and rebuilt, so their rows are
 * lost. The V6 step also fills a new book-path column by reading every highlight row and resolving
 * its HTML path through LoadHelper.
 */
package dranerel.plandroid.db.dataIO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.HashMap;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;

/** Class for storing and accessing data from a SQLite Database
 *
 */
public class MainDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper opens the file by this name, so a different name would open a separate,
	 * empty database and leave the existing rows in the old file.
	 */
	public static final String DATABASE_NAME = "pla_data.db";
	/**
	 * When this is higher than the version stored in the file, onUpgrade runs with the stored
	 * value as oldVersion. onUpgrade has branches only for old versions below 3 and for 3 through
	 * 7, so raising this number needs a matching branch and step.
	 */
	public static final int DATABASE_VERSION = 8;

	//Tables Names
	public static final String TABLE_READING_MARK = "t_reading_mark";
	/**
	 * Reading marks, reading traces and shortcuts are built from the same set of column constants,
	 * so a column change in one create string usually has to be repeated in the other two.
	 */
	public static final String TABLE_READING_TRACE = "t_reading_traces";
	public static final String TABLE_BIBLE_REFS = "t_bible_reference";
	public static final String TABLE_TEXT_HIGLIGHTS = "t_text_highlights";
	public static final String TABLE_EPUB_HIGLIGHTS = "t_epub_highlights";
	public static final String TABLE_EPUB_NOTES = "t_epub_notes";
	public static final String TABLE_SHORTCUTS = "t_shortcuts";
	
	
	//Columns Names
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_ACTIVITY_CODE = "activityCode";
	public static final String COLUMN_BOOKGROUP_TYPE = "bookGroupType";
	public static final String COLUMN_PUB_FILE_TYPE = "pubFileType";
	public static final String COLUMN_PLAR_SUBFILE_TYPE = "plarSubFileType";
	public static final String COLUMN_PLAR_YEAR = "plarYear";
	public static final String COLUMN_RELEASE_INDEX = "releaseIndex";
	public static final String COLUMN_CURRENT_URL = "currentUrl";
	public static final String COLUMN_EPUB_NX= "nx";
	public static final String COLUMN_FILEPATH = "pubFilePath";
	public static final String COLUMN_CHAPTER_INDEX = "chapterIndex";
	public static final String COLUMN_PER_PROGRESSION = "percentProgression";
	public static final String COLUMN_CREATION_DATE = "creationDate";
	public static final String COLUMN_REF_BIBLE_BOOK = "bibleBook";
	public static final String COLUMN_REF_START_CHAPTER = "refStartChapter";
	public static final String COLUMN_REF_START_VERSES_LIST = "refStartVersesList";
	public static final String COLUMN_REF_END_CHAPTER = "refEndChapter";
	public static final String COLUMN_REF_END_VERSES_LIST = "refEndVersesList";
	public static final String COLUMN_IS_FULLCHAPTER_REF = "isFullChapterRef";
	public static final String COLUMN_IS_MULTICHAPTERS_REF = "isMultiChaptersRef";
	public static final String COLUMN_CURRENT_HTML_FILEPATH= "curr_html_filepath";
	public static final String COLUMN_SERIALIZED_HIGHLIGHTS= "serializedHighlights";
	public static final String COLUMN_GLOBALHL_ID= "gobalhl_id";
	public static final String COLUMN_HL_ID= "hl_id";
	public static final String COLUMN_NOTE_TEXT= "notetext";
	public static final String COLUMN_HIGHLIGHTED_EBOOK_PATH= "epubBookFilePath";
	public static final String COLUMN_HIGHLIGHTED_EBOOK_ID= "epubBookFileId";
	public static final String COLUMN_EXTERNAL_URI = "externalUri";
	
	/*** CREATE QUERIES **/
	private static final String CREATE_TABLE_RM = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_READING_MARK + " ("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_TITLE + " TEXT NOT NULL, "
			+ COLUMN_ACTIVITY_CODE + " TEXT NOT NULL, "
			+ COLUMN_BOOKGROUP_TYPE + " TEXT NULL, "
			+ COLUMN_PUB_FILE_TYPE + " TEXT NOT NULL, "
			+ COLUMN_PLAR_SUBFILE_TYPE + " TEXT NULL, "
			+ COLUMN_PLAR_YEAR + " TEXT NULL, "
			+ COLUMN_RELEASE_INDEX + " INTEGER NULL, "
			+ COLUMN_CURRENT_URL + " TEXT NULL, "
			+ COLUMN_EPUB_NX + " INTEGER NULL, "
			+ COLUMN_FILEPATH + " TEXT NOT NULL, "
			+ COLUMN_EXTERNAL_URI + " TEXT NULL, "
			+ COLUMN_CHAPTER_INDEX + " INTEGER NULL, "
			+ COLUMN_PER_PROGRESSION + " REAL NOT NULL, "
			+ COLUMN_CREATION_DATE+ " INTEGER NOT NULL"
			+ ");";
	
	
	/**
	 * Same columns and constraints as the reading mark table, differing only in the table name.
	 */
	private static final String CREATE_TABLE_RT = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_READING_TRACE + " ("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_TITLE + " TEXT NOT NULL, "
			+ COLUMN_ACTIVITY_CODE + " TEXT NOT NULL, "
			+ COLUMN_BOOKGROUP_TYPE + " TEXT NULL, "
			+ COLUMN_PUB_FILE_TYPE + " TEXT NOT NULL, "
			+ COLUMN_PLAR_SUBFILE_TYPE + " TEXT NULL, "
			+ COLUMN_PLAR_YEAR + " TEXT NULL, "
			+ COLUMN_RELEASE_INDEX + " INTEGER NULL, "
			+ COLUMN_CURRENT_URL + " TEXT NULL, "
			+ COLUMN_EPUB_NX + " INTEGER NULL, "
			+ COLUMN_FILEPATH + " TEXT NOT NULL, "
			+ COLUMN_EXTERNAL_URI + " TEXT NULL, "
			+ COLUMN_CHAPTER_INDEX + " INTEGER NULL, "
			+ COLUMN_PER_PROGRESSION + " REAL NOT NULL, "
			+ COLUMN_CREATION_DATE+ " INTEGER NOT NULL"
			+ ");";
	

	/**
	 * SQLite has no boolean type, so the full-chapter and multi-chapter flags are stored as
	 * INTEGER, while verse lists are kept as TEXT.
	 */
	private static final String CREATE_TABLE_BR = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_BIBLE_REFS + " ("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_REF_BIBLE_BOOK + " INTEGER NOT NULL, "
			+ COLUMN_REF_START_CHAPTER + " INTEGER NOT NULL, "
			+ COLUMN_REF_START_VERSES_LIST + " TEXT NULL, "
			+ COLUMN_REF_END_CHAPTER + " INTEGER NULL, "
			+ COLUMN_REF_END_VERSES_LIST + " TEXT NULL, "
			+ COLUMN_IS_FULLCHAPTER_REF + " INTEGER NOT NULL, "
			+ COLUMN_IS_MULTICHAPTERS_REF + " INTEGER NOT NULL, "
			+ COLUMN_CREATION_DATE+ " INTEGER NOT NULL"
			+ ");";
	

	/**
	 * The book path and book id columns are nullable because the upgrade path adds them with ALTER
	 * TABLE to rows that already exist, and SQLite's ADD COLUMN cannot add a NOT NULL column
	 * without a default.
	 */
	private static final String CREATE_TABLE_EPUBHL = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_EPUB_HIGLIGHTS + " ("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_CURRENT_HTML_FILEPATH + " TEXT NOT NULL, "
			+ COLUMN_SERIALIZED_HIGHLIGHTS + " TEXT NOT NULL, "
			+ COLUMN_CREATION_DATE+ " INTEGER NOT NULL, "
			+ COLUMN_HIGHLIGHTED_EBOOK_PATH +" TEXT NULL, "
			+ COLUMN_HIGHLIGHTED_EBOOK_ID +" TEXT NULL"
			+ ");";

	//TODO make sure creation is OK
	private static final String CREATE_TABLE_EPUBNOTES = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_EPUB_NOTES + " ("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_GLOBALHL_ID + " INTEGER NOT NULL, "
			+ COLUMN_HL_ID+ " INTEGER NOT NULL, "
			+ COLUMN_NOTE_TEXT +" TEXT NULL"
			+ ");";

	//TODO make sure creation is OK
	private static final String CREATE_TABLE_SHORTCUTS = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_SHORTCUTS + " ("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_TITLE + " TEXT NOT NULL, "
			+ COLUMN_ACTIVITY_CODE + " TEXT NOT NULL, "
			+ COLUMN_BOOKGROUP_TYPE + " TEXT NULL, "
			+ COLUMN_PUB_FILE_TYPE + " TEXT NOT NULL, "
			+ COLUMN_PLAR_SUBFILE_TYPE + " TEXT NULL, "
			+ COLUMN_PLAR_YEAR + " TEXT NULL, "
			+ COLUMN_RELEASE_INDEX + " INTEGER NULL, "
			+ COLUMN_CURRENT_URL + " TEXT NULL, "
			+ COLUMN_EPUB_NX + " INTEGER NULL, "
			+ COLUMN_FILEPATH + " TEXT NOT NULL, "
			+ COLUMN_EXTERNAL_URI + " TEXT NULL, "
			+ COLUMN_CHAPTER_INDEX + " INTEGER NULL, "
			+ COLUMN_PER_PROGRESSION + " REAL NOT NULL, "
			+ COLUMN_CREATION_DATE+ " INTEGER NOT NULL"
			+ ");";
	
	//Alter table query used for Upgrade
	private static final String ALTER_TABLE_RM93 = "ALTER TABLE "+TABLE_READING_MARK+" ADD COLUMN "+COLUMN_EXTERNAL_URI+" TEXT NULL";
	/**
	 * These columns also appear in the create strings, and SQLite rejects ADD COLUMN for a column
	 * that already exists. Each ALTER must therefore run only on tables created before the column
	 * was introduced, which the upgrade chain's order guarantees.
	 */
	private static final String ALTER_TABLE_RT93 = "ALTER TABLE "+TABLE_READING_TRACE+" ADD COLUMN "+COLUMN_EXTERNAL_URI+" TEXT NULL";
	private static final String ALTER_TABLE_HIGHLIGHTS = "ALTER TABLE "+TABLE_EPUB_HIGLIGHTS+" ADD COLUMN "+COLUMN_HIGHLIGHTED_EBOOK_PATH+" TEXT NULL";
	private static final String ALTER_TABLE_HIGHLIGHTS93 = "ALTER TABLE "+TABLE_EPUB_HIGLIGHTS+" ADD COLUMN "+COLUMN_HIGHLIGHTED_EBOOK_ID+" TEXT NULL";
	private static final String ALTER_TABLE_SHORCUTS = "ALTER TABLE "+TABLE_SHORTCUTS+" ADD COLUMN "+COLUMN_EXTERNAL_URI+" TEXT NULL";
	
	/**
	 * Log tag used by onCreate and onUpgrade.
	 */
	private static final String TAG = MainDatabaseHelper.class.getSimpleName();

	
	/**Constructor that referenced the Database's name and version number for upgrading purposes
	 * 
	 * @param context activity context must be set here
	 */
	public MainDatabaseHelper(Context context) {
		// A null cursor factory makes the helper use the default cursors. The version passed here
		// is what the framework compares with the stored version to decide between onCreate and
		// onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs once, when the database file is first created, and creates all six tables in their
	 * current version 8 layout.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		
		database.execSQL(CREATE_TABLE_RM);
		database.execSQL(CREATE_TABLE_RT);
		database.execSQL(CREATE_TABLE_BR);
		database.execSQL(CREATE_TABLE_EPUBHL);
		database.execSQL(CREATE_TABLE_EPUBNOTES);
		database.execSQL(CREATE_TABLE_SHORTCUTS);
		// The log line carries an HTML paragraph prefix with a CSS class, as the other PlaLogger
		// calls here do.
		PlaLogger.appendLog( TAG, "<p class='warningMsg'>", "Database created, version : "+DATABASE_VERSION);
	}
	
	/**
	 * Re-runs every create statement. Because each one uses IF NOT EXISTS, existing tables and
	 * their columns are left as they are, and only missing tables are added.
	 */
	public void verifyAllTablesAreCreated(SQLiteDatabase db) {

		db.execSQL(CREATE_TABLE_RM);
		db.execSQL(CREATE_TABLE_RT);
		db.execSQL(CREATE_TABLE_BR);
		db.execSQL(CREATE_TABLE_EPUBHL);
		db.execSQL(CREATE_TABLE_EPUBNOTES);
		db.execSQL(CREATE_TABLE_SHORTCUTS);
	}


	/**
	 * From version 5, for example, doV6To8Updates is called, which in turn runs the V7 and V8
	 * steps. Each branch enters the chain at the step after the old version, so every later
	 * migration still runs once.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		PlaLogger.appendLog(TAG, "<p class='warningMsg'>",
				"Upgrading database from version "+oldVersion+" to "+newVersion);

		// The notes and shortcuts tables are not dropped. onCreate's IF NOT EXISTS statements then
		// recreate the four dropped tables empty and leave any existing notes or shortcuts tables
		// as they are.
		if(oldVersion<3){
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_READING_MARK + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_READING_TRACE + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_BIBLE_REFS + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_EPUB_HIGLIGHTS + ";");
			onCreate(db);
		}
		else if(oldVersion==3){
			// Version 3 takes the longest path: notes table, shortcuts table, highlight book path
			// and backfill, book id and external URI columns, txt cleanup, then the shortcut URI.
			doV4To8Updates(db);
		}
		else if(oldVersion==4){
			doV5To8Updates(db);
		}
		else if(oldVersion==5){
			doV6To8Updates(db);
		}
		else if(oldVersion==6){
			doV7To8Updates(db);
		}
		else if(oldVersion==7){
			doV8Updates(db);
		}
	}

	/**this is called to update DB to V4 then V8
	 * 
	 * @param db
	 */
	public void doV4To8Updates(SQLiteDatabase db) {
		// The notes table first appears at version 4, so it is created before the later steps.
		db.execSQL(CREATE_TABLE_EPUBNOTES);
		doV5To8Updates(db);
	}

	/**this is called to update DB to V5 then V8
	 * 
	 * @param db
	 */
	public void doV5To8Updates(SQLiteDatabase db) {
		// The V5 shortcuts table has no external URI column; doV8Updates adds it.
		db.execSQL(CREATE_TABLE_SHORTCUTS.replace(COLUMN_EXTERNAL_URI + " TEXT NULL, ", ""));
		doV6To8Updates(db);
	}

	/**this is called to update DB to V6 then V8
	 * 
	 * @param db
	 */
	public void doV6To8Updates(SQLiteDatabase db) {
		// The book path column must exist before populateV6NewData writes to it. Swapping these
		// two calls would make every update in the backfill fail on an unknown column.
		db.execSQL(ALTER_TABLE_HIGHLIGHTS);
		populateV6NewData(db);
		doV7To8Updates(db);
	}

	/**this is called to update DB to V7 then V8
	 * 
	 * @param db
	 */
	public void doV7To8Updates(SQLiteDatabase db) {
		// Adds the highlight book id column and the external URI columns to marks and traces, then
		// removes old txt rows before the V8 step.
		db.execSQL(ALTER_TABLE_HIGHLIGHTS93);
		db.execSQL(ALTER_TABLE_RM93);
		db.execSQL(ALTER_TABLE_RT93);
		cleanOldV6OrLessData(db);
		doV8Updates(db);
	}

	/**this is called to update DB to V8 
	 * 
	 * @param db
	 */
	public void doV8Updates(SQLiteDatabase db) {
		// Completes the shortcuts table created without a URI column in the V5 step.
		// verifyAllTablesAreCreated then adds any table still missing, using the full current
		// schema.
		db.execSQL(ALTER_TABLE_SHORCUTS);
		verifyAllTablesAreCreated(db);
	}

	/**
	 * Backfills the book path of each existing highlight row from its HTML file path and leaves
	 * the column NULL where no path is found.
	 */
	private void populateV6NewData(SQLiteDatabase db) {
		Cursor cursor;
		// These indexes follow the order of the projection array passed to the query: the id
		// first, then the HTML path.
		int idColumn=0;
		int currentHtmlColumn=1;

		HashMap<String,String>pathMap = 
				new HashMap<String,String>();

		cursor = db.query(TABLE_EPUB_HIGLIGHTS, 
				new String[]{COLUMN_ID,COLUMN_CURRENT_HTML_FILEPATH}, 
				null, null, null, 
				null, COLUMN_CURRENT_HTML_FILEPATH+" DESC");

		//Loop on the list of Highlighted articles
		cursor.moveToFirst();
		// On an empty table moveToFirst finds no row and isAfterLast is already true, so the loop
		// body never runs.
		while (!cursor.isAfterLast()) {

			int id =cursor.getInt(idColumn);
			String currentHtmlFilepath=cursor.getString(currentHtmlColumn);
			String pubFolderPath=new File(currentHtmlFilepath).getParent();
			// 1st check in the HashMap
			String highlightedBookFilepath=null; 
			if(!pathMap.isEmpty()){
				highlightedBookFilepath = pathMap.get(pubFolderPath);
			}
			// if no match in the HashMap, try to get highlightedBookFilepath
			if(highlightedBookFilepath==null){
				// If LoadHelper also returns null, the row keeps its NULL book path.
				highlightedBookFilepath = LoadHelper.getHighlightedEpubBookPath(currentHtmlFilepath);
			}

			if(highlightedBookFilepath!=null){
				ContentValues values = new ContentValues();
				values.put(COLUMN_HIGHLIGHTED_EBOOK_PATH, highlightedBookFilepath);
				// The where clause is built from the integer id, so exactly the row currently
				// under the cursor is updated.
				db.update(TABLE_EPUB_HIGLIGHTS,values ,COLUMN_ID+" = "+id, null);
			}

			cursor.moveToNext();
		}
		// The cursor is closed only after all rows have been visited and every update has been
		// issued.
		cursor.close();
	}

	/** deletes the reading traces and reading marks of old TXT files
	 * 
	 * @param db
	 */
	private void cleanOldV6OrLessData(SQLiteDatabase db){

		//delete TEXT reading traces type, this is only for old TXT files
		int delReadingTraces=db.delete(TABLE_READING_TRACE,COLUMN_PUB_FILE_TYPE+" = ?",new String[] {"txt"} );
		// The deleted row counts are logged so the effect of the cleanup can be checked after an
		// upgrade.
		PlaLogger.appendLog( MainDatabaseHelper.class.getSimpleName() , "<p class='infoMsg'>", "ReadingTraces Rows deleted:"+delReadingTraces);

		//delete TEXT reading marks type, this is only for old TXT files
		int delReadingMarks=db.delete(TABLE_READING_MARK,COLUMN_PUB_FILE_TYPE+" = ?",new String[] {"txt"} );
		PlaLogger.appendLog( MainDatabaseHelper.class.getSimpleName() , "<p class='infoMsg'>", "ReadingMarks Rows deleted:"+delReadingMarks);
	}

	//HELPER STRINGS--this static string are helper for what needs to be REALLY selected from any query.
	//Those static String are processed for Epub highlight table.
	public static final String[] allEpubHighlightsColumns = { //used by cursor to query all columns
		COLUMN_ID, COLUMN_CURRENT_HTML_FILEPATH,
		COLUMN_SERIALIZED_HIGHLIGHTS,COLUMN_CREATION_DATE,
		COLUMN_HIGHLIGHTED_EBOOK_PATH,COLUMN_HIGHLIGHTED_EBOOK_ID};

	//Those static String are processed for Epub notes table.
	public static final String allEpubNotesColumns[]={//used by cursor to query all columns
		COLUMN_ID,
		COLUMN_GLOBALHL_ID,
		COLUMN_HL_ID,
		COLUMN_NOTE_TEXT};
}
