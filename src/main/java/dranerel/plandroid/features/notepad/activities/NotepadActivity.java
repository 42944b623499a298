/*
 * Opens one note file, named by the "filePath" intent extra, and lets the user edit, rename,
 * delete or share it. On a fresh start a wait fragment fills content_frame while
 * ReadSequentiallyFromFileTask reads the file, and its onPostExecute swaps in the editor fragment
 * with the text. A missing file is instead written at once with a dated title and shown straight
 * away. The renamed, modified and created flags come in through the intent, survive recreation
 * through the saved state, and go back to the caller in the result set by the back key, reload or
 * delete. Edits are written back in onPause only while the editor fragment has reported edit mode
 * through editModeActivated.
 */
package dranerel.plandroid.features.notepad.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.dialogs.FileRenameDialogFragment;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.features.notepad.fragments.MainNotePadFragment;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.ReadFileAsync;
import dranerel.plandroid.plaIO.ReadFileAsyncTaskParams;
import dranerel.plandroid.social.ShareHelper;

public class NotepadActivity extends TemplateActivity implements FileRenameDialogFragment.NoticeDialogListener, MainNotePadFragment.EditModeListener {

    private static final String TAG = NotepadActivity.class.getSimpleName();

    /**
     * Last text handed to the editor fragment; on restore, a null value means the read had not
     * finished, so the file is read again.
     */
    String currentText;
    /**
     * The note on disk; replaced after a successful rename and set to null after a delete, so
     * later saves go to the right path or are skipped.
     */
    File currentFile;
    int myIndex;

    /**
     * Set by a rename, by any successful write in saveNotes, or by creating a missing file;
     * reported to the caller when the activity ends.
     */
    boolean theFileWasRenamed = false;
    boolean theFileWasModified = false;
    boolean theFileWasCreated = false;
    boolean isOnEditMode = false;
    MainNotePadFragment mainNotePadFragment;
    /**
     * Subfolder of the app cache directory that holds the copies handed out for sharing.
     */
    public static final String TMP_NOTES_DIR = "notes/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start this extra must be set, since new File(null) throws a
        // NullPointerException.
        String filePath = getIntent().getStringExtra("filePath");

        theFileWasRenamed = getIntent().getBooleanExtra("theFileWasRenamed", false);
        theFileWasModified = getIntent().getBooleanExtra("theFileWasModified", false);
        theFileWasCreated = getIntent().getBooleanExtra("theFileWasCreated", false);

