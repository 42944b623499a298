/*
 * Shows one note file in an editor fragment and creates the file if the path does not exist; menu
 * actions edit the style, delete, rename, share or open a scripture selector. onCreate reads the
 * path and three flags from the intent, shows a wait fragment, reads the file in the background
 * and then swaps in the editor with the text. The renamed, modified and created flags follow the
 * note through saves, renames and recreation and go back to the caller when the screen closes
 * through the back key, a reload or a delete.
 */
package dranerel.plandroid.features.notepad.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import dranerel.plandroid.features.notepad.fragments.NewMainNotePadFragment;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.ReadFileAsync;
import dranerel.plandroid.plaIO.ReadFileAsyncTaskParams;
import dranerel.plandroid.social.ShareHelper;

public class NewNotepadActivity extends TemplateActivity
        implements FileRenameDialogFragment.NoticeDialogListener, MainNotePadFragment.EditModeListener {

    private final static String TAG = NewNotepadActivity.class.getSimpleName();
    /**
     * The note being shown; it becomes null after a delete and is replaced after a successful
     * rename.
     */
    File currentFile;
    String currentText;
    NewMainNotePadFragment mainNotePadFragment;
    int myIndex;
    /**
     * These flags go back to the caller on close: theFileWasModified is set by a write that does
     * not throw, theFileWasRenamed by a successful rename and theFileWasCreated when a missing
     * file is made.
     */
    boolean theFileWasRenamed = false;
    boolean theFileWasModified = false;
    boolean theFileWasCreated = false;
    boolean isOnEditMode = false;
    /**
     * Subdirectory of the cache directory where copies of notes are placed before sharing.
     */
    public static final String TMP_NOTES_DIR = "notes/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start the intent must carry filePath, since new File(null) throws
        // NullPointerException.
        String filePath = getIntent().getStringExtra("filePath");
        theFileWasRenamed = getIntent().getBooleanExtra("theFileWasRenamed", false);
        theFileWasModified = getIntent().getBooleanExtra("theFileWasModified", false);
        theFileWasCreated = getIntent().getBooleanExtra("theFileWasCreated", false);

        // On recreation the file path, text and flags are read back. A read that had not finished
        // is started again.
        if (savedInstanceState!=null) {
            currentText = savedInstanceState.getString("currentText");
            String savedPath = savedInstanceState.getString("filePath");
            currentFile = savedPath != null ? new File(savedPath) : null;
            if (currentText == null && currentFile != null && currentFile.exists()) {
                new ReadSequentiallyFromFileTask().execute(new ReadFileAsyncTaskParams(currentFile));
            }
            theFileWasRenamed = savedInstanceState.getBoolean("theFileWasRenamed");
            theFileWasModified = savedInstanceState.getBoolean("theFileWasModified");
            theFileWasCreated = savedInstanceState.getBoolean("theFileWasCreated");
        } else {
            // On a fresh start currentText has not been set yet, so this block runs.
            if (currentText == null || "".equals(currentText)) {
                loadWaitFragment();
                currentFile = new File(filePath);
                // An existing file is read in the background and shown when the read ends; the
                // wait fragment stays on screen until then.
                if(currentFile.exists()) {
                    ReadFileAsyncTaskParams params = new ReadFileAsyncTaskParams(currentFile);
                    ReadSequentiallyFromFileTask task = new ReadSequentiallyFromFileTask();
                    task.execute(params);
                } else {
                    // A missing file is created holding only a default title made of the notes
                    // feature title and the current time, and that title also becomes the editor's
                    // initial text.
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String newFileTitle = getString(R.string.feature_notes_title)+" - "+format.format(cal.getTime());
                    this.saveNotes(currentFile,newFileTitle);
                    theFileWasCreated = true;
                    loadNotePadFragment(newFileTitle,currentFile.getPath());
                }
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.main_drawer_reader_layout);
    }

    /**
     * Once the read finishes, onPostExecute puts the editor on screen with the text, using
     * currentFile's path as it stands at that moment.
     */
    public class ReadSequentiallyFromFileTask extends ReadFileAsync {
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            loadNotePadFragment(string, currentFile.getPath());
        }
    }

    /**
     * Records the text so it can be saved on recreation, then swaps in the editor.
     * commitAllowingStateLoss is used because this can run from the read callback after
     * onSaveInstanceState, where commit would throw IllegalStateException.
     */
    private void loadNotePadFragment(String text, String filePath) {
        currentText = text;
        mainNotePadFragment = NewMainNotePadFragment.newInstance(text, filePath, 0);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, mainNotePadFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Places a new MainNotePadFragment in the content frame as the wait screen; commit runs during
     * onCreate, before state is saved.
     */
    private void loadWaitFragment() {
        MainNotePadFragment fragment = (MainNotePadFragment) getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        fragment = MainNotePadFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.commit();
    }

    @Override
    public void editModeActivated(boolean isOn) {
        isOnEditMode = isOn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.planotes_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first, then the base class, then this screen's items;
        // any other item goes to the editor fragment, or returns false if there is none.
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }

        // Handle action buttons
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.edit_note_style:
                if (mainNotePadFragment != null) {
                    mainNotePadFragment.showOrHideEditionToolbar();
                }
                return true;
            case R.id.file_delete:
                if (currentFile != null && currentFile.exists()) {
                    this.showDeleteFileDialog(currentFile);
                }
                return true;
            case R.id.file_rename:
                if (currentFile != null && currentFile.exists()) {
                    this.showFileRenameDialog(currentFile);
                }
                return true;
            case R.id.show_default_bible:
                Intent intent = new Intent(this, ScriptureSelectorActivity.class);
                startActivity(intent);
                return true;
            case R.id.show_share_opts:
                if (currentFile!=null && currentFile.exists()) {
                    try {
                        // Sharing sends a copy in the cache notes directory, not the note itself,
                        // exposed through the FileProvider authority, which has to match the
                        // provider's declared authority; any failure is only logged.
                        File cacheDir = new File(this.getCacheDir(), TMP_NOTES_DIR);
                        if (!cacheDir.exists()) FileIO.createDirectory(cacheDir);
                        File fileToShare = new File (cacheDir, currentFile.getName());
                        boolean copyOk = FileIO.copyfile(currentFile, fileToShare);
                        if (copyOk) ShareHelper.shareCurrentFile(FileProvider.getUriForFile(this,
                                "dranerel.plandroid.fileprovider", fileToShare), this);
                    } catch (Exception e) {
                        PlaLogger.appendLog(TAG, e);
                    }
                }
                return true;
            default:
                return mainNotePadFragment != null? mainNotePadFragment.onOptionsItemSelected(item):false;
        }
    }

    public void showFileRenameDialog(File fileToRename) {
        if (fileToRename.exists()) {
            FileRenameDialogFragment dialog = FileRenameDialogFragment.newInstance(fileToRename.getPath(), false);
            dialog.show(getSupportFragmentManager(), "FileRenameDialogFragment");
        }
    }

    public void showDeleteFileDialog(final File oldFile) {
        // The dialog can't be dismissed by back or an outside tap; only OK deletes the note, and
        // Cancel just closes it.
        int dialogTheme = PlandroidApp.getThemedResId(getTheme(), R.attr.DefaultDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
        builder.setTitle(getString(R.string.delete_Text));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.confirmDeleteFile));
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

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void doDeleteCurrentNote(File currentFile) {
        // The fragment, if any, is told before the file is removed, and the caller gets
        // refreshNotesList as the result before the screen finishes.
        if (mainNotePadFragment != null) mainNotePadFragment.notifyUserDeletedCurrentFile();
        currentFile.delete();
        this.currentFile = null;
        Intent intent = new Intent();
        intent.putExtra("result", "refreshNotesList");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
    }


    @Override
    public void onDialogPositiveRenameFileClick(DialogFragment dialog, String newFileName) {
        // The name gets a .txt ending if it lacks one, so notes becomes notes.txt; the result
        // serves as a full path both for the rename and for the new currentFile, and a name equal
        // to the old path does nothing.
        if (!newFileName.endsWith(".txt")) {
            newFileName = newFileName.concat(".txt");
        }
        if (currentFile!=null) {
            String oldFilePath = currentFile.getPath();
            if (!oldFilePath.equals(newFileName)) {
                boolean renameOk = FileIO.renameFile(oldFilePath, newFileName);
                // The file and the flag change only on success; the dialog is dismissed in every
                // case.
                if (renameOk) {
                    currentFile = new File(newFileName);
                    changeFileNameLabel(currentFile);
                    Toast.makeText(this, getString(R.string.filesaved_Text), Toast.LENGTH_LONG).show();
                    theFileWasRenamed = true;
                }
            }
        }
        dialog.dismiss();
    }

    @Override
    public void onDialogPositiveRenamePubAndFileClick(DialogFragment dialog, String newPublicationName, String newFileName) {
        dialog.dismiss();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    private void changeFileNameLabel(File currentFile) {
    }

    /**
     * Returns the current path, the three flags and the result reload to the caller, then
     * finishes; currentFile must not be null here.
     */
    public void reload() {
        Intent intent = new Intent();
        intent.putExtra("filePath",currentFile.getPath());
        intent.putExtra("theFileWasRenamed", theFileWasRenamed);
        intent.putExtra("theFileWasModified", theFileWasModified);
        intent.putExtra("theFileWasCreated", theFileWasCreated);
        intent.putExtra("result", "reload");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * changedLanguage is ignored.
     */
    public void restartActivity(boolean changedLanguage) {
        this.reload();
    }

    protected void onSaveInstanceState(Bundle outState) {
        // The flags are saved only while the editor fragment is present. Otherwise getBoolean in
        // onCreate reads all three as false.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The field is refreshed from the fragment manager, so it is null while the wait fragment
        // is showing.
        mainNotePadFragment = current instanceof NewMainNotePadFragment
                ? (NewMainNotePadFragment) current : null;
        if (currentFile != null) outState.putString("filePath", currentFile.getPath());
        // A null currentText is saved while a read is pending, which makes onCreate start the read
        // again.
        outState.putString("currentText", currentText);
        if (mainNotePadFragment!=null) {
            outState.putBoolean("theFileWasRenamed", this.theFileWasRenamed);
            outState.putBoolean("theFileWasModified", this.theFileWasModified);
            outState.putBoolean("theFileWasCreated", this.theFileWasCreated);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Overwrites the file with the text's bytes in the platform default charset;
     * theFileWasModified and the toast follow only a write that did not throw, and errors are
     * logged, not raised.
     */
    private void saveNotes(File currentFile, String notesText) {
        FileOutputStream fileOutStream = null;
        BufferedOutputStream buffOutStream = null;
        try {
            fileOutStream = new FileOutputStream(currentFile);
            buffOutStream = new BufferedOutputStream(fileOutStream);
            buffOutStream.write(notesText.getBytes());
            theFileWasModified = true;
            Toast.makeText(this, R.string.filesaved_Text, Toast.LENGTH_LONG).show();
            buffOutStream.flush();
        } catch (IOException e) {
            PlaLogger.appendLog(NewMainNotePadFragment.class.getSimpleName(), e);
        } finally {
            try {
                if (fileOutStream !=null) fileOutStream.close();
                if (buffOutStream !=null) buffOutStream.close();
            } catch (IOException e) {
                PlaLogger.appendLog(NewMainNotePadFragment.class.getSimpleName(), e);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen: an unchanged note gives RESULT_CANCELED, and otherwise the
        // result is refreshNotesList with the created flag. A new note counts as modified once its
        // first save set theFileWasModified, so it returns RESULT_OK with theFileWasCreated true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            if (!theFileWasRenamed && !theFileWasModified) {
                setResult(RESULT_CANCELED);
            } else {
                intent.putExtra("result", "refreshNotesList");
                intent.putExtra("theFileWasCreated", theFileWasCreated);
                setResult(RESULT_OK, intent);
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void initializeNavDrawer(Resources.Theme theme, Fragment fragment, String headerTitle, Bitmap headerIcon, boolean showBack) {
        // The drawer title is always the notes feature title, whatever headerTitle is passed in.
        super.initializeNavDrawer(theme, fragment, getString(R.string.feature_notes_title), headerIcon, showBack);
    }
}
