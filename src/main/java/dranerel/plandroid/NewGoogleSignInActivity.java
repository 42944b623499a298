/*
 * Signs the user into a Google account with the Drive file scope, builds a Drive REST client for
 * that account, and keeps the app database file pla_data.db in step between the device and Drive.
 * onCreate builds mGoogleSignInClient and asks interactively only when no account is cached, while
 * onStart tries a silent sign-in; each success path reaches handleSignedSuccessfully, which
 * updates the views and, once the scope is granted, creates mDriveServiceHelper and queries Drive.
 * The Drive file's modified time is compared with the stored preference lastDriveDbSync to choose
 * between offering a download through SyncDriveUserDataIntentService or asking before an upload
 * overwrites Drive. The service's outcome comes back as a local broadcast handled by the inner
 * receiver.
 */
package dranerel.plandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import dranerel.plandroid.asyncLoaders.SyncDriveUserDataIntentService;
import dranerel.plandroid.db.dataIO.MainDatabaseHelper;
import dranerel.plandroid.features.rssReader.WebItem;
import dranerel.plandroid.googlesingin.DriveServiceHelper;
import dranerel.plandroid.googlesingin.drive.InputStreamContent;
import dranerel.plandroid.plaIO.FileIO;

/**
 * This activity makes sign-in look like any other Google app's sign-in.
 */
