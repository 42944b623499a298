/*
 * Static helpers that show the app's alert dialogs and launch its file-picking screens. Most
 * methods build a themed AlertDialog whose buttons either cancel or hand off to DownloadHelper, to
 * PlandroidApp's settings screen, or to file and folder operations in FileIO and EpubIO. Import
 * starts in askUserToChooseFileTypeToImport, which passes the chosen type to
 * openExternalDocumentFileChooser; that method sends an ACTION_GET_CONTENT intent tagged with one
 * of the request-code constants. Browsing starts in askWhichStorageOptionToBrowse, which opens
 * BookOrDocumentPickerActivity in book or document mode. Every method returns as soon as its
 * dialog is shown, so outcomes arrive later through click listeners, onActivityResult or the
 * static foldersCreationResult flag.
 */
package dranerel.plandroid.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;

import dranerel.plandroid.IntentHelper;
import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.asyncDownloaders.DownloadHelper;
import dranerel.plandroid.dialogs.adapters.StorageOptionsAdapter;
import dranerel.plandroid.external.AddExternalFileDialogFragment;
import dranerel.plandroid.external.ConfirmTargetFolderDialogFragment;
import dranerel.plandroid.external.OverwriteDialogFragment;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.LoadBibleResults;

/**
 * Has only static members; callers use it through the class name and never create an instance.
 */
public abstract class DialogsLoader {
	/**
	 * Log tag passed to PlaLogger when a copy or picker launch fails.
	 */
	private static final String TAG = DialogsLoader.class.getSimpleName();

	/**
	 * Request codes for content pickers started before KitKat, one per import type plus a generic
	 * code. IMPORT_EPUB_INTENT_CALLED also serves as the request code whenever these dialogs open
	 * the settings screen.
	 */
	public static final int IMPORT_GENERIC_INTENT_CALLED = 100;
	public static final int IMPORT_EPUB_INTENT_CALLED = 101;
	public static final int IMPORT_PDF_INTENT_CALLED = 102;
	public static final int IMPORT_GENERIC_PLAX_INTENT_CALLED = 103;
	public static final int IMPORT_GENERIC_PLAB_INTENT_CALLED = 104;
	public static final int IMPORT_GENERIC_PLAR_INTENT_CALLED = 105;
	public static final int IMPORT_GENERIC_PLAI_INTENT_CALLED = 106;

	/**
	 * Codes for the same import types on KitKat and later; each is 900 above its pre-KitKat
	 * partner, for example 101 and 1001 for epub, so a result handler can tell the two intent
	 * styles apart.
	 */
	public static final int IMPORT_GENERIC_KITKAT_INTENT_CALLED = 1000;
	public static final int IMPORT_EPUB_KITKAT_INTENT_CALLED = 1001;
	public static final int IMPORT_PDF_KITKAT_INTENT_CALLED = 1002;
	public static final int IMPORT_GENERIC_PLAX_KITKAT_INTENT_CALLED = 1003;
	public static final int IMPORT_GENERIC_PLAB_KITKAT_INTENT_CALLED = 1004;
	public static final int IMPORT_GENERIC_PLAR_KITKAT_INTENT_CALLED = 1005;
	public static final int IMPORT_GENERIC_PLAI_KITKAT_INTENT_CALLED = 1006;

	/**
	 * Shared by every folder-creation dialog: reset to false when the dialog opens, set true only
	 * after the Yes button has run its folder creation, and set false again on No. A read straight
	 * after askUserToCreateRequiredFolders returns gives false, because show() does not wait for
	 * an answer.
	 */
	static boolean foldersCreationResult = false;

	// ================ PROPERTIES
	/**
	 * @return the foldersCreationResult
	 */
	public static boolean isFoldersCreationResult() {
		// Reports the last folder-creation answer; reliable only once the user has pressed a
		// button.
		return foldersCreationResult;
	}

