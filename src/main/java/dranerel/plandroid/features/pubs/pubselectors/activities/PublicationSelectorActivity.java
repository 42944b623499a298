/*
 * Shows the publication categories the user can browse and opens a selector activity for the
 * chosen one. On creation it reads the saved storage mode, builds the category list and places
 * MainPubSelectorFragment in the content frame. It then looks for leftover .plax files in the
 * release folders and pla-unzipped folders at the storage root, and offers a dialog to rename or
 * delete them. The options menu switches between the internal and external storage lists, saves
 * the mode and rebuilds the fragment, or asks the user to open settings when no external directory
 * tree is defined. The showingExternalStorage field is shared by these paths: it picks the icon
 * set, the menu icon and the activity that onPubSelected launches.
 */
package dranerel.plandroid.features.pubs.pubselectors.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.PublicationItem;
import dranerel.plandroid.features.pubs.pubselectors.fragments.MainPubSelectorFragment;
import dranerel.plandroid.plaIO.DeleteFolderRecursiveAsyncTask;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileFilters.FileFilterPlax;
import dranerel.plandroid.plaIO.FileIO;

/**
 * Acts as the fragment's listener, so a tap on a category comes back here through onPubSelected.
 */
public class PublicationSelectorActivity extends TemplateActivity implements MainPubSelectorFragment.OnPubSelectedListener {

	public static final String TAG = PublicationSelectorActivity.class.getSimpleName();
    /**
     * True when the list shows the external storage folders. It is loaded from the
     * "showingExternalStorage" preference in onCreate and flipped only by the menu toggle, and it
     * decides the icons, the menu icon and the target activity.
     */
    private boolean showingExternalStorage;

    /**
     * Publication code names stored in each PublicationItem and forwarded to the selector
     * activities as the "selectedPubCode" extra, so the receiving activity gets exactly one of
     * these strings. They are public, so code outside this class can refer to the same values.
     */
    public static final String books = "books";
    public static final String workbooks = "workbooks";
	public static final String watchtowers = "watchtowers";
	public static final String awakes = "awakes";
	public static final String bibles = "bibles";
	public static final String currentyear = "currentyear";
	public static final String kms = "kms";
	public static final String yearbooks = "yearbooks";
	public static final String brochures = "brochures";
	public static final String booklets = "booklets";
	public static final String tracts = "tracts";
	public static final String ministryhelp = "ministryhelp";
	public static final String psmaterials = "psmaterials";
	public static final String externalpubs = "externalpubs";
	
