package dranerel.plandroid.features.pubs.pubselectors.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.dialogs.FileRenameDialogFragment;
import dranerel.plandroid.dialogs.NewFolderDialogFragment;
import dranerel.plandroid.external.AddExternalFileDialogFragment;
import dranerel.plandroid.external.ConfirmTargetFolderDialogFragment;
import dranerel.plandroid.external.IntentReceiver;
import dranerel.plandroid.external.OverwriteDialogFragment;
import dranerel.plandroid.features.pubs.pubselectors.fragments.MainBookSelectorFragment;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.PlabFile;
import dranerel.plandroid.plaIO.releasesIO.PlarFile;

/**
 * Hosts the book list fragment and relays dialog results to it. The dialogs call back through the
 * listener interfaces implemented here.
 */
public class BookSelectorActivity
        extends TemplateActivity
        implements FileRenameDialogFragment.NoticeDialogListener,
                        NewFolderDialogFragment.NoticeDialogListener,
                        ConfirmTargetFolderDialogFragment.ConfirmTargetFolderListener,
                        AddExternalFileDialogFragment.AddExternalFileDialogListener,
                        OverwriteDialogFragment.OverwriteDialogListener
{
    static final String TAG = "BookSelectorActivity";
    String selectedPubCode;
    MainBookSelectorFragment booksListFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is handed to the fragment unchanged and is null if the launching intent lacks
        // it.
        selectedPubCode = getIntent().getStringExtra("selectedPubCode");
        loadMainBookSelectorFragment(selectedPubCode);
    }

    private void loadMainBookSelectorFragment(String p_fileFormat) {
        booksListFragment = MainBookSelectorFragment.newInstance(p_fileFormat);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes any fragment already in content_frame, including one restored after
        // recreation, so only the new list shows and booksListFragment always points to it.
        ft.replace(R.id.content_frame, booksListFragment).commit();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu p_menu) {
        return super.onCreateOptionsMenu(p_menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        if(super.onOptionsItemSelected(item))
            return true;
        else
            return false;
    }

    /**
     * Reloads by starting a fresh copy with the same extras. Transitions are set to none around
     * both finish and start, so the swap is not animated.
     */
    public void reload() {
        Intent intent = new Intent(getBaseContext(), BookSelectorActivity.class);
        intent.putExtras(getIntent().getExtras());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        finish();

        // Start activity
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Restarts the activity, or only finishes it
     *
     * @param finishOnly a {@link Boolean} that indicates whether the activity
     *                   is only to be finished instead of being restarted.
     */
    @Override
    public void restartActivity(boolean finishOnly) {
        if(!finishOnly)
            reload();
        else
            finish();
    }

    @Override
    public void initializeNavDrawer(Resources.Theme p_theme, Fragment p_frag, String p_fragName, Bitmap p_fragIcon, boolean isVisible){
        // The passed name and icon are ignored; the drawer always shows the books title and the
        // publications icon.
        super.initializeNavDrawer(p_theme, p_frag, getString(R.string.pubs_books_title), BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_pubs), isVisible);
    }

    @Override
    public void onDialogPositiveRenameFileClick(DialogFragment dialog, String filename) {
        // The fragment is only called when one is loaded, but the dialog is always dismissed.
        if (booksListFragment != null) {
            booksListFragment.onDialogPositiveRenameFileClick(filename);
        }
        dialog.dismiss();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onDialogPositiveRenamePubAndFileClick(DialogFragment dialog, String pubTitle, String filename) {
        if (booksListFragment != null) {
            booksListFragment.onDialogPositiveRenamePubAndFileClick(pubTitle, filename);
        }
        dialog.dismiss();
    }

    @Override
    public void onDialogNewFolderCreated(DialogFragment dialog, String folderName) {
        if (booksListFragment != null) {
            booksListFragment.onDialogNewFolderCreated(folderName);
        }
        dialog.dismiss();
    }

    @Override
    public void onDialogNewFolderError(DialogFragment dialog, RuntimeException e){
        Toast.makeText(PlandroidApp.getContext(), "Can't create the folder. " + e.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTargetFolderConfirmed(DialogFragment dialog, File oFile, File nFile) {
        IntentReceiver.finalizeImportDocumentTreatment(oFile, nFile, BookSelectorActivity.this);
        dialog.dismiss();
    }

    @Override
    public void changeTargetLocationRequested(DialogFragment dialog, File oFile, File currentTargetFile) {
        // The confirm dialog is closed first; this folder chooser takes its place.
        dialog.dismiss();
        // The order of this array defines the chooser rows; the clicked row position indexes it.
        final String[] dirList = new String[]{getString(R.string.books_directoryname),
                getString(R.string.workbooks_directoryname),
                getString(R.string.yearbooks_directoryname),
                getString(R.string.booklets_directoryname),
                getString(R.string.brochures_directoryname),
                getString(R.string.tracts_directoryname),
                getString(R.string.ministryhelp_directoryname),
                getString(R.string.currentyear_directoryname),
                getString(R.string.psmaterials_directoryname)
        };
        final ArrayAdapter<String> folderSelectorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                android.R.id.text1, dirList);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.changeLocation_text));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        // -1 leaves no row preselected. Tapping a row finalizes the import at once; there is no
        // confirm button.
        builder.setSingleChoiceItems(folderSelectorAdapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The new target keeps the file name under the chosen folder of the app directory.
                // Choosing row 2 turns "a.plab" into <appDir>/<yearbooks folder>/a.plab.
                String cF = dirList[id];
                File appDir = FileIO.getMyAppDirectory();
                File newParent = new File(appDir, cF);
                File nFile = new File(newParent, currentTargetFile.getName());
                IntentReceiver.finalizeImportDocumentTreatment(oFile, nFile, BookSelectorActivity.this);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog newFolderDialog = builder.create();
        newFolderDialog.show();
    }

    @Override
    public void cancelDownloadRequested(String downloadUrl, int downloadId) {
    }

    @Override
    public void openAddedFileAfterOverwriting(DialogFragment dialog, File targetFile, final String filesType) {
        if (booksListFragment != null) {
            booksListFragment.openAddedFileAfterOverwriting(targetFile, filesType);
        }
        dialog.dismiss();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the BACK key and not a repeat
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (booksListFragment != null) {
                return booksListFragment.onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Request the open of the external plaX file that has been added
     * according to the specified target repository
     */
    @Override
    public void onAddExternalFileDialogConfirmed(DialogFragment dialog, File oFile, File targetFile, String filesType) {
        try {
            // The parent is captured before copying. The source is deleted only when the copy
            // reports success.
            File pTmpDir = oFile.getParentFile();
            if(FileIO.copyfile(oFile, targetFile)){
                oFile.delete();
            }
            // If temporary directory (which is originally the parent dir in the cache when a file has been received or opened from a remote sharing app)
            String cacheDirPath = FileIO.getDefaultCacheDirectory().getPath();
            // Substring test: cleanup happens only for folders under the cache directory whose
            // name starts with "temp_". File and folder are then removed whether or not the copy
            // succeeded.
            if (pTmpDir.getPath().contains(cacheDirPath)) {
                // If it's a temporary one, remove it after copying (if decided) or after canceling the copy (which is the actual oFile)
                if (pTmpDir.getName().startsWith("temp_")) {
                    // Remove the oFile
                    oFile.delete();
                    // Remove it's temp directory
                    FileIO.deleteDirectory(pTmpDir);
                }
            }
            // Now open the copied file
            openPlaContentFromFile(targetFile, filesType);
        } catch (IOException e) {
            // An IOException from copying or cleanup is logged and shown, and the file is not
            // opened.
            PlaLogger.appendLog(TAG, e);
            Toast.makeText(BookSelectorActivity.this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Open the external file depending on his type
     * @param targetFile the file to open
     * @param filesType the type of the file ("plax", "plab", "plar" or "epub")
     */
    private void openPlaContentFromFile(File targetFile, String filesType) {
        // filesType must be non-null; unknown types open nothing. plab and plar names are first
        // validated against the UI language values, and nothing opens when validation returns
        // null.
        if (filesType.equals("plax")) {// plaX
            PlandroidApp.openPlaxContentFromFile(this, targetFile);
        }
        else if (filesType.equals("plab")) {// plaB
            PlabFile curFile = IntentReceiver.validatePlabFileName(targetFile, getResources().getStringArray(R.array.ui_languagesvalues));
            if (curFile != null) {
                PlandroidApp.openPlabContentFromFile(this, curFile);
            }
        }
        else if (filesType.equals("plar")) {// plaR
            PlarFile curFile = IntentReceiver.validatePlarFileName(targetFile, getResources().getStringArray(R.array.ui_languagesvalues));
            if (curFile != null) {
                PlandroidApp.openPlarContentFromFile(this, curFile);
            }
        }
        else if (filesType.equals("epub")) {// epub
            PlandroidApp.openEpubContentFromFile(this, targetFile);
        }
    }

    @Override
    public void onJustOpenExternalFileRequired(DialogFragment dialog, File targetFile, final String filesType) {
        openPlaContentFromFile(targetFile, filesType);
    }


}