	/**
	 * Non-cancelable prompt about replacing older insight files; Yes starts a DownloadHelper
	 * download with a fixed numeric argument, and Cancel only closes the dialog.
	 */
	public static void askToDownloadInsightPlai(final FragmentActivity activity,
												final String itFileName) {
		int themeStyle = PlandroidApp.getThemedResId(
				activity.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeStyle);
		builder.setTitle(activity.getString(R.string.insightLabel));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		builder.setMessage(activity.getString(R.string.replace_old_insight_files_message));

		// Add the buttons
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The activity is captured by the listener, so the download begins with the same
				// activity that showed the prompt.
				DownloadHelper.startDownloadInsightPlaiFileWithDownloadManager(activity, 3371);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Same layout as the insight download prompt, but Yes forwards itFileName to the content
	 * download in DownloadHelper instead of a fixed number.
	 */
	private static void askToDownloadInsightJworg(final AppCompatActivity activity,
												  final String itFileName) {
		int themeStyle = PlandroidApp.getThemedResId(
				activity.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeStyle);
		builder.setTitle(activity.getString(R.string.insightLabel));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		builder.setMessage(activity.getString(R.string.download_jworg_insight_message));

		// Add the buttons
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				DownloadHelper.startDownloadInsightJworgContent(activity, itFileName);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Non-cancelable notice for the Bible feature; the settings button opens the settings screen,
	 * and the result comes back to the activity under IMPORT_EPUB_INTENT_CALLED.
	 */
	public static void showChangeSettingsToEpubBibleMessage(final AppCompatActivity activity) {
		int themeStyle = PlandroidApp.getThemedResId(
				activity.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeStyle);
		builder.setTitle(activity.getString(R.string.feature_bible_title));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		builder.setMessage(activity.getString(R.string.changeSettingsToEpubBible_message));

		// Add the buttons
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.feature_settings_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The request code links the settings result to the same code the pre-KitKat epub
				// import uses, so one result branch in the activity may handle both.
				PlandroidApp.openSettingsActivity(activity, IMPORT_EPUB_INTENT_CALLED);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Daily-text counterpart of the Bible settings notice: same buttons and request code,
	 * different title and message.
	 */
	public static void showChangeSettingsToEpubDailyTextMessage(final AppCompatActivity activity) {
		int themeStyle = PlandroidApp.getThemedResId(
				activity.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeStyle);
		builder.setTitle(activity.getString(R.string.feature_dailytext_title));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		builder.setMessage(activity.getString(R.string.changeSettingsToEpub_message));

		// Add the buttons
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.feature_settings_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				PlandroidApp.openSettingsActivity(activity, IMPORT_EPUB_INTENT_CALLED);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Non-cancelable notice that neither Bible file kind was found; Yes starts the bi12 epub
	 * download, No only closes. cloud replaces every "{cloud}" token in the message and must not
	 * be null, since String.replace throws on a null replacement.
	 */
	public static void showPlabNorEpubFilesArePresentMessage(final AppCompatActivity activity, final String cloud) {
		int themeStyle = PlandroidApp.getThemedResId(
				activity.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeStyle);
		builder.setTitle(activity.getString(R.string.feature_bible_title));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		// For example, with cloud set to a storage name, each "{cloud}" in the resource text
		// becomes that name before display.
		builder.setMessage(activity.getString(R.string.plabNorEpubFilesArePresent_message).replace("{cloud}", cloud));

		// Add the buttons
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Uses the same fixed argument as every other bi12 download request in this class.
				DownloadHelper.startDownloadBi12EpubBibleWithDownloadManager(activity, 3021992);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.update_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Unlike most prompts here, setCancelable is not called, so the builder's default leaves this
	 * dialog cancelable with Back or an outside tap. Positive downloads an epub Bible; negative
	 * opens settings instead of closing.
	 */
	public static void showChangeSettingsToPlabOrDownloadEpubBibleMessage(final AppCompatActivity activity, final String cloud, final String bibleFileType) {
		int themeStyle = PlandroidApp.getThemedResId(
				activity.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeStyle);
		builder.setTitle(activity.getString(R.string.feature_bible_title));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		builder.setMessage(activity.getString(R.string.changeSettingsToPlabOrDownloadEpubBible_message).replace("{cloud}", cloud));

		// Add the buttons
		builder.setPositiveButton(activity.getString(R.string.download_message), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Only an exact "bi12" selects that edition; any other value, null included, falls
				// through to the nwt13 download.
				if ("bi12".equals(bibleFileType)) {
					DownloadHelper.startDownloadBi12EpubBibleWithDownloadManager(activity, 3021992);
				} else {
					DownloadHelper.startDownloadNwt13EpubBibleWithDownloadManager(activity, 105245485);
				}
			}
		});
		// The negative slot carries an action here, so dismissing without a choice is possible
		// only through cancellation.
		builder.setNegativeButton(activity.getString(R.string.feature_settings_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				PlandroidApp.openSettingsActivity(activity, IMPORT_EPUB_INTENT_CALLED);
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Daily-text version of the choice between downloading the epub and opening settings; also
	 * left cancelable by default.
	 */
	public static void showChangeSettingsToPladOrDownloadEpubMessage(
			final AppCompatActivity activity, final String cloud) {
		int themeStyle = PlandroidApp.getThemedResId(
				activity.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeStyle);
		builder.setTitle(activity.getString(R.string.feature_dailytext_title));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		builder.setMessage(activity.getString(R.string.changeSettingsToPladOrDownloadEpub_message)
								   .replace("{cloud}", cloud));

		// Add the buttons
		builder.setPositiveButton(activity.getString(R.string.download_message), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Same download call and fixed argument as the other daily-text prompts, so every
				// path reaches one download routine.
				DownloadHelper.startDownloadDailyTextEpubFileWithDownloadManager(activity, 3216);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.feature_settings_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				PlandroidApp.openSettingsActivity(activity, IMPORT_EPUB_INTENT_CALLED);
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Non-cancelable notice that no daily-text file of either kind is present; Yes starts the
	 * daily-text epub download, No closes.
	 */
	public static void showPladNorEpubFilesArePresentMessage(final AppCompatActivity activity, final String cloud) {
		int themeStyle = PlandroidApp.getThemedResId(
				activity.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeStyle);
		builder.setTitle(activity.getString(R.string.feature_dailytext_title));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		builder.setMessage(activity.getString(R.string.pladNorEpubFilesArePresent_message).replace("{cloud}", cloud));

		// Add the buttons
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				DownloadHelper.startDownloadDailyTextEpubFileWithDownloadManager(activity, 3216);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.update_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	// ================ PUBLIC METHODS
	public static void askToDownloadEpubSongsBook(final AppCompatActivity activity,
												  final String cloud) {
		// Non-cancelable offer to download the songs-book epub, with "{cloud}" in the message
		// replaced by cloud; Yes starts the download, Cancel closes.
		int themeStyle = PlandroidApp.getThemedResId(
				activity.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeStyle);
		builder.setTitle(activity.getString(R.string.feature_songsbook_title));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		builder.setMessage(activity.getString(R.string.download_snylp_epub_message)
								   .replace("{cloud}", cloud));

		// Add the buttons
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				DownloadHelper.startDownloadSongsBookEpubFileWithDownloadManager(activity, 109620734);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Non-cancelable offer to download an epub Bible; fileType picks the edition the same way as
	 * in the settings-or-download dialog.
	 */
	public static void askToDownloadEpubBible(final AppCompatActivity activity,
											  final String cloud, final String fileType) {
		int themeStyle = PlandroidApp.getThemedResId(
				activity.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeStyle);
		builder.setTitle(activity.getString(R.string.feature_bible_title));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		builder.setMessage(activity.getString(R.string.download_epubBible_message)
				.replace("{cloud}", cloud));

		// Add the buttons
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Exact match on "bi12"; anything else, including null, downloads nwt13.
				if ("bi12".equals(fileType)) {
					DownloadHelper.startDownloadBi12EpubBibleWithDownloadManager(activity, 3021992);
				} else {
					DownloadHelper.startDownloadNwt13EpubBibleWithDownloadManager(activity, 105245485);
				}
			}
		});
		builder.setNegativeButton(activity.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Non-cancelable offer to download the daily-text epub; Cancel only closes.
	 */
	public static void askToDownloadEpubDailyText(final AppCompatActivity activity,
												  final String cloud) {
		int themeStyle = PlandroidApp.getThemedResId(
				activity.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeStyle);
		builder.setTitle(activity.getString(R.string.feature_dailytext_title));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		builder.setMessage(activity.getString(R.string.download_epubdt_message)
				.replace("{cloud}", cloud));

		// Add the buttons
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				DownloadHelper.startDownloadDailyTextEpubFileWithDownloadManager(activity, 3216);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	// CREATE DIALOGS TO ASK USER TO CREATE REQUIRED FOLDERS; afterCreation, if given, runs after Yes
	public static void askUserToCreateRequiredFolders(
			final Context context, final String selectedLanguage,
			final File languagePackFolder, final String subFolder, final Runnable afterCreation) {
		// Cleared before the dialog appears so a stale true from an earlier Yes cannot be read
		// while this dialog is still open.
		foldersCreationResult = false;
		int themeStyle = PlandroidApp.getThemedResId(
			context.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(context, themeStyle);
		builder.setTitle(context.getString(R.string.dir_notexist));

		// Chooses the message. With selectedLanguage "es" and subFolder "es", the package-folder
		// message is shown with {0} set to "es"; with subFolder "Books", the folder-creation
		// message is shown with {0} set to "Books" instead. A null selectedLanguage throws here.
		boolean isSameName = selectedLanguage.equals(subFolder);
		String messageDialog = context.getString(R.string.packagefolder_notfound_message)
				.replace("{0}", selectedLanguage);
		// The first message is built in every case and replaced here when the names differ.
		if (!isSameName) {
			messageDialog = context.getString(R.string.folder_notfound_creation_msg)
					.replace("{0}", subFolder);
		}

		builder.setMessage(messageDialog);
		builder.setIcon(R.drawable.ic_launcher_plandroid);

		// Add the buttons
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
			// Runs on the UI thread when Yes is pressed. It first creates languagePackFolder, then
			// eighteen fixed folders under FileIO.getMyAppDirectory(), each named by a string
			// resource with a leading "/". The flag and the follow-up come only after all these
			// calls return.
			public void onClick(DialogInterface dialog, int id) {
				// Create directory for the given language
				FileIO.createDirectory(languagePackFolder);

				// Create directory for the Bibles
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.bibles_directoryname)));
				// Create directory for the Books
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.books_directoryname)));
				// Create directory for the WorkBooks
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.workbooks_directoryname)));
				// Create directory for the Booklets
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.booklets_directoryname)));
				// Create directory for the Brochures
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.brochures_directoryname)));
				// Create directory for the Tracts
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.tracts_directoryname)));
				// Create directory for the Yearbooks
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.yearbooks_directoryname)));
				// Create directory for the Ministry Help Publications
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.ministryhelp_directoryname)));
				// Create directory for the PS Material
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.psmaterials_directoryname)));
				// Create directory for the Current Year Issues
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.currentyear_directoryname)));
				// Create directory for the W Issues
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.w_directoryname)));
				// Create directory for the G Issues
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.g_directoryname)));
				// Create directory for the KM Issues
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.km_directoryname)));
				// Create directory for the YW Issues
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.yw_directoryname)));
				// Create directory for the YG Issues
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.yg_directoryname)));
				// Create directory for the YKM Issues
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.ykm_directoryname)));
				// Create directory for the Insight Files
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.insight_directoryname)));
				// Create directory for the Downloads
				FileIO.createDirectory(new File(FileIO.getMyAppDirectory(),
						"/" + context.getString( R.string.downloads_directoryname)));

				// Set only after all the folder calls have returned, whatever their individual
				// results.
				foldersCreationResult = true;
				// A null afterCreation is allowed; the dialog then only creates folders.
				if (afterCreation != null) {
					afterCreation.run();
				}
			}
		});
		// No ends the flow: the flag stays false and afterCreation never runs.
		builder.setNegativeButton(context.getString(R.string.update_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				foldersCreationResult = false;
				dialog.cancel();
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	// AFTER CREATING THE REQUIRED FOLDERS (ON YES), THE FILE IS COPIED INTO THE TARGET'S FOLDER
	public static void askUserToCreateRequiredFoldersAndCopy(
			final Context context, final File resultFile, final File targetFile,
			String selectedLanguage, File languagePackFolder, String subFolder) {
		// Wraps the copy in the Runnable that the folder dialog runs after Yes, so nothing is
		// copied if the user answers No.
		askUserToCreateRequiredFolders(
			context, selectedLanguage, languagePackFolder, subFolder, new Runnable() {
				public void run() {
					try {
						// The target's parent folder is created first, so the copy also works when
						// the target sits below a folder that the Yes button did not create.
						FileIO.createDirectory(targetFile.getParentFile());
						FileIO.copyfile(resultFile, targetFile);
					} catch (IOException e) {
						// A failed copy is logged under the warningMsg style and shown as a long
						// toast; the created folders stay in place.
						PlaLogger.appendLog(TAG, "<p class='warningMsg'>", e
								.toString());
						Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
					}
				}
			});
	}

	/**
	 * Works out a type label from targetFile's name and opens AddExternalFileDialogFragment with
	 * both files and that label. The activity must be a FragmentActivity, since its support
	 * fragment manager hosts the dialog.
	 */
	public static void askUserToIncludeExternalFile(
			File resultFile, File targetFile, FragmentActivity activity) {
		// Derive the file type from the file name's extension
		String fileType = "";
		// Checks run in order and the first match wins. "notes.epub" gives "epub"; a name that
		// matches none, such as "notes.txt", leaves the label empty, and the fragment still
		// receives it.
		if (targetFile.getName().endsWith(".epub")) {
			fileType = "epub";
		} else if (targetFile.getName().endsWith(".pdf")) {
			fileType = "pdf";
		} else if (targetFile.getName().endsWith(".plax")) {
			fileType = "plax";
		} else if (targetFile.getName().endsWith("plai")) {
			fileType = "plai";
		} else if (targetFile.getName().endsWith("plab")) {
			fileType = "plab";
		} else if (targetFile.getName().endsWith("plad")) {
			fileType = "plad";
		} else if (targetFile.getName().endsWith("plar")) {
			fileType = "plar";
		}

		// Create an instance of the dialog fragment and show it
		AddExternalFileDialogFragment dialog = AddExternalFileDialogFragment.newInstance(resultFile, targetFile, fileType);
		// The tag identifies this dialog in the fragment manager.
		dialog.show(activity.getSupportFragmentManager(), "AddExternalFileDialogFragment");
	}

	/**
	 * The file type and the pack language are passed through to the fragment unchanged.
	 */
	public static void askUserToOverwriteExistingFile(
			File resultFile, File targetFile, FragmentActivity activity,
			String fileType, String packLanguage) {
		// Create an instance of the dialog fragment and show it
		OverwriteDialogFragment dialog = OverwriteDialogFragment.newInstance(
			resultFile, targetFile, fileType, packLanguage);
		// The activity's support fragment manager hosts the dialog under this tag.
		dialog.show(activity.getSupportFragmentManager(), "OverwriteDialogFragment");
	}

	/**
	 * Opens ConfirmTargetFolderDialogFragment with the source and target files; what is confirmed
	 * and copied is decided inside that fragment.
	 */
	public static void askUserTargetFolderConfirmation(
			File resultFile, File targetFile, AppCompatActivity activity) {
		// Create an instance of the dialog fragment and show it
		ConfirmTargetFolderDialogFragment dialog = ConfirmTargetFolderDialogFragment.newInstance(
			resultFile, targetFile);
		dialog.show(activity.getSupportFragmentManager(), "ConfirmTargetFolderDialogFragment");
	}

	/**
	 * Non-cancelable choice between an open label and an import label; each button only dismisses,
	 * and this method passes no choice back to the caller.
	 */
	public static void askUserToOpenOrImport(final FragmentActivity activity) {
		int themeStyle = PlandroidApp.getThemedResId(
				activity.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeStyle);
		builder.setTitle(activity.getString(R.string.import_file_label));
		builder.setIcon(R.drawable.ic_launcher_plandroid);

		// Add the buttons
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.open_doc), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(activity.getString(R.string.import_doc), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Lists the supported import types from a string array; tapping one opens the matching system
	 * content picker through openExternalDocumentFileChooser. The fragment must be attached,
	 * because getActivity() supplies both the theme and the dialog context.
	 */
	public static void askUserToChooseFileTypeToImport(final Fragment fragment) {
		// These strings are passed unchanged as the selected type, so they must match the literals
		// checked in openExternalDocumentFileChooser, or the generic request code is used.
		final String[] options = fragment.getResources().getStringArray(R.array.supported_files_for_import);

		int themeStyle = PlandroidApp.getThemedResId(
				fragment.getActivity().getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				fragment.getActivity(), themeStyle);
		builder.setTitle(fragment.getString(R.string.import_file_label));
		builder.setIcon(R.drawable.ic_launcher_plandroid);

		builder.setCancelable(true);

		// A plain single-line list; the string at each position is also the value looked up on a
		// click.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(fragment.getActivity(),
				android.R.layout.simple_list_item_1, android.R.id.text1, options);

		// -1 leaves no row preselected, so the first tap acts at once.
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the same array the adapter shows, so position and type always
				// agree.
				String selectedOption = options[which];
				openExternalDocumentFileChooser(fragment, selectedOption);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(fragment.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Offers two storage sources and opens BookOrDocumentPickerActivity for the one chosen,
	 * passing allowedExtensions and requestCode through unchanged.
	 */
	public static void askWhichStorageOptionToBrowse(final FragmentActivity fragmentActivity,
													 final String[] allowedExtensions,
													 final int requestCode) {
		// The order matters: position 0 is the app folder and position 1 the external parent
		// directory, matching the which test below.
		final String[] options = new String[]{
				fragmentActivity.getString(R.string.appfolder_name),
				fragmentActivity.getString(R.string.settings_ext_parentDirectory_title)
		};

		int themeStyle = PlandroidApp.getThemedResId(
				fragmentActivity.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity, themeStyle);
		builder.setTitle(fragmentActivity.getString(R.string.open_doc));
		builder.setIcon(R.drawable.ic_launcher_plandroid);

		builder.setCancelable(true);

		StorageOptionsAdapter adapter = new StorageOptionsAdapter(fragmentActivity,
				R.layout.listrow_file, options);

		// No row preselected; any tap starts a picker and then closes this dialog.
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only position 0 uses the book picker; every other position uses the document
				// picker.
				if (which == 0) {
					openUsingDefaultBookPickerInterface(
							fragmentActivity, allowedExtensions, requestCode);
				} else {
					openUsingDocumentsPickerInterface(
							fragmentActivity, allowedExtensions, requestCode);
				}
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(fragmentActivity.getString(R.string.cancelText),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Maps a selected type to a MIME type and a request code, then starts a GET_CONTENT picker
	 * from the fragment so the result returns to it. Both branches cover the same types; only the
	 * codes and the intent options differ.
	 */
	public static void openExternalDocumentFileChooser(
			final Fragment fragment, final String selectedType) {
		// These defaults are replaced in every branch below, except that "pdf" keeps this MIME
		// type.
		String mimeType = "application/pdf";
		int requestCode = -1;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Passed to IntentHelper as true only on this older path, together with a chooser
			// title.
			final boolean useOpenIntentForPick = true;
			if ("epub".equals(selectedType)) {
				requestCode = IMPORT_EPUB_INTENT_CALLED;
				mimeType = "application/epub+zip";
			} else if ("pdf".equals(selectedType)) {
				requestCode = IMPORT_PDF_INTENT_CALLED;
			} else if ("plax".equals(selectedType)) {
				requestCode = IMPORT_GENERIC_PLAX_INTENT_CALLED;
				mimeType = "*/*";
			} else if ("plab".equals(selectedType)) {
				requestCode = IMPORT_GENERIC_PLAB_INTENT_CALLED;
				mimeType = "*/*";
			} else if ("plar".equals(selectedType)) {
				requestCode = IMPORT_GENERIC_PLAR_INTENT_CALLED;
				mimeType = "*/*";
			} else if ("plai".equals(selectedType)) {
				requestCode = IMPORT_GENERIC_PLAI_INTENT_CALLED;
				mimeType = "*/*";
			} else {
				requestCode = IMPORT_GENERIC_INTENT_CALLED;
				mimeType = "*/*";
			}
			// Pre-Kitkat Intent
			Intent target = new Intent();
			target.setType(mimeType);
			target.setAction(Intent.ACTION_GET_CONTENT);

			// The label string is passed for this older path; the newer path below passes false
			// and null.
			IntentHelper.startActivityForResultInFragment(fragment, target,
					requestCode, useOpenIntentForPick, fragment.getString(R.string.import_file_label));
		} else {
			// Same mapping as above, shifted to the 1000-series codes; an unknown type gets 1000.
			if ("epub".equals(selectedType)) {
				requestCode = IMPORT_EPUB_KITKAT_INTENT_CALLED;
				mimeType = "application/epub+zip";
			} else if ("pdf".equals(selectedType)) {
				requestCode = IMPORT_PDF_KITKAT_INTENT_CALLED;
			} else if ("plax".equals(selectedType)) {
				requestCode = IMPORT_GENERIC_PLAX_KITKAT_INTENT_CALLED;
				mimeType = "*/*";
			} else if ("plab".equals(selectedType)) {
				requestCode = IMPORT_GENERIC_PLAB_KITKAT_INTENT_CALLED;
				mimeType = "*/*";
			} else if ("plar".equals(selectedType)) {
				requestCode = IMPORT_GENERIC_PLAR_KITKAT_INTENT_CALLED;
				mimeType = "*/*";
			} else if ("plai".equals(selectedType)) {
				requestCode = IMPORT_GENERIC_PLAI_KITKAT_INTENT_CALLED;
				mimeType = "*/*";
			} else {
				requestCode = IMPORT_GENERIC_KITKAT_INTENT_CALLED;
				mimeType = "*/*";
			}
			// For Kitkat OS onwards
			Intent target = new Intent(Intent.ACTION_GET_CONTENT);
			// The MIME filter is set on an intent built with the action in its constructor.
			target.setType(mimeType);

			// No chooser title or open-intent flag is requested on this path.
			IntentHelper.startActivityForResultInFragment(fragment, target, requestCode,
					false, null);
		}
	}

	/**
	 * Non-cancelable prompt to delete an epub that failed to load; the title uses the daily-text
	 * label. Yes removes the file and any unzipped folder EpubIO keeps for it; Cancel keeps both.
	 */
	public static void askToDeleteWrongEpub(
			final Context context, final File wrongEpubFile) {

		int themeStyle = PlandroidApp.getThemedResId(
				context.getTheme(), R.attr.DefaultDialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(context, themeStyle);
		builder.setTitle(context.getString(R.string.feature_dailytext_title));
		builder.setIcon(R.drawable.ic_launcher_plandroid);
		builder.setMessage(context.getString(R.string.epub_file_corrupted_message));

		// Add the buttons
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Nothing is deleted when the file is null or already gone, so an unzipped folder
				// is only removed together with its epub.
				if (wrongEpubFile != null && wrongEpubFile.exists()) {
					// Delete wrong epub
					wrongEpubFile.delete();
					// Delete unzipped folder that may exist
					File unzipedDir = EpubIO.getEpubUnzipedDirectory(
						wrongEpubFile.getName());
					// The unzipped folder is located by the epub's file name and deleted only if
					// present.
					if (unzipedDir.exists()) {
						FileIO.deleteDirectory(unzipedDir);
					}
				}
			}
		});
		builder.setNegativeButton(context.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// Create and show the dialog
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Turns load warnings into one long toast. With only the id warning, the text is that message;
	 * with only the date warning, it starts with a newline; with both, they are joined by a
	 * newline; with neither, no toast appears.
	 */
	public static void informUserPossibleBibleIncompat(Context context, LoadBibleResults results) {
		String loadReportMessage = "";
		if (results.isNoMatchIdWarning()) {
			loadReportMessage = results.getNoMatchIdWarningMessage();
		}
		// Appended with a separator, so a date warning never overwrites the id warning.
		if (results.isModifiedDatedWarning()) {
			loadReportMessage = loadReportMessage + "\n" +
					results.getModifiedDateWarningMessage();
		}
		// The empty text means no warning flag was set.
		if (!"".equals(loadReportMessage)) {
			Toast.makeText(context, loadReportMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts BookOrDocumentPickerActivity in its default mode, passing the allowed extensions, and
	 * expects the result back on the activity. Any exception during the launch is logged and shown
	 * as a toast instead of propagating.
	 */
	public static void openUsingDefaultBookPickerInterface(
			final FragmentActivity fragmentActivity,
			final String[] allowedExtensions, final int requestCode) {
		try {
			// A zero requestCode becomes the book picker's code here and the document picker's in
			// the documents variant. The two defaults differ, so a caller passing 0 can still tell
			// the pickers apart in onActivityResult.
			int pickerRequestCode = (requestCode == 0) ? BookOrDocumentPickerActivity.BookPickerDialogCode : requestCode;
			// An explicit intent to the picker activity, so the choice of screen does not depend
			// on other installed apps.
			Intent intent = new Intent(fragmentActivity,
					BookOrDocumentPickerActivity.class);
			// The array goes across under the "allowedExtensions" key; the picker decides how to
			// filter by it.
			intent.putExtra("allowedExtensions",
					allowedExtensions);
			fragmentActivity.startActivityForResult(intent, pickerRequestCode);
		} catch (Exception e) {
			PlaLogger.appendLog(TAG, e);
			Toast.makeText(
					fragmentActivity, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Document-mode twin of the book picker launch; the only differences are the zero-code default
	 * and the extra flag below.
	 */
	public static void openUsingDocumentsPickerInterface(
			final FragmentActivity fragmentActivity,
			final String[] allowedExtensions, final int requestCode) {
		try {
			// Zero maps to the document picker's own code so that result handling can tell which
			// mode ran.
			int pickerRequestCode = (requestCode == 0) ? BookOrDocumentPickerActivity.DocumentPickerDialogCode : requestCode;
			Intent intent = new Intent(fragmentActivity,
					BookOrDocumentPickerActivity.class);
			intent.putExtra("allowedExtensions",
					allowedExtensions);
			// This flag switches the shared picker activity into its document interface; the book
			// variant leaves it unset.
			intent.putExtra("useDocumentInterface", true);
			fragmentActivity.startActivityForResult(intent, pickerRequestCode);
		} catch (Exception e) {
			PlaLogger.appendLog(TAG, e);
			Toast.makeText(
					fragmentActivity, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
}