	/**
	 * Set by onPubSelected just before the intent is built, so it holds the most recently tapped
	 * category.
	 */
	PublicationItem selectedPub;
	Book selectedBook;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // On récupère la préférence showingExternalStorage (false par défaut)
        showingExternalStorage = prefs.getBoolean("showingExternalStorage", false);
        // The list depends on the mode just read, so a user who left the app in external mode
        // comes back to the blue external icons.
        loadMainPubSelectorFragment(createPublicationFoldersList(showingExternalStorage));
		// Both checks run on every onCreate, including after reload(), so a dialog keeps coming
		// back as long as its files remain. Both dialogs can appear in the same start-up, and the
		// one shown last sits on top.
		if (plaxFilesExistsOnReleasesFolders()){
			// Afficher une fenetre de dialogue pour indiquer que les fichiers téléchargés ont l'extension .plax et non .plar
			askUserToRenameReleasesFiles(this);
		}
		if (oldEpubZipFoldersExistOnSdCard()) {
			askUserToDeleteOldEpubFolders(this);
		}
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Calling the parent first keeps any items it adds, then pubs_selector_menu is added;
	    // returning true makes Android display the menu.
	    super .onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.pubs_selector_menu, menu);
	    return true ;
	}

    /**
     * Uses replace rather than add, so a call made after the storage toggle swaps out the old list
     * fragment instead of stacking a second one. commit() schedules the transaction and does not
     * run it at once.
     */
    private void loadMainPubSelectorFragment(ArrayList<PublicationItem> pubItemsList) {
        // Instancier notre fragment et l'ajouter grâce à la transaction
        MainPubSelectorFragment mainPubSelectorFragment  = MainPubSelectorFragment.newInstance(pubItemsList);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, mainPubSelectorFragment)
                .commit();
    }

    /**
     * Demande au user, s'il veut bien supprimer les dossiers de zip d'epub contenus dans la racine du sd card.
     * @param context activity qui lance le dialog
     */
    private void askUserToDeleteOldEpubFolders(final Context context) {
        // The dialog theme is resolved from a theme attribute, so the dialog follows whichever app
        // theme is active.
        int theme = PlandroidApp.getThemedResId(getTheme(), R.attr.DefaultDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
        builder.setTitle(getString(R.string.oldEpubFoldersTitle));
        builder.setMessage(getString(R.string.oldEpubFoldersMessage));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        // Not cancelable: the back key and taps outside do not dismiss it, and the user must
        // answer with one of the buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.update_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Scans the storage root again when the user confirms and starts one
                // DeleteFolderRecursiveAsyncTask per matching directory. The deletions run apart
                // from this click and give no feedback here.
                final File sdcardDirectory = FileIO.getSdcardDirectory();
                File[] dirsListOfTheRoot = sdcardDirectory.listFiles();
                if (dirsListOfTheRoot.length != 0) {
                    for (File file : dirsListOfTheRoot) {
                        if (file.isDirectory()) {
                            // Same "pla-unzipped" prefix test as oldEpubZipFoldersExistOnSdCard.
                            // Keep the two in step so the folders that trigger the prompt are the
                            // ones that get deleted.
                            if (file.getName().startsWith("pla-unzipped")) {
                                DeleteFolderRecursiveAsyncTask asyncTask = new DeleteFolderRecursiveAsyncTask();
                                asyncTask.execute(file);
                            }
                        }
                    }
                }
            }
        });
        // Declining leaves the folders in place, so the check in onCreate finds them and asks
        // again at the next start.
        builder.setNegativeButton(getString(R.string.update_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

	/** Demande au user, s'il veut bien renommer l'extension des fichiers téléchargés (.plar au lieu de .plax) 
	 * @param context activity qui lance le dialog*/
	private void askUserToRenameReleasesFiles(final Context context){
		int theme = PlandroidApp.getThemedResId(getTheme(), R.attr.DefaultDialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
		builder.setTitle(getString(R.string.noplaxreleasesfiles_title));
		builder.setMessage(getString(R.string.noplaxreleasesfiles_message));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		builder.setCancelable(false);
		
		builder.setPositiveButton(getString(R.string.update_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                // The same three folders under the app directory that
                // plaxFilesExistsOnReleasesFolders checks. Their names come from string resources.
                File ywDir = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.yw_directoryname));
                File ygDir = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.yg_directoryname));
                File ykmDir = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.ykm_directoryname));

                // Collects failures across all three folders. A failed rename only sets the flag,
                // and the loop goes on with the remaining files.
                boolean errorOccured = false;
                if (ywDir.exists()) {
                    FileFilterPlax plaxFilter = new FileFilterPlax();
                    File[] filteredFiles = ywDir.listFiles(plaxFilter);
                    if (filteredFiles.length != 0) {
                        for (File plaxFile : filteredFiles) {
                            // String.replace changes each ".plax" in the absolute path. For
                            // example, ".../a.plax" becomes ".../a.plar". renameTo returns false
                            // when the move fails.
                            boolean rename = plaxFile.renameTo(new File(plaxFile.getAbsolutePath().replace(".plax", ".plar")));
                            if (!rename) {
                                errorOccured = true;
                            }
                        }
                    }
                }
                if (ygDir.exists()) {
                    FileFilterPlax plaxFilter = new FileFilterPlax();
                    File[] filteredFiles = ygDir.listFiles(plaxFilter);
                    if (filteredFiles.length != 0) {
                        for (File plaxFile : filteredFiles) {
                            boolean rename = plaxFile.renameTo(new File(plaxFile.getAbsolutePath().replace(".plax", ".plar")));
                            if (!rename) {
                                errorOccured = true;
                            }
                        }
                    }
                }
                if (ykmDir.exists()) {
                    FileFilterPlax plaxFilter = new FileFilterPlax();
                    File[] filteredFiles = ykmDir.listFiles(plaxFilter);
                    // Uses > 0, which for an array length means the same as the != 0 test in the
                    // two blocks above.
                    if (filteredFiles.length > 0) {
                        for (File plaxFile : filteredFiles) {
                            boolean rename = plaxFile.renameTo(new File(plaxFile.getAbsolutePath().replace(".plax", ".plar")));
                            if (!rename) {
                                errorOccured = true;
                            }
                        }
                    }
                }
                // One toast covers every failure. Files already renamed stay renamed, and the ones
                // that failed keep .plax, so the prompt returns at the next start.
                if (errorOccured) {
                    Toast.makeText(context, R.string.error_during_rename_op_message, Toast.LENGTH_LONG).show();
                }
			}
		});
		// Declining keeps the .plax names, so plaxFilesExistsOnReleasesFolders is true again at
		// the next onCreate.
		builder.setNegativeButton(getString(R.string.update_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/** Demande au user s'il veut bien définir l'emplacement pla externe 
	 * @param context activity qui lance le dialog
	 */
	private void askUserToDefineExternalPlaLocation(final Context context){
		// Shown by the storage toggle in onOptionsItemSelected when DocumentFileIO has no external
		// tree Uri. The toggle stays unchanged until that location is defined.
		int theme = PlandroidApp.getThemedResId(getTheme(), R.attr.DefaultDialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
		
		builder.setTitle(getString(R.string.settings_ext_parentDirectory_title));
		builder.setMessage(getString(R.string.settings_ext_parentDirectory_summary));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		builder.setCancelable(false);
		
		// The positive button leads to the files settings screen, where the external location can
		// be set.
		builder.setPositiveButton(getString(R.string.feature_settings_title), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The files settings option is also the request code for this settings launch.
				PlandroidApp.openSettingsActivity(PublicationSelectorActivity.this, PlandroidApp.OPEN_FILES_SETTINGS);
			}
		});
		// Cancelling only closes the dialog; the list stays in internal mode.
		builder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/** Vérifie s'il reste d'anciens dossiers de zip d'epubs (dossiers pla-unzipped) dans la racine du sd card et 
	 * si présents renvoie true
	 * @return true s'il y a d'anciens dossiers pla-unzipped dans la racine du sd card, false sinon
	 */
	private boolean oldEpubZipFoldersExistOnSdCard(){
		// listFiles returns null when the path is not a readable directory, so the null test keeps
		// this start-up check from failing on a missing root.
		final File sdcardDirectory = FileIO.getSdcardDirectory();
		File[] filesOfTheRoot = sdcardDirectory.listFiles();
		if (filesOfTheRoot != null && filesOfTheRoot.length != 0) {
			for (File file : filesOfTheRoot) {
				if (file.isDirectory()) {
					if (file.getName().startsWith("pla-unzipped")) {
						// Stops at the first matching directory; one match is enough to show the
						// prompt.
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/** Methode qui vérifie qu'il existe des fichier .plax dans les dossiers YW, YG ou YKM.
	 * @return true s'il y a des fichiers plax dans les dossiers yw, yg ou ykm, false sinon
	 * */
	private boolean plaxFilesExistsOnReleasesFolders(){
        // The paths are built exactly as in askUserToRenameReleasesFiles, so both methods look at
        // the same folders.
        File ywDir = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.yw_directoryname));
        File ygDir = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.yg_directoryname));
        File ykmDir = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.ykm_directoryname));

		// Checks yw, yg, then ykm, and returns true for the first folder that exists and holds at
		// least one file accepted by FileFilterPlax. A missing folder is skipped.
		if (ywDir.exists()){
	        FileFilterPlax plaxFilter = new FileFilterPlax();
	        File[] plaxFilesInThisDir =ywDir.listFiles(plaxFilter);
            if (plaxFilesInThisDir.length != 0){
				return true;
			}
		}
	    if (ygDir.exists()){
	        FileFilterPlax plaxFilter = new FileFilterPlax();
	        File[] plaxFilesInThisDir =ygDir.listFiles(plaxFilter);
            if (plaxFilesInThisDir.length != 0){
				return true;
			}
		}
	    if (ykmDir.exists()){
	        FileFilterPlax plaxFilter = new FileFilterPlax();
	        File[] plaxFilesInThisDir =ykmDir.listFiles(plaxFilter);
            if (plaxFilesInThisDir.length != 0){
				return true;
			}
		}
        // Reached only when none of the three folders holds a matching file.
        return false;
	}

	/** List the publicationItems to display
     * @param showingExternalStorage true to use the icons of the external storage folders
     */
	private ArrayList<PublicationItem> createPublicationFoldersList(boolean showingExternalStorage){
        // Both branches add the same codes in the same order; only the icons differ, with blue
        // variants in external mode. Books and workbooks are always added, while each other
        // category depends on a preference that defaults to true when absent. Example: with
        // "isKmPubItemEnabled" set to false and every other flag unset, the list has eleven items
        // and no kms entry.
        ArrayList<PublicationItem> publicationItemsList = new ArrayList<>();
        // The visibility flags are read from the default shared preferences through the
        // application context.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
        if (showingExternalStorage) {
            publicationItemsList.add(new PublicationItem(getString(R.string.pubs_books_title), books, R.drawable.ic_launcher_blue_folder_books));
            // Workbooks share the kms folder icon in both branches.
            publicationItemsList.add(new PublicationItem(getString(R.string.jworg_workbooks_title), workbooks, R.drawable.ic_launcher_blue_folder_kms));
            if (prefs.getBoolean("isWPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_watchtowers_title), watchtowers, R.drawable.ic_launcher_blue_folder_mags));
            }
            if (prefs.getBoolean("isAwakesPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_awakes_title), awakes, R.drawable.ic_launcher_blue_folder_mags));
            }
            if (prefs.getBoolean("isOtherBiblesPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.feature_otherbibles_title), bibles, R.drawable.ic_launcher_blue_folder_books));
            }
            if (prefs.getBoolean("isCurrentYearPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_currentyear_title), currentyear, R.drawable.ic_launcher_blue_folder_current_year));
            }
            if (prefs.getBoolean("isKmPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_kms_title), PublicationSelectorActivity.kms, R.drawable.ic_launcher_blue_folder_kms));
            }
            if (prefs.getBoolean("isYearbooksPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_yearbooks_title), PublicationSelectorActivity.yearbooks, R.drawable.ic_launcher_blue_folder_ybooks));
            }
            if (prefs.getBoolean("isBrochuresPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_brochures_title), PublicationSelectorActivity.brochures, R.drawable.ic_launcher_blue_folder_brochures));
            }
            if (prefs.getBoolean("isBookletsPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_booklets_title), PublicationSelectorActivity.booklets, R.drawable.ic_launcher_blue_folder_brochures));
            }
            if (prefs.getBoolean("isTractsPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_tracts_title), PublicationSelectorActivity.tracts, R.drawable.ic_launcher_blue_folder_brochures));
            }
            if (prefs.getBoolean("isMinHelpersPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_ministryhelp_title), PublicationSelectorActivity.ministryhelp, R.drawable.ic_launcher_blue_folder_brochures));
            }
            if (prefs.getBoolean("isPersonalFilesPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_psmaterials_title), PublicationSelectorActivity.psmaterials, R.drawable.ic_launcher_blue_folder_personal));
            }
        } else {
            publicationItemsList.add(new PublicationItem(getString(R.string.pubs_books_title), books, R.drawable.ic_launcher_folder_books));
            publicationItemsList.add(new PublicationItem(getString(R.string.jworg_workbooks_title), workbooks, R.drawable.ic_launcher_folder_kms));
            if (prefs.getBoolean("isWPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_watchtowers_title), watchtowers, R.drawable.ic_launcher_folder_mags));
            }
            if (prefs.getBoolean("isAwakesPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_awakes_title), awakes, R.drawable.ic_launcher_folder_mags));
            }
            if (prefs.getBoolean("isOtherBiblesPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.feature_otherbibles_title), bibles, R.drawable.ic_launcher_folder_books));
            }
            if (prefs.getBoolean("isCurrentYearPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_currentyear_title), currentyear, R.drawable.ic_launcher_folder_current_year));
            }
            if (prefs.getBoolean("isKmPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_kms_title), PublicationSelectorActivity.kms, R.drawable.ic_launcher_folder_kms));
            }
            if (prefs.getBoolean("isYearbooksPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_yearbooks_title), PublicationSelectorActivity.yearbooks, R.drawable.ic_launcher_folder_ybooks));
            }
            if (prefs.getBoolean("isBrochuresPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_brochures_title), PublicationSelectorActivity.brochures, R.drawable.ic_launcher_folder_brochures));
            }
            if (prefs.getBoolean("isBookletsPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_booklets_title), PublicationSelectorActivity.booklets, R.drawable.ic_launcher_folder_brochures));
            }
            if (prefs.getBoolean("isTractsPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_tracts_title), PublicationSelectorActivity.tracts, R.drawable.ic_launcher_folder_brochures));
            }
            if (prefs.getBoolean("isMinHelpersPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_ministryhelp_title), PublicationSelectorActivity.ministryhelp, R.drawable.ic_launcher_folder_brochures));
            }
            if (prefs.getBoolean("isPersonalFilesPubItemEnabled", true)) {
                publicationItemsList.add(new PublicationItem(getString(R.string.pubs_psmaterials_title), PublicationSelectorActivity.psmaterials, R.drawable.ic_launcher_folder_personal));
            }
        }

        // The list goes to MainPubSelectorFragment.newInstance; externalpubs is not among the
        // codes added here.
        return publicationItemsList;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prepares the menu each time it is shown or invalidated. Below API 21 (Lollipop) the
        // storage toggle is hidden, so it cannot be selected there.
        MenuItem showExternalStorageItem = menu.findItem(R.id.show_device_alternative_storage);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            showExternalStorageItem.setVisible(false);
        } else {
            showExternalStorageItem.setVisible(true);
            // The icon shows the current mode. invalidateOptionsMenu after a toggle brings the
            // code back here, so the icon switches along with the list.
            if (showingExternalStorage) {
                showExternalStorageItem.setIcon(PlandroidApp.getThemedResId(getTheme(), R.attr.ic_action_external_storage_checked));
            } else {
                showExternalStorageItem.setIcon(PlandroidApp.getThemedResId(getTheme(), R.attr.ic_action_external_storage));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance, so a tap on the home icon opens the drawer.
        // Then the parent handles its own items, and only after that does this activity handle the
        // storage item.
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.show_device_alternative_storage:
                // The mode can switch only when an external directory tree Uri is known; otherwise
                // the user is sent to define one.
                Uri myAppExternalDirectoryTreeUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
                if (myAppExternalDirectoryTreeUri != null) {
                    // on initialise les dossiers de publications à charger
                    showingExternalStorage = !showingExternalStorage;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("showingExternalStorage", showingExternalStorage);
                    editor.commit();

                    // Rebuilds the list for the new mode and refreshes the menu, so both the list
                    // and the icon match the flag.
                    loadMainPubSelectorFragment(createPublicationFoldersList(showingExternalStorage));
                    invalidateOptionsMenu();
                } else {
                    askUserToDefineExternalPlaLocation(this);
                }
                // Returns true for the storage item in both cases, because the click is consumed
                // even when only the dialog appears.
                return true;
        }
        // Unhandled items return false so that other handlers can process them.
        return false;
    }

    @Override
    public void onPubSelected(PublicationItem pubItem, int position) {
        //ouvrir l'activité contenant les livres d'une publication
        this.selectedPub = pubItem;
        if (showingExternalStorage) {
            Intent intent = new Intent(this, dranerel.plandroid.features.pubs.pubselectors.activities.DocumentSelectorActivity.class);
            intent.putExtra("selectedPubCode", selectedPub.getPublicationCodeName());
            startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent(this, dranerel.plandroid.features.pubs.pubselectors.activities.BookSelectorActivity.class);
            intent.putExtra("selectedPubCode", selectedPub.getPublicationCodeName());
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Restarts this activity in place: the new intent copies the current extras, and
     * FLAG_ACTIVITY_NO_ANIMATION plus overridePendingTransition(0, 0) around finish() suppress the
     * transition. The new instance runs onCreate again, so it rereads the saved mode, rebuilds the
     * list and repeats both file checks.
     */
    public void reload() {
        Intent intent = new Intent(getBaseContext(),PublicationSelectorActivity.class);
        intent.putExtras(getIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        this.finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    public void restartActivity(boolean changedLanguage) {
        if (!changedLanguage) {
            reload();
        } else {
            finish();
        }
    }

    @Override
    public void initializeNavDrawer(Resources.Theme theme, Fragment content, String title, Bitmap mainImageBitmap, boolean showBack) {
        // The incoming bitmap and title are replaced, so the drawer always shows the publications
        // icon and title whatever the caller passed.
        mainImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_pubs);
        super.initializeNavDrawer(theme, content, getString(R.string.feature_publications_title), mainImageBitmap, showBack);
    }

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
    }

}
