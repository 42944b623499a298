package dranerel.plandroid.features.jworg.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.asyncDownloaders.DownloadHelper;
import dranerel.plandroid.asyncDownloaders.DownloadResult;
import dranerel.plandroid.features.jworg.Isa5417Publication;
import dranerel.plandroid.features.jworg.JwOrgContentItem;
import dranerel.plandroid.features.jworg.adapters.Isa5417LinkAdapter;
import dranerel.plandroid.features.jworg.fragments.Isa5417PublicationListerFragment;
import dranerel.plandroid.features.jworg.fragments.Isa5417SubPublicationLink;
import dranerel.plandroid.features.jworg.fragments.JwOrgPublicationLocalizedFragment;
import dranerel.plandroid.isa5417.JsonIO;
import dranerel.plandroid.jworg.webIO.JwOrgLocalizedFile;

/**
 * ISA5417PublicationsListerActivity is the class showing a list of available isa5417.com materials for a given content item.
 * <p/>
 * It requires as input the content item passed in the "pubContent" extra.
 */
public class Isa5417PublicationsListerActivity extends TemplateActivity implements Isa5417PublicationListerFragment.OnDownloadRequestListener, Isa5417PublicationListerFragment.OnPubsListLoadedListener {

	private static final String TAG = Isa5417PublicationsListerActivity.class.getSimpleName();
	
	JwOrgPublicationLocalizedFragment isa5417PubLocalizedFragment;
	Isa5417PublicationListerFragment isa5417WebsiteFragment;
	
	Dialog listOfOtherDownloadOptionsDialog;
	Dialog listOfOtherFolderDialog;

	ArrayAdapter<String> foldersAdapter;

	/**
	 * Set by calculateTargetFolder and read afterwards by onDownloadRequest and by the link
	 * chooser, so it reflects the last computed format.
	 */
	private boolean needToAskUserToConfirmTargetLocation;
	/**
	 * Target folder for the next download. Null or empty makes the link chooser close without
	 * downloading.
	 */
	String folderLocation;

