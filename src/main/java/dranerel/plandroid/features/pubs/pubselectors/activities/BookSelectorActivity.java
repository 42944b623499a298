/*
 * Hosts the book list for one publication. On creation it reads the publication code from the
 * launching intent and places a MainBookSelectorFragment for it in the content frame. It then
 * listens for the rename, new-folder, external-file and overwrite dialogs, forwarding each
 * positive result to that fragment and dismissing the dialog. The import of external documents is
 * handed to IntentReceiver helpers, with this activity as context. Back presses go to the fragment
 * first, and restartActivity either finishes the activity or relaunches it with the same extras.
 */
package dranerel.plandroid.features.pubs.pubselectors.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;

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

public class BookSelectorActivity
        extends TemplateActivity
        implements FileRenameDialogFragment.NoticeDialogListener,
                        NewFolderDialogFragment.NoticeDialogListener,
                        ConfirmTargetFolderDialogFragment.ConfirmTargetFolderListener,
                        AddExternalFileDialogFragment.AddExternalFileDialogListener,
                        OverwriteDialogFragment.OverwriteDialogListener
{
    static final String TAG = "BookSelectorActivity";
    /**
     * Code of the publication whose books are listed, taken from the "selectedPubCode" intent
     * extra. It is null when the extra is absent.
     */
    String selectedPubCode;
    /**
     * Kept so that dialog callbacks and back presses can reach the current list fragment. Each use
     * checks it for null first.
     */
    MainBookSelectorFragment booksListFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedPubCode = getIntent().getStringExtra("selectedPubCode");
        loadMainBookSelectorFragment(selectedPubCode);
    }

    private void loadMainBookSelectorFragment(String p_pubCode) {
        booksListFragment = MainBookSelectorFragment.newInstance(p_pubCode);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Uses replace rather than add, so a second load swaps out whatever fragment already
        // occupies content_frame instead of stacking on top of it.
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
     * Relaunches this activity in place. It copies the current intent's extras, so the same
     * publication code is used, then finishes this instance and starts the new one.
     * FLAG_ACTIVITY_NO_ANIMATION and the zero transitions keep the swap from showing as a screen
     * change.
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
    public void initializeNavDrawer(Resources.Theme p_theme, Fragment p_frag, String p_fragName, Bitmap p_fragIcon, boolean showBack){
        // Ignores the name and icon passed in and always shows the books title and the
        // publications launcher icon. The theme, the fragment and the back-arrow flag are kept
        // from the caller.
        super.initializeNavDrawer(p_theme, p_frag, getString(R.string.pubs_books_title), BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_pubs), showBack);
    }

    @Override
    public void onDialogPositiveRenameFileClick(DialogFragment dialog, String filename) {
        // The fragment carries out the rename. The dialog is dismissed whether or not a fragment
        // is present.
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
        // Only reports the failure, using the application context. The dialog is left open, unlike
        // the success path, which dismisses it.
        Toast.makeText(PlandroidApp.getContext(), "Can't create the folder. " + e.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTargetFolderConfirmed(DialogFragment dialog, File oFile, File nFile) {
        // Finishes importing oFile into the confirmed nFile through IntentReceiver, then closes
        // the dialog.
        IntentReceiver.finalizeImportDocumentTreatment(oFile, nFile, BookSelectorActivity.this);
        dialog.dismiss();
    }

    @Override
    public void changeTargetLocationRequested(DialogFragment dialog, File oFile, File currentTargetFile) {
        // Closes this dialog before IntentReceiver asks for a different target location for oFile.
        dialog.dismiss();
        IntentReceiver.askUserToChangeTargetLocation(this, oFile, currentTargetFile);
    }

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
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
                // The fragment's onBackPressed result becomes the key result, so returning true
                // consumes the key. The default handling runs when there is no fragment, for
                // repeats and for other keys.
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
        // Now open the copied file
        if (IntentReceiver.includeExternalFile(this, oFile, targetFile)) {
            // The file is opened only when includeExternalFile returns true. Otherwise nothing
            // more happens here.
            IntentReceiver.openIncludedFile(this, targetFile, filesType);
        }
    }

    @Override
    public void onJustOpenExternalFileRequired(DialogFragment dialog, File targetFile, final String filesType) {
        // Skips the inclusion step and opens the target file directly.
        IntentReceiver.openIncludedFile(this, targetFile, filesType);
    }


}
