/*
 * Reads, creates and checks the app's folder tree inside a user-chosen Storage Access Framework
 * directory, and copies, moves and deletes documents there. The chosen tree URI is saved in
 * default shared preferences, and every other method reads it back through
 * getMyAppExternalDirectoryTreeUri. The expected layout is the tree root, then the app directory's
 * name, then a two-letter language folder, then fixed category folders, with three of them holding
 * one nested subfolder. verifyExternalFoldersStructure names the first missing folder,
 * askUserToCreateRequiredFolders lets the user confirm creation, and
 * createExternalFoldersStructure builds the missing pieces. Failures in the move and delete
 * helpers are logged through PlaLogger instead of being thrown.
 */
package dranerel.plandroid.plaIO;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.Document;

public abstract class DocumentFileIO {

    /**
     * Request code passed to startActivityForResult by triggerStorageAccessFramework, so the
     * result handler can tell the folder-picker result apart from other results.
     */
    public static final int REQUEST_CODE_STORAGE_ACCESS = 42;

    public static final String PLAD_MIME = "text/plad";
    public static final String PLAI_MIME = "text/plai";
    public static final String PLAR_MIME = "text/plar";
    public static final String PLAB_MIME = "text/plab";
    public static final String PLAX_MIME = "text/plax";
    public static final String PDF_MIME = "application/pdf";
    public static final String EPUB_MIME = "application/epub+zip";
    public static final String MP3_MIME = "audio/mpeg";
    /**
     * Generic binary type, used where no more specific MIME type applies.
     */
    public static final String UNKNOWN_MIME = "application/octet-stream";

    private static final String TAG = "DocumentIO";

    /**
     * Both conditions must hold: the user preference must be on and a tree URI must already be
     * stored. If the preference is true but no folder was ever picked, the result is false.
     */
    public static boolean isUsingExternalStorageAsDefault(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isUsingExternal = prefs.getBoolean("useExternalStorageAsDefault", false);
        Uri externalDirectoryUri = getMyAppExternalDirectoryTreeUri();
        return externalDirectoryUri != null && isUsingExternal;
    }