public class NewGoogleSignInActivity extends AppCompatActivity implements
        View.OnClickListener {

    private static final String TAG = "GoogleSignInActivity";
    /**
     * Request codes let onActivityResult tell the three returning flows apart;
     * REQUEST_CODE_SIGN_IN is also passed as an extra when the sync service is started.
     */
    private static final int REQUEST_CODE_SIGN_IN = 9001;
    private static final int REQUEST_CODE_OPEN_DOCUMENT = 2;
    /**
     * Used with GoogleSignIn.requestPermissions when the account lacks the Drive file scope; a
     * RESULT_OK under this code builds the Drive client.
     */
    private static final int RC_REQUEST_DRIVE_AND_SYNC= 3;

    /**
     * Built in requestSignIn, which onCreate calls; onStart, signIn, signOut, revokeAccess and
     * clearUserDataFromDrive all dereference it, so requestSignIn must run before any of them.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private TextView mStatusTextView;
    private ProgressDialog mProgressDialog;
    private LocalBroadcastReceiver mLocalBroadcastReceiver;
    /**
     * Stays null until requesDriveSignInAndSync runs; the Drive methods check it and do nothing
     * while it is null.
     */
    private DriveServiceHelper mDriveServiceHelper;
    private boolean needToWaitForConnectionOverwriteDataOnDrive = false;
    /**
     * Set to true by clearUserDataFromDrive when the API client is not connected.
     */
    private boolean needToWaitForConnectionClearData            = false;
    /**
     * Set to true once a query finds pla_data.db on Drive; it is never reset to false here.
     */
    private boolean databaseExistsOnDrive                       = false;

    // [START on_create]
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_activity_layout);

        // Views
        mStatusTextView = findViewById(R.id.status);

        // Buttons
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);
        findViewById(R.id.disconnect_button).setOnClickListener(this);
        findViewById(R.id.sync_now_button).setOnClickListener(this);
        // Must come before onStart, which uses the client built here; the lifecycle calls onCreate
        // first, so the order holds.
        requestSignIn();

        // Set the dimensions of the sign-in button.
        SignInButton signInButton = findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
    }
    // [END on_create]

    /**
     * Starts 'sign in' flow when the activity is started without a cached account.
     */
    private void requestSignIn() {
        // The server client ID is passed to requestIdToken so the returned account carries an ID
        // token for that backend.
        String server_client_id= getString(R.string.backend_server_client_id);
        PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Requesting sign-in");
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                              .requestIdToken(server_client_id)
                                              .requestEmail()
                                              .requestScopes(new Scope(Scopes.DRIVE_FILE))
                                              .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // A cached account is signed in by onStart's silent sign-in instead.
        if (GoogleSignIn.getLastSignedInAccount(this) == null) {
            // The result arrives in onActivityResult under REQUEST_CODE_SIGN_IN.
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
        }
    }

    /**
     * Opens the file picker.
     */
    private void openFilePicker() {
        // Does nothing before the Drive client exists, that is, before sign-in and scope grant.
        if (mDriveServiceHelper != null) {
            PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Opening file picker.");
            Intent pickerIntent = mDriveServiceHelper.createFilePickerIntent();
            // The result of the SAF Intent is handled in onActivityResult.
            startActivityForResult(pickerIntent, REQUEST_CODE_OPEN_DOCUMENT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();

        // The task is already successful only when a valid cached account let silentSignIn finish
        // at once; otherwise the listeners below wait for it.
        if (task.isSuccessful()) {
            PlaLogger.appendLog(TAG,"<p class='infoMsg'>","Got cached sign-in");
            GoogleSignInAccount account = task.getResult();
            handleSignedSuccessfully(account);
        } else {
            // There's no immediate result available.
            showProgressDialog(false);
            // The dialog is shown as non-cancelable and stays until the completion listener hides
            // it, whether the silent attempt succeeds or fails.
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    hideProgressDialog();

                    try {
                        GoogleSignInAccount account = task.getResult();
                        handleSignedSuccessfully(account);
                    } catch (Exception x) {
                        // getResult throws when the silent attempt failed, for example when no
                        // usable cached account exists. The sign-in button stays available for an
                        // interactive attempt.
                        PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Silent sign-in failed");
                    }
                }
            }).addOnFailureListener(e -> {
                PlaLogger.appendLog("<p class='exceptionMsg'>",e);
                // On failure both listeners run. This one resets the UI to signed out.
                updateUI(false,false);
            });
        }
    }

    // [START onActivityResult]
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Request codes other than these three fall through to the superclass call only.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // Only a success listener is attached, so a failed or cancelled interactive
                // sign-in produces no callback here.
                Task<GoogleSignInAccount> getAccountTask =
                        GoogleSignIn.getSignedInAccountFromIntent(data);

                getAccountTask.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        if (getAccountTask.isSuccessful()) {
                            handleSignedSuccessfully(googleSignInAccount);
                        } else {
                            PlaLogger.appendLog(TAG,"<p class='warningMsg'>","Sign in failed");
                        }
                    }
                });

                break;

            case REQUEST_CODE_OPEN_DOCUMENT:
                // A cancelled picker, or a result without data or URI, is ignored.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        openFileFromFilePicker(uri);
                    }
                }
                break;

            case RC_REQUEST_DRIVE_AND_SYNC:
                // On any other result code the Drive client is not built and mDriveServiceHelper
                // stays null.
                if (resultCode == Activity.RESULT_OK) {
                    requesDriveSignInAndSync();
                }
                break;
        }
        // The superclass is called for every request code, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    // [END onActivityResult]

    /**
     * Opens a file from its {@code uri} returned from the Storage Access Framework file picker
     * initiated by {@link #openFilePicker()}.
     */
    private void openFileFromFilePicker(Uri uri) {
        if (mDriveServiceHelper != null) {
            PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Opening " + uri.getPath());

            // The task yields a pair whose first element is the file name and whose second is its
            // text content.
            mDriveServiceHelper.openFileUsingStorageAccessFramework(getContentResolver(), uri)
                    .addOnSuccessListener(nameAndContent -> {
                        String name = nameAndContent.first;
                        String content = nameAndContent.second;

                    })
                    .addOnFailureListener(exception ->
                            PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Unable to open file from picker.", exception));
        }
    }

    /**
     * Creates a new file via the Drive REST API.
     */
    private void createFile() {
        if (mDriveServiceHelper != null) {
            PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Creating a file.");

            // Creating and then reading are chained: the new file's ID from the first task feeds
            // readFile.
            mDriveServiceHelper.createFile()
                    .addOnSuccessListener(fileId -> readFile(fileId))
                    .addOnFailureListener(exception ->
                            PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Couldn't create file.", exception));
        }
    }

    /**
     * Retrieves the title and content of a file identified by {@code fileId}.
     */
    private void readFile(String fileId) {
        if (mDriveServiceHelper != null) {
            PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Reading file " + fileId);

            mDriveServiceHelper.readFile(fileId)
                    .addOnSuccessListener(nameAndContent -> {
                        String name = nameAndContent.first;
                        String content = nameAndContent.second;

                    })
                    .addOnFailureListener(exception ->
                            PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Couldn't read file.", exception));
        }
    }

    /**
     * Saves a file via the Drive REST API.
     */
    private void saveFile(String path,String fileId,String mimeType) {
        if (mDriveServiceHelper != null) {
            // A null path returns before anything is logged or sent.
            if (path==null)
                return;

            PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Saving " + path);

            mDriveServiceHelper.saveFile(path,fileId,mimeType) .addOnFailureListener(exception ->
                    PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Unable to save file via REST.", exception));
        }
    }

    /**
     * Looks up the database file by name in Google Drive and shows its details.
     */
    private void getPlaDbFileByName(String fileName) {
        if (mDriveServiceHelper != null) {
            PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Querying for db file in Google Drive.");
            // Looks the file up by its name only; if several Drive files share the name, only the
            // first in the returned list is used.
            mDriveServiceHelper.queryFilesByName(fileName)
                    .addOnSuccessListener(fileList -> {

                        // An empty result leaves databaseExistsOnDrive unchanged and shows no
                        // details and no dialog.
                        if(fileList.getFiles().size() > 0)
                        {
                            com.google.api.services.drive.model.File mDbFile = fileList.getFiles().get(0);
                            showDetailsForDatabaseOnDrive(mDbFile);
                            databaseExistsOnDrive = true;
                            PlaLogger.appendLog(TAG,"<p class='warningMsg'>","The database is already in Google Drive");

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                            // Defaults to 0 when no sync was ever recorded, so any non-null Drive
                            // modified time triggers the offer. For example, stored 1000 and Drive
                            // 1500 shows the dialog; both 1500 shows nothing.
                            long lastDriveSync = prefs.getLong("lastDriveDbSync" , 0);

                            // A Drive file without a modified time is never offered for retrieval.
                            if (mDbFile.getModifiedTime() != null) {
                                long driveDatabaseModifiedTime = mDbFile.getModifiedTime().getValue();
                                // A Drive copy saved since the last sync is offered for retrieval.
                                if (driveDatabaseModifiedTime != lastDriveSync) {
                                    askUserToRetrieveDatabaseFromDriveNow(this, mDbFile);
                                }
                            }
                        }
                    })
                    .addOnFailureListener(exception ->
                            PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Unable to query files.", exception));
        }
    }

    private void handleSignedSuccessfully(GoogleSignInAccount account) {
        PlaLogger.appendLog(TAG,"<p class='infoMsg'>","handleSignInResult was Ok");
        PlaLogger.appendLog("<p class='debugMsg'>",TAG,"Signed in as " + account.getEmail());

        String personName = account.getDisplayName();
        String personEmail = account.getEmail();
        String personId = account.getId();
        Uri personPhoto = account.getPhotoUrl();

        // Falls back to the email so the status text always has a name to format.
        if( personName == null )
            personName  = personEmail;

            mStatusTextView.setText(getString(R.string.signed_in_fmt, personName));

            WebItem user_photo = findViewById(R.id.user_photo);
            boolean showUserPhoto=false;

            if (personPhoto !=null) {

                // The trailing quote and space close the single-quoted src attribute built below.
                // With photo URL U the tag becomes <img src='U'  alt='' style=...>.
                String photoUrlFinal = personPhoto.toString() + "' ";
                user_photo.setBackgroundColor(Color.TRANSPARENT);

                // The photo URL also serves as the base URL, and the markup draws the image as a
                // 72px circle inside a 74px-high box.
                user_photo.loadDataWithBaseURL(personPhoto.toString(),
                        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                                "<html>" +
                                "<head>" +
                                "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
                                "<head>" +
                                "<body><div id=\"imageDiv\" style=\"max-height:74px;\">" +
                                "<img src=\'" + photoUrlFinal + " alt='' " +
                                "style=\"border-radius: 37px;\n" +
                                "    border: 2px solid #848484;\n" +
                                "    padding: 2px; \n" +
                                "    width: 72px;\n" +
                                "    height: 72px; \"" +
                                "/>" +
                                "</div></body>" +
                                "</html>",
                        "text/html", "utf-8",null);
                showUserPhoto = true;
            }
            String idToken = account.getIdToken();
            // The signed-in layout is shown before the Drive scope is checked, so it appears even
            // if the scope request is later refused.
            updateUI(true,showUserPhoto);

            // Without the Drive file scope a consent screen is started; its outcome returns to
            // onActivityResult under RC_REQUEST_DRIVE_AND_SYNC.
            if (!GoogleSignIn.hasPermissions(
                    account,
                    new Scope(Scopes.DRIVE_FILE))) {
                GoogleSignIn.requestPermissions(
                        this,
                        RC_REQUEST_DRIVE_AND_SYNC,
                        account,
                        new Scope(Scopes.DRIVE_FILE));

            }
            else {
               requesDriveSignInAndSync();
            }
    }

    private void requesDriveSignInAndSync() {
        // Called only after a sign-in or scope grant has succeeded, so a last signed-in account
        // exists at this point.
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);

        // The credential uses the same Drive file scope that sign-in requested, bound to the
        // signed-in account.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(this, Collections.singleton(Scopes.DRIVE_FILE));
        credential.setSelectedAccount(signedInAccount.getAccount());
        // The client uses the JDK's HTTP transport and Gson for JSON, and reports the application
        // name "PLA".
        Drive googleDriveService =
                new Drive.Builder(
                        new NetHttpTransport(),
                        new GsonFactory(),
                        credential)
                         .setApplicationName("PLA")
                         .build();

        // The DriveServiceHelper encapsulates all REST API and SAF functionality.
        mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
        // Runs only after the helper exists, so the query in getPlaDbFileByName is not skipped.
        syncUserDataFromDrive();
    }

    // [START signIn]
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
    }
    // [END signIn]

    // [START signOut]
    private void signOut() {
        // The views switch to signed out only when sign-out succeeds; a failure leaves them
        // unchanged.
        mGoogleSignInClient.signOut()
                .addOnSuccessListener( result -> {
                    updateUI(false,false);
                });
    }
    // [END signOut]

    // [START revokeAccess]
    private void revokeAccess() {
        // Only a successful revoke clears Drive data and resets the UI; a failure leaves both as
        // they were.
        Task<Void> googleSignInClientTask = mGoogleSignInClient.revokeAccess();
        googleSignInClientTask.addOnCompleteListener(revokeTask -> {
            if ( googleSignInClientTask.isSuccessful() )
            {
                clearUserDataFromDrive();
                updateUI(false,false);
            }
        });
    }
    // [END revokeAccess]

    private void showProgressDialog(boolean cancelable) {
        // The dialog is created once and reused, so the cancelable flag from the first call holds;
        // a later showProgressDialog(true) still shows a non-cancelable dialog.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(cancelable);
        }
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // Calling this when no dialog is showing does nothing, so several paths may call it in
        // turn.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    private void updateUI(boolean isSignedIn,boolean showUserPhoto) {
        // Signed in shows the account photo or, without one, the generic user icon; signed out
        // hides both and restores the sign-in button.
        if (isSignedIn) {
            findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
            findViewById(R.id.google_icon).setVisibility(View.GONE);
            findViewById(R.id.sync_now_button).setVisibility(View.VISIBLE);
            findViewById(R.id.detail).setVisibility(View.VISIBLE);
            WebItem user_photo = findViewById(R.id.user_photo);
            ImageView user_icon = findViewById(R.id.user_icon);

            if (showUserPhoto)
            {
                user_photo.setVisibility(View.VISIBLE);
                user_icon.setVisibility(View.GONE);
            }
            else {
                user_photo.setVisibility(View.GONE);
                user_icon.setVisibility(View.VISIBLE);
            }
        } else {
            mStatusTextView.setText(R.string.signed_out);
            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.google_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
            findViewById(R.id.sync_now_button).setVisibility(View.GONE);
            findViewById(R.id.detail).setVisibility(View.GONE);
            WebItem user_photo = findViewById(R.id.user_photo);
            ImageView user_icon = findViewById(R.id.user_icon);

            user_photo.setVisibility(View.GONE);
            user_icon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each button starts its own asynchronous flow; none of them waits for the others.
        switch (v.getId()) {
            case R.id.sign_in_button:
                signIn();
                break;
            case R.id.sign_out_button:
                signOut();
                break;
            case R.id.disconnect_button:
                revokeAccess();
                break;
            case R.id.sync_now_button:
                forceSyncUserDataToDrive();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog's window does not outlive the activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }


    private void syncUserDataFromDrive() {
        // Only checks the Drive copy against the last sync and may offer a download; it uploads
        // nothing.
        getPlaDbFileByName("pla_data.db");

    }

    private void forceSyncUserDataToDrive() {
        if (mDriveServiceHelper != null)
        {

            PlaLogger.appendLog("<p class='debugMsg'>", TAG, "Triying sending file to Drive.");
            // Three outcomes follow: an unchanged Drive file is overwritten at once, a changed one
            // needs the user's consent, and a missing one is created and then filled.
            mDriveServiceHelper.queryFilesByName("pla_data.db")
                    .addOnSuccessListener(fileList -> {

                        if (fileList.getFiles().size() > 0) {
                            com.google.api.services.drive.model.File mDbFile = fileList.getFiles().get(0);
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                            long lastDriveSync = prefs.getLong("lastDriveDbSync", 0);

                            // Stays 0 when Drive reports no modified time, so it matches only a
                            // stored lastDriveDbSync of 0.
                            long driveDatabaseModifiedTime = 0;
                            if (mDbFile.getModifiedTime() != null) {
                                driveDatabaseModifiedTime = mDbFile.getModifiedTime().getValue();
                            }

                            /* If drive modified time is different than local data was last synced
                             * then conflict is raised
                             *               */
                            if ((lastDriveSync == driveDatabaseModifiedTime) && mDbFile != null) {
                                // Equal times mean Drive has not changed since this device's last
                                // upload. Stored 1500 and Drive 1500 uploads at once; stored 1500
                                // and Drive 1800 asks with both dates shown.
                                overWriteDriveFileWithLocalDatabase(mDbFile);
                            } else {
                                askUserIfWant2OverwriteDriveFile(this, mDbFile, lastDriveSync, driveDatabaseModifiedTime);
                            }
                        } else {
                            /*creates a new db file*/
                            Task<String> createFileTask = mDriveServiceHelper.createAppDbFile();
                            // The new file is fetched by its ID so the overwrite step receives a
                            // full Drive File object, including its ID.
                            createFileTask.addOnSuccessListener(newCreatedDbFileId -> {
                                if (createFileTask.isSuccessful()) {
                                    Task<com.google.api.services.drive.model.File> getNewfileTask = mDriveServiceHelper.getFileById(newCreatedDbFileId);
                                    getNewfileTask.addOnSuccessListener(fetchedDbFile -> {
                                        // Inside the success listener getResult returns the same
                                        // file as fetchedDbFile.
                                        com.google.api.services.drive.model.File newCreatedDbFile = getNewfileTask.getResult();
                                        PlaLogger.appendLog("<p class='debugMsg'>", TAG, "New file created in Drive.");
                                        overWriteDriveFileWithLocalDatabase(newCreatedDbFile);
                                    });
                                }
                            });
                        }
                    })
                .addOnFailureListener(exception -> {
                    PlaLogger.appendLog("<p class='debugMsg'>", TAG, "Unable to query files.", exception);
                });
        }
    }

    private void overWriteDriveFileWithLocalDatabase(com.google.api.services.drive.model.File driveDbFile) {
        if( mDriveServiceHelper != null)
        {
            // The local database path comes from the application context's database directory, not
            // from this activity.
            String dbFilePath = PlandroidApp.getContext().getDatabasePath("pla_data.db").getPath();
            java.io.File localDatabase = new java.io.File(dbFilePath);
            try {
                // The stream stays open after this method returns and is closed in the success or
                // failure listener of the save.
                FileInputStream dbFileInputStream = new FileInputStream(localDatabase);
                // The content length is the local file's size in bytes, which is also copied into
                // the Drive file's size field below.
                InputStreamContent mediaContent = new InputStreamContent("application/octet-stream", dbFileInputStream,localDatabase.length());

                //Update file properties
                driveDbFile.setSize(localDatabase.length());
                // Uploads to the existing file ID under the fixed name, passing the local database
                // schema version as text.
                Task< com.google.api.services.drive.model.File> saveDbFileTask =
                        mDriveServiceHelper.saveDbFileFromIStream(
                                driveDbFile.getId(),
                                "pla_data.db",
                                mediaContent,
                                String.valueOf(MainDatabaseHelper.DATABASE_VERSION));

                saveDbFileTask.addOnSuccessListener(fileCreated -> {
                    if (saveDbFileTask.isSuccessful()) {
                        /* Record the sync details on screen and in the preferences */

                        showDetailsForDatabaseOnDrive(driveDbFile);

                        // Records the modified time Drive reports after the upload as
                        // lastDriveDbSync, so the next comparison with the Drive file matches
                        // until another device changes it.
                        logDetailsForDatabaseOnDrive(fileCreated);
                        try {
                            // On success the stream is closed here, after the asynchronous save has
                            // finished reading it. Closing it in the enclosing finally would cut
                            // the upload short.
                            dbFileInputStream.close();
                        }catch (IOException ex)
                        {
                            PlaLogger.appendLog(TAG,ex);
                        }

                    }
                }).addOnFailureListener(exception -> {
                    try {
                        dbFileInputStream.close();
                    } catch (IOException ex) {
                        PlaLogger.appendLog(TAG,ex);
                    }
                });
            } catch (IOException ex) {
                PlaLogger.appendLog(TAG, ex);
            }
            finally {
                // Runs when this method returns, which is before the asynchronous upload ends, so
                // the dialog closes while the upload may still be running.
                hideProgressDialog();
            }
        }
    }

    private void logDetailsForDatabaseOnDrive(com.google.api.services.drive.model.File newCreatedDbFile) {
        PlaLogger.appendLog(TAG,"<p class='infoMsg'>",
                "PLA data was last synchronised and saved on " + newCreatedDbFile.getModifiedTime() + "\n" +
                        "Data file version: " +newCreatedDbFile.getProperties().get("dbVersion") + "\n" +
                        "Size: " + FileIO.getHumanReadableFileLength(newCreatedDbFile.getSize()) + "\n"
        );
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // The stored value is Drive's modified time in milliseconds since the epoch, which later
        // comparisons read under the same key; dbModified is cleared at the same time.
        editor.putLong("lastDriveDbSync",newCreatedDbFile.getModifiedTime().getValue());
        editor.putBoolean("dbModified",false);
        // commit writes synchronously, so the new sync time is stored before the success message
        // is logged.
        editor.commit();
        PlaLogger.appendLog(TAG,"<p class='infoMsg'>","Saving to Drive OK");
    }

    private void showDetailsForDatabaseOnDrive(com.google.api.services.drive.model.File dbFile){
        TextView detailTextView = findViewById(R.id.detail);
        StringBuilder driveDbFileInfo = new StringBuilder();
        driveDbFileInfo.append("PLA data was last synchronised on ");

        try {
            // Logs the Drive file's full metadata as indented JSON; a serialisation error is only
            // logged.
            PlaLogger.appendLog(TAG,"<p class='debugMsg'>","dbFile : \n" + dbFile.toPrettyString());
        } catch (IOException ex) {
            PlaLogger.appendLog(TAG,ex);
        }

        // Without a modified time no date is added, and the text runs straight on to the version
        // line.
        if( dbFile.getModifiedTime() != null)
        {
            driveDbFileInfo.append(FileIO.getHumanReadableDateTime(dbFile.getModifiedTime().getValue())).append("\n");
        }
        driveDbFileInfo.append("Data file version: ");

        Map<String,String> customProperties = dbFile.getProperties();
        // Shows the literal text Null when the file has no custom properties at all.
        String currentPlaDbVersion          = (customProperties != null) ? customProperties.get("dbVersion") : "Null";

        driveDbFileInfo.append(currentPlaDbVersion).append("\n");
        driveDbFileInfo.append("Size: ");
        driveDbFileInfo.append(FileIO.getHumanReadableFileLength(dbFile.getSize()));
        PlaLogger.appendLog(TAG,"<p class='infoMsg'>",driveDbFileInfo.toString());
        detailTextView.setText(driveDbFileInfo.toString());
    }

    private void askUserToRetrieveDatabaseFromDriveNow(Context cont, com.google.api.services.drive.model.File dbFile) {

        // The dialog theme is resolved from the DefaultDialogTheme attribute of the current theme.
        int theme = PlandroidApp.getThemedResId( cont.getTheme(), R.attr.DefaultDialogTheme);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(cont, theme);
        dialogBuilder.setTitle(cont.getString(R.string.send_data_2_drive));
        dialogBuilder.setIcon(R.drawable.ic_launcher_plandroid);
        String asyncMsg = getString(R.string.sync_ask_retrieve_data_from_drive);
        dialogBuilder.setMessage(asyncMsg);
        // Not cancelable, so the user must press one of the two buttons.
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(cont.getString(R.string.update_yes) , (dialog, id) -> {
            // The receiver is registered before the service starts, so the result broadcast has a
            // listener when it arrives.
            instantiateDriveSynchroBroadcastReceiverInstance();
            Intent driveSyncServiceIntent = new Intent(this,SyncDriveUserDataIntentService.class);
            // The service is told this request came from an interactive sign-in rather than from a
            // cached account.
            driveSyncServiceIntent.putExtra("requestCode",REQUEST_CODE_SIGN_IN);
            driveSyncServiceIntent.putExtra("isCachedAccount",false);
            this.startService(driveSyncServiceIntent);
            PlaLogger.appendLog(TAG,"<p class='warningMsg'>","SyncDriveUserDataIntentService was started from GoogleSignIn activity");

        });

        dialogBuilder.setNegativeButton(cont.getString(R.string.cancelText), (dialog, id) -> {
            // Declining only closes the dialog; nothing is downloaded and lastDriveDbSync is left
            // as it was.
            dialog.cancel();
        });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    private void askUserIfWant2OverwriteDriveFile(Context cont, com.google.api.services.drive.model.File dbFile,
                                                  long lastDriveSync,
                                                  long driveDatabaseModifiedTime) {

        int theme = PlandroidApp.getThemedResId( cont.getTheme(), R.attr.DefaultDialogTheme);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(cont, theme);
        dialogBuilder.setTitle(cont.getString(R.string.send_data_2_drive));
        dialogBuilder.setIcon(R.drawable.ic_launcher_plandroid);
        String asyncMsg = getString(R.string.sync_asking_overwrite_drive_data_msg);
        Calendar calendar           = Calendar.getInstance();
        // Both times are shown as Date strings in the message, replacing {0} with the last sync
        // and {1} with the Drive time; a stored 0 renders as the epoch date.
        calendar.setTimeInMillis(lastDriveSync);
        Calendar driveDbCalendar    = Calendar.getInstance();
        driveDbCalendar.setTimeInMillis(driveDatabaseModifiedTime);
        asyncMsg = asyncMsg.replace("{0}",calendar.getTime().toString());
        asyncMsg = asyncMsg.replace("{1}",driveDbCalendar.getTime().toString());

        dialogBuilder.setMessage(asyncMsg);
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(cont.getString(R.string.update_yes) , (dialog, id) -> {

            // The dialog shown here is hidden in the finally block of
            // overWriteDriveFileWithLocalDatabase.
            showProgressDialog(false);
            overWriteDriveFileWithLocalDatabase(dbFile);

        });

        dialogBuilder.setNegativeButton(cont.getString(R.string.cancelText), (dialog, id) -> {
            dialog.cancel();
        });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    private void clearUserDataFromDrive() {

        if(mGoogleSignInClient.asGoogleApiClient().isConnected()) {
            // The query is built but not executed yet.
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, "pla_data.db"))
                    .build();
        }else
        {
            // Records that clearing is pending and starts a connection unless one is already in
            // progress.
            needToWaitForConnectionClearData = true;
            if(!mGoogleSignInClient.asGoogleApiClient().isConnecting()) {
                mGoogleSignInClient.asGoogleApiClient().connect();
            }
            PlaLogger.appendLog(TAG,"<p class='infoMsg'>","Need to connect to Drive again");
        }
    }

    private void instantiateDriveSynchroBroadcastReceiverInstance() {

        // Only local broadcasts with this action and the default category reach the receiver.
        IntentFilter mIntentFilter = new IntentFilter("dranerel.plandroid.DRIVE_SYNC_ACTION");
        mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // A new receiver replaces the field each time;
        // destroyDriveSynchroBroadcastReceiverInstance unregisters the one held in the field.
        mLocalBroadcastReceiver = new LocalBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, mIntentFilter);
        PlaLogger.appendLog(TAG,"<p class='warningMsg'>","mLocalBroadcastReceiver was instantiated");

    }

    private void destroyDriveSynchroBroadcastReceiverInstance() {
        // Clearing the field makes a repeated call do nothing, so both onReceive and onPause can
        // call this.
        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }
    }

    @Override
    protected void onPause() {
        // The receiver is removed while the activity is not in the foreground.
        destroyDriveSynchroBroadcastReceiverInstance();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A still-running sync service means a result may yet arrive, so the receiver is
        // registered again; otherwise no result is expected and the dialog is hidden.
        if(SyncDriveUserDataIntentService.running)
            instantiateDriveSynchroBroadcastReceiverInstance();
        else
            hideProgressDialog();

    }

    /**
     * Handles one sync result and then unregisters itself, so each registration receives at most
     * one broadcast.
     */
    public class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, android.content.Intent intent) {

            hideProgressDialog();
            // The result is a string code under the SYNC_RESULT extra; a missing extra skips all
            // handling except unregistering.
            String syncResult = intent.getStringExtra("dranerel.plandroid.SYNC_RESULT");
            PlaLogger.appendLog(LocalBroadcastReceiver.class.getSimpleName(),"<p class='warningMsg'>","Auto sync result was =" + syncResult);

            if (syncResult != null ) {
                if("dranerel.plandroid.SYNC_OK".equals(syncResult))
                {
                    // Success is shown as a custom green toast built from its own layout.
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.custom_toast_green,
                            findViewById(R.id.toast_layout_root));

                    TextView text = (TextView) layout.findViewById(R.id.text);
                    text.setText(getString(R.string.sync_done));

                    Toast toast = new Toast(getApplicationContext());
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(layout);
                    toast.show();
                }
                else if("dranerel.plandroid.SYNC_VERSION_INCOMPAT".equals(syncResult))
                {
                    // A version mismatch between the Drive and local databases is only logged; the
                    // user sees no message.
                    PlaLogger.appendLog(LocalBroadcastReceiver.class.getSimpleName(),"<p class='warningMsg'>","Drive database version not compatible to sync with local version");

                }
                else if("dranerel.plandroid.SYNC_NO_CHANGES".equals(syncResult))
                {
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.custom_toast_green,
                            findViewById(R.id.toast_layout_root));

                    TextView text = (TextView) layout.findViewById(R.id.text);
                    text.setText(getString(R.string.sync_no_changes));

                    Toast toast = new Toast(getApplicationContext());
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(layout);
                    toast.show();
                }
                else {
                    // Any other result string is logged and shown to the user as it is.
                    PlaLogger.appendLog(SyncDriveUserDataIntentService.class.getSimpleName(), "<p class='debugMsg'>", syncResult);
                    Toast.makeText(context, syncResult, Toast.LENGTH_SHORT).show();
                }

            }
            // Unregisters after every broadcast, whatever its result.
            destroyDriveSynchroBroadcastReceiverInstance();
        }
    }
}
