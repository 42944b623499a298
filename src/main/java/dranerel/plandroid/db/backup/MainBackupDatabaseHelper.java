package dranerel.plandroid.db.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dranerel.plandroid.db.dataIO.MainDatabaseHelper;

/**
 * Opens the copy of the user database downloaded from Google Drive (bkup_pla_data.db), which the
 * backup data sources read. The copy keeps its own layout: it is never upgraded here.
 */
public class MainBackupDatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "bkup_pla_data.db";

	private final Context context;

	public MainBackupDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, MainDatabaseHelper.DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * With no downloaded copy the current, empty tables are made, so a merge finds nothing to add.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		new MainDatabaseHelper(context).verifyAllTablesAreCreated(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
