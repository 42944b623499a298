/*
 * Defines the schema of a local cache database and lets SQLiteOpenHelper create or rebuild it. The
 * public table and column name constants are shared with code that queries these tables. The
 * private CREATE TABLE strings are built from those same constants, so the names in queries and in
 * the schema stay in step. SQLiteOpenHelper invokes onCreate when the file does not yet exist,
 * running seven CREATE statements. onUpgrade drops the same seven tables and calls onCreate again,
 * so any version change wipes every cached row.
 */
package dranerel.plandroid.db.dataIO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dranerel.plandroid.PlaLogger;

public class MyJworgSQLiteHelper extends SQLiteOpenHelper {
    
    private static final String TAG = MyJworgSQLiteHelper.class.getSimpleName();
    
    /**
     * Name of the database file that SQLiteOpenHelper opens, or creates, in the app's private
     * databases folder.
     */
    private static final String DATABASE_NAME = "jworg_bkupdb.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which here
     * drops and recreates every table. onDowngrade is not overridden, so a value below an
     * installed version falls to the library default, which throws.
     */
    private static final int DATABASE_VERSION = 6;
    
    /**
     * Table names are public so query code can reference them. Each one must match a CREATE
     * statement below and a DROP in onUpgrade, or an upgrade leaves a stale table behind.
     */
    public static final String TABLE_DOWNLOADS = "t_downloads";
    public static final String TABLE_INSIGHT = "t_insight";
    public static final String TABLE_GLOBAL_CACHE_IDS = "t_global_cache_ids";
    public static final String TABLE_ISA5417_PUBS_PAGE_CACHE = "t_isa5417_pubs_page";
    public static final String TABLE_ISA5417_PUBS_INNER_LINKS_CACHE = "t_isa5417_pubs_inner_links";
    public static final String TABLE_PUBLICATIONS_PAGE_CACHE = "t_pubs_page";
    public static final String TABLE_PUBS_PAGE_INNER_PAGES_CACHE = "t_pubs_page_innerp";
    
    /**
     * Column names are shared across tables: id and creationDate appear in every schema, and
     * several URL columns recur, so renaming one constant changes every table that uses it.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ILETTER = "iletter";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_PAGE_URL = "page_url";
    public static final String COLUMN_CONTENT_TYPE = "type";
    public static final String COLUMN_PER_PROGRESSION = "percentProgression";
    public static final String COLUMN_HTMLTEXT = "htmltext";
    public static final String COLUMN_GCID = "gcid";
    /**
     * Stored as INTEGER in every table. The schema does not fix the unit, so writers and readers
     * must agree on it.
     */
    public static final String COLUMN_CREATION_DATE = "creationDate";
    public static final String COLUMN_LOCAl_URI = "local_uri";
    public static final String COLUMN_REMOTE_URI = "remote_uri";
    public static final String COLUMN_DOWNLOAD_REF = "download_ref";
    public static final String COLUMN_URI_HASH_ID = "hash_id";
     
    public static final String COLUMN_PUB_REF = "pub_ref";
    public static final String COLUMN_PUB_TITLE = "pub_title";
    public static final String COLUMN_PUB_CODE = "pub_code";
    public static final String COLUMN_PUBS_PAGE_URL = "pubs_page_url";
    public static final String COLUMN_PUB_ONLINE_URL = "pub_online_url";
    public static final String COLUMN_PUB_IMG_URL = "pub_img_url";
    public static final String COLUMN_PUB_LOCAL_IMG_URL = "pub_local_img_url";
    public static final String COLUMN_PUB_JSON_URL = "pub_json_url";
    public static final String COLUMN_PUB_AUDIO_JSON_URL = "pub_audio_json_url";
    /**
     * The *_EXISTS flags are INTEGER NOT NULL columns, because SQLite has no boolean type; every
     * insert must supply a value such as 0 or 1.
     */
    public static final String COLUMN_PUB_EPUB_EXISTS = "pub_epub_exists";
    public static final String COLUMN_PUB_PDF_EXISTS = "pub_pdf_exists";
    public static final String COLUMN_PUB_RTF_EXISTS = "pub_rtf_exists";
    public static final String COLUMN_PUB_BRL_EXISTS = "pub_brl_exists";
    public static final String COLUMN_PUB_MOBI_EXISTS = "pub_mobi_exists";
    public static final String COLUMN_PUB_MP3_EXISTS = "pub_mp3_exists";
    public static final String COLUMN_PUB_AAC_EXISTS = "pub_aac_exists";
    public static final String COLUMN_PUB_MP3_JSON_TEXT = "pub_mp3_json_text";
    public static final String COLUMN_PAGE_NUMBER = "page_number";
    
