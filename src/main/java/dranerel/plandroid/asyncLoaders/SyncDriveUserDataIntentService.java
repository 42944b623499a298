/*
 * Synchronises the app's user data with a copy of its database kept on Google Drive, running on
 * the IntentService worker thread. It checks that the last signed-in account has the drive.file
 * scope, then looks for a Drive file named "pla_data.db" and takes one of two paths. If that file
 * is unchanged since the last sync, it may upload the local database over it; otherwise it
 * downloads the file into a local backup database and merges it into the local one. The merge runs
 * four steps in a fixed order (scripture references, epub highlights, reading marks with traces,
 * shortcuts) and stops at the first step that returns false. The results go out as a local
 * broadcast through publishResult, which also clears the static running flag and stops the
 * service. The default SharedPreferences keys "lastDriveDbSync", "dbModified" and "dbModifiedTime"
 * carry state between runs.
 */
package dranerel.plandroid.asyncLoaders;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.core.util.Pair;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.db.backup.BibleReferencesBackupDataSource;
import dranerel.plandroid.db.backup.HighlightsBackupDataSource;
import dranerel.plandroid.db.backup.ReadingMarksBackupDataSource;
import dranerel.plandroid.db.backup.ShortcutsBackupDataSource;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataIO.MainDatabaseHelper;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.db.dataobjects.ExtractedEpubHighlight;
import dranerel.plandroid.db.datasources.BibleReferencesDataSource;
import dranerel.plandroid.db.datasources.HighlightsDataSource;
import dranerel.plandroid.db.datasources.ReadingMarksDataSource;
import dranerel.plandroid.db.datasources.ShortcutsDataSource;
import dranerel.plandroid.features.Shortcut;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.googlesingin.DriveServiceHelper;
import dranerel.plandroid.googlesingin.drive.InputStreamContent;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;
import dranerel.plandroid.planavigation.ScriptureReferenceMark;

/**
 * Synchronises the local user data (scripture references, highlights, reading marks and shortcuts)
 * with the database file saved on Google Drive.
 */
public class SyncDriveUserDataIntentService extends IntentService implements DriveFile.DownloadProgressListener {

    /**
     * Log tag passed to every PlaLogger call in this class.
     */
    private static final String TAG = SyncDriveUserDataIntentService.class.getSimpleName();
    private static final int RC_REQUEST_DRIVE_AND_SYNC = 3;
    /**
     * Set to true only after the silent no-changes result and after a successful download and
     * merge.
     */
    private boolean executedOk = false;
    private long lastExecutionTime;
    /**
     * A pseudo lock so that only one worker thread is running at any time
     */
    public static boolean running = false;

    /**
     * Constants supporting sync.
     */
    public static final class Constants {
        //Sync options
        public static final String SYNC_RESULT = "dranerel.plandroid.SYNC_RESULT";
        /**
         * Action of the local broadcast intent that publishResult sends.
         */
        public static final String DRIVE_SYNC_ACTION = "dranerel.plandroid.DRIVE_SYNC_ACTION";
        /**
         * Extra key holding the request code read from the starting intent, so a receiver can tell
         * which request a result belongs to.
         */
        public static final String SYNC_NOTIFICATION_CODE = "dranerel.plandroid.SYNC_NOTIFICATION_CODE";

        //Sync OK
        public static final String SYNC_OK = "dranerel.plandroid.SYNC_OK";

        //Sync problems
        public static final String SYNC_NO_CHANGES = "dranerel.plandroid.SYNC_NO_CHANGES";
        /**
         * Published when the Drive file has no "dbVersion" property, or when its version is
         * neither 8 nor at most 7.
         */
        public static final String SYNC_VERSION_INCOMPAT = "dranerel.plandroid.SYNC_VERSION_INCOMPAT";
        /**
         * Published when the scope is missing, the Drive query or download fails, copying the
         * download throws, or a merge step returns false.
         */
        public static final String SYNC_ERROR = "dranerel.plandroid.SYNC_ERROR";
    }

    /**
     * The no-argument constructor lets the system create the service; the string names the
     * IntentService worker thread.
     */
    public SyncDriveUserDataIntentService(){
        super("SyncDriveUserDataIntentService");
    }

    /**
     * Lets a caller choose the name of the worker thread.
     */
    public SyncDriveUserDataIntentService(String name){
        super(name);
    }

    /**
     * Builds one ExtractedEpubHighlight for each remote highlight stored under the given cache
     * path, and attaches the remote notes found by that highlight's id, turned into a string. The
     * result is an empty list, not null, when nothing matches. Both callers pass the book file
     * name followed by "/OEBPS/", because the remote rows are looked up by that key rather than by
     * a local folder path.
     */
    private static ArrayList<ExtractedEpubHighlight> loadRemoteExtractedEpubHighlights(HighlightsBackupDataSource remoteHighlightsDs, String localEpubFileFolderPath) {

        ArrayList<ExtractedEpubHighlight> highlights = new ArrayList<>();
        ArrayList<EpubHighlight> relatedHighlights = remoteHighlightsDs.getAllEpubHighlightsForBookCacheFilePath(localEpubFileFolderPath);
        if (relatedHighlights != null && !relatedHighlights.isEmpty())
        {
            for(EpubHighlight highlight : relatedHighlights){
                ExtractedEpubHighlight extractedHighlight = new ExtractedEpubHighlight(highlight);
                // Notes are read from the same backup source, so their global highlight ids still
                // point at remote ids; the callers rebind them before inserting.
                extractedHighlight.setRelatedNotes(remoteHighlightsDs.getAllNotesForGlobalHighlightId(String.valueOf(highlight.getId())));
                highlights.add(extractedHighlight);
            }
        }

        return highlights;
    }

    /**
     * Modifies the {@link #running} value in thread safe manner.
     * @param value true or false value to assign to {@link #running}
     */
    synchronized private static void setRunning(boolean value){
        // Set to true at the start of onHandleIntent and back to false by publishResult, which
        // every finished path in this class calls.
        running = value;
    }