	JwOrgContentItem content;
    Isa5417Publication currentPub;
    /**
     * Holds the feature code name of the loaded content; calculateTargetFolder compares against
     * it.
     */
    String pubType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The "pubContent" extra is required, since the load below dereferences the item at once.
        content = getIntent().getParcelableExtra("pubContent");
        loadIsa5417WebsiteFragment(content);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.jworg_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Activate the navigation drawer toggle
		if (getDrawerToggle().onOptionsItemSelected(item)) {
			return true;
		}
		// Handle other action bar items...
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		// Reached only when neither the drawer toggle nor the parent class consumed the item.
		switch (item.getItemId())
		{
			case R.id.showDownloadFolder:

				PlandroidApp.openDownloads(this);

				return true;

			default:
				return false;
		}

	}

	/**
	 * Show a progress dialog and load the publications list fragment for the given content item.
	 */
	private void loadIsa5417WebsiteFragment(JwOrgContentItem contentItem) {

		// onPubsListLoaded dismisses this dialog once the list is ready.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.wait_message));
		mProgressDialog.show();

        // Prepare the Isa5417 link to bring up remote site
        StringBuilder initURLBuilder = new StringBuilder(getString(R.string.isa5417_alternative_site));
        // The first test already assigns pubType, so it holds the feature code name even when no
        // branch matches. An unknown code name adds no index path.
        if((pubType = contentItem.getFeatureCodeName()).equals("bible")){
            initURLBuilder.append(getString(R.string.isa5417_bibles_index));
        }
        else if((pubType = contentItem.getFeatureCodeName()).equals("books")){
            initURLBuilder.append(getString(R.string.isa5417_books_index));
        }
        else if((pubType = contentItem.getFeatureCodeName()).equals("workbooks")){
            initURLBuilder.append(getString(R.string.isa5417_workbooks_index));
        }
        else if((pubType = contentItem.getFeatureCodeName()).equals("music")){
            initURLBuilder.append(getString(R.string.isa5417_music_index));
        }
        else if((pubType = contentItem.getFeatureCodeName()).equals("dramas")){
            initURLBuilder.append(getString(R.string.isa5417_dramas_index));
        }
        else if((pubType = contentItem.getFeatureCodeName()).equals("dramatic-bible-readings")){
            initURLBuilder.append(getString(R.string.isa5417_dramatic_readings_index));
        }

        // The filter becomes the query string, giving site + index path + "?" + filter.
        if(contentItem.getAlternativeLangFilter() !=null){
            initURLBuilder.append("?");
            initURLBuilder.append(contentItem.getAlternativeLangFilter());
        }

        // The last argument is the bookmark index. A first load starts at 0, while page changes
        // pass their own.
        isa5417WebsiteFragment = Isa5417PublicationListerFragment.newInstance(initURLBuilder.toString(), pubType, contentItem.getFeatureTitle(), 0);

		// Get a support FragmentManager
		FragmentManager fragmentMngr = getSupportFragmentManager();
		// Replace the content with the publications list fragment
		FragmentTransaction fragTran = fragmentMngr.beginTransaction();
		fragTran.replace(R.id.content_frame, isa5417WebsiteFragment);
		fragTran.commit();
	}

    private void reloadIsa5417WebsiteFragmentOnPageChange(String targetUrl, int bookmarkIndex) {

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.wait_message));
        mProgressDialog.show();

        // Same flow as the first load, but with a ready URL and bookmark. The code name is taken
        // from content, which equals pubType.
        isa5417WebsiteFragment = Isa5417PublicationListerFragment.newInstance(targetUrl, content.getFeatureCodeName(), content.getFeatureTitle(), bookmarkIndex);

        // Get a support FragmentManager
        FragmentManager fragmentMngr = getSupportFragmentManager();
        // Replace the content with the publications list fragment
        FragmentTransaction fragTran = fragmentMngr.beginTransaction();
        fragTran.replace(R.id.content_frame, isa5417WebsiteFragment);
        fragTran.commit();
    }

	private void loadJwOrgWebsiteFragmentOnLanguageChange(JwOrgLocalizedFile locfile, String currentLanguage) {
		// currentPub must be non-null here. onDownloadRequest sets it, and its title and image URL
		// are read.
		isa5417PubLocalizedFragment = JwOrgPublicationLocalizedFragment.newInstance(currentPub.get_title(), currentPub.getImgUrl(), locfile, currentLanguage);
		FragmentManager fragmentMngr = getSupportFragmentManager();
		FragmentTransaction fragTran = fragmentMngr.beginTransaction();
		fragTran.replace(R.id.content_frame, isa5417PubLocalizedFragment);
		fragTran.commit();
	}

	public void reload() {
		Intent intent = new Intent(getBaseContext(), Isa5417PublicationsListerActivity.class);
		// Copies the extras, including "pubContent", so the restarted activity loads the same
		// item.
		intent.putExtras(getIntent().getExtras());
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Zero transitions around finish() and NO_ANIMATION on the intent hide the restart
		// animation.
		overridePendingTransition(0, 0);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	@Override
	public void restartActivity(boolean changedLanguage) {
		// false restarts in place; true closes the activity.
		if(!changedLanguage){
			reload();
		}
		else{
			finish();	
		}
	}

	@Override
	public void onPubsListLoaded() {
		// Stop the progress tracker
		if(mProgressDialog !=null)
			mProgressDialog.dismiss();
	}

	/**
	 * Calculate the proper target folder based on the targeted format and code
	 *
	 * @param format
	 * @param code
	 * @return
	 */
	private String calculateTargetFolder(String format, String code) {

		String targetFolder;
		// Every branch below sets this flag again, so it reflects only the current call. format
		// must be non-null. The codes "w" and "g" are tested before pubType, so for epub and pdf
		// they take priority over the content type. Example: code "w" with "pdf" goes to
		// w_directoryname without asking, while code "w" with "mp3" falls through to the music
		// folder.
		needToAskUserToConfirmTargetLocation = false;

		if ("w".equals(code) && ((format.equals("epub") || format.equals("pdf")))) {
			targetFolder = PlandroidApp.getContext().getString(R.string.w_directoryname);
			needToAskUserToConfirmTargetLocation = false;
		}
		else if ("g".equals(code) && ((format.equals("epub") || format.equals("pdf")))) {
			targetFolder = PlandroidApp.getContext().getString(R.string.g_directoryname);
			needToAskUserToConfirmTargetLocation = false;
		}
		else if (pubType.equals("latest") && ((format.equals("epub") || format.equals("pdf")))) {
			targetFolder = PlandroidApp.getContext().getString(R.string.currentyear_directoryname);
			needToAskUserToConfirmTargetLocation = true;
		}
		else if (pubType.equals("books") && ((format.equals("epub") || format.equals("pdf")))) {
			targetFolder = PlandroidApp.getContext().getString(R.string.books_directoryname);
			needToAskUserToConfirmTargetLocation = true;
		}
		else if (pubType.equals("workbooks") && ((format.equals("epub") || format.equals("pdf")))) {
			targetFolder = PlandroidApp.getContext().getString(R.string.workbooks_directoryname);
			needToAskUserToConfirmTargetLocation = false;
		}
		else if (pubType.equals("bible") && ((format.equals("epub") || format.equals("pdf")))) {
			targetFolder = PlandroidApp.getContext().getString(R.string.bibles_directoryname);
			needToAskUserToConfirmTargetLocation = false;
		}
		else if (format.equals("epub")) {
			// Any other epub or pdf lands in a generic folder and asks for confirmation.
			targetFolder = PlandroidApp.getContext().getString(R.string.epub_downloads_directoryname);
			needToAskUserToConfirmTargetLocation = true;
		} 
		else if (format.equals("pdf")) {
			targetFolder = PlandroidApp.getContext().getString(R.string.pdf_downloads_directoryname);
			needToAskUserToConfirmTargetLocation = true;
		} 
		else if (format.equals("rtf")) {
			// rtf, brl and mobi share the general downloads folder without confirmation.
			targetFolder = PlandroidApp.getContext().getString(R.string.downloads_directoryname);
			needToAskUserToConfirmTargetLocation = false;
		} 
		else if (format.equals("brl")) {
			targetFolder = PlandroidApp.getContext().getString(R.string.downloads_directoryname);
			needToAskUserToConfirmTargetLocation = false;
		} 
		else if (format.equals("mobi")) {
			targetFolder = PlandroidApp.getContext().getString(R.string.downloads_directoryname);
			needToAskUserToConfirmTargetLocation = false;
		} 
		else if (format.equals("mp3")) {
			targetFolder = PlandroidApp.getContext().getString(R.string.music_downloads_directoryname);
			needToAskUserToConfirmTargetLocation = false;
		} 
		else if (format.equals("aac")) {
			targetFolder = PlandroidApp.getContext().getString(R.string.music_downloads_directoryname);
			needToAskUserToConfirmTargetLocation = false;
		} 
		else {
			// some default directory...
			targetFolder = PlandroidApp.getContext().getString(R.string.downloads_directoryname);
			needToAskUserToConfirmTargetLocation = false;
		}
		return targetFolder;
	}

	/**
	 * Calculate the links for the targeted format based on the publication
	 * @param format
	 * @param targetPub
	 */
	private void calculateFilesLinks(String format, Isa5417Publication targetPub) {
		// For each handled format, exactly one link downloads straight into folderLocation and
		// several links open a chooser. A null or empty array starts nothing, and so do formats
		// other than mp3, epub, pdf, rtf and brl.
		Isa5417SubPublicationLink[] fInfo = null;
		if (format.equals("mp3")){
			String mp3JsonString = targetPub.getMp3JsonString();
			if(mp3JsonString != null){
				fInfo = retrieveLinksFromJsonString(mp3JsonString);
				if (fInfo != null && fInfo.length == 1) {
					// start downloading with download manager
					DownloadHelper.startDownloadingItemWithManager(this, fInfo[0].getUrl(), folderLocation, "targetDefaultAppDirectory");
				}
				else if (fInfo != null && fInfo.length > 0) {
					multipleDownloadableLinksRequested(fInfo);
				}
			}
			else{
				PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "The mp3 json string was null");
			}
		}
		else if (format.equals("epub")){
			fInfo = targetPub.getEpubFileUrls();
			if (fInfo != null && fInfo.length == 1) {
				// start downloading with download manager
				DownloadHelper.startDownloadingItemWithManager(this, fInfo[0].getUrl(), folderLocation, "targetDefaultAppDirectory");
			}
			else if (fInfo != null && fInfo.length > 0) {
				multipleDownloadableLinksRequested(fInfo);
			}
		}
		else if (format.equals("pdf")){
			fInfo = targetPub.getPdfFileUrls();
			if (fInfo != null && fInfo.length == 1) {
				// start downloading with download manager
				DownloadHelper.startDownloadingItemWithManager(this, fInfo[0].getUrl(), folderLocation, "targetDefaultAppDirectory");
			}
			else if (fInfo != null && fInfo.length > 0) {
				multipleDownloadableLinksRequested(fInfo);
			}
		}
		else if (format.equals("rtf")){
			fInfo = targetPub.getRtfFileUrls();
			if (fInfo != null && fInfo.length == 1) {
				// start downloading with download manager
				DownloadHelper.startDownloadingItemWithManager(this, fInfo[0].getUrl(), folderLocation, "targetDefaultAppDirectory");
			}
			else if (fInfo != null && fInfo.length > 0) {
				multipleDownloadableLinksRequested(fInfo);
			}
		}
		else if (format.equals("brl")){
			fInfo = targetPub.getBrlFileUrls();
			if (fInfo != null && fInfo.length == 1) {
				// start downloading with download manager
				DownloadHelper.startDownloadingItemWithManager(this, fInfo[0].getUrl(), folderLocation, "targetDefaultAppDirectory");
			}
			else if (fInfo != null && fInfo.length > 0) {
				multipleDownloadableLinksRequested(fInfo);
			}
		}

	}

	/**
	 * Retrieve files information from the provided json string
	 * @param inputStringJson
	 * @return
	 */
	private Isa5417SubPublicationLink[] retrieveLinksFromJsonString(String inputStringJson) {
		return JsonIO.loadLinkObjectsFromJsonString(inputStringJson);
	}

	@Override
	public void onDownLoadPostExecute(String className, DownloadResult downloadResult) {
		super.onDownLoadPostExecute(className, downloadResult);
		// Test if the complete flow ended as expected
		String resultMessage = (downloadResult != null) ? downloadResult.getMessage() : null;
		// Success is recognised only by a result message ending in "download_ok". A null result or
		// any other message shows no toast.
		if (resultMessage != null && resultMessage.endsWith("download_ok")) {
			// message
			Toast.makeText(this, getString(R.string.filesaved_Text), Toast.LENGTH_LONG).show();
		} 
	}

	/**
	 * download requested allowing the user to choose the format of the targeted item.
	 * 
	 * @param fInfo
	 */
	public void multipleDownloadableLinksRequested(final Isa5417SubPublicationLink[] fInfo) {
		// Normalement si on arrive ici fInfo est d'au moins 2 elements et n'est pas vide...
		final Isa5417LinkAdapter fInfoAdpt = new Isa5417LinkAdapter(this, R.layout.listrow_book, fInfo);

		// calculateFilesLinks calls this with two or more links; a single link downloads directly
		// instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Chain together various setter methods to set the dialog characteristics
		builder.setTitle(getString(R.string.download_message));
		builder.setIcon(R.drawable.ic_launcher_plandroid);

		builder.setSingleChoiceItems(fInfoAdpt, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				// Start downloading ...
				if(folderLocation == null || "".equals(folderLocation)) {
					// Without a target folder nothing can be downloaded, so the chooser just
					// closes.
					dialog.dismiss();
					return;
				}

				// The adapter was built from fInfo, so the clicked index maps to the same link.
				Isa5417SubPublicationLink linkToDownload = fInfoAdpt.getItem(index);
				// When confirmation is required, the folder dialog starts the download instead of
				// this click.
				if (needToAskUserToConfirmTargetLocation) {
					// When necessary ask the user in which folder he wishes to put
					// the file.
					changeTargetLocationRequested(linkToDownload.getUrl(), folderLocation);
				}
				else {
					// start downloading with download manager
					DownloadHelper.startDownloadingItemWithManager(Isa5417PublicationsListerActivity.this, linkToDownload.getUrl(), folderLocation, "targetDefaultAppDirectory");
				}
				dialog.dismiss();
			}
		});

		// Cancel starts nothing.
		builder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				dialog.cancel();

			}
		});

		// Create the AlertDialog
		listOfOtherDownloadOptionsDialog = builder.create();

		// Display dialog
		listOfOtherDownloadOptionsDialog.show();
	}

	/**
	 * File destination location change requested allowing the user to
	 * choose where he wishes to put the downloaded data, then carry on
	 * with the link calculation for the given format and publication.
	 *
	 * @param format
	 * @param targetPub
	 * @param folderName
	 */
	public void changeTargetLocationRequested(final String format, final Isa5417Publication targetPub, final String folderName) {
		// raw directories
		String[] rawDirectories = new String[] { getString(R.string.books_directoryname),
				getString(R.string.workbooks_directoryname), getString(R.string.yearbooks_directoryname),
				getString(R.string.booklets_directoryname), getString(R.string.brochures_directoryname),
				getString(R.string.tracts_directoryname), getString(R.string.ministryhelp_directoryname),
				getString(R.string.currentyear_directoryname), getString(R.string.psmaterials_directoryname)
		};
		// The adapter shows rawDirectories in order, so a clicked index selects the same folder
		// name.
		foldersAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, rawDirectories);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Chain together various setter methods to set the dialog characteristics
		builder.setTitle(getString(R.string.changeLocation_text));
		builder.setIcon(R.drawable.ic_launcher_plandroid);

		// -1 leaves no folder preselected. The choice overwrites folderLocation before
		// calculateFilesLinks uses it.
		builder.setSingleChoiceItems(foldersAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				// The 'index' argument contains the index position
				// of the selected item
				folderLocation = rawDirectories[index];
				// The folder is now confirmed, so the link chooser must not ask again
				needToAskUserToConfirmTargetLocation = false;
				// Carry on with the link calculation
				calculateFilesLinks(format, targetPub);
				dialog.dismiss();
			}
		});

		// Cancel keeps the computed folder in folderLocation and starts nothing.
		builder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				dialog.cancel();

			}
		});

		// Create the AlertDialog
		listOfOtherFolderDialog = builder.create();

		// Display dialog
		listOfOtherFolderDialog.show();
	}

	/**
	 * File destination location change requested allowing the user to
	 * choose where he wishes to put the downloaded data.
	 *
	 * @param remoteUrl
	 * @param folderName
	 */
	public void changeTargetLocationRequested(final String remoteUrl, final String folderName) {
		// raw directories
		String[] rawDirectories = new String[] { getString(R.string.books_directoryname),
				getString(R.string.workbooks_directoryname), getString(R.string.yearbooks_directoryname),
				getString(R.string.booklets_directoryname), getString(R.string.brochures_directoryname),
				getString(R.string.tracts_directoryname), getString(R.string.ministryhelp_directoryname),
				getString(R.string.currentyear_directoryname), getString(R.string.psmaterials_directoryname)
		};
		foldersAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, rawDirectories);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Chain together various setter methods to set the dialog characteristics
		builder.setTitle(getString(R.string.changeLocation_text));
		builder.setIcon(R.drawable.ic_launcher_plandroid);

		// The choice overwrites folderLocation and starts this single download immediately.
		builder.setSingleChoiceItems(foldersAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				// The 'index' argument contains the index position
				// of the selected item
				folderLocation = rawDirectories[index];
				// start downloading with download manager
				DownloadHelper.startDownloadingItemWithManager(Isa5417PublicationsListerActivity.this, remoteUrl, folderLocation, "targetDefaultAppDirectory");
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				dialog.cancel();

			}
		});

		// Create the AlertDialog
		listOfOtherFolderDialog = builder.create();

		// Display dialog
		listOfOtherFolderDialog.show();
	}

	@Override
	public void onDownloadRequest(String format, Isa5417Publication targetPub) {
		// A null publication is ignored.
		if(targetPub != null){

            // Kept for loadJwOrgWebsiteFragmentOnLanguageChange, which reads its title and image
            // URL.
            currentPub = targetPub;

			// Must run before the flag test below, because calculateTargetFolder sets
			// needToAskUserToConfirmTargetLocation.
			folderLocation = calculateTargetFolder(format, targetPub.getCode());

			if(needToAskUserToConfirmTargetLocation){
				// When necessary ask the user in which folder he wishes to put the file.
				changeTargetLocationRequested(format, targetPub, folderLocation);
			}	
			else{
				// Carry on with the link calculation
				calculateFilesLinks(format, targetPub);
			}
		}	
	}

	@Override
    public void initializeNavDrawer(Resources.Theme theme, Fragment curFragment, String headerTitle, Bitmap bitmap, boolean isHomeUpActivity) {
        // The title and bitmap arguments are ignored. The drawer always shows "isa5417.com" with
        // the brochure icon.
        super.initializeNavDrawer(theme, curFragment, "isa5417.com", BitmapFactory.decodeResource(getResources(), R.drawable.ic_brochure_item), isHomeUpActivity);
    }

	/**
	 * Does nothing on this screen.
	 */
	@Override
	public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
		
	}
	
}