    public static final String COLUMN_LINK_TYPE = "link_type";
    public static final String COLUMN_LINK_SUBTITLE = "link_subtitle";
    public static final String COLUMN_LINK_URL = "link_url";
    
    
    /**
     * Each row holds required HTML text tagged with a gcid number and an optional iletter. gcid is
     * a plain INTEGER with no foreign key, so SQLite does not tie it to the cache id table.
     */
    private static final String CREATE_TABLE_INSIGHT = "CREATE TABLE " + TABLE_INSIGHT +
                                                            " ("+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                            + COLUMN_GCID + " INTEGER NOT NULL, "
                                                            + COLUMN_HTMLTEXT + " TEXT NOT NULL, "
                                                            + COLUMN_ILETTER + " TEXT NULL, "
                                                            + COLUMN_CREATION_DATE + " INTEGER NOT NULL"
                                                            + ");";
    
    /**
     * hash_id and url are required and type may be null. percentProgression is REAL, so fractional
     * values are kept. There is no UNIQUE constraint, so the same hash can be inserted twice.
     */
    private static final String CREATE_TABLE_GCIDS = "CREATE TABLE " + TABLE_GLOBAL_CACHE_IDS +
                                                            " ("+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                            + COLUMN_URI_HASH_ID + " TEXT NOT NULL, "
                                                            + COLUMN_CONTENT_TYPE + " TEXT NULL, "
                                                            + COLUMN_URL + " TEXT NOT NULL, "
                                                            + COLUMN_PER_PROGRESSION + " REAL NOT NULL, "
                                                            + COLUMN_CREATION_DATE + " INTEGER NOT NULL"
                                                            + ");";
    
    /**
     * download_ref is an INTEGER stored beside a local and a remote URI. Every column except the
     * auto id is NOT NULL and must be supplied on insert.
     */
    private static final String CREATE_TABLE_JW_DOWNLOADS = "CREATE TABLE " + TABLE_DOWNLOADS +
                                                            " ("+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                            + COLUMN_DOWNLOAD_REF + " INTEGER NOT NULL, "
                                                            + COLUMN_LOCAl_URI + " TEXT NOT NULL, "
                                                            + COLUMN_REMOTE_URI + " TEXT NOT NULL, "
                                                            + COLUMN_CREATION_DATE + " INTEGER NOT NULL"
                                                            + ");";
    
    /**
     * Same layout as the pubs page table below, but without the JSON URL, mobi, aac and online URL
     * columns, and with an added nullable mp3 JSON text column.
     */
    private static final String CREATE_TABLE_ISA5417_PUBS_PAGE_CACHE = "CREATE TABLE " + TABLE_ISA5417_PUBS_PAGE_CACHE +
                                                            " ("+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                            + COLUMN_PUBS_PAGE_URL + " TEXT NOT NULL, "
                                                            + COLUMN_PUB_TITLE + " TEXT NOT NULL, "
                                                            + COLUMN_PUB_CODE + " TEXT NULL, "
                                                            + COLUMN_PUB_IMG_URL + " TEXT NULL, "
                                                            + COLUMN_PUB_LOCAL_IMG_URL + " TEXT NULL, "
                                                            + COLUMN_PUB_EPUB_EXISTS + " INTEGER NOT NULL, "
                                                            + COLUMN_PUB_PDF_EXISTS + " INTEGER NOT NULL, "
                                                            + COLUMN_PUB_RTF_EXISTS + " INTEGER NOT NULL, "
                                                            + COLUMN_PUB_BRL_EXISTS + " INTEGER NOT NULL, "
                                                            + COLUMN_PUB_MP3_EXISTS + " INTEGER NOT NULL, "
                                                            + COLUMN_PUB_MP3_JSON_TEXT + " TEXT NULL, "
                                                            + COLUMN_CREATION_DATE + " INTEGER NOT NULL"
                                                            + ");";
    
