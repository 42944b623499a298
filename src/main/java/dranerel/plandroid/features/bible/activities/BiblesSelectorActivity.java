/*
 * Screen that lists the installed Bibles and lets the user make one the main Bible or delete
 * several. onCreate picks the Bibles folder: the matching subfolder of the app's external document
 * tree when a tree URI exists and the preference is on, otherwise the local app directory. It
 * hands that URI or path to a list fragment placed in content_frame. The fragment calls back
 * through the listener interface: a selection loads that Bible as the main one, and a delete
 * request opens a confirmation dialog. That dialog removes the files, clears EPUB cache and
 * highlights, and refreshes the fragment.
 */
package dranerel.plandroid.features.bible.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.features.bible.adapters.BibleFilesInfoAdapter;
import dranerel.plandroid.features.bible.fragments.BiblesListFragment;
import dranerel.plandroid.features.jworg.JwOrgContentItem;
import dranerel.plandroid.features.jworg.activities.JwOrgPublicationsListerActivity;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

public class BiblesSelectorActivity extends TemplateActivity implements
        BiblesListFragment.OnBibleInteractionListener {

    /**
     * Also passed to setActivityName in onCreate, so the template activity knows this screen by
     * the class's simple name.
     */
    public static final String TAG = BiblesSelectorActivity.class.getSimpleName();
    BibleFilesInfoAdapter bookAdpt = null;
    // Dialog Boxes:
    AlertDialog askDownloadOtherBiblesDialog;
    PlandroidApp myApp;
    /**
     * Local Bibles folder under the app directory; its name is also used to find the same-named
     * subfolder in the external tree.
     */
    File myBiblesDir = null;
    /**
     * Stays null when onCreate found no folder; onDeleteBible checks for that before refreshing.
     */
    BiblesListFragment biblesFragment;
    /**
     * Last Bible chosen in the list; it is only written in onBibleSelected.
     */
    BibleFileInfo selectedBibleFileInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setActivityName(TAG);
        // To access the Application global variables:
        myApp = (PlandroidApp) this.getApplication();

        // Local variables initialization:
        myBiblesDir = new File(FileIO.getMyAppDirectory(), getString(R.string.bibles_directoryname));
        DocumentFile myPlaBiblesDocFile = null;
        // Defaults to false, so the local folder is used unless the user turned external storage
        // on.
        boolean storeBooksOnExternalStorage = prefs.getBoolean(
                "useExternalStorageAsDefault", false);
        // Try external directory if enabled in preference and configured
        if (DocumentFileIO.getMyAppExternalDirectoryTreeUri() != null && storeBooksOnExternalStorage) {
            // A null result means the subfolder is absent from the external tree, and no fragment
            // is created.
            myPlaBiblesDocFile = DocumentFileIO.getExternalPlaSubDirectory(myBiblesDir.getName());
            if (myPlaBiblesDocFile != null) {
                // The fragment receives a document URI string here but a plain file path in the
                // local branch below.
                initializeMainBiblesListFragment(myPlaBiblesDocFile.getUri().toString());
            }
            else {
                // Without a folder no fragment is added, so the screen stays empty and
                // biblesFragment remains null.
                Toast.makeText(BiblesSelectorActivity.this, getString(R.string.dir_notexist) + myBiblesDir.getName(), Toast.LENGTH_LONG).show();
            }
        } else {
            if (myBiblesDir.exists()) {
                initializeMainBiblesListFragment(myBiblesDir.getPath());
            }
            else {
                Toast.makeText(BiblesSelectorActivity.this, getString(R.string.dir_notexist) + myBiblesDir.getPath().toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu); // typical interactions with drawer
        MenuInflater inflater = getMenuInflater();
        // Adds the file-type menu on top of the items the template activity created in the super
        // call.
        inflater.inflate(R.menu.filestypes_menu, menu);
        return false;
    }

    // implementing methods of TemplateActivity:
    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
        // do nothing
    }

    @Override
    public void restartActivity(boolean changedLanguage) {
        // The changedLanguage flag is ignored here; the activity reloads either way.
        reload();
    }

    // implementing interface methods of BiblesListFragment.OnBibleInteractionListener
    @Override
    public void onBibleSelected(BibleFileInfo bibleInfo, int position) {
        selectedBibleFileInfo = bibleInfo;
        // Makes the chosen Bible the app's main Bible; the selection is stored first so it is kept
        // whatever the load does.
        BibleIO.LoadOtherAsMainBible(this, bibleInfo);
    }

    @Override
    public void onDeleteBible(final ArrayList<BibleFileInfo> selectedBibles) {
        // Preparing a Dialog to confirm deleting the selected Bibles:
        int themeId = PlandroidApp.getThemedResId(getTheme(), R.attr.DefaultDialogTheme);
        // Resolves the theme's DefaultDialogTheme attribute so the dialog matches the current app
        // theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, themeId);
        builder.setTitle(getString(R.string.delete_Text));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        // Not cancelable, so back presses and outside taps are ignored and the user must press OK
        // or Cancel.
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.confirmDeleteFile));

        builder.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts true and flips to false at the first failed deletion; for example, with
                // three Bibles where the second fails it ends false, while the third is still
                // attempted.
                boolean allSelectedBiblesDeleted = true;
                // Deleting selected Bible files
                for (BibleFileInfo selectedBible : selectedBibles) {
                    boolean selBibleDeleted = deleteBible(selectedBible);
                    // EPUB cleanup runs only after the file itself was removed, so a failed delete
                    // keeps its cache and highlights; highlights are keyed by the file name alone.
                    if (selBibleDeleted && selectedBible.isEpub()) {
                        File selBibleFile = new File(selectedBible.getBibleFilePath());
                        EpubIO.deleteEpubCacheDirectory(selBibleFile);
                        DataIO.deleteAllHighlightsData(selBibleFile.getName());
                    }
                    if (allSelectedBiblesDeleted && !selBibleDeleted) {
                        allSelectedBiblesDeleted = false; // once one book failed to be deleted - the whole procedure is marked as failed
                    }
                }
                // Refreshing list of Bibles (removing deleted ones):
                if (biblesFragment != null) {
                    // The list is refreshed even after a partial failure. biblesFragment is null
                    // when no directory was found in onCreate.
                    biblesFragment.refreshBiblesList();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }
    // END of interface methods

    private void askUserToDownloadMoreBibles(Context localContext) {
        // Builds a dialog offering more Bibles: OK opens the publication lister for Bible content,
        // and Cancel just closes it. The dialog is kept in askDownloadOtherBiblesDialog.
        AlertDialog.Builder doneAlert = new AlertDialog.Builder(localContext);

        doneAlert.setTitle(getString(R.string.feature_otherbibles_title));
        doneAlert.setIcon(R.drawable.ic_launcher_plandroid);
        doneAlert.setMessage(getString(R.string.add_more_bibles_msg));
        doneAlert.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The content item carries the Bible title, null, the "bible" code and the feature
                // icon, and is passed as the "pubContent" extra.
                JwOrgContentItem bibleContent = new JwOrgContentItem(localContext.getString(R.string.feature_bible_title), null,
                        "bible", R.drawable.ic_feature_jworg);
                Intent getMoreBiblesIntent = new Intent(localContext, JwOrgPublicationsListerActivity.class);
                // SINGLE_TOP reuses the lister if it is already on top of the task instead of
                // stacking another copy.
                getMoreBiblesIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getMoreBiblesIntent.putExtra("pubContent",bibleContent);
                startActivity(getMoreBiblesIntent);
            }
        });

        doneAlert.setNegativeButton(getString(R.string.cancelText),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        askDownloadOtherBiblesDialog = doneAlert.create();
        askDownloadOtherBiblesDialog.show();
    }

    private boolean deleteBible(BibleFileInfo bibleFileInfo) {
        // Deletes only the Bible file itself through java.io.File, so it needs a real file path;
        // File.delete returns false when the file is missing or cannot be removed.
        File aBibleFile = new File(bibleFileInfo.getBibleFilePath());
        return aBibleFile.delete();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handling parent drawer selection first
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        //Handling Activity's unique actions besides Parent Drawer Activity
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    public void reload() {
        // Starts a fresh instance with no extras, so onCreate repeats the folder lookup from
        // preferences.
        Intent intent = new Intent(PlandroidApp.getContext(), BiblesSelectorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Calling overridePendingTransition(0, 0) around finish, together with NO_ANIMATION,
        // suppresses the close and open animations so the restart looks instant.
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    private void initializeMainBiblesListFragment(String biblesDirPath) {
        biblesFragment = BiblesListFragment.newInstance(biblesDirPath);
        // replace drops any fragment already in content_frame, so repeated calls leave a single
        // list.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, biblesFragment).commit();
    }

    @Override
    public void initializeNavDrawer(Resources.Theme theme, Fragment biblesFragment, String title, Bitmap bitmap, boolean showBack) {
        // Always passes true for showBack, whatever the caller gave.
        super.initializeNavDrawer(theme,biblesFragment,title,bitmap,true);
    }
}