        //restore the data on the current State
        if (savedInstanceState != null) {
            //full restore
            currentText = savedInstanceState.getString("currentText");
            // The saved path wins over the intent extra, so a rename done before recreation is
            // kept.
            String savedFilePath = savedInstanceState.getString("filePath");
            if (savedFilePath != null)
                filePath = savedFilePath;
            currentFile = new File(filePath);
            // The fragment manager restores the fragment on its own, so only the reference is
            // looked up here.
            mainNotePadFragment = (MainNotePadFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // A read that had not finished before the state was saved is started again.
            if (currentText == null && currentFile.exists()) {
                ReadSequentiallyFromFileTask readTask = new ReadSequentiallyFromFileTask();
                readTask.execute(new ReadFileAsyncTaskParams(currentFile));
            }
            // On restore, the saved state overrides the intent values.
            theFileWasRenamed = savedInstanceState.getBoolean("theFileWasRenamed");
            theFileWasModified = savedInstanceState.getBoolean("theFileWasModified");
            theFileWasCreated = savedInstanceState.getBoolean("theFileWasCreated");
        } else {

            if (currentText == null || "".equals(currentText)) {

                // Plain commit() is allowed here because onCreate runs before any state is saved.
                loadWaitFragment();// loads the wait fragment

                currentFile = new File(filePath);

                // The read finishes in ReadSequentiallyFromFileTask.onPostExecute, which replaces
                // the wait fragment with the editor.
                if (currentFile.exists()) {
                    ReadFileAsyncTaskParams fileParams = new ReadFileAsyncTaskParams(currentFile);
                    ReadSequentiallyFromFileTask readTask = new ReadSequentiallyFromFileTask();
                    readTask.execute(fileParams);
                } else { //the file does not exist, then create is with encoded current date and time

                    //current date
                    Calendar cal = Calendar.getInstance();
                    // Locale.ENGLISH keeps the digits and separators of the timestamp the same
                    // whatever the device language; the title reads like "<notes title> -
                    // yyyy-MM-dd HH:mm:ss".
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                    String staticTitle = getString(R.string.feature_notes_title);
                    String title = staticTitle + " - " + dateFormatter.format(cal.getTime());
                    // The title becomes the file content, and saveNotes also sets
                    // theFileWasModified, so a new note reports both created and modified.
                    saveNotes(currentFile, title);

                    theFileWasCreated = true;
                    // No read is needed, since the text is already known, so the editor is shown
                    // directly.
                    loadNotePadFragment(title, currentFile.getPath());
                }
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The requested layout is ignored: every call inflates the drawer reader layout, which
        // must contain content_frame for the fragment transactions.
        super.setContentView(R.layout.main_drawer_reader_layout);
    }

    /**
     * Also called from the async read callback, which can arrive after onSaveInstanceState;
     * commitAllowingStateLoss avoids the IllegalStateException that commit() would throw then.
     */
    private void loadNotePadFragment(String theText,  String filePath) {
        //Get any text that has to be present
        currentText = theText;
        mainNotePadFragment =  (MainNotePadFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
        mainNotePadFragment = MainNotePadFragment.newInstance(currentText, filePath);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        transaction.replace(R.id.content_frame, mainNotePadFragment);
        transaction.commitAllowingStateLoss();
    }

    private void loadWaitFragment() {
        MainNotePadFragment currentFragment =  (MainNotePadFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
        MainNotePadFragment waitFragment = MainNotePadFragment.newInstance();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        transaction.replace(R.id.content_frame, waitFragment);
        transaction.commit();
    }

    @Override
    public void editModeActivated(boolean isOnEditMode) {
        this.isOnEditMode = isOnEditMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notes_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The drawer toggle and the superclass get the item first, and only unhandled items reach
        // the switch; false from the default case lets other handlers try.
        if(getDrawerToggle().onOptionsItemSelected(item))
            return true;

        if(super.onOptionsItemSelected(item))
            return true;

        int id = item.getItemId();
        switch (id){
            case R.id.show_default_bible:
                Intent defaultBibleIntent = new Intent(this, ScriptureSelectorActivity.class);
                this.startActivity(defaultBibleIntent);
                return true;
            // Handle item selection
            case R.id.file_delete:
                // Delete and rename are offered only while the file is still on disk; otherwise
                // the item is consumed without any action.
                if (currentFile != null && currentFile.exists())
                    showDeleteFileDialog(currentFile);
                return true;
            case R.id.file_rename:
                if (currentFile != null && currentFile.exists())
                    showFileRenameDialog(currentFile);
                return true;
            case R.id.show_share_opts:
                if (currentFile != null && currentFile.exists()) {
                    try {
                        // The note is copied into the cache subfolder and shared through a content
                        // URI from the FileProvider authority. If the copy fails nothing is
                        // shared, and any exception is only logged.
                        File cacheTmpDir = new File(this.getCacheDir(), TMP_NOTES_DIR);
                        if(!cacheTmpDir.exists())
                            FileIO.createDirectory(cacheTmpDir);

                        File cacheTmpFile = new File(cacheTmpDir, currentFile.getName());
                        if (FileIO.copyfile(currentFile,cacheTmpFile)) {

                            Uri localUri = FileProvider.getUriForFile(this, "dranerel.plandroid.fileprovider", cacheTmpFile);
                            ShareHelper.shareCurrentFile(localUri, this);
                        }

                    } catch (Exception e) {
                        PlaLogger.appendLog(TAG, e);
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * The new path comes back through onDialogPositiveRenameFileClick.
     */
    public void showFileRenameDialog(File oldFile) {

        if (oldFile.exists()) {
            // Create an instance of the dialog fragment and show it
            DialogFragment dialog = FileRenameDialogFragment.newInstance(oldFile.getPath(), false);
            dialog.show(getSupportFragmentManager(), "FileRenameDialogFragment");
        }
    }

    public void showDeleteFileDialog(final File oldFile) {

        int dialogTheme = PlandroidApp.getThemedResId(this.getTheme(), R.attr.DefaultDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);

        builder.setTitle(getString(R.string.delete_Text));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        // Not cancelable, so only OK or Cancel closes the dialog.
        builder.setCancelable(false);
        String alertMessage = getString(R.string.confirmDeleteFile);
        builder.setMessage(alertMessage);

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doDeleteCurrentNote(oldFile);
            }
        });
        builder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The result of delete() is not checked: the activity always finishes with "refreshNotesList"
     * so the list reloads. Clearing currentFile makes the onPause that follows finish() skip
     * saving, which would otherwise write the text back to the deleted path.
     */
    private void doDeleteCurrentNote(final File oldFile) {

        oldFile.delete();
        currentFile = null;
        Intent result = new Intent();
        result.putExtra("result", "refreshNotesList");
        this.setResult(Activity.RESULT_OK, result);
        this.finish();
    }


    @Override
    protected void onPause() {
        // Outside edit mode the text on disk is already current, so nothing is written.
        if (isOnEditMode)
            saveCurrentNotes(currentFile);

        super.onPause();
    }

    /**
     * Overwrites the whole file with the text, using the platform default charset of
     * String.getBytes(). On success it sets theFileWasModified and shows a toast; an IOException
     * is only logged.
     */
    private void saveNotes(File theNoteFile, String theText) {
        FileOutputStream outputFile = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            //constructor with the file name
            outputFile = new FileOutputStream(theNoteFile);

            bufferedOutputStream = new BufferedOutputStream(outputFile);
            byte[] data = theText.getBytes();
            bufferedOutputStream.write(data);
            theFileWasModified = true;
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            outputFile.close();

            Toast.makeText(this, R.string.filesaved_Text, Toast.LENGTH_LONG).show();
        } catch (java.io.IOException e) {
            
            PlaLogger.appendLog(TAG, e);

        } finally {
            // Closes whatever streams were opened if the try block left early.
            try {
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }

                if (outputFile != null) {
                    outputFile.close();
                }
            } catch (IOException e) {
                
                PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString());
            }
        }
    }

    /**
     * Empty or null text is never written, so clearing the editor leaves the previous content on
     * disk.
     */
    private void saveCurrentNotes(File theNoteFile) {
        if (mainNotePadFragment != null && theNoteFile != null) {

            String currentText = mainNotePadFragment.getCurrentText();
            if(currentText != null && !"".equals(currentText))
                saveNotes(theNoteFile, currentText);
        }
    }

    private void changeFileNameLabel(File currentFile) {
        if (mainNotePadFragment != null)
            mainNotePadFragment.changeFileNameLabel(currentFile.getName());
    }

    /**
     * ".txt" is appended when missing, so a path ending in "a" becomes "a.txt". An identical path
     * does nothing. After a successful rename currentFile points to the new path, the label is
     * updated and the flag is set. The dialog is dismissed in every case.
     */
    @Override
    public void onDialogPositiveRenameFileClick(DialogFragment dialog, String newFilePath) {

        if(!newFilePath.endsWith(".txt"))
            newFilePath = newFilePath.concat(".txt");

        if(currentFile != null) {
            String oldFilePath = currentFile.getPath();
            if(!oldFilePath.equals(newFilePath)){
                if (FileIO.renameFile(oldFilePath, newFilePath)) {
                    currentFile = new File(newFilePath);
                    changeFileNameLabel(currentFile);
                    Toast.makeText(this, getString(R.string.filesaved_Text), Toast.LENGTH_LONG).show();
                    theFileWasRenamed = true;
                }
            }
        }

        // Dismiss the dialog
        dialog.dismiss();
    }

    /**
     * Renaming a publication does not apply to notes, so the dialog is only closed.
     */
    @Override
    public void onDialogPositiveRenamePubAndFileClick(DialogFragment dialog, String newPubName, String newFilePath) {
        // Dismiss the dialog
        dialog.dismiss();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Dismiss the dialog
        dialog.dismiss();
    }

    /**
     * Saves the current text, then finishes with a "reload" result that carries the path and the
     * three flags, so the caller can open the note again. currentFile must not be null here
     * because of getPath().
     */
    public void reload() {

        saveCurrentNotes(currentFile);
        //after rename Force to re-load the Text. At this point the file has the Physical Data
        Intent result = new Intent();
        result.putExtra("filePath", currentFile.getPath());
        result.putExtra("theFileWasRenamed", theFileWasRenamed);
        result.putExtra("theFileWasModified", theFileWasModified);
        result.putExtra("theFileWasCreated", theFileWasCreated);

        result.putExtra("result", "reload");
        this.setResult(Activity.RESULT_OK, result);
        this.finish();
    }

    @Override
    public void restartActivity(boolean changedLanguage){

        reload();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Looked up again, since the field may still point to the wait fragment or to one replaced
        // since.
        mainNotePadFragment = (MainNotePadFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFile != null)
            outState.putString("filePath", currentFile.getPath());
        if (mainNotePadFragment != null) {
            String currentText = mainNotePadFragment.getCurrentText();
            // Empty text is not stored, so a restore sees currentText as null and reads the file
            // again if it exists.
            if(currentText != null && !"".equals(currentText))
                outState.putString("currentText", currentText);

            outState.putBoolean("theFileWasRenamed", theFileWasRenamed);
            outState.putBoolean("theFileWasModified", theFileWasModified);
            outState.putBoolean("theFileWasCreated", theFileWasCreated);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * This is invoked when the user presses HW back button
     *
     **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = true;
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {

            // RESULT_OK with "refreshNotesList" only when the file changed; otherwise
            // RESULT_CANCELED, so the caller does not need to reload its list.
            if(theFileWasRenamed || theFileWasModified){
                Intent result = new Intent();
                result.putExtra("result", "refreshNotesList");
                result.putExtra("theFileWasCreated", theFileWasCreated);
                this.setResult(Activity.RESULT_OK, result);
            }
            else{
                this.setResult(Activity.RESULT_CANCELED);
            }
            this.finish();
        } else {
            // Keys other than back keep their default handling.
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public void initializeNavDrawer(Resources.Theme theme, Fragment activityFragment, String toolbarTitle, Bitmap btnBitmap, boolean showBack) {
        // The toolbar always shows the notes title, whatever the caller passed.
        toolbarTitle = getString(R.string.feature_notes_title);
        super.initializeNavDrawer(theme, activityFragment, toolbarTitle, btnBitmap, showBack);
    }

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {

        //do nothing, since this does not requires to download anything
    }

    /**
     * Implementation of AsyncTask  to do fast reading of a file
     *
     */
    public class ReadSequentiallyFromFileTask extends ReadFileAsync {

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // If the activity was destroyed while reading, no fragment transaction is attempted.
            if (getSupportFragmentManager().isDestroyed())
                return;
            // Uses currentFile as it is when the read completes, not when it started.
            loadNotePadFragment(result, currentFile.getPath());
        }

        /**
         * Called on the UI thread when reading progress is published.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Progress is not shown; only the parent behaviour runs.
            super.onProgressUpdate(progress);
        }
    }
}