    /**
     * Each link row carries both an INTEGER pub_ref and the pubs_page_url text, so it can be
     * matched by either. Type and url are required, while subtitle may be null.
     */
    private static final String CREATE_TABLE_ISA5417_PUBS_INNER_LINKS_CACHE = "CREATE TABLE " + TABLE_ISA5417_PUBS_INNER_LINKS_CACHE +
                                                            " ("+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                            + COLUMN_PUB_REF + " INTEGER NOT NULL, "
                                                            + COLUMN_PUBS_PAGE_URL + " TEXT NOT NULL, "
                                                            + COLUMN_LINK_TYPE + " TEXT NOT NULL, "
                                                            + COLUMN_LINK_SUBTITLE + " TEXT NULL, "
                                                            + COLUMN_LINK_URL + " TEXT NOT NULL, "
                                                            + COLUMN_CREATION_DATE + " INTEGER NOT NULL"
                                                            + ");";
    
    
    /**
     * The seven format flags (epub, pdf, rtf, brl, mobi, mp3, aac) are NOT NULL. Every URL column
     * other than pubs_page_url may be null, so readers must handle missing image, JSON and online
     * links.
     */
    private static final String CREATE_TABLE_PUBS_PAGE_CACHE = "CREATE TABLE " + TABLE_PUBLICATIONS_PAGE_CACHE +
                                                            " ("+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                            + COLUMN_PUBS_PAGE_URL + " TEXT NOT NULL, "
                                                            + COLUMN_PUB_TITLE + " TEXT NOT NULL, "
                                                            + COLUMN_PUB_CODE + " TEXT NULL, "
                                                            + COLUMN_PUB_IMG_URL + " TEXT NULL, "
                                                            + COLUMN_PUB_LOCAL_IMG_URL + " TEXT NULL, "
                                                            + COLUMN_PUB_JSON_URL + " TEXT NULL, "
                                                            + COLUMN_PUB_AUDIO_JSON_URL + " TEXT NULL, "
                                                            + COLUMN_PUB_EPUB_EXISTS + " INTEGER NOT NULL, "
                                                            + COLUMN_PUB_PDF_EXISTS + " INTEGER NOT NULL, "
                                                            + COLUMN_PUB_RTF_EXISTS + " INTEGER NOT NULL, "
                                                            + COLUMN_PUB_BRL_EXISTS + " INTEGER NOT NULL, "
                                                            + COLUMN_PUB_MOBI_EXISTS + " INTEGER NOT NULL, "
                                                            + COLUMN_PUB_MP3_EXISTS + " INTEGER NOT NULL, "
                                                            + COLUMN_PUB_AAC_EXISTS + " INTEGER NOT NULL, "
                                                            + COLUMN_PUB_ONLINE_URL + " TEXT NULL, "
                                                            + COLUMN_CREATION_DATE + " INTEGER NOT NULL"
                                                            + ");";
    
    /**
     * page_number is declared TEXT, so ordering on it is lexical unless a query casts it: "10"
     * sorts before "2".
     */
    private static final String CREATE_TABLE_PUBS_PAGE_INNER_PAGES_CACHE = "CREATE TABLE " + TABLE_PUBS_PAGE_INNER_PAGES_CACHE +
                                                            " ("+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                            + COLUMN_PUBS_PAGE_URL + " TEXT NOT NULL, "
                                                            + COLUMN_PAGE_NUMBER + " TEXT NOT NULL, "
                                                            + COLUMN_PAGE_URL + " TEXT NOT NULL, "
                                                            + COLUMN_CREATION_DATE + " INTEGER NOT NULL"
                                                            + ");";
    
    
    /**
     * A null CursorFactory makes SQLiteOpenHelper use its default cursors. The database is not
     * opened here but on the first getReadableDatabase or getWritableDatabase call.
     */
    public MyJworgSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Runs once, when the database file is first created. SQLiteOpenHelper wraps the call in a
     * transaction, so a failing statement leaves no partial schema. The order of statements is
     * free, since no table declares a constraint on another.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_GCIDS);    //create the Global cache Id table
        database.execSQL(CREATE_TABLE_INSIGHT);
        database.execSQL(CREATE_TABLE_PUBS_PAGE_CACHE);
        database.execSQL(CREATE_TABLE_PUBS_PAGE_INNER_PAGES_CACHE);
        database.execSQL(CREATE_TABLE_JW_DOWNLOADS);
        database.execSQL(CREATE_TABLE_ISA5417_PUBS_PAGE_CACHE);
        database.execSQL(CREATE_TABLE_ISA5417_PUBS_INNER_LINKS_CACHE);
    }
    
    
    /**
     * Called when the stored version is lower than DATABASE_VERSION, for example 5 to 6. There is
     * no per-version migration, so both numbers are used only in the log line.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "Upgrading jw.org cache database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // IF EXISTS lets each drop succeed even when an older schema lacked that table.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GLOBAL_CACHE_IDS + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_INSIGHT + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PUBLICATIONS_PAGE_CACHE + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PUBS_PAGE_INNER_PAGES_CACHE + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ISA5417_PUBS_PAGE_CACHE + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ISA5417_PUBS_INNER_LINKS_CACHE + ";");
        // Recreates all seven tables, empty, inside the same upgrade transaction.
        onCreate(database);
    }
} // END MyJworgSQLiteHelper