    /**
     * Function that is invoked when the
     * {@link dranerel.plandroid.asyncLoaders.SyncDriveUserDataIntentService} is started.
     * @param intent The Service {@link Intent}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        //Set the "running" flag to true at the beginning of the process and turn to false later
        //at the end. This will make sure that only one worker thread is running at a time.
        setRunning(true);

        // The request code defaults to 1 when the extra is missing, and is passed unchanged into
        // every published result.
        int intentRequestCode = intent.getIntExtra("requestCode", 1);
        // When true, a download and merge is forced even if the Drive file's modified time equals
        // the stored one.
        boolean wasCalledByDriveEvent = intent.getBooleanExtra("wasCalledByDriveEvent", false);

        // This account is used only for the permission check; if it lacks drive.file, the else
        // branch at the end publishes SYNC_ERROR.
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(PlandroidApp.getContext());
        // Without the drive.file scope on the last signed-in account, this run does nothing but
        // publish an error result.
        if (GoogleSignIn.hasPermissions(lastSignedInAccount, new Scope("https://www.googleapis.com/auth/drive.file"))) {

            // The account is fetched again with the service as context, and its Account is given
            // to the credential.
            lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this);
            // The credential asks only for the drive.file scope, the same scope the permission
            // check tested.
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            this, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
            credential.setSelectedAccount(lastSignedInAccount.getAccount());
            // The Drive client uses the plain java.net HTTP transport and Gson for JSON, and
            // identifies itself with the application name "PLA".
            Drive googleDriveService =
                    new Drive.Builder(
                            new NetHttpTransport(),
                            new GsonFactory(),
                            credential)
                            .setApplicationName("PLA")
                            .build();

            // DriveServiceHelper returns Tasks; everything after the query runs in the listeners
            // attached to those Tasks, not in the body of onHandleIntent.
            DriveServiceHelper mDriveServiceHelper = new DriveServiceHelper(googleDriveService);

            PlaLogger.appendLog("<p class='debugMsg'>", TAG, "Querying for files.");

            // Looks up files by exact name. The failure listener at the bottom publishes
            // SYNC_ERROR when the query itself fails.
            mDriveServiceHelper.queryFilesByName("pla_data.db")
                    .addOnSuccessListener(fileList -> {
                        // When no file with this name is on Drive, nothing is merged and a
                        // no-changes result is published.
                        if (fileList.getFiles().size() > 0) {
                            // Only the first file in the list is used, even when the query returns
                            // several.
                            File file = fileList.getFiles().get(0);
                            // These preferences hold the sync timestamps and the local modified
                            // flag shared with overWriteDriveFileWithLocalDatabase and
                            // logDetailsForDatabaseOnDrive.
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());

                            //Check if the database file on Drive changed since the last save and sync
                            long lastDriveDbSync = preferences.getLong("lastDriveDbSync", 0);
                            // getValue gives milliseconds since the epoch; a missing modified time
                            // becomes 0. With a stored value of 0 as well, the file then counts as
                            // unchanged.
                            long lastDbModifiedTimeUTC = file.getModifiedTime() != null ? file.getModifiedTime().getValue() : 0;
                            // Example: stored 1,700,000 and Drive 1,700,000 with no Drive event
                            // takes the upload-or-nothing branch; Drive 1,750,000 takes the
                            // download branch. A Drive event always takes the download branch.
                            if (lastDriveDbSync == lastDbModifiedTimeUTC && !wasCalledByDriveEvent) {
                                if (file != null && mDriveServiceHelper != null){
                                    // "dbModified" and "dbModifiedTime" are written outside this
                                    // class; here they are only read, and the flag is cleared only
                                    // by logDetailsForDatabaseOnDrive after an upload.
                                    boolean dbWasModified = preferences.getBoolean("dbModified", false);
                                    long dbModifiedTimestamp = preferences.getLong("dbModifiedTime", 0);
                                    // Worked example: with the last sync at 1,000,000 ms and the
                                    // local change at 1,400,000 ms, the gap of 400,000 exceeds
                                    // 300,000 (five minutes), so the file is uploaded. With the
                                    // change at 1,200,000 ms the gap is 200,000, nothing is
                                    // uploaded, and the flag stays set.
                                    if(dbModifiedTimestamp - lastDriveDbSync > 5 * 60 * 1000 && dbWasModified) {//If it was modified, override the file in drive. Only override if the changes happened more than 5 minutes after the last save to drive
                                        // The upload runs on its own Task; the no-changes result
                                        // below is published right away, without waiting for the
                                        // upload to finish.
                                        overWriteDriveFileWithLocalDatabase(mDriveServiceHelper, file);
                                    }
                                }
                                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "No changes in Drive");
                                // SYNC_NO_CHANGES with silentIfNoChanges true is not broadcast,
                                // but it still clears the running flag and stops the service.
                                publishResult(Constants.SYNC_NO_CHANGES, intentRequestCode, true);
                                executedOk = true;
                            } else {
                                // A file without a "dbVersion" property falls through to the
                                // version-incompatible result at the else below.
                                if(file.getProperties() != null && file.getProperties().containsKey("dbVersion") ){
                                    // The property is a string; a value that is not a number makes
                                    // parseInt throw inside this listener.
                                    int dbVersion = Integer.parseInt(file.getProperties().get("dbVersion"));
                                    // Only versions 8 and those up to 7 are downloaded and merged.
                                    // Any higher version skips the merge and publishes a
                                    // version-incompatible result.
                                    if(dbVersion == 8 || dbVersion <= 7){
                                        // The remote database is written to "bkup_pla_data.db" in
                                        // the app's database folder; the backup data sources
                                        // created in mergeLocalAndBackupDatabaseContents are the
                                        // ones that read it.
                                        String backupDbPath = this.getDatabasePath("bkup_pla_data.db").getPath();
                                        java.io.File backupFile = new java.io.File(backupDbPath);

                                        // The Task yields a pair whose second element is the
                                        // stream of the file's content; the first element is not
                                        // used here.
                                        Task<Pair<String, InputStream>> readFileContentStreamTask = mDriveServiceHelper.readFileContentStream(file.getId());
                                        // The success listener runs on AsyncTask's thread pool, so
                                        // the file copy and the database merge stay off the main
                                        // thread.
                                        readFileContentStreamTask.addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, filePathInputStreamPair -> {
                                            if(readFileContentStreamTask.isSuccessful()){
                                                try {
                                                    // Opening a FileOutputStream truncates any backup
                                                    // left by an earlier run, so the merge only sees
                                                    // this download.
                                                    FileOutputStream outputStream = new FileOutputStream(backupFile);
                                                    try {
                                                        // IOUtils.copy moves the whole remote stream into
                                                        // the backup file before either stream is closed in
                                                        // the finally block.
                                                        IOUtils.copy(filePathInputStreamPair.second, outputStream);
                                                    } finally {
                                                        filePathInputStreamPair.second.close();
                                                        outputStream.close();
                                                    }

                                                    // The merge reads the backup copy, so it runs once the copy is written.
                                                    boolean success = mergeLocalAndBackupDatabaseContents(dbVersion);
                                                    // A false result means one of the four merge steps
                                                    // hit a null source or an exception; the steps that
                                                    // finished before it keep their writes.
                                                    if(success) {
                                                        SharedPreferences.Editor editor = preferences.edit();
                                                        // The Drive time is stored only after the copy and
                                                        // the merges have finished. If either fails, the old value stays,
                                                        // so the next run sees a change and downloads again.
                                                        editor.putLong("lastDriveDbSync", lastDbModifiedTimeUTC );
                                                        // commit writes synchronously, so the new sync time
                                                        // is stored before the caches are reloaded and the
                                                        // result is broadcast.
                                                        editor.commit();
                                                        // Reloading after the merge makes these loaders see
                                                        // the rows the merge added. Shortcuts use the UI
                                                        // language preference, which defaults to "en", and
                                                        // the references use the same "oneWeek" filter as
                                                        // the merge.
                                                        DataIO.retrieveAllReadingTracesFromDb();
                                                        DataIO.retrieveAllShortcutsFromDb(PreferenceManager.getDefaultSharedPreferences(this).getString("uilanguageslist", "en"));
                                                        DataIO.retrieveAllBibleRefsFromDb("oneWeek");
                                                        publishResult(Constants.SYNC_OK, intentRequestCode, true);
                                                        executedOk = true;
                                                        PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Sync from Drive OK");
                                                    } else {
                                                        // The stored Drive time is left as it was, so the
                                                        // next run sees a change again and retries the
                                                        // download.
                                                        publishResult(Constants.SYNC_ERROR, intentRequestCode, false);
                                                    }
                                                } catch (FileNotFoundException e) {
                                                    PlaLogger.appendLog(TAG, e);
                                                    // Also reached when the backup file cannot be
                                                    // created; the stored sync time is not updated.
                                                    publishResult(Constants.SYNC_ERROR, intentRequestCode, false);
                                                } catch (IOException e) {
                                                    PlaLogger.appendLog(TAG, e);
                                                    publishResult(Constants.SYNC_ERROR, intentRequestCode, false);
                                                    return;
                                                }

                                            } //else TODO: handle failures now or later?
                                        }).addOnFailureListener(exception -> publishResult(Constants.SYNC_ERROR, intentRequestCode, false));


                                    } else {
                                        // Versions above 8 are refused, and neither the local data
                                        // nor the stored sync time is touched.
                                        publishResult(Constants.SYNC_VERSION_INCOMPAT, intentRequestCode, false);
                                    }
                                } else {
                                    publishResult(Constants.SYNC_VERSION_INCOMPAT, intentRequestCode, false);
                                }
                            }
                        } else {
                            // No file with this name exists on Drive. silentIfNoChanges is false
                            // here, so unlike the unchanged case this result is broadcast.
                            publishResult(Constants.SYNC_NO_CHANGES, intentRequestCode, false);
                        }
                    })
                    .addOnFailureListener(exception -> {
                        // Query failures are logged with the exception and reported as SYNC_ERROR.
                        PlaLogger.appendLog("<p class='debugMsg'>", TAG, "Unable to query files.", exception);
                        publishResult(Constants.SYNC_ERROR, intentRequestCode, false);
                    });
        } else {
            // Missing drive.file permission ends the run at once with SYNC_ERROR; nothing is
            // queried.
            publishResult(Constants.SYNC_ERROR, intentRequestCode, false);
        }

    }

    /**
     * Replaces the content of the existing Drive file, by id, with the local "pla_data.db", and
     * tags it with MainDatabaseHelper.DATABASE_VERSION as its version string. The input stream
     * stays open until the save Task finishes; the success and failure listeners close it.
     */
    private void overWriteDriveFileWithLocalDatabase(DriveServiceHelper driveServiceHelper, File fileToBeOverwritten){
        String dbPath = PlandroidApp.getContext().getDatabasePath("pla_data.db").getPath();
        java.io.File dbFile = new java.io.File(dbPath);
        try {
            FileInputStream inputStream = new FileInputStream(dbFile);
            // The length of the local file is given as the content length, so the upload size
            // matches the file on disk at this moment.
            InputStreamContent dbInputStreamContent = new InputStreamContent("application/octet-stream", inputStream, dbFile.length());
            fileToBeOverwritten.setSize(dbFile.length());
            // The id reuses the file found by the query, so the upload overwrites that file and
            // does not create a new one.
            Task<File> saveDbFileTask = driveServiceHelper.saveDbFileFromIStream(fileToBeOverwritten.getId(), "pla_data.db", dbInputStreamContent, String.valueOf(MainDatabaseHelper.DATABASE_VERSION));
            // On success the returned metadata is logged and its modified time is stored; see
            // logDetailsForDatabaseOnDrive.
            saveDbFileTask.addOnSuccessListener(file -> {
                if(saveDbFileTask.isSuccessful()) {
                    logDetailsForDatabaseOnDrive(file);
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        PlaLogger.appendLog(TAG, e);
                    }
                    //If, for any reason, it failed, it will be automaticaly corrected by this intent service at its next run
                }
            });
            // On failure the stream is closed quietly, and "dbModified" stays set, so a later run
            // can try the upload again.
            saveDbFileTask.addOnFailureListener(exception -> IOUtils.closeQuietly(inputStream));
        } catch (FileNotFoundException e) {
            // If the local database file does not exist, the error is logged and no upload starts.
            PlaLogger.appendLog(TAG, e);
        }
    }

    /**
     * Logs the creation time, version and size reported by Drive, then records the Drive modified
     * time as the last sync and clears "dbModified". The next run then sees the Drive file as
     * unchanged, and will not upload again until the flag is set once more.
     */
    private void logDetailsForDatabaseOnDrive(File file){
        StringBuilder builder = new StringBuilder();
        builder.append("PLA data was last synchronised and saved on ").append(file.getCreatedTime())
                .append("\n").append("Data file version: ")
                .append(file.getProperties() != null ? file.getProperties().get("dbVersion") : "Null")
                .append("\n")
                .append("Size: ").append(FileIO.getHumanReadableFileLength(file.getSize()))
                .append("\n");
        PlaLogger.appendLog(TAG, "<p class='infoMsg'>", builder.toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // This expects the returned file to carry a modified time; the value stored here is what
        // onHandleIntent compares with the Drive file on the next run.
        editor.putLong("lastDriveDbSync", file.getModifiedTime().getValue() );
        editor.putBoolean("dbModified", false);
        editor.commit();
        PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Saving to Drive OK");
    }


    /**
     * Truth table: SYNC_NO_CHANGES with true is silent; SYNC_NO_CHANGES with false, and every
     * other result whatever the flag, is broadcast with the result and the notification code. Both
     * ways, the running flag is cleared and the service stops.
     */
    private void publishResult(String result, int notificationCode, boolean silentIfNoChanges) {
        boolean wasAFalseAlarm = false;

        // SYNC_NO_CHANGES with silentIfNoChanges true is the only result that is not broadcast.
        if (Constants.SYNC_NO_CHANGES.equals(result) && silentIfNoChanges) //That is, there were really no changes
            wasAFalseAlarm = true;

        if (!wasAFalseAlarm) {//Then broadcast the sync result
            Intent intent = new Intent(Constants.DRIVE_SYNC_ACTION);
            intent.putExtra(Constants.SYNC_RESULT, result);
            intent.putExtra(Constants.SYNC_NOTIFICATION_CODE, notificationCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        //Set the running flag to false as the IntentService job has ended
        setRunning(false);

        // Requests that the service stop, since this method is called once per finished sync path.
        stopSelf();
    }

    /**
     * Builds a backup data source and a local data source for each of the four kinds of user data,
     * then merges them in a fixed order. Only the shortcuts backup source receives the remote
     * database version. Returns true only when all four steps return true.
     */
    public boolean mergeLocalAndBackupDatabaseContents(int backupDbVersion){
        PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Starting merge with Drive data");

        //Create data sources
        //Backup
        BibleReferencesBackupDataSource bibleRefMarksBkupDs = new BibleReferencesBackupDataSource(this);
        HighlightsBackupDataSource highlightsBkupDs = new HighlightsBackupDataSource(this);
        ReadingMarksBackupDataSource readingMarksBkupDs = new ReadingMarksBackupDataSource(this);
        ShortcutsBackupDataSource shortcutsBkupDs = new ShortcutsBackupDataSource(this, backupDbVersion);

        //Local default
        BibleReferencesDataSource bibleRefMarksDs = new BibleReferencesDataSource(this);
        HighlightsDataSource highlightsDs = new HighlightsDataSource(this);
        ReadingMarksDataSource readingMarksDs = new ReadingMarksDataSource(this);
        ShortcutsDataSource shortcutsDs = new ShortcutsDataSource(this);

        // The && chain short-circuits: if references fail, the highlights, reading marks and
        // shortcuts are not merged at all, and the writes of the steps that already ran are kept.
        boolean success = mergeBibleReferenceMarks(bibleRefMarksBkupDs, bibleRefMarksDs)
                && mergeEpubHighlights(highlightsBkupDs, highlightsDs)
                && mergeReadingMarks(readingMarksBkupDs, readingMarksDs)
                && mergeShortcuts(shortcutsBkupDs, shortcutsDs);

        return success;
    }

    /**
     * Adds the remote scripture references that are missing locally. Returns false when either
     * source is null or an exception is thrown. In the exception case the sources are closed too.
     */
    public boolean mergeBibleReferenceMarks(BibleReferencesBackupDataSource remoteBibleRefMarksDs, BibleReferencesDataSource localBibleRefMarksDs){

        // Either source being null skips the merge and returns false, which makes the whole merge
        // fail.
        if(remoteBibleRefMarksDs != null && localBibleRefMarksDs != null){

            try {
                //"Open" the data sources
                remoteBibleRefMarksDs.open();
                localBibleRefMarksDs.open();

                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Merging scripture references");

                // Remote references are read with the "oneWeek" filter, the same filter used later
                // when the local references are reloaded.
                ArrayList<ScriptureReferenceMark> bkupScriptRefs = remoteBibleRefMarksDs.getAllBibleReferenceMarks("oneWeek");

                if(bkupScriptRefs != null && !bkupScriptRefs.isEmpty()){
                    PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Remote ScriptRefs size: "+bkupScriptRefs.size());

                    for (ScriptureReferenceMark reference : bkupScriptRefs) {

                        Long matchedLocalMarkCreationDate = null;
                        // The local creation times are read again on each pass, so a reference
                        // inserted earlier in this loop counts as a match. Example: remote times
                        // [10, 20, 20] with local [10] insert only one reference with time 20.
                        ArrayList<Long> creationDates = localBibleRefMarksDs.getAllBibleReferenceMarkTimes(null);
                        // Matching is by equal creation time only; a remote reference whose time
                        // is already stored locally is skipped, even if its other fields differ.
                        int creationDatePosition = creationDates.indexOf(reference.getCreationDate());
                        if (creationDatePosition >= 0)
                            matchedLocalMarkCreationDate = creationDates.get(creationDatePosition);

                        if (matchedLocalMarkCreationDate == null) {
                            localBibleRefMarksDs.insertScriptureReferenceMark(reference);
                        }
                    }
                }

                // Both sources are closed on success and in the catch block, so no exit from the
                // try leaves them open.
                remoteBibleRefMarksDs.close();
                localBibleRefMarksDs.close();

                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Merging scripture references finished");
                return true;

            }catch (Exception ex){
                PlaLogger.appendLog(TAG, ex);
                remoteBibleRefMarksDs.close();
                localBibleRefMarksDs.close();
                return false;
            }
        }

        return false;
    }

    /**
     * For each book path stored with remote highlights, derives the book file name and hands the
     * book to either the document-file path or the plain-file path, depending on the storage
     * setting. Returns false on null sources or on any exception.
     */
    public boolean mergeEpubHighlights(HighlightsBackupDataSource remoteHighlightsDs, HighlightsDataSource localHighlightsDs){

        if(remoteHighlightsDs != null && localHighlightsDs != null){
            try{
                remoteHighlightsDs.open();
                localHighlightsDs.open();

                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Merging remote highlights");
                // The remote book paths are the keys under which the remote highlights are
                // grouped; each one is handled on its own.
                ArrayList<String> bkupBookPaths = remoteHighlightsDs.getAllPathsOfHighlightedEpubBooks();
                if(bkupBookPaths != null && bkupBookPaths.size() > 0){
                    PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Remote bookCachePaths size: "+bkupBookPaths.size());
                    // The current UI language is passed on to the external-storage lookup of books
                    // by name.
                    String currentAppLangCode = PlandroidApp.getContext().getResources().getConfiguration().locale.getLanguage();
                    for(String bookCachePath : bkupBookPaths){
                        String bookFileName = null;
                        // Paths that do not begin with "content" are read as filesystem paths and
                        // their last name is used; others are parsed as URIs and their last path
                        // segment is used.
                        if(!bookCachePath.startsWith("content")) {//Non SAF uri
                            java.io.File bookFile = new java.io.File(bookCachePath);
                            bookFileName = bookFile.getName();
                        }else{
                            Uri bookFileUri = Uri.parse(bookCachePath);
                            bookFileName = bookFileUri.getLastPathSegment();
                        }

                        // replace removes every "temp_" in the name, not only a leading one.
                        // Example: "temp_book.epub" becomes "book.epub", so the book is found
                        // under its regular name.
                        bookFileName = bookFileName.startsWith("temp_") ? bookFileName.replace("temp_", "") : bookFileName;

                        if(bookFileName != null){
                            // The storage setting is checked again for each book, and decides
                            // whether the book is looked for as a DocumentFile or as a plain file.
                            if(DocumentFileIO.isUsingExternalStorageAsDefault(PlandroidApp.getContext())){
                                treatHighlightAsDocumentFile(remoteHighlightsDs, localHighlightsDs, bookCachePath, bookFileName, currentAppLangCode);
                            }else{
                                treatHighlightAsFile(remoteHighlightsDs, localHighlightsDs, bookCachePath, bookFileName);
                            }
                        }
                    }
                }

                remoteHighlightsDs.close();
                localHighlightsDs.close();
                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Merging highlights finished");
                return true;
            } catch (Exception e) {
                PlaLogger.appendLog(TAG, e);
                remoteHighlightsDs.close();
                localHighlightsDs.close();
                return false;
            }
        }

        return false;
    }

    /**
     * Merges the remote reading marks first and then the remote reading traces, using the same
     * steps for both. For each kind it takes a snapshot of the local rows, removes local rows
     * whose files are gone, and then places each remote row by the storage setting. Returns false
     * on null sources or on any exception.
     */
    public boolean mergeReadingMarks(ReadingMarksBackupDataSource remoteRdmrksDs, ReadingMarksDataSource localRdmrksDs){

        if(remoteRdmrksDs != null && localRdmrksDs != null){
            try{
                remoteRdmrksDs.open();
                localRdmrksDs.open();

                // The snapshot is taken before cleaning, so marks that cleanLocalReadingMarks
                // deletes still count as matches in the loop below.
                ArrayList<ReadingMark> localReadingMarks = localRdmrksDs.getAllRecentReadingMarks();

                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Cleaning local reading marks");
                cleanLocalReadingMarks(localRdmrksDs, false);

                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Merging remote reading marks");
                ArrayList<ReadingMark> readingMarks = remoteRdmrksDs.getAllReadingMarks();
                String currentAppLangCode = PlandroidApp.getContext().getResources().getConfiguration().locale.getLanguage();
                for (ReadingMark readingMark: readingMarks) {
                    String bookCachePath = readingMark.getPubFilePath();
                    String bookUri = readingMark.getPubExternalUri();
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Remote ReadingMark path: "+bookCachePath);
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Remote ReadingMark extUri: "+bookUri);
                    String bookFileName = null;

                    // The book name comes from the file path only when there is no external URI;
                    // otherwise it comes from the URI's last segment. When both are null the name
                    // stays null and the mark is skipped.
                    if(bookCachePath != null && bookUri == null){
                        java.io.File bookFile = new java.io.File(bookCachePath);
                        bookFileName = bookFile.getName();
                    }else if(bookUri != null){
                        Uri bookFileUri = Uri.parse(bookUri);
                        bookFileName = bookFileUri.getLastPathSegment();
                    }

                    if(bookFileName != null){
                        if(DocumentFileIO.isUsingExternalStorageAsDefault(PlandroidApp.getContext())){
                            // The false flag tells the helper it is handling reading marks, not
                            // traces.
                            treatReadingMarkAsDocumentFile(localRdmrksDs, localReadingMarks, readingMark, bookFileName, currentAppLangCode, false);
                        }else{
                            treatReadingMarkAsFile(localRdmrksDs, localReadingMarks, readingMark, bookFileName, bookCachePath, false);
                        }
                    }

                }

                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Merging remote reading marks finished");

                // Traces go through the same snapshot, clean and merge steps as marks, with the
                // flag set to true.
                ArrayList<ReadingMark> localReadingTraces = localRdmrksDs.getAllRecentReadingTraces();
                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Cleaning local reading traces");
                cleanLocalReadingMarks(localRdmrksDs, true);
                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Merging remote reading traces history");

                ArrayList<ReadingMark> readingTraces = remoteRdmrksDs.getAllReadingTraces();
                for(ReadingMark readingTrace : readingTraces){
                    String bookCachePath = readingTrace.getPubFilePath();
                    String bookUri = readingTrace.getPubExternalUri();
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Remote ReadingTrace path: "+bookCachePath);
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Remote ReadingTrace extUri: "+bookUri);
                    String bookFileName = null;

                    if(bookCachePath != null && bookUri == null){
                        java.io.File bookFile = new java.io.File(bookCachePath);
                        bookFileName = bookFile.getName();
                    }else if(bookUri != null){
                        Uri bookFileUri = Uri.parse(bookUri);
                        bookFileName = bookFileUri.getLastPathSegment();
                    }

                    if(bookFileName != null){
                        if(DocumentFileIO.isUsingExternalStorageAsDefault(PlandroidApp.getContext())){
                            treatReadingMarkAsDocumentFile(localRdmrksDs, localReadingTraces, readingTrace, bookFileName, currentAppLangCode, true);
                        }else{
                            treatReadingMarkAsFile(localRdmrksDs, localReadingTraces, readingTrace, bookFileName, bookCachePath, true);
                        }
                    }
                }

                remoteRdmrksDs.close();
                localRdmrksDs.close();
                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Merging remote reading traces finished");
                return true;

            } catch (Exception e) {
                PlaLogger.appendLog(TAG, e);
                remoteRdmrksDs.close();
                localRdmrksDs.close();
                return false;
            }
        }
        return false;
    }

    /**
     * Finds the local copy of the book as a DocumentFile and loads it as a Document. It then
     * merges the remote highlights for that book into the local ones, matched by HTML file inside
     * the epub. If the book cannot be found or loaded, its remote highlights are skipped.
     */
    public void treatHighlightAsDocumentFile(HighlightsBackupDataSource remoteHighlightsDs, HighlightsDataSource localHighlightsDs, String bookCachePath, String bookFileName, String currentAppLangCode){
        DocumentFile bookDocFile = null;

        // A SAF URI is tried directly first; a plain path leaves the DocumentFile null and goes
        // straight to the lookup by name.
        if(bookCachePath.startsWith("content")){//SAF uri
            Uri bookFileUri = Uri.parse(bookCachePath);
            bookDocFile = DocumentFile.fromSingleUri(PlandroidApp.getContext(), bookFileUri);
        }

        // The lookup by name in external storage also covers a SAF URI whose document no longer
        // exists.
        if(bookDocFile == null || !bookDocFile.exists()){
            bookDocFile = LoadHelper.getExternalBookDocumentFileByName(bookFileName, currentAppLangCode);
        }

        Document bookDocument = null;
        if(bookDocFile != null)
        {
            // The book is loaded as an "epub" Document; its epub identifier is what the remote
            // highlights are checked against before insertion.
            bookDocument = dranerel.plandroid.plaIO.documentsIO.LoadHelper.getPlaDocumentFromDocumentFile(this, bookDocFile, "epub", null, null);
        }

        if(bookDocument != null){
            // Local highlights are stored under the book's unzipped folder path, while the remote
            // ones are read under the file name plus "/OEBPS/".
            String localEpubFileFolderPath = EpubIO.getEpubUnzipedDirectory(bookFileName).getPath();
            ArrayList<ExtractedEpubHighlight> remoteHighlights = loadRemoteExtractedEpubHighlights(remoteHighlightsDs, bookFileName + "/OEBPS/");

            if(remoteHighlights != null && !remoteHighlights.isEmpty()){
                ArrayList<EpubHighlight> localHighlights = localHighlightsDs.getAllEpubHighlightsForBookCacheFilePath(localEpubFileFolderPath);
                if(localHighlights != null && localHighlights.size() > 0){
                    for (ExtractedEpubHighlight extractedHighlight : remoteHighlights){
                        String extractedHighlightHtmlFile = extractedHighlight.getCurrentHtmlFilePath();

                        if(extractedHighlightHtmlFile != null && !"".equals(extractedHighlightHtmlFile)) {
                            // Keeps the part after "OEBPS/". Example:
                            // "x/book.epub/OEBPS/Text/ch1.html" gives "Text/ch1.html". A path
                            // without "OEBPS/" gives indexOf -1, so the first five characters are
                            // dropped.
                            String extractedHighlightHtmlFileName = extractedHighlightHtmlFile.substring(extractedHighlightHtmlFile.indexOf("OEBPS/") + 6);

                            EpubHighlight selectedLocalEpubHighlight = null;
                            // The first local highlight whose HTML path ends with that relative
                            // name is taken, and each HTML file is expected to have at most one.
                            for (EpubHighlight localHighlight : localHighlights) {
                                //If a local highlight with the same html file path already exists, then insert only if size of backup json is greater than local
                                if (localHighlight.getCurrentHtmlFilePath() != null && localHighlight.getCurrentHtmlFilePath().endsWith(extractedHighlightHtmlFileName)) {
                                    selectedLocalEpubHighlight = localHighlight;
                                    break;
                                }
                            }
                            if (selectedLocalEpubHighlight != null) {
                                // The longer serialized string wins. Example: remote 120
                                // characters against local 100 replaces the local content; equal
                                // or shorter leaves the local highlight and its notes untouched.
                                if (extractedHighlight.getSerializedHighlights().length() > selectedLocalEpubHighlight.getSerializedHighlights().length()) {
                                    //Delete local notes because inserting new ones with overwrite the local ones
                                    ArrayList<EpubNote> relatedEpubNotes = localHighlightsDs.getAllNotesForGlobalHighlightId(String.valueOf(selectedLocalEpubHighlight.getId()));
                                    if (relatedEpubNotes != null && !relatedEpubNotes.isEmpty())
                                        for (EpubNote relatedNote : relatedEpubNotes) {
                                            localHighlightsDs.deleteEpubNote(relatedNote);
                                        }

                                    //Update local highlight with remote serialized content
                                    selectedLocalEpubHighlight.setSerializedHighlights(extractedHighlight.getSerializedHighlights());
                                    localHighlightsDs.updateEpubHighlight(selectedLocalEpubHighlight);

                                    //Insert remote notes related to remote highlight if it has any
                                    if (extractedHighlight.getRelatedNotes() != null && !extractedHighlight.getRelatedNotes().isEmpty()) {
                                        for (EpubNote relatedNote : extractedHighlight.getRelatedNotes()) {
                                            // Remote notes are rebound to the local highlight's id
                                            // before insertion; their remote ids would not point
                                            // at any local highlight.
                                            relatedNote.setGlobalHighlightId(selectedLocalEpubHighlight.getId());
                                            localHighlightsDs.insertEpubNote(relatedNote);
                                        }
                                    }
                                }
                            } else {
                                //If there is no local highlight on the received html file, then insert the new one
                                String newFullUrl = localEpubFileFolderPath + "/OEBPS/" + extractedHighlightHtmlFileName;

                                if (bookDocument != null) {
                                    // Insertion happens only when the remote highlight's epub id
                                    // equals the local book's identifier; a different book with
                                    // the same file name gets nothing.
                                    String localEpubIdentifier = bookDocument.getEpubBookIdentifier();
                                    if (localEpubIdentifier != null && localEpubIdentifier.equals(extractedHighlight.getEpubFileId())) {
                                        //Insert highlight
                                        extractedHighlight.setCurrentHtmlFilePath(newFullUrl);
                                        // The epub file path is set to the local document's URI,
                                        // not to the remote path.
                                        extractedHighlight.setEpubFilePath(bookDocument.getDocumentUri().toString());
                                        // The id returned by the insert is cast to int below and
                                        // given to every remote note of this highlight.
                                        long newHighlightId = localHighlightsDs.insertEpubHighlight(extractedHighlight);
                                        //Insert related notes
                                        if (extractedHighlight.getRelatedNotes() != null && !extractedHighlight.getRelatedNotes().isEmpty()) {
                                            for (EpubNote relatedNote : extractedHighlight.getRelatedNotes()) {
                                                relatedNote.setGlobalHighlightId((int) newHighlightId);
                                                localHighlightsDs.insertEpubNote(relatedNote);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }else{//There is no local highlights, so insert all remotes
                    // With no local highlights for the book, each remote highlight that has an
                    // HTML path and a matching epub id is inserted together with its notes.
                    for (ExtractedEpubHighlight extractedHighlight : remoteHighlights){
                        String extractedHighlightHtmlFile = extractedHighlight.getCurrentHtmlFilePath();
                        if(extractedHighlightHtmlFile != null && !"".equals(extractedHighlightHtmlFile)) {
                            String extractedHighlightHtmlFileName = extractedHighlightHtmlFile.substring(extractedHighlightHtmlFile.indexOf("OEBPS/") + 6);
                            String newFullUrl = localEpubFileFolderPath + "/OEBPS/" + extractedHighlightHtmlFileName;

                            if (bookDocument != null) {
                                String localEpubIdentifier = bookDocument.getEpubBookIdentifier();
                                if (localEpubIdentifier != null && localEpubIdentifier.equals(extractedHighlight.getEpubFileId())) {
                                    //Insert highlight
                                    extractedHighlight.setCurrentHtmlFilePath(newFullUrl);
                                    extractedHighlight.setEpubFilePath(bookDocument.getDocumentUri().toString());
                                    long newHighlightId = localHighlightsDs.insertEpubHighlight(extractedHighlight);
                                    //Insert related notes
                                    if (extractedHighlight.getRelatedNotes() != null && !extractedHighlight.getRelatedNotes().isEmpty()) {
                                        for (EpubNote relatedNote : extractedHighlight.getRelatedNotes()) {
                                            relatedNote.setGlobalHighlightId((int) newHighlightId);
                                            localHighlightsDs.insertEpubNote(relatedNote);
                                        }
                                    }
                                }
                            }

                        }
                    }

                }
            }
        }
    }

    /**
     * Does the same merge as treatHighlightAsDocumentFile, but for books stored as plain files.
     * The remote path is used when it exists locally; otherwise the book is found by file name.
     * The epub identifier comes from a Book loaded from that file.
     */
    public void treatHighlightAsFile(HighlightsBackupDataSource remoteHighlightsDs, HighlightsDataSource localHighlightsDs, String bookCachePath, String bookFileName){
        java.io.File bookFile = null;

        // A path that begins with "content" is not tried as a file, so it always goes to the
        // lookup by name.
        if(!bookCachePath.startsWith("content")) {//Non SAF uri
            bookFile = new java.io.File(bookCachePath);
        }

        if(bookFile == null || !bookFile.exists()){

            // The lookup may return null, and then the whole book is skipped.
            bookCachePath = LoadHelper.getEpubBookFilePathFromFileName(bookFileName);
        }

        if(bookCachePath != null)
        {
            bookFile = new java.io.File(bookCachePath);
            // A resolved path that no longer exists on disk also skips all highlights for this
            // book.
            if(bookFile.exists()){
                String localEpubFileFolderPath = EpubIO.getEpubUnzipedDirectory(bookFileName).getPath();
                ArrayList<ExtractedEpubHighlight> remoteHighlights = loadRemoteExtractedEpubHighlights(remoteHighlightsDs, bookFileName + "/OEBPS/");

                if(remoteHighlights != null && !remoteHighlights.isEmpty()){
                    ArrayList<EpubHighlight> localHighlights = localHighlightsDs.getAllEpubHighlightsForBookCacheFilePath(localEpubFileFolderPath);
                    if(localHighlights != null && localHighlights.size() > 0){
                        for (ExtractedEpubHighlight extractedHighlight : remoteHighlights){
                            String extractedHighlightHtmlFile = extractedHighlight.getCurrentHtmlFilePath();

                            if(extractedHighlightHtmlFile != null && !"".equals(extractedHighlightHtmlFile)) {
                                // Same relative-name rule as in the document-file version: the
                                // text after "OEBPS/" is matched as a suffix of the local HTML
                                // paths.
                                String extractedHighlightHtmlFileName = extractedHighlightHtmlFile.substring(extractedHighlightHtmlFile.indexOf("OEBPS/") + 6);

                                EpubHighlight selectedLocalEpubHighlight = null;
                                for (EpubHighlight localHighlight : localHighlights) {
                                    //If a local highlight with the same html file path already exists, then insert only if size of backup json is greater than local
                                    if (localHighlight.getCurrentHtmlFilePath() != null && localHighlight.getCurrentHtmlFilePath().endsWith(extractedHighlightHtmlFileName)) {
                                        selectedLocalEpubHighlight = localHighlight;
                                        break;
                                    }
                                }
                                if (selectedLocalEpubHighlight != null) {
                                    // Remote content replaces local only when its serialized form
                                    // is strictly longer; otherwise nothing changes for this HTML
                                    // file.
                                    if (extractedHighlight.getSerializedHighlights().length() > selectedLocalEpubHighlight.getSerializedHighlights().length()) {
                                        //Delete local notes because inserting new ones with overwrite the local ones
                                        ArrayList<EpubNote> relatedEpubNotes = localHighlightsDs.getAllNotesForGlobalHighlightId(String.valueOf(selectedLocalEpubHighlight.getId()));
                                        if (relatedEpubNotes != null && !relatedEpubNotes.isEmpty())
                                            for (EpubNote relatedNote : relatedEpubNotes) {
                                                localHighlightsDs.deleteEpubNote(relatedNote);
                                            }

                                        //Update local highlight with remote serialized content
                                        selectedLocalEpubHighlight.setSerializedHighlights(extractedHighlight.getSerializedHighlights());
                                        localHighlightsDs.updateEpubHighlight(selectedLocalEpubHighlight);

                                        //Insert remote notes related to remote highlight if it has any
                                        if (extractedHighlight.getRelatedNotes() != null && !extractedHighlight.getRelatedNotes().isEmpty()) {
                                            for (EpubNote relatedNote : extractedHighlight.getRelatedNotes()) {
                                                relatedNote.setGlobalHighlightId(selectedLocalEpubHighlight.getId());
                                                localHighlightsDs.insertEpubNote(relatedNote);
                                            }
                                        }
                                    }
                                } else {
                                    //If there is no local highlight on the received html file, then insert the new one
                                    String newFullUrl = localEpubFileFolderPath + "/OEBPS/" + extractedHighlightHtmlFileName;

                                    // The Book is loaded again for each remote highlight that
                                    // needs insertion, and only a non-null Book with a matching
                                    // identifier leads to an insert.
                                    Book book = LoadHelper.loadEpubBook(bookFile, PlandroidApp.getContext());

                                    if (book != null) {
                                        String localBookIdentifier = book.getEpubBookIdentifier();
                                        if (localBookIdentifier != null && localBookIdentifier.equals(extractedHighlight.getEpubFileId())) {
                                            //Insert highlight
                                            extractedHighlight.setCurrentHtmlFilePath(newFullUrl);
                                            // The stored epub path is the local book file path,
                                            // replacing whatever path came from the remote
                                            // database.
                                            extractedHighlight.setEpubFilePath(book.getBookFilePath());
                                            long newHighlightId = localHighlightsDs.insertEpubHighlight(extractedHighlight);
                                            //Insert related notes
                                            if (extractedHighlight.getRelatedNotes() != null && !extractedHighlight.getRelatedNotes().isEmpty()) {
                                                for (EpubNote relatedNote : extractedHighlight.getRelatedNotes()) {
                                                    relatedNote.setGlobalHighlightId((int) newHighlightId);
                                                    localHighlightsDs.insertEpubNote(relatedNote);
                                                }
                                            }
                                        }
                                    }

                                }
                            }

                        }
                    }else{//There is no local highlights, so insert all remotes
                        for (ExtractedEpubHighlight extractedHighlight : remoteHighlights){
                            String extractedHighlightHtmlFile = extractedHighlight.getCurrentHtmlFilePath();
                            if(extractedHighlightHtmlFile != null && !"".equals(extractedHighlightHtmlFile)) {
                                String extractedHighlightHtmlFileName = extractedHighlightHtmlFile.substring(extractedHighlightHtmlFile.indexOf("OEBPS/") + 6);
                                String newFullUrl = localEpubFileFolderPath + "/OEBPS/" + extractedHighlightHtmlFileName;

                                // Same identifier check as above, for the case where the book has
                                // no local highlights at all.
                                Book book = LoadHelper.loadEpubBook(bookFile, PlandroidApp.getContext());

                                if (book != null) {
                                    String localBookIdentifier = book.getEpubBookIdentifier();
                                    if (localBookIdentifier != null && localBookIdentifier.equals(extractedHighlight.getEpubFileId())) {
                                        //Insert highlight
                                        extractedHighlight.setCurrentHtmlFilePath(newFullUrl);
                                        extractedHighlight.setEpubFilePath(book.getBookFilePath());
                                        long newHighlightId = localHighlightsDs.insertEpubHighlight(extractedHighlight);
                                        //Insert related notes
                                        if (extractedHighlight.getRelatedNotes() != null && !extractedHighlight.getRelatedNotes().isEmpty()) {
                                            for (EpubNote relatedNote : extractedHighlight.getRelatedNotes()) {
                                                relatedNote.setGlobalHighlightId((int) newHighlightId);
                                                localHighlightsDs.insertEpubNote(relatedNote);
                                            }
                                        }
                                    }
                                }

                            }
                        }

                    }
                }

            }
        }

    }

    /**
     * Deletes the local marks, or traces when cleanTraces is true, whose book is a plain file path
     * that no longer exists on disk. Rows with an external URI, or with a path beginning with
     * "content", are never deleted here.
     */
    public void cleanLocalReadingMarks(ReadingMarksDataSource localRdmrksDs, boolean cleanTraces){
        ArrayList<ReadingMark> refMarks = null;
        if(cleanTraces){
            refMarks = localRdmrksDs.getAllReadingTraces();
        }else{
            refMarks = localRdmrksDs.getAllReadingMarks();
        }

        for(ReadingMark readingMark : refMarks){

            // Only plain-path rows are checked for existence, because File.exists cannot test a
            // content URI.
            if(readingMark.getPubFilePath() != null && readingMark.getPubExternalUri() == null && !readingMark.getPubFilePath().startsWith("content")){

                java.io.File bookFile = new java.io.File(readingMark.getPubFilePath());
                // Each row with a missing file is deleted with the delete method that matches its
                // kind: traces or marks.
                if(!bookFile.exists()){
                    if(cleanTraces)
                    {
                        localRdmrksDs.deleteTrace(readingMark);
                    }else{
                        localRdmrksDs.deleteMark(readingMark);
                    }
                }
            }
        }
    }

    /**
     * Finds the book by name in external storage, points the remote mark at the found URI, and
     * inserts it unless a local row already has that URI. If a local row has the same id as the
     * remote mark, that local row is inserted again with false before the row at that id is
     * overwritten with the remote mark; otherwise the remote mark is inserted with true.
     */
    public void treatReadingMarkAsDocumentFile(ReadingMarksDataSource localRdmrksDs, ArrayList<ReadingMark> localReadingMarks, ReadingMark readingMark, String bookFileName, String currentAppLangCode, boolean treatingTraces){
        DocumentFile bookDocumentFile = LoadHelper.getExternalBookDocumentFileByName(bookFileName, currentAppLangCode);
        if(bookDocumentFile != null)
        {
            // Both the external URI and the file path are set to the found URI, so the mark no
            // longer refers to the remote device's path.
            readingMark.setPubExternalUri(bookDocumentFile.getUri().toString());
            readingMark.setPubFilePath(bookDocumentFile.getUri().toString());

            boolean matchingBookFoundOnLocalMarks = false;
            for(ReadingMark localReadingMark : localReadingMarks){
                // Matching is by external URI against the local snapshot; local rows with no URI
                // never match.
                if(readingMark.getPubExternalUri().equals(localReadingMark.getPubExternalUri())){
                    matchingBookFoundOnLocalMarks = true;
                    break;
                }
            }
            if(!matchingBookFoundOnLocalMarks)/*Then, we should insert this RdrMark */
            {
                ReadingMark backupReferenceRdrMrk = null;
                if (treatingTraces) {
                    // The id is cast to int for the lookup; the lookup checks whether a local row
                    // already uses the remote mark's id.
                    backupReferenceRdrMrk = localRdmrksDs.getReadingTrace((int) readingMark.getId());
                } else {
                    backupReferenceRdrMrk = localRdmrksDs.getReadingMark((int) readingMark.getId());
                }
                if(backupReferenceRdrMrk != null){
                    if(treatingTraces){
                        // The local row is inserted again before the update overwrites the row at
                        // the remote id with the remote mark's data.
                        localRdmrksDs.insertReadingTrace(backupReferenceRdrMrk, false);
                        localRdmrksDs.updateReadingTrace(readingMark.getId(), readingMark);
                    }else{
                        localRdmrksDs.insertReadingMark(backupReferenceRdrMrk, false);
                        localRdmrksDs.updateReadingMark(readingMark.getId(), readingMark);
                    }
                }else {
                    if (treatingTraces) {
                        // No local row holds this id, so the remote mark is inserted with the flag
                        // set to true.
                        localRdmrksDs.insertReadingTrace(readingMark, true);
                    } else {
                        localRdmrksDs.insertReadingMark(readingMark, true);
                    }
                }
            }
        }else{
            // A book not found in external storage is only logged, and its remote mark is dropped.
            PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "mergingReadingMarks: No file with this name: "+bookFileName+" found in the external sdcard.");
        }
    }

    /**
     * Places one remote mark or trace that refers to a plain file, in one of three cases. A path
     * inside the app directory is matched by exact path against the local snapshot. Any other path
     * is resolved by file name, and the current URL is moved onto the local path. A null path,
     * meaning the remote mark had only a URI, is resolved by name and its URL prefix is rebased.
     */
    public void treatReadingMarkAsFile(ReadingMarksDataSource localRdmrksDs, ArrayList<ReadingMark> localReadingMarks, ReadingMark readingMark, String bookFileName, String bookCachePath, boolean treatingTraces){
        if(bookCachePath != null){
            // Inside the app's own directory the remote path is used as it is, so no URL rewriting
            // is needed.
            if(bookCachePath.startsWith(FileIO.getMyAppDirectory().getPath())){//Try on the this app working directory
                boolean matchingBookFoundOnLocalMarks = false;
                for(ReadingMark localReadingMark : localReadingMarks){
                    // Matching is by exact file path; any difference in the path counts as a
                    // different book.
                    if(bookCachePath.equals(localReadingMark.getPubFilePath())){
                        matchingBookFoundOnLocalMarks = true;
                        break;
                    }
                }

                if(!matchingBookFoundOnLocalMarks)/*Then, we should insert this RdrMark */
                {
                    ReadingMark backupReferenceRdrMrk = null;
                    if(treatingTraces){
                        backupReferenceRdrMrk = localRdmrksDs.getReadingTrace((int) readingMark.getId());
                    }else{ //treatReadingMarkAsFile
                        backupReferenceRdrMrk = localRdmrksDs.getReadingMark((int) readingMark.getId());
                    }
                    if(backupReferenceRdrMrk != null){
                        if(treatingTraces){
                            localRdmrksDs.insertReadingTrace(backupReferenceRdrMrk, false);
                            localRdmrksDs.updateReadingTrace(readingMark.getId(), readingMark);
                        }else{ //treatReadingMarkAsFile
                            localRdmrksDs.insertReadingMark(backupReferenceRdrMrk, false);
                            localRdmrksDs.updateReadingMark(readingMark.getId(), readingMark);
                        }
                    }else {
                        if(treatingTraces){
                            localRdmrksDs.insertReadingTrace(readingMark, true);
                        }else{//treatReadingMarkAsFile
                            localRdmrksDs.insertReadingMark(readingMark, true);
                        }
                    }
                }
            }else{//Try with other directories
                // Example: remote path "/old/book.epub", local path "/new/book.epub" and URL
                // "/old/book.epub/OEBPS/c.html" give "/new/book.epub/OEBPS/c.html". A URL that
                // does not contain the remote path is left as it is.
                String remoteBookCachePath = bookCachePath;
                // A null result means the book is not found locally, and the remote mark is
                // dropped.
                bookCachePath = LoadHelper.getEpubBookFilePathFromFileName(bookFileName);
                if(bookCachePath != null){

                    readingMark.setPubFilePath(bookCachePath);
                    // The external URI is cleared, so the mark is now identified only by the
                    // resolved local path.
                    readingMark.setPubExternalUri(null);
                    String tempUrl = readingMark.getCurrentUrl();
                    String relativeUrl = null;

                    if(tempUrl != null && tempUrl.contains(remoteBookCachePath))
                        relativeUrl = tempUrl.replace(remoteBookCachePath, bookCachePath);
                    if(relativeUrl != null){
                        readingMark.setCurrentUrl(relativeUrl);
                    }

                    ReadingMark readingMarkForUpdate = null;
                    if(treatingTraces){
                        // The insert only happens when no local row of this kind exists for the
                        // resolved path; an existing local row wins.
                        readingMarkForUpdate = localRdmrksDs.getReadingTraceForBookFilePath(bookCachePath);
                    }else{ //treatReadingMarkAsFile
                        readingMarkForUpdate = localRdmrksDs.getReadingMarkForBookFilePath(bookCachePath);
                    }
                    if(readingMarkForUpdate == null){
                        ReadingMark backupReferenceRdrMrk = treatingTraces
                                ? localRdmrksDs.getReadingTrace((int) readingMark.getId())
                                : localRdmrksDs.getReadingMark((int) readingMark.getId());

                        if(backupReferenceRdrMrk != null){
                            if(treatingTraces){
                                localRdmrksDs.insertReadingTrace(backupReferenceRdrMrk, false);
                                localRdmrksDs.updateReadingTrace(readingMark.getId(), readingMark);
                            }else{ //treatReadingMarkAsFile
                                localRdmrksDs.insertReadingMark(backupReferenceRdrMrk, false);
                                localRdmrksDs.updateReadingMark(readingMark.getId(), readingMark);
                            }
                        }else {
                            if(treatingTraces){
                                localRdmrksDs.insertReadingTrace(readingMark, true);
                            }else{ //treatReadingMarkAsFile
                                localRdmrksDs.insertReadingMark(readingMark, true);
                            }
                        }
                    }
                }
            }
        }else{
            bookCachePath = LoadHelper.getEpubBookFilePathFromFileName(bookFileName);
            if(bookCachePath != null) {
                readingMark.setPubFilePath(bookCachePath);
                readingMark.setPubExternalUri(null);
                String tempUrl = readingMark.getCurrentUrl();
                String relativeUrl = null;
                if(tempUrl != null && tempUrl.contains(bookFileName)) {
                    // This branch runs when the remote mark has only an external URI. The current
                    // URL is rebased onto the local folder of the book. For example, URL
                    // "/a/b/book.epub/OEBPS/c.html", name "book.epub" and local path
                    // "/x/book.epub" give prefixes "/a/b/" and "/x/", so the result is
                    // "/x/book.epub/OEBPS/c.html". If the name is not in the URL, the URL is
                    // left as it is.
                    relativeUrl = tempUrl.substring(0, tempUrl.indexOf(bookFileName));
                    String canonicalPath = bookCachePath.substring(0, bookCachePath.indexOf(bookFileName));
                    readingMark.setCurrentUrl(tempUrl.replace(relativeUrl, canonicalPath));
                }

                // As in the branch above, an existing local row for the resolved path is kept, and
                // the remote one is not inserted.
                ReadingMark readingMarkForUpdate = null;
                if(treatingTraces){
                    readingMarkForUpdate = localRdmrksDs.getReadingTraceForBookFilePath(bookCachePath);
                }else{ //treatReadingMarkAsFile
                    readingMarkForUpdate = localRdmrksDs.getReadingMarkForBookFilePath(bookCachePath);
                }
                if(readingMarkForUpdate == null){
                    ReadingMark backupReferenceRdrMrk = treatingTraces
                            ? localRdmrksDs.getReadingTrace((int) readingMark.getId())
                            : localRdmrksDs.getReadingMark((int) readingMark.getId());

                    if(backupReferenceRdrMrk != null){
                        if(treatingTraces){
                            localRdmrksDs.insertReadingTrace(backupReferenceRdrMrk, false);
                            localRdmrksDs.updateReadingTrace(readingMark.getId(), readingMark);
                        }else{ //treatReadingMarkAsFile
                            localRdmrksDs.insertReadingMark(backupReferenceRdrMrk, false);
                            localRdmrksDs.updateReadingMark(readingMark.getId(), readingMark);
                        }
                    }else {
                        if(treatingTraces){
                            localRdmrksDs.insertReadingTrace(readingMark, true);
                        }else{ //treatReadingMarkAsFile
                            localRdmrksDs.insertReadingMark(readingMark, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges the remote shortcuts into the local ones, one by one. The book name is taken from the
     * path or the URI, and the book is placed through the document-file helper or the plain-file
     * helper. Returns false on null sources or on any exception.
     */
    public boolean mergeShortcuts(ShortcutsBackupDataSource remoteShortcutsDs, ShortcutsDataSource localShortcutsDs){
        ArrayList<Shortcut> localShortcuts;

        if(remoteShortcutsDs != null && localShortcutsDs != null){
            try{
                remoteShortcutsDs.open();
                localShortcutsDs.open();

                // The local shortcuts are read once before the loop, and both helpers match
                // against this list.
                localShortcuts = localShortcutsDs.getAllShortcuts();
                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Merging shortcuts");
                ArrayList<Shortcut> backupShortcutList = remoteShortcutsDs.getAllShortcuts();
                String currentAppLangCode = PlandroidApp.getContext().getResources().getConfiguration().locale.getLanguage();
                for(Shortcut shortcut : backupShortcutList){

                    String bookCachePath = shortcut.getPubFilePath();
                    String bookUri = shortcut.getPubExternalUri();
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Remote shortcut path: "+bookCachePath);
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Remote shortcut extUri: "+bookUri);
                    String bookFileName = null;

                    // Same naming rule as for reading marks: the path is used only when there is
                    // no URI, and with neither the shortcut is skipped.
                    if(bookCachePath != null && bookUri == null){
                        java.io.File bookFile = new java.io.File(bookCachePath);
                        bookFileName = bookFile.getName();
                    }else if(bookUri != null){
                        Uri bookFileUri = Uri.parse(bookUri);
                        bookFileName = bookFileUri.getLastPathSegment();
                    }

                    if(bookFileName != null){
                        if(DocumentFileIO.isUsingExternalStorageAsDefault(PlandroidApp.getContext())){
                            treatShortcutAsDocumentFile(localShortcutsDs, localShortcuts, shortcut, bookFileName, currentAppLangCode);
                        }else{
                            treatShortcutAsFile(localShortcutsDs, localShortcuts, shortcut, bookFileName, bookCachePath);
                        }
                    }
                }

                //Close data sources
                remoteShortcutsDs.close();
                localShortcutsDs.close();

                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Merging shortcuts finished");
                return true;
            } catch (Exception e) {
                PlaLogger.appendLog(TAG, e);
                remoteShortcutsDs.close();
                localShortcutsDs.close();
                return false;
            }
        }
        return false;
    }

    /**
     * Finds the book by name in external storage and builds a new Shortcut from the local
     * Document, so the stored shortcut describes the local file. It is inserted only when no local
     * shortcut has the same external URI. Books that are not epub, by name or type, are skipped.
     */
    public void treatShortcutAsDocumentFile(ShortcutsDataSource localShortcutsDs, ArrayList<Shortcut> localShortcuts, Shortcut shortcut, String bookFileName, String currentAppLangCode){
        Document shortcutedDoc = null;
        DocumentFile pubDocumentFile = LoadHelper.getExternalBookDocumentFileByName(bookFileName, currentAppLangCode);

        if(pubDocumentFile != null) {
            // A DocumentFile counts as an epub when its name ends in ".epub" or its MIME type
            // contains "epub".
            if(pubDocumentFile.getName().endsWith(".epub") || (pubDocumentFile.getType() != null && pubDocumentFile.getType().contains("epub"))) {
                shortcutedDoc = dranerel.plandroid.plaIO.documentsIO.LoadHelper.getPlaDocumentFromDocumentFile(PlandroidApp.getContext(), pubDocumentFile, "epub", null, null);
            }
        }else{
            PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "mergingShorcuts: No file with this name: "+bookFileName+" found in the external sdcard.");
        }

        if(shortcutedDoc != null)
        {
            // The shortcut is rebuilt from the local document, not copied from the remote row, so
            // only the remote id is carried over (see the else branch).
            Shortcut bookShortcut = new Shortcut(shortcutedDoc);

            boolean matchingBookFoundOnLocalShortcuts = false;
            for(Shortcut localShortcut : localShortcuts){
                // The remote external URI is compared when present; otherwise the URI of the found
                // file is compared with each local shortcut's URI.
                if((shortcut.getPubExternalUri() != null ? shortcut.getPubExternalUri() : pubDocumentFile.getUri().toString()).equals(localShortcut.getPubExternalUri())){
                    matchingBookFoundOnLocalShortcuts = true;
                    break;
                }
            }

            if(!matchingBookFoundOnLocalShortcuts)/*Then, we should insert this shortcut */
            {
                Shortcut backupReferenceShortcut = localShortcutsDs.getShortcut((int) shortcut.getId());
                if(backupReferenceShortcut != null){
                    localShortcutsDs.insertShortcut(backupReferenceShortcut, false);
                    // The row at the remote id is updated with the shortcut built from the local
                    // document, after the existing local row has been inserted again.
                    localShortcutsDs.updateShortcut(shortcut.getId(), bookShortcut);
                }else {
                    // The new shortcut takes the remote id, and the insert is called with true.
                    bookShortcut.setId(shortcut.getId());
                    localShortcutsDs.insertShortcut(bookShortcut, true);
                }
            }
        }
    }

    /**
     * Same three-way handling as treatReadingMarkAsFile, but for shortcuts. A null path does
     * nothing here, so shortcuts known only by URI are dropped when external storage is not the
     * default.
     */
    public void treatShortcutAsFile(ShortcutsDataSource localShortcutsDs, ArrayList<Shortcut> localShortcuts, Shortcut shortcut, String bookFileName, String bookCachePath){
        if(bookCachePath != null){
            // Inside the app directory the remote path is used directly and matched exactly
            // against the local snapshot.
            if(bookCachePath.startsWith(FileIO.getMyAppDirectory().getPath())){//Try on the working directory
                boolean matchingBookFoundOnLocalShortcuts = false;
                for(Shortcut localShortcut : localShortcuts){
                    if(bookCachePath.equals(localShortcut.getPubFilePath())){
                        matchingBookFoundOnLocalShortcuts = true;
                        break;
                    }
                }
                if(!matchingBookFoundOnLocalShortcuts)/*Then, we should insert this shortcut */
                {
                    Shortcut backupReferenceShortcut = localShortcutsDs.getShortcut((int) shortcut.getId());
                    if(backupReferenceShortcut != null){
                        localShortcutsDs.insertShortcut(backupReferenceShortcut, false);
                        localShortcutsDs.updateShortcut(shortcut.getId(), shortcut);
                    }else {
                        localShortcutsDs.insertShortcut(shortcut, true);
                    }
                }
            }else{//Try with other directories
                String remoteBookCachePath = bookCachePath;
                // Outside the app directory the book is looked up by file name; a null result
                // drops the shortcut.
                bookCachePath = LoadHelper.getEpubBookFilePathFromFileName(bookFileName);
                if(bookCachePath != null){

                    shortcut.setPubFilePath(bookCachePath);
                    shortcut.setPubExternalUri(null);
                    String tempUrl = shortcut.getCurrentUrl();
                    String relativeUrl = null;

                    // The remote path inside the current URL is swapped for the local one.
                    // Example: "/old/b.epub/OEBPS/x.html" becomes "/new/b.epub/OEBPS/x.html".
                    if(tempUrl != null && tempUrl.contains(remoteBookCachePath))
                        relativeUrl = tempUrl.replace(remoteBookCachePath, bookCachePath);
                    if(relativeUrl != null){
                        shortcut.setCurrentUrl(relativeUrl);
                    }

                    // This checks the database rather than the snapshot, so an existing local
                    // shortcut for the resolved path blocks the insert.
                    Shortcut shortcutForUpdate = localShortcutsDs.getShortcutByFilePath(bookCachePath);
                    if(shortcutForUpdate == null){
                        Shortcut backupReferenceShortcut = localShortcutsDs.getShortcut((int) shortcut.getId());

                        if(backupReferenceShortcut != null){
                            localShortcutsDs.insertShortcut(backupReferenceShortcut, false);
                            localShortcutsDs.updateShortcut(shortcut.getId(), shortcut);
                        }else {
                            localShortcutsDs.insertShortcut(shortcut, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Download progress callbacks are ignored; the body does nothing.
     */
    @Override
    public void onProgress(long l, long l1) {

    }
}