    /**
     * Reads the saved tree URI string from preferences, with an empty string meaning that no
     * folder has been chosen.
     */
    public static Uri getMyAppExternalDirectoryTreeUri() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
        String myAppExternalDirectoryUri = prefs.getString("ExternalParentAppDirectoryUri", "");
        // An empty stored value yields null rather than an empty Uri, so callers only need a null
        // check.
        if (!"".equals(myAppExternalDirectoryUri)) {
            return Uri.parse(myAppExternalDirectoryUri);
        }
        return null;
    }

    /**
     * Launches the system folder picker. persistentlyStoreExternalLocationPref expects an intent
     * whose data is the tree URI the picker returns.
     */
    public static void triggerStorageAccessFramework(Fragment container) {
        Intent storageAccessIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        container.startActivityForResult(storageAccessIntent, REQUEST_CODE_STORAGE_ACCESS);
    }

    /**
     * Makes sure a child named directoryName exists under parentDirectory. It returns false only
     * when the parent is null or missing, and returns true when the child already exists or was
     * just created. Failure to create the child, or a parent that is not writable, raises a
     * RuntimeException, which the callers in this class do not catch.
     */
    public static boolean createDirectory(DocumentFile parentDirectory, String directoryName) {
        if (parentDirectory != null && parentDirectory.exists()) {
            DocumentFile childDirectory = parentDirectory.findFile(directoryName);
            // Any existing entry with that name counts as present, because the method only checks
            // findFile for null and does not check isDirectory.
            if (childDirectory != null) {
                return true;
            } else {
                // Checking canWrite first gives a specific message for a read-only parent instead
                // of a null result from createDirectory.
                if (parentDirectory.canWrite()) {
                    DocumentFile newDir = parentDirectory.createDirectory(directoryName);
                    if (newDir != null) {
                        return true;
                    } else {
                        throw new RuntimeException("Failed to create directory :" + directoryName);
                    }
                } else {
                    throw new RuntimeException("Can't write into this directory :" + parentDirectory.getName());
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Copies the document's bytes into a new file of the same type and name under destFolder, then
     * deletes the source, so a successful call moves the document. It returns true only after the
     * copy completes. Any exception, such as a null outputFile when createFile fails, is logged
     * and gives false with the source left in place.
     */
    public static boolean copyDocument(Context context, Document document, Document destFolder) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getContentResolver().openInputStream(document.getDocumentUri());
            // TreeDocumentFile is a package-private class of the androidx documentfile library, so
            // reflection with setAccessible is used to call its constructor. The resulting object
            // supports createFile and listFiles for a URI that did not come from fromTreeUri,
            // whereas a single-URI DocumentFile does not support them. A null parent is passed to
            // the constructor.
            Class<?> treeDocumentFileClass = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
            Constructor ctor = treeDocumentFileClass.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
            ctor.setAccessible(true);
            DocumentFile treeOutputDoc = (DocumentFile) ctor.newInstance(null, context, destFolder.getDocumentUri());
            // The input is wrapped as a single-URI document only to read its MIME type and name
            // and to delete it afterwards.
            DocumentFile treeInputDoc = DocumentFile.fromSingleUri(context, document.getDocumentUri());
            // The output is the document returned by createFile, so an existing file of that
            // name in the folder is left untouched.
            DocumentFile outputFile = treeOutputDoc.createFile(treeInputDoc.getType(), treeInputDoc.getName());
            os = context.getContentResolver().openOutputStream(outputFile.getUri());
            // IOUtils.copy returns the byte count as an int, or -1 when the count exceeds
            // Integer.MAX_VALUE. A copy of more than 2 GB therefore fails the size check below and
            // keeps the source.
            long size = IOUtils.copy(is, os);
            // Closing the output stream here flushes the written data before the source is
            // deleted. The later closeQuietly on the same stream then does nothing harmful.
            os.close();
            // A zero-byte file gives size 0, which still passes, so empty documents are moved as
            // well.
            if(size >= 0) {
                treeInputDoc.delete();
                return true;
            }
        } catch (Exception e) {
            // Every exception ends up here, including reflection failures and stream errors, and
            // the method falls through to return false.
            PlaLogger.appendLog(TAG, e);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
        return false;
    }

    /**
     * Deletes one document addressed by its URI and returns the provider's result. No directory
     * contents are handled here.
     */
    public static boolean deleteDocument(Context context, Document document) {
        DocumentFile documentFile = DocumentFile.fromSingleUri(context, document.getDocumentUri());
        return documentFile.delete();
    }

    /**
     * Moves a document or a whole folder into destFolder. For a folder, a same-named directory is
     * created in the destination, and each child is moved into it by recursion, with copyDocument
     * handling the file leaves. Reflection failures are logged, while other runtime exceptions
     * propagate to the caller.
     */
    public static void moveRecursive(Context context, Document document, Document destFolder) {
        if (document.isDirectory()) {
            DocumentFile destinationDoc = null;
            try {
                Class<?> treeDocumentFileClass = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
                Constructor ctor = treeDocumentFileClass.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
                ctor.setAccessible(true);
                // Both the source folder and the destination parent are wrapped as tree documents
                // so that listFiles and createDirectory are available on them.
                DocumentFile treeInputDoc = (DocumentFile) ctor.newInstance(null, context, document.getDocumentUri());
                DocumentFile parentDir = (DocumentFile) ctor.newInstance(null, context, destFolder.getDocumentUri());

                // If the provider cannot create the directory, the method returns without moving
                // any child, and the source folder is left intact.
                destinationDoc = parentDir.createDirectory(treeInputDoc.getName());
                if (destinationDoc == null) {
                    return;
                }

                for (DocumentFile file : treeInputDoc.listFiles()) {
                    // Each child is wrapped in a new Document built only from its name, URI, type
                    // and length, with the length narrowed to int. The destination is wrapped as a
                    // Document that points at the newly created directory.
                    moveRecursive(context, new Document(null, null, file.getName(), file.getUri(),
                            file.getType(), (int) file.length()), new Document(null, null, destinationDoc.getName(),
                            destinationDoc.getUri(), file.getType(), (int) file.length()));
                }
                // The source folder is deleted only once it is empty, that is after every child
                // has been moved.
                if (treeInputDoc.listFiles().length == 0) {
                    treeInputDoc.delete();
                }
            } catch (InstantiationException | ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // Only the listed reflection exceptions are caught here. A failing child copy is
                // already logged inside copyDocument and does not stop the loop.
                PlaLogger.appendLog(TAG, e);
            }
        } else {
            copyDocument(context, document, destFolder);
        }
    }

    /**
     * Walks a document tree by recursion. When the Document reports it is a directory, each child
     * is passed to a new call. Otherwise the wrapped tree document is deleted. Any exception is
     * logged and swallowed, so the caller gets no signal of failure.
     */
    public static void deleteRecursive(Context context, Document document) {
        try{
            Class<?> treeDocumentFileClass = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
            Constructor ctor = treeDocumentFileClass.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
            ctor.setAccessible(true);
            // The wrapper is built before the isDirectory branch because both branches use it: one
            // to list children and one to delete.
            DocumentFile treeInputDoc = (DocumentFile) ctor.newInstance(null, context, document.getDocumentUri());
            if(document.isDirectory()){
                DocumentFile[] filesInDocument  = treeInputDoc.listFiles();
                for (DocumentFile file : filesInDocument) {
                    // Child Documents are given size 0 because only their URI, name and type
                    // matter for deletion.
                    deleteRecursive(context, new Document(null, null, file.getName(), file.getUri(),
                            file.getType(), 0));
                }
            } else{
                treeInputDoc.delete();
            }
        } catch(Exception e){
            PlaLogger.appendLog(TAG, e);
        }
    }

    /**
     * Creates any missing folders of the expected layout. Nothing is done when verificationStatus
     * is "ok" (all folders present) or "not set" (no tree chosen), so
     * askUserToCreateRequiredFolders passes "ko" to force a build. Exceptions thrown by
     * createDirectory propagate to the caller.
     */
    public static void createExternalFoldersStructure(String verificationStatus) {
        // builds <app dir>/<language>/... inside the chosen external tree
        if(!"ok".equals(verificationStatus) && !"not set".equals(verificationStatus)) {
            Context context = PlandroidApp.getContext();
            Uri p = getMyAppExternalDirectoryTreeUri();
            Configuration sysConfig = PlandroidApp.getContext().getResources().getConfiguration();
            String packageCode = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext()).
                    getString("uilanguageslist", sysConfig.locale.getLanguage());
            // Only the first two characters of the preference value are used. For example, "pt-BR"
            // becomes "pt" and "en" stays "en". A stored value shorter than two characters makes
            // substring throw.
            packageCode = packageCode.substring(0, 2);
            DocumentFile parentDir = DocumentFile.fromTreeUri(PlandroidApp.getContext(), p);
            File myAppDir = FileIO.getMyAppDirectory();
            // Each level is created and then looked up again with findFile, because
            // createDirectory returns only a boolean and not the DocumentFile.
            if (createDirectory(parentDir, myAppDir.getName())) {
                DocumentFile pdi_dir = parentDir.findFile(myAppDir.getName());
                if (createDirectory(pdi_dir, packageCode)) {
                    DocumentFile sub_pdi_dir = pdi_dir.findFile(packageCode);
                    // Wrapping the resource string in File and taking getName keeps only its last
                    // path segment, so a resource such as "a/b" yields the folder name "b". The
                    // same rule is applied in verifyExternalFoldersStructure so that both methods
                    // agree on the names.
                    createDirectory(sub_pdi_dir, new File(context.getString(R.string.bibles_directoryname)).getName());
                    createDirectory(sub_pdi_dir, new File(context.getString(R.string.books_directoryname)).getName());
                    createDirectory(sub_pdi_dir, new File(context.getString(R.string.workbooks_directoryname)).getName());
                    createDirectory(sub_pdi_dir, new File(context.getString(R.string.booklets_directoryname)).getName());
                    createDirectory(sub_pdi_dir, new File(context.getString(R.string.brochures_directoryname)).getName());
                    createDirectory(sub_pdi_dir, new File(context.getString(R.string.tracts_directoryname)).getName());
                    createDirectory(sub_pdi_dir, new File(context.getString(R.string.yearbooks_directoryname)).getName());
                    createDirectory(sub_pdi_dir, new File(context.getString(R.string.ministryhelp_directoryname)).getName());
                    createDirectory(sub_pdi_dir, new File(context.getString(R.string.psmaterials_directoryname)).getName());
                    createDirectory(sub_pdi_dir, new File(context.getString(R.string.currentyear_directoryname)).getName());

                    //Watchtowers
                    File watchtowersDir = new File(context.getString(R.string.w_directoryname));
                    // The year subfolder is created only when its parent category folder exists or
                    // was just made.
                    if (createDirectory(sub_pdi_dir, watchtowersDir.getName())) {
                        createDirectory(sub_pdi_dir.findFile(watchtowersDir.getName()),
                                new File(context.getString(R.string.yw_directoryname)).getName());
                    }

                    //Awakes
                    File awakesDir = new File(context.getString(R.string.g_directoryname));
                    if (createDirectory(sub_pdi_dir, awakesDir.getName())) {
                        createDirectory(sub_pdi_dir.findFile(awakesDir.getName()),
                                new File(context.getString(R.string.yg_directoryname)).getName());
                    }

                    //KMs
                    File kmDir = new File(context.getString(R.string.km_directoryname));
                    if (createDirectory(sub_pdi_dir, kmDir.getName())) {
                        createDirectory(sub_pdi_dir.findFile(kmDir.getName()),
                                new File(context.getString(R.string.ykm_directoryname)).getName());
                    }
                }
            }
        }
    }

    /**
     * Checks the expected layout top-down and returns the name of the first missing or
     * non-directory entry. It returns "ok" when everything exists and "not set" when no tree URI
     * is stored. The checks run in the same order that createExternalFoldersStructure creates the
     * folders, so a missing app directory is reported before any language or category folder.
     */
    public static String verifyExternalFoldersStructure() {
        Uri p = getMyAppExternalDirectoryTreeUri();
        if(p == null){
            // "not set" is one of two sentinel values that createExternalFoldersStructure treats
            // as "do nothing".
            return "not set";
        }
        Context context = PlandroidApp.getContext();
        Configuration sysConfig = PlandroidApp.getContext().getResources().getConfiguration();
        String packageCode = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext()).
                getString("uilanguageslist", sysConfig.locale.getLanguage());
        // Truncated to two letters exactly as in createExternalFoldersStructure, so the folder
        // that is checked is the same folder that gets created.
        packageCode = packageCode.substring(0, 2);
        DocumentFile parentDir = DocumentFile.fromTreeUri(PlandroidApp.getContext(), p);
        File myAppDir = FileIO.getMyAppDirectory();
        // Unlike createDirectory, this check also requires the entry to be a directory. A plain
        // file with the folder's name is reported as missing here, even though createDirectory
        // would count it as present.
        DocumentFile document = parentDir.findFile(myAppDir.getName());
        if(document == null || !document.isDirectory()){
            return myAppDir.getName();
        }

        DocumentFile langDir = document.findFile(packageCode);
        if(langDir == null || !langDir.isDirectory()){
            return packageCode;
        }

        File bibleDir = new File(context.getString(R.string.bibles_directoryname));
        document = langDir.findFile(bibleDir.getName());
        if(document == null || !document.isDirectory()){
            return bibleDir.getName();
        }

        File booksDir = new File(context.getString(R.string.books_directoryname));
        document = langDir.findFile(booksDir.getName());
        if(document == null || !document.isDirectory()){
            return booksDir.getName();
        }

        File workbooksdir = new File(context.getString(R.string.workbooks_directoryname));
        document = langDir.findFile(workbooksdir.getName());
        if(document == null || !document.isDirectory()){
            return workbooksdir.getName();
        }

        File bookletsDir = new File(context.getString(R.string.booklets_directoryname));
        document = langDir.findFile(bookletsDir.getName());
        if(document == null || !document.isDirectory()){
            return bookletsDir.getName();
        }

        File brochuresDir = new File(context.getString(R.string.brochures_directoryname));
        document = langDir.findFile(brochuresDir.getName());
        if(document == null || !document.isDirectory()){
            return brochuresDir.getName();
        }

        File tractsDir = new File(context.getString(R.string.tracts_directoryname));
        document = langDir.findFile(tractsDir.getName());
        if(document == null || !document.isDirectory()){
            return tractsDir.getName();
        }

        File yearbooksDir = new File(context.getString(R.string.yearbooks_directoryname));
        document = langDir.findFile(yearbooksDir.getName());
        if(document == null || !document.isDirectory()){
            return yearbooksDir.getName();
        }

        File ministryhelpDir = new File(context.getString(R.string.ministryhelp_directoryname));
        document = langDir.findFile(ministryhelpDir.getName());
        if(document == null || !document.isDirectory()){
            return ministryhelpDir.getName();
        }

        File psmaterialsDir = new File(context.getString(R.string.psmaterials_directoryname));
        document = langDir.findFile(psmaterialsDir.getName());
        if(document == null || !document.isDirectory()){
            return psmaterialsDir.getName();
        }

        File currentYearDir = new File(context.getString(R.string.currentyear_directoryname));
        document = langDir.findFile(currentYearDir.getName());
        if(document == null || !document.isDirectory()){
            return currentYearDir.getName();
        }

        //Watchtowers
        File watchtowersDir = new File(context.getString(R.string.w_directoryname));
        document = langDir.findFile(watchtowersDir.getName());
        if(document == null || !document.isDirectory()){
            return watchtowersDir.getName();
        }

        File ywDir = new File(context.getString(R.string.yw_directoryname));
        // The nested year folder is searched inside the category folder that was just found, not
        // inside langDir.
        document = document.findFile(ywDir.getName());
        if(document == null || !document.isDirectory()){
            return ywDir.getName();
        }

        //Awakes
        File awakesDir = new File(context.getString(R.string.g_directoryname));
        document = langDir.findFile(awakesDir.getName());
        if(document == null || !document.isDirectory()){
            return awakesDir.getName();
        }

        File ygDir = new File(context.getString(R.string.yg_directoryname));
        document = document.findFile(ygDir.getName());
        if(document == null || !document.isDirectory()){
            return ygDir.getName();
        }

        //KMs
        File kmDir = new File(context.getString(R.string.km_directoryname));
        document = langDir.findFile(kmDir.getName());
        if(document == null || !document.isDirectory()){
            return kmDir.getName();
        }

        File ykmDir = new File(context.getString(R.string.ykm_directoryname));
        document = document.findFile(ykmDir.getName());
        if(document == null || !document.isDirectory()){
            return ykmDir.getName();
        }

        // Reached only after all fourteen checks below the language folder have passed.
        return "ok";
    }

    /**
     * Shows a non-cancelable dialog whose Yes button builds the missing folders and shows a toast.
     * The message depends on which folder is missing: the package-folder text when the status
     * equals packageCode, and the generic folder text otherwise.
     */
    public static void askUserToCreateRequiredFolders(final Context context, final String packageCode, final String verificationStatus) {
        int theme_id = PlandroidApp.getThemedResId(context.getTheme(), R.attr.DefaultDialogTheme);
        AlertDialog.Builder alert = new AlertDialog.Builder(context, theme_id);
        alert.setTitle(context.getString(R.string.dir_notexist));
        String dialogMsg = context.getString(R.string.packagefolder_notfound_message);
        // The {0} placeholder is filled with the language code. This text is replaced below
        // whenever the missing entry is some other folder.
        dialogMsg = dialogMsg.replace("{0}", packageCode);
        // verificationStatus holds a two-letter code, while packageCode is passed untruncated by
        // persistentlyStoreExternalLocationPref. For example, packageCode "pt-BR" with status "pt"
        // selects the generic message.
        if(!packageCode.equals(verificationStatus)) {
            dialogMsg = context.getString(R.string.folder_notfound_creation_msg);
            dialogMsg = dialogMsg.replace("{0}", verificationStatus);
        }
        alert.setMessage(dialogMsg);
        alert.setIcon(R.drawable.ic_launcher_plandroid);
        alert.setCancelable(false);

        alert.setPositiveButton(context.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // "ko" is neither "ok" nor "not set", so createExternalFoldersStructure always
                // runs its creation steps. Because createDirectory skips existing entries, it only
                // adds what is missing. The toast appears only if no exception is thrown.
                DocumentFileIO.createExternalFoldersStructure("ko");
                Toast.makeText(context, context.getString(R.string.done_message), Toast.LENGTH_SHORT).show();
            }
        });

        alert.setNegativeButton(context.getString(R.string.update_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog myAlertDlg = alert.create();
        myAlertDlg.show();
    }

    /**
     * Handles the folder-picker result: keeps access to the chosen tree, saves its URI, verifies
     * the layout and, if something is missing, asks the user to create it.
     */
    public static void persistentlyStoreExternalLocationPref(Activity context, Intent intent){
        // Below Lollipop the call does nothing, and no URI is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri treeUri = intent.getData();
            int takeFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;
            // takePersistableUriPermission keeps the read and write grant for this tree across
            // process restarts, which lets the saved URI string be used in later sessions.
            context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("ExternalParentAppDirectoryUri", intent.getData().toString());
            // commit writes the new URI before verifyExternalFoldersStructure reads it back
            // through getMyAppExternalDirectoryTreeUri.
            editor.commit();

            // verifyExternalFoldersStructure cannot return "not set" here because a URI was just
            // stored, so any result other than "ok" names a missing folder.
            String verificationStatus = DocumentFileIO.verifyExternalFoldersStructure();
            if (!"ok".equals(verificationStatus)) {
                Configuration sysConfig = PlandroidApp.getContext().getResources().getConfiguration();
                // The untruncated preference value is passed on, which affects the message choice
                // in askUserToCreateRequiredFolders.
                String packageCode = sharedPref.getString("uilanguageslist", sysConfig.locale.getLanguage());
                DocumentFileIO.askUserToCreateRequiredFolders(context, packageCode, verificationStatus);
            }
        }
    }

    /**
     * Returns the language folder under the app directory in the external tree, or null when
     * external storage is off, no tree is stored, or either folder is absent.
     */
    public static DocumentFile getExternalPlaLangPackageDirectory(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
        Configuration sysConfig = PlandroidApp.getContext().getResources().getConfiguration();
        // The language code here comes from the system locale, not from the uilanguageslist
        // preference and its two-letter truncation used by create and verify.
        String packageCode = sysConfig.locale.getLanguage();
        boolean usingExternalStorage = sharedPref.getBoolean("useExternalStorageAsDefault", false);
        Uri p = getMyAppExternalDirectoryTreeUri();
        if(p != null && usingExternalStorage) {
            DocumentFile parentDir = DocumentFile.fromTreeUri(PlandroidApp.getContext(), p);
            File myAppDir = FileIO.getMyAppDirectory();
            DocumentFile pdi_dir = parentDir.findFile(myAppDir.getName());
            if (pdi_dir != null && pdi_dir.isDirectory()) {
                DocumentFile sub_pdi_dir = pdi_dir.findFile(packageCode);
                // Unlike getExternalPlaSubDirectory, this method does not check isDirectory on the
                // language entry, so a plain file with that name would also be returned.
                if (sub_pdi_dir != null) {
                    return sub_pdi_dir;
                }
            }
        }
        return null;
    }

    /**
     * Resolves plaSubDirectoryName directly under the language folder. It returns whatever
     * findFile gives, so the result is null when that child is missing and is not checked to be a
     * directory.
     */
    public static DocumentFile getExternalPlaSubDirectory(String plaSubDirectoryName){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
        Configuration sysConfig = PlandroidApp.getContext().getResources().getConfiguration();
        String packageCode = sysConfig.locale.getLanguage();
        boolean usingExternalStorage = sharedPref.getBoolean("useExternalStorageAsDefault", false);
        Uri p = getMyAppExternalDirectoryTreeUri();
        if(p != null && usingExternalStorage) {
            DocumentFile parentDir = DocumentFile.fromTreeUri(PlandroidApp.getContext(), p);
            File myAppDir = FileIO.getMyAppDirectory();
            DocumentFile pdi_dir = parentDir.findFile(myAppDir.getName());
            if (pdi_dir != null && pdi_dir.isDirectory()) {
                DocumentFile sub_pdi_dir = pdi_dir.findFile(packageCode);
                if (sub_pdi_dir != null && sub_pdi_dir.isDirectory()) {
                    // The name is passed as given, with no File.getName reduction, so callers must
                    // supply a single path segment.
                    return sub_pdi_dir.findFile(plaSubDirectoryName);
                }
            }
        }
        return null;
    }

    /**
     * Returns the nested year folder for "watchtowers", "awakes" or "kms" under the language
     * folder, or null for any other type or any missing level. Unlike the two getters above, it
     * does not check the useExternalStorageAsDefault preference.
     */
    public static DocumentFile getReleasesVolumeDocDirectory(String releasesType) {
        Configuration sysConfig = PlandroidApp.getContext().getResources().getConfiguration();
        String packageCode = sysConfig.locale.getLanguage();
        Uri p = getMyAppExternalDirectoryTreeUri();
        DocumentFile parentDir = DocumentFile.fromTreeUri(PlandroidApp.getContext(), p);
        File myAppDir = FileIO.getMyAppDirectory();
        DocumentFile pdi_dir = parentDir.findFile(myAppDir.getName());
        if (pdi_dir != null && pdi_dir.isDirectory()) {
            DocumentFile sub_pdi_dir = pdi_dir.findFile(packageCode);
            if (sub_pdi_dir != null && sub_pdi_dir.isDirectory()) {
                File releasesDir = null, sub_releasesDir = null;

                if ("watchtowers".equals(releasesType)) {
                    // Watchtowers
                    releasesDir = new File(FileIO.getMyAppDirectory(), PlandroidApp.getContext().getString(R.string.w_directoryname));
                    // Building a File under the app directory and then using only getName reduces
                    // each resource string to its last path segment, matching the names used when
                    // the folders were created.
                    sub_releasesDir = new File(FileIO.getMyAppDirectory(), PlandroidApp.getContext().getString(R.string.yw_directoryname));
                } else if ("awakes".equals(releasesType)) {
                    // Awakes
                    releasesDir = new File(FileIO.getMyAppDirectory(), PlandroidApp.getContext().getString(R.string.g_directoryname));
                    sub_releasesDir = new File(FileIO.getMyAppDirectory(), PlandroidApp.getContext().getString(R.string.yg_directoryname));
                } else if ("kms".equals(releasesType)) {
                    // KMs
                    releasesDir = new File(FileIO.getMyAppDirectory(), PlandroidApp.getContext().getString(R.string.km_directoryname));
                    sub_releasesDir = new File(FileIO.getMyAppDirectory(), PlandroidApp.getContext().getString(R.string.ykm_directoryname));
                }

                // An unrecognized releasesType leaves both File values null, which ends the lookup
                // here.
                if (releasesDir == null) {
                    return null;
                }

                // Both levels must exist and be directories. The second level is searched inside
                // the first.
                DocumentFile releasesDirectoryFile = sub_pdi_dir.findFile(releasesDir.getName());
                if (releasesDirectoryFile != null && releasesDirectoryFile.exists() && releasesDirectoryFile.isDirectory()) {
                    releasesDirectoryFile = releasesDirectoryFile.findFile(sub_releasesDir.getName());
                    if (releasesDirectoryFile != null && releasesDirectoryFile.exists() && releasesDirectoryFile.isDirectory()) {
                        return releasesDirectoryFile;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps every year from 1950 through the current year, inclusive, to the URI string of that
     * year's .plar file, or to "absent" when the file is missing. If the year folder cannot be
     * resolved, the map is returned empty.
     */
    public static HashMap<String, String> checkLocalReleasesYearFilesCollectionExistance(String releasesType, Locale myLocale, Context context){
        HashMap<String, String> releasesVolumePlarFiles = new HashMap<>();
        DocumentFile releasesYearDirectory = getReleasesVolumeDocDirectory(releasesType);
        if(releasesYearDirectory != null) {
            // Only "watchtowers", "awakes" and "kms" produce a non-null directory above, so the
            // "km" fallback is reached only for "kms".
            String filePrefix = releasesType.equals("watchtowers") ? "w" :
                    releasesType.equals("awakes") ? "g" : "km";

            Calendar cal = Calendar.getInstance(myLocale);
            // The current year is read from a Calendar created with myLocale, so the map has
            // (current year minus 1950 plus 1) entries. For a current year of 2000, that is 51
            // entries.
            int sYear = 1950;
            int eYear = cal.get(Calendar.YEAR);
            for (int y = sYear; y <= eYear; y++) {
                String currentYear = String.valueOf(y);
                // The file name is the prefix, the last two digits of the year, an underscore, the
                // locale's language and the .plar extension. For example, "awakes" in 1987 with
                // French gives "g87_fr.plar". Because only two digits are used, 1950 and 2050
                // would map to the same name.
                DocumentFile plarFile = releasesYearDirectory.findFile(filePrefix + currentYear.substring(2) + "_" + myLocale.getLanguage() + ".plar");
                if (plarFile != null) {
                    releasesVolumePlarFiles.put(currentYear, plarFile.getUri().toString());
                } else {
                    // "absent" marks a missing year, so callers can tell it apart from a real URI
                    // string.
                    releasesVolumePlarFiles.put(currentYear, "absent");
                }
            }
        }
        // Keys are four-digit year strings, and values are either content URI strings or "absent".
        return releasesVolumePlarFiles;
    }
}
