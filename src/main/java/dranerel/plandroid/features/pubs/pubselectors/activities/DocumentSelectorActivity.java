/*
 * Hosts the document list for one publication, in the same way as the book selector. It reads the
 * publication code from the launching intent and shows a MainDocumentSelectorFragment for it in
 * the content frame. It listens for the new-folder dialog and hands the created folder's tree Uri,
 * name and selected document to that fragment. Back presses go to the fragment first. The
 * navigation drawer always shows the books title and the publications icon, whatever name or icon
 * is passed in.
 */
package dranerel.plandroid.features.pubs.pubselectors.activities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.dialogs.NewFolderDocDialogFragment;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.features.pubs.pubselectors.fragments.MainDocumentSelectorFragment;

public class DocumentSelectorActivity extends TemplateActivity implements
        NewFolderDocDialogFragment.NewFolderDocDialogResultListener
{

    static final String TAG = "DocumentSelectorActivity";
    /**
     * Read from the "selectedPubCode" extra in onCreate and passed to the fragment factory. It is
     * null when the extra is absent.
     */
    String selectedPubCode;
    File yWFolder;
    File yKmFolder;
    File yGFolder;
    String filesType = null;
    String displayMode = "linear";
    /**
     * Set in onCreate. The callbacks check it for null before forwarding to it.
     */
    MainDocumentSelectorFragment docsListFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this);
        selectedPubCode = getIntent().getStringExtra("selectedPubCode");
        loadMainDocumentSelectorFragment(selectedPubCode);
    }

    private void loadMainDocumentSelectorFragment(String selectedPubCode) {
        docsListFragment = MainDocumentSelectorFragment.newInstance(selectedPubCode);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Using replace keeps a single list fragment in content_frame.
        ft.replace(R.id.content_frame, docsListFragment).commit();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu p_menu) {
        return super.onCreateOptionsMenu(p_menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the BACK key and not a repeat
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (docsListFragment != null) {
                // The fragment decides whether the back key is consumed. The activity's default
                // handling runs only when no fragment is set, or when the event is a repeat or
                // another key.
                return docsListFragment.onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initializeNavDrawer(Resources.Theme p_theme, Fragment p_frag, String p_fragName, Bitmap p_fragIcon, boolean showBack){
        super.initializeNavDrawer(p_theme, p_frag, getString(R.string.pubs_books_title), BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_pubs), showBack);
    }


    @Override
    public void onNewFolderDocCreated(DialogFragment dialog, Uri treeUri, String folderName, Document selectedDoc) {
        if (docsListFragment != null) {
            // The fragment receives the tree Uri, the folder name and the chosen document. The
            // dialog closes whether or not a fragment is present.
            docsListFragment.onNewFolderDocCreated(treeUri, folderName, selectedDoc);
        }
        dialog.dismiss();
    }

    @Override
    public void onDialogNewFolderError(DialogFragment dialog, RuntimeException e){
        // Shows the error with the activity as context and leaves the dialog open.
        Toast.makeText(this, "Can't create the folder. " + e.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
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

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {

    }

    @Override
    public void restartActivity(boolean finishOnly) {}
}
