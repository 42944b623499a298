package dranerel.plandroid.external;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.dialogs.DialogsLoader;
import dranerel.plandroid.features.dailytext.activities.DailyTextActivity;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.PladFile;
import dranerel.plandroid.plaIO.PlaiFile;
import dranerel.plandroid.plaIO.bibleIO.PlabFile;
import dranerel.plandroid.plaIO.releasesIO.PlarFile;

/**
 * Treats plandroid documents received from intents
 * 
 */
public abstract class IntentReceiver {
  private static final String TAG = IntentReceiver.class.getSimpleName();
  
  /**
   * Opens an epub directly when it already sits in the folder it would be imported to. Otherwise
   * it asks the user to copy it there. calculateTargetLocationFilePath returns the file itself
   * when its path lies under the current language folder, so such files always take the open
   * branch. The open call runs only when the host is a PLAndroidActivity; any other host gets no
   * action.
   */
  public static void treatEpubReceivedFile(FragmentActivity activity, File selectedEPubFile, File defaultTargetFolder) {
    // Verify if the epub file to be opened is already internal external or external to PLAndroid directory
    File destFilePath = calculateTargetLocationFilePath(selectedEPubFile, defaultTargetFolder, "epub");
    // This is an exact string comparison of parent paths. The same folder reached through a
    // different path form counts as external.
    if (selectedEPubFile.getParent().equals(destFilePath.getParent())) {
      if (PLAndroidActivity.class.isInstance(activity)) {
        PlandroidApp.openEpubContentFromFile((PLAndroidActivity) activity, selectedEPubFile);
      }
    }
    else {
      // Ask user if it is ok to include this file in own definitive PLAndroid bookshelf folder
      DialogsLoader.askUserToIncludeExternalFile(selectedEPubFile, destFilePath, activity);
    }
  }

  /**
   * Same flow as treatEpubReceivedFile, for pdf files.
   */
  public static void treatPdfReceivedFile(FragmentActivity activity, File selectedPdfFile, File defaultTargetFolder) {
    // Verify if the pdf file to be opened is already internal external or external to PLAndroid directory
    File destFilePath = calculateTargetLocationFilePath(selectedPdfFile, defaultTargetFolder, "pdf");
    if (selectedPdfFile.getParent().equals(destFilePath.getParent())) {
      if (PLAndroidActivity.class.isInstance(activity)) {
        PlandroidApp.openPdfContentFromFile((PLAndroidActivity) activity, selectedPdfFile);
      }
    }
    else {
      // Ask user if it is ok to include this file in own definitive PLAndroid bookshelf folder
      DialogsLoader.askUserToIncludeExternalFile(selectedPdfFile, destFilePath, activity);
    }
  }  
  
  /**
   * Hands a file the app does not display itself to another app, through ACTION_VIEW with the
   * given MIME type. A file that does not exist is ignored without any message.
   */
  public static void treatUnsupportedReceivedFileByTpe(FragmentActivity activity, File selectedFile, String mimeType) {
    try {
      if (selectedFile.exists()) {
        String path = selectedFile.getPath();
        if (!path.startsWith("file")) {
          path = "file://" + path;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        // The viewer is started in its own task rather than on this activity's back stack.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.setDataAndType(Uri.parse(path), mimeType);
        activity.startActivity(browserIntent);
      }
    } catch (Exception ex) {  
      // Covers failures such as no installed app accepting the type (ActivityNotFoundException).
      // The error text is shown instead of propagating to the caller.
      Toast.makeText(activity, "Exception processing external " + mimeType + " file call.\r\n" + ex.toString(), Toast.LENGTH_LONG).show();
    }
  }
  
  public static void treatBrlReceivedFile(FragmentActivity activity, File selectedBrlFile) {
    // No specific MIME type is given for brl files, so the wildcard leaves the choice of viewer to
    // whatever apps accept it.
    treatUnsupportedReceivedFileByTpe(activity, selectedBrlFile, "*/*");
  }
  
  public static void treatRtfReceivedFile(FragmentActivity activity, File selectedRtfFile) {
    treatUnsupportedReceivedFileByTpe(activity, selectedRtfFile, "application/rtf");
  }
  
  public static void treatMp3ReceivedFile(FragmentActivity activity, File selectedMp3File) {
    treatUnsupportedReceivedFileByTpe(activity, selectedMp3File, "audio/mpeg");
  }
  
  public static void treatMp4ReceivedFile(FragmentActivity activity, File selectedMp4File) {
    treatUnsupportedReceivedFileByTpe(activity, selectedMp4File, "video/mp4");
  }
  
  
  /**
   * Plab file treatment <br/>
   * 1. Verifies if plab file name has correct language code<br/>
   * 2. Finalize plab file treatment
   * @param selectedPlabFile The Plab file to be treatment
   */
  public static void treatPlabReceivedFile(FragmentActivity activity, File selectedPlabFile) {
    // Any exception from here on ends in a toast instead of reaching the caller. This includes a
    // name too short for the language slice in validatePlabFileName.
    try {
      // Verify correct plab file name
      PlabFile plabFile = validatePlabFileName(selectedPlabFile, activity.getResources().getStringArray(R.array.ui_languagesvalues));
      
      if (plabFile != null) {
        // Get selected language to open Bible
        String selectedLanguage = activity.getResources().getConfiguration().locale.getLanguage();
        
        // A pack in the current UI language belongs directly in the app's bibles folder. A pack in
        // another language belongs in a bibles folder inside that language's own folder.
        if (plabFile.getLanguageCode().equals(selectedLanguage)) {
          // Verify if the plab file to be included is already internal external or external to PLAndroid directory
          File defaultPlabFolder = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.bibles_directoryname));
          // The pack is already in place, so it is opened instead of copied.
          if (plabFile.getParent().equals(defaultPlabFolder.getPath())) {
            if (PLAndroidActivity.class.isInstance(activity)) {
              PlandroidApp.openPlabContentFromFile((PLAndroidActivity) activity, plabFile);
            }
          }
          else {
            // Ask user if it is ok to include this file in own definitive PLAndroid bibles folder
            File destFilePath = new File(defaultPlabFolder, plabFile.getName());
            // An existing target needs overwrite confirmation, and the pack language is shown in
            // that dialog.
            if (destFilePath.exists()) {
              DialogsLoader.askUserToOverwriteExistingFile(plabFile, destFilePath, activity, "plab", plabFile.getLanguageCode());
            }
            else {
              DialogsLoader.askUserToIncludeExternalFile(plabFile, destFilePath, activity);
            }
          }
        }
        else {
          // Get the destination language Bible folder
          File languageFolder = new File(FileIO.getMyAppDirectory(), "/" + plabFile.getLanguageCode() + "/");
          // languageFolder resolves to <app dir>/<code>, because File drops the extra slashes.
          // Only the last name component of the bibles folder is reused, so destFilePath is <app
          // dir>/<code>/<that name>.
          File bibleFolder = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.bibles_directoryname));
          File destFilePath = new File(languageFolder, bibleFolder.getName());
          // A missing language folder leads to a dialog that creates the required folders before
          // copying.
          if (languageFolder.exists()) {
            // Verify if the plab file to be included is already internal external or external to PLAndroid directory
            if (plabFile.getParent().equals(destFilePath.getPath())) {
              if (PLAndroidActivity.class.isInstance(activity)) {
                PlandroidApp.openPlabContentFromFile((PLAndroidActivity) activity, plabFile);
              }
            }
            else {
              // Ask user if it is ok to include this file in own definitive PLAndroid bibles folder
              destFilePath = new File(destFilePath, plabFile.getName());
              if (destFilePath.exists()) {
                DialogsLoader.askUserToOverwriteExistingFile(plabFile, destFilePath, activity, "plab", plabFile.getLanguageCode());
              }
              else {
                DialogsLoader.askUserToIncludeExternalFile(plabFile, destFilePath, activity);
              }
            }
          }
          else {
            // Ask user if it is ok to include this file in a new PLAndroid language folder
            DialogsLoader.askUserToCreateRequiredFoldersAndCopy(activity, plabFile, new File(destFilePath, plabFile.getName()), plabFile.getLanguageCode(), languageFolder, languageFolder.getPath());
          }
        }
      }
      else {
        // Reached when the name carries none of the known language codes.
        Toast.makeText(activity, "A problem occurred while reading selected plab file.", Toast.LENGTH_LONG).show();
      }
    } catch (Exception ex) {  
      Toast.makeText(activity, "Exception processing external plab call \r\n" + ex.toString(), Toast.LENGTH_LONG).show();
    }
  }
    
  /**
   * Plai file treatment <br/>
   * 1. Verifies if plai file name has correct language code <br/>
   * 2. Finalize plai file treatment
   * @param selectedPlaiFile The Plai file to be treatment
   */
  public static void treatPlaiReceivedFile(FragmentActivity activity, File selectedPlaiFile) {
    // Mirrors treatPlabReceivedFile. One difference is that a file already in place opens the
    // Insight word selector rather than a specific file. That call also does not require a
    // PLAndroidActivity host.
    try {
      // Verify correct plai file name
      PlaiFile plaiFile = validatePlaiFileName(selectedPlaiFile, activity.getResources().getStringArray(R.array.ui_languagesvalues));
      if (plaiFile != null) {
        // Get selected language to open Insight
        String selectedLanguage = activity.getResources().getConfiguration().locale.getLanguage();
        if (plaiFile.getLanguageCode().equals(selectedLanguage)) {
          // Verify if the plai file to be included is already internal external or external to PLAndroid directory
          File defaultPlaiFolder = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.insight_directoryname));
          if (plaiFile.getParent().equals(defaultPlaiFolder.getPath())) {
            PlandroidApp.openInsightWordSelectorActivity(activity);
          }
          else {
            // Ask user if it is ok to include this file in own definitive PLAndroid insight folder
            File destFilePath = new File(defaultPlaiFolder, plaiFile.getName());
            if (destFilePath.exists()) {
              DialogsLoader.askUserToOverwriteExistingFile(plaiFile, destFilePath, activity, "plai", plaiFile.getLanguageCode());
            }
            else {
              DialogsLoader.askUserToIncludeExternalFile(plaiFile, destFilePath, activity);
            }
          }
        }
        else {
          // Get the destination language insight folder
          File languageFolder = new File(FileIO.getMyAppDirectory(), "/" + plaiFile.getLanguageCode() + "/");
          File insightFolder = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.insight_directoryname));
          File destFilePath = new File(languageFolder, insightFolder.getName());
          if (languageFolder.exists()) {
            // Verify if the plai file to be included is already internal external or external to PLAndroid directory
            if (plaiFile.getParent().equals(destFilePath.getPath())) {
              PlandroidApp.openInsightWordSelectorActivity(activity);
            }
            else {
              // Ask user if it is ok to include this file in own definitive PLAndroid folder
              destFilePath = new File(destFilePath, plaiFile.getName());
              if (destFilePath.exists()) {
                DialogsLoader.askUserToOverwriteExistingFile(plaiFile, destFilePath, activity, "plai", plaiFile.getLanguageCode());
              }
              else {
                DialogsLoader.askUserToIncludeExternalFile(plaiFile, destFilePath, activity);
              }
            }
          }
          else {
            // Ask user if it is ok to include this file in a new PLAndroid language folder
            DialogsLoader.askUserToCreateRequiredFoldersAndCopy(activity, plaiFile, new File(destFilePath, plaiFile.getName()), plaiFile.getLanguageCode(), languageFolder, languageFolder.getPath());
          }
        }
      }
      else {
        Toast.makeText(activity, "A problem occurred while reading selected plai file.", Toast.LENGTH_LONG).show();
      }
    } catch (Exception ex) {  
      Toast.makeText(activity, "Exception processing external plai call \r\n" + ex.toString(), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Plad file treatment <br/>
   * 1. Verifies if plad file name has correct language code and corresponding year <br/>
   * 2. Finalize plad file treatment
   * @param selectedPladFile The Plad file to be treatment
   */
  public static void treatPladReceivedFile(FragmentActivity activity, File selectedPladFile) {
    // Plad packs live directly in the language folder, with no sub folder.
    try {
      // Verify correct plad file name
      PladFile pladFile = validatePladFileName(selectedPladFile, activity.getResources().getStringArray(R.array.ui_languagesvalues));
      // A name that fails validation ends here without a message, unlike the plab and plai
      // handlers.
      if (pladFile != null) {
        // Get selected language to open Daily Text
        String selectedLanguage = activity.getResources().getConfiguration().locale.getLanguage();
        if (pladFile.getLanguageCode().equals(selectedLanguage)) {
          // Verify if the plad file to be included is already internal external or external to PLAndroid directory
          File languageFolder = new File(FileIO.getMyAppDirectory(), "/" + selectedLanguage + "/");
          // In this branch the language folder is <app dir>/<selectedLanguage>, which equals the
          // pack language.
          if (pladFile.getParent().equals(languageFolder.getPath())) {
            // Start the Daily Texts for this language
            activity.startActivity(new Intent(activity, DailyTextActivity.class).putExtra("selectedLanguage", selectedLanguage));
          }
          else {
            // Ask user if it is ok to include this file in own definitive PLAndroid language folder
            File destFilePath = new File(languageFolder, pladFile.getName());
            if (destFilePath.exists()) {
              DialogsLoader.askUserToOverwriteExistingFile(pladFile, destFilePath, activity, "plad", pladFile.getLanguageCode());
            }
            else {
              DialogsLoader.askUserToIncludeExternalFile(pladFile, destFilePath, activity);
            }
          }
        }
        else {
          // Get the destination language folder
          File languageFolder = new File(FileIO.getMyAppDirectory(), "/" + pladFile.getLanguageCode() + "/");
          if (languageFolder.exists()) {
            // Verify if the plad file to be included is already internal external or external to PLAndroid directory
            if (pladFile.getParent().equals(languageFolder.getPath())) {
              Intent i = new Intent(activity, DailyTextActivity.class);
              i.putExtra("selectedLanguage", pladFile.getLanguageCode());
              activity.startActivity(i);
            }
            else {
              // Ask user if it is ok to include this file in own definitive PLAndroid language folder
              File destFilePath = new File(languageFolder, pladFile.getName());
              if (destFilePath.exists()) {
                DialogsLoader.askUserToOverwriteExistingFile(pladFile, destFilePath, activity, "plad", pladFile.getLanguageCode());
              }
              else {
                DialogsLoader.askUserToIncludeExternalFile(pladFile, destFilePath, activity);
              }
            }
          }
          else {
            // Ask user if it is ok to include this file in a new PLAndroid language folder
            DialogsLoader.askUserToCreateRequiredFoldersAndCopy(activity, pladFile, new File(languageFolder, pladFile.getName()), pladFile.getLanguageCode(), languageFolder, languageFolder.getPath());
          }
        }
      }
    } catch (Exception ex) {
      Toast.makeText(activity, "Exception treating external plad call \r\n" + ex.toString(), Toast.LENGTH_LONG).show();
    } 
  }
  
  /**
   * Plar file treatment <br/>
   * 1. Verifies if plar file name has correct language code, corresponding year and release code <br/>
   * 2. Finalize plar file treatment
   * @param selectedPlarFile The Plar file to be treatment
   */
  public static void treatPlarReceivedFile(FragmentActivity activity, File selectedPlarFile) {
    // The target folder follows the release code. "w" goes to the yw folder, "g" to the yg folder,
    // and anything else to the ykm folder.
    try {
      // Verify correct plar file name
      PlarFile plarFile = validatePlarFileName(selectedPlarFile, activity.getResources().getStringArray(R.array.ui_languagesvalues));
      // As with plad, a name that fails validation produces no message.
      if (plarFile != null) {
        // Get selected language to open Publication
        String selectedLanguage = activity.getResources().getConfiguration().locale.getLanguage();
        if (plarFile.getLanguageCode().equals(selectedLanguage)) {
          // Verify if the plar file to be included is already internal external or external to PLAndroid directory
          File publicationsLanguageFolder;
          if (plarFile.getPubCode().equals("w")) {
            publicationsLanguageFolder = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.yw_directoryname));
          }
          else if (plarFile.getPubCode().equals("g")) {
            publicationsLanguageFolder = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.yg_directoryname));
          }
          else {
            // After validatePlarFileName, only "km" reaches this branch.
            publicationsLanguageFolder = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.ykm_directoryname));
          }
          if (plarFile.getParent().equals(publicationsLanguageFolder.getPath())) {
            if (PLAndroidActivity.class.isInstance(activity)) {
              PlandroidApp.openPlarContentFromFile((PLAndroidActivity) activity, plarFile);
            }
          }
          else {
            // Ask user if it is ok to include this file in own definitive PLAndroid publications folder
            File destFilePath = new File(publicationsLanguageFolder, plarFile.getName());
            if (destFilePath.exists()) {
              DialogsLoader.askUserToOverwriteExistingFile(plarFile, destFilePath, activity, "plar", plarFile.getLanguageCode());
            }
            else {
              DialogsLoader.askUserToIncludeExternalFile(plarFile, destFilePath, activity);
            }
          }
        }
        else {
          // Get the destination language publications folder
          File languageFolder = new File(FileIO.getMyAppDirectory(), "/" + plarFile.getLanguageCode() + "/");
          File publicationsLanguageFolder;
          if (plarFile.getPubCode().equals("w")) {
            publicationsLanguageFolder = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.yw_directoryname));
          }
          else if (plarFile.getPubCode().equals("g")) {
            publicationsLanguageFolder = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.yg_directoryname));
          }
          else {
            publicationsLanguageFolder = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.ykm_directoryname));
          }
          // For another language, the target is <app dir>/<code>/<last name component of the
          // publication folder>.
          File destFilePath = new File(languageFolder, publicationsLanguageFolder.getName());
          if (languageFolder.exists()) {
            // Verify if the plar file to be included is already internal external or external to PLAndroid directory
            if (plarFile.getParent().equals(destFilePath.getPath())) {
              if (PLAndroidActivity.class.isInstance(activity)) {
                PlandroidApp.openPlarContentFromFile((PLAndroidActivity) activity, plarFile);
              }
            }
            else {
              // Ask user if it is ok to include this file in own definitive PLAndroid publications folder
              destFilePath = new File(destFilePath, plarFile.getName());
              if (destFilePath.exists()) {
                DialogsLoader.askUserToOverwriteExistingFile(plarFile, destFilePath, activity, "plar", plarFile.getLanguageCode());
              }
              else {
                DialogsLoader.askUserToIncludeExternalFile(plarFile, destFilePath, activity);
              }
            }
          }
          else {
            // Ask user if it is ok to include this file in a new PLAndroid language folder
            DialogsLoader.askUserToCreateRequiredFoldersAndCopy(activity, plarFile, new File(destFilePath, plarFile.getName()), plarFile.getLanguageCode(), languageFolder, languageFolder.getPath());
          }
        }
      }
    } catch (Exception ex) {  
      Toast.makeText(activity, "Exception processing external plar call \r\n" + ex.toString(), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Plax file treatment <br/>
   * 1. Verifies if plax file is correct language folder path<br/>
   * 2. Finalize plax file treatment
   * @param selectedPlaxFile The Plax file to be treatment
   * @param defaultTargetFolder The plax package content default destination folder
   */
  public static void treatPlaxReceivedFile(FragmentActivity activity, File selectedPlaxFile, File defaultTargetFolder) {
    String plaxParentFolder = selectedPlaxFile.getParent();
    
    // Verify if the plax file was already extract in its language PLAndroid directory
    String selectedLanguage = activity.getResources().getConfiguration().locale.getLanguage();
    File languageFolder = new File(FileIO.getMyAppDirectory().getPath(), selectedLanguage + "/");
    // This is a substring test. The file counts as already extracted when its parent path contains
    // <app dir>/<UI language> anywhere, including in any sub folder of it. File drops the trailing
    // "/".
    if (plaxParentFolder.contains(languageFolder.getPath())) {
      if (PLAndroidActivity.class.isInstance(activity)) {
        PlandroidApp.openPlaxContentFromFile((PLAndroidActivity) activity, selectedPlaxFile);
      }
    }
    else {
      // Files outside the language folder are offered for the books folder.
      File defaultPlaxFolder = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.books_directoryname));
      // Ask user if it is ok to include this file in own definitive PLAndroid books folder
      DialogsLoader.askUserToIncludeExternalFile(selectedPlaxFile, new File(defaultPlaxFolder, selectedPlaxFile.getName()), activity);
    }
  }
  
  /**
   * Finalize treatment of selected external document. It is necessary to verify if file already exists to ask user if it is ok to overwrite or not already existing file.<br/>
   * 1. Verifies if file already exists<br/>
   * 2. If it exists, show a confirmation dialog to overwrite existing file
   * @param selectedFile The selected external file to be treatment
   * @param destFilePath The destination path of the external file
   */
  public static void finalizeImportDocumentTreatment(File selectedFile, File destFilePath, FragmentActivity activity) {
    // The type label comes from the destination name's suffix. It is shown in the overwrite dialog
    // text and handed back through OverwriteDialogListener. epub, pdf and plax are matched with
    // their dot, and the others by bare suffix. An unknown suffix gives "".
    String selectedFileType;
    
    if (destFilePath.getName().endsWith(".epub")) {
      selectedFileType = "epub";
    }
    else if (destFilePath.getName().endsWith(".pdf")) {
      selectedFileType = "pdf";
    }
    else if (destFilePath.getName().endsWith(".plax")) {
      selectedFileType = "plax";
    }
    else if (destFilePath.getName().endsWith("plai")) {
      selectedFileType = "plai";
    }
    else if (destFilePath.getName().endsWith("plab")) {
      selectedFileType = "plab";
    }
    else if (destFilePath.getName().endsWith("plad")) {
      selectedFileType = "plad";
    }
    else if (destFilePath.getName().endsWith("plar")) {
      selectedFileType = "plar";
    }
    else {
      selectedFileType = "";
    }
    
    if (destFilePath.exists()) {
      // The language passed is the current UI language, not one read from the file.
      DialogsLoader.askUserToOverwriteExistingFile(selectedFile, destFilePath, activity, selectedFileType, activity.getResources().getConfiguration().locale.getLanguage());
    }
    else {
      DialogsLoader.askUserToIncludeExternalFile(selectedFile, destFilePath, activity);
    }
  }
  
  /**
   * Lets the user choose another folder of the app directory for the file the confirm dialog was
   * about to import; the import then goes on to that folder.
   */
  public static void askUserToChangeTargetLocation(final FragmentActivity activity, final File oFile, final File currentTargetFile) {
    // The order of this array defines the chooser rows; the clicked row position indexes it.
    final String[] dirList = new String[]{activity.getString(R.string.books_directoryname),
        activity.getString(R.string.workbooks_directoryname),
        activity.getString(R.string.yearbooks_directoryname),
        activity.getString(R.string.booklets_directoryname),
        activity.getString(R.string.brochures_directoryname),
        activity.getString(R.string.tracts_directoryname),
        activity.getString(R.string.ministryhelp_directoryname),
        activity.getString(R.string.currentyear_directoryname),
        activity.getString(R.string.psmaterials_directoryname)
    };
    final ArrayAdapter<String> folderSelectorAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
        android.R.id.text1, dirList);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    builder.setTitle(activity.getString(R.string.changeLocation_text));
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
        finalizeImportDocumentTreatment(oFile, nFile, activity);
        dialog.dismiss();
      }
    });
    builder.setNegativeButton(activity.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    AlertDialog newFolderDialog = builder.create();
    newFolderDialog.show();
  }

  /**
   * Copies the external file the user accepted to its target and removes the source when it was a
   * temporary copy. Returns false when copying or cleanup failed: the error is then shown, and the
   * caller does not open the file.
   */
  public static boolean includeExternalFile(FragmentActivity activity, File oFile, File targetFile) {
    try {
      // The parent is captured before copying. Only a temporary source is removed, below.
      File pTmpDir = oFile.getParentFile();
      FileIO.copyfile(oFile, targetFile);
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
      return true;
    } catch (IOException e) {
      // An IOException from copying or cleanup is logged and shown, and the file is not
      // opened.
      PlaLogger.appendLog(TAG, e);
      Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
      return false;
    }
  }

  /**
   * Open the external file depending on his type
   * @param targetFile the file to open
   * @param filesType the type of the file ("plax", "plab", "plar" or "epub")
   */
  public static void openIncludedFile(TemplateActivity activity, File targetFile, String filesType) {
    // filesType must be non-null; unknown types open nothing. plab and plar names are first
    // validated against the UI language values, and nothing opens when validation returns
    // null.
    if (filesType.equals("plax")) {// plaX
      PlandroidApp.openPlaxContentFromFile(activity, targetFile);
    }
    else if (filesType.equals("plab")) {// plaB
      PlabFile curFile = validatePlabFileName(targetFile, activity.getResources().getStringArray(R.array.ui_languagesvalues));
      if (curFile != null) {
        PlandroidApp.openPlabContentFromFile(activity, curFile);
      }
    }
    else if (filesType.equals("plar")) {// plaR
      PlarFile curFile = validatePlarFileName(targetFile, activity.getResources().getStringArray(R.array.ui_languagesvalues));
      if (curFile != null) {
        PlandroidApp.openPlarContentFromFile(activity, curFile);
      }
    }
    else if (filesType.equals("epub")) {// epub
      PlandroidApp.openEpubContentFromFile(activity, targetFile);
    }
  }

  /**
   * Verify if plab file name has correct language code and also adapts it to have default plab file name pattern 
   * @param plabFile Plab package file to be verified its name
   * @param languages Array of languages. Plab file name should have one of the languages to be correct
   * @return The plab file if it has correct name and language used or null if it has not correct name and language used.
   */
  public static PlabFile validatePlabFileName(File plabFile, String[] languages) {
    // Only the two characters just before the five-character extension are checked. A name shorter
    // than seven characters makes substring throw StringIndexOutOfBoundsException, which
    // treatPlabReceivedFile catches.
    PlabFile resultPlabFile = null;
    String fullFileName = plabFile.getName();
    // The language code comes two characters before the 5 characters long ".plab" extension
    int languageCodeBeginIndex = fullFileName.length() - 5 - 2;
    // For "nwt_en.plab" (length 11), 11 - 5 - 2 = 4, so the slice is substring(4, 6) = "en".
    int languageCodeEndIndex = languageCodeBeginIndex + 2;
    String possibleLanguageString = fullFileName.substring(languageCodeBeginIndex, languageCodeEndIndex);
    
    // Exact, case-sensitive match where the first match wins. An empty languages array always
    // gives null.
    for(String lang : languages) {
      if (possibleLanguageString.equals(lang)) {
        resultPlabFile = new PlabFile(plabFile.getPath(), possibleLanguageString);
        break;
      }
    }
    
    return resultPlabFile;
  }
  
  /**
   * Verify if plai file name has correct language code and also adapts it to have default plai file name pattern 
   * @param plaiFile Plai package file to be verified its name
   * @param languages Array of languages. Plai file name should have one of the languages to be correct
   * @return The plai file if it has correct name and language used or null if it has not correct name and language used.
   */
  public static PlaiFile validatePlaiFileName(File plaiFile, String[] languages) {
    // Same slicing as validatePlabFileName, but the name must also start with "it_". For
    // "it_en.plai" (length 10) the slice is substring(3, 5) = "en".
    PlaiFile resultPlaiFile = null;
    String fullFileName = plaiFile.getName();
    
    // Verify if plai file starts with "it_", before verifying indeed the language code 
    if (fullFileName.startsWith("it_")) {
      // The language code comes two characters before the 5 characters long ".plai" extension
      int languageCodeBeginIndex = fullFileName.length() - 5 - 2;
      int languageCodeEndIndex = languageCodeBeginIndex + 2;
      String possibleLanguageString = fullFileName.substring(languageCodeBeginIndex, languageCodeEndIndex);
      
      for(String lang : languages) {
        if (possibleLanguageString.equals(lang)) {
          resultPlaiFile = new PlaiFile(plaiFile.getPath(), possibleLanguageString);
          break;
        }
      }
    }
    
    return resultPlaiFile;
  }
  
  /**
   * Verify if plad file name has correct language code, corresponding year and also adapts it to have default plad file name pattern 
   * @param pladFile Plad package file to be verified its name
   * @param languages Array of languages. Plad file name should have one of the languages to be correct
   * @return The plad file if it has correct name and language used or null if it has not correct name and language used.
   */
  public static PladFile validatePladFileName(File pladFile, String[] languages) {
    // The accepted form is exactly 12 characters. It is "dt", two year digits, one unchecked
    // character, two language letters, then the extension. For example, "dt30_en.plad" yields year
    // "30" and language "en".
    PladFile resultPladFile = null;
    String fullFileName = pladFile.getName();
    // Verify if the length of plad file is correct
    if (fullFileName.length() == 12 && fullFileName.startsWith("dt")) {
      // Verify correct year
      String actualYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
      // Characters 2 and 3 must equal the last two digits of the current year. Non-numeric digits
      // throw NumberFormatException, which leaves the result null.
      String possibleYearString = fullFileName.substring(2, 4);
      try {
        if (Integer.parseInt(possibleYearString) == Integer.parseInt(actualYear.substring(2))) {
          // The character at index 4 is skipped without a check.
          String possibleLanguageString = fullFileName.substring(5, 7);
          
          for(String lang : languages) {
            if (possibleLanguageString.equals(lang)) {
              resultPladFile = new PladFile(pladFile.getPath(), possibleLanguageString);
              break;
            }
          }
        }
      } catch (NumberFormatException nfe) {}
    }
    
    return resultPladFile;
  }
  
  /**
   * Verify if plar file name has correct language code, corresponding year and release code and also adapts it to have default plar file name pattern 
   * @param plarFile Plar package file to be verified its name
   * @param languages Array of languages. Plar file name should have one of the languages to be correct
   * @return The plar file if it has correct name and language used or null if it has not correct name and language used.
   */
  public static PlarFile validatePlarFileName(File plarFile, String[] languages) {
    // An 11-character name takes a one-letter release ("w" or "g"), and a 12-character name takes
    // a two-letter one ("km"). A 12-character name starting with "w" yields something like "w2"
    // and is rejected. For "w23_en.plar" the parts are release "w", year "23", language
    // substring(4, 6) = "en". For "km23_en.plar" the language is substring(5, 7).
    PlarFile resultPlarFile = null;
    String fullFileName = plarFile.getName();
    // Verify if the length of plar file is correct
    if (fullFileName.length() == 11 || fullFileName.length() == 12) {
      String possibleReleaseString = fullFileName.length() == 11 ? fullFileName.substring(0, 1) : fullFileName.substring(0, 2);
      // Verify if release string is a valid one
      if (possibleReleaseString.equals("w") || (possibleReleaseString.equals("g") || possibleReleaseString.equals("km"))) {
        // Verify correct year
        String actualYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String possibleYearString = fullFileName.substring(possibleReleaseString.length(), possibleReleaseString.length() + 2);
        try {
          int currentYear = Integer.parseInt(actualYear.substring(2));
          // Two-digit years from 00 up to the current year's last two digits pass, as do 50 to 99.
          // With a current year ending in 25, "26" to "49" fail. Non-numeric year digits throw
          // NumberFormatException and give null.
          if ((Integer.parseInt(possibleYearString) >= 0 && Integer.parseInt(possibleYearString) <= currentYear) || (Integer.parseInt(possibleYearString) >= 50 && Integer.parseInt(possibleYearString) <= 99)) {
            // One character after the year is skipped without a check.
            String possibleLanguageString = fullFileName.substring(possibleReleaseString.length() + possibleYearString.length() + 1, possibleReleaseString.length() + possibleYearString.length() + 3);
            
            for(String lang : languages) {
              if (possibleLanguageString.equals(lang)) {
                resultPlarFile = new PlarFile(plarFile.getPath(), possibleReleaseString, possibleYearString, possibleLanguageString);
                break;
              }
            }
          }
        } catch (NumberFormatException nfe) {}
      }
    }
    
    return resultPlarFile;
  }
    
  /**
   * Return the default destination folder of a selected external file. File can still not exists in this location.<br/>
   * @param selectedFile Selected (external) file to find its correct destination (local) folder. 
   * @param defaultTargetFolder The optional default target folder of selectedFile. If it is null it will be used Books default directory
   * @param fileExtension The selected (external) file extension
   * @return the default destination folder of a selected external file. File can still not exists in this location.
   */
  public static File calculateTargetLocationFilePath(File selectedFile, File defaultTargetFolder, String fileExtension) {
    // Uses the application context's UI language, not the caller's activity. A file whose path
    // contains <app dir>/<language> anywhere is returned unchanged, which makes the callers open
    // it instead of importing it.
    Context ctx = PlandroidApp.getContext();
    File destFilePath;
    String actualLanguage = ctx.getResources().getConfiguration().locale.getLanguage();
    File languageFolder = new File(FileIO.getMyAppDirectory(), "/" + actualLanguage + "/");
    
    // Verify if the file to be included is already internal or external to PLAndroid directory
    if (selectedFile.getPath().contains(languageFolder.getPath())) {
      // If the file is already saved internally in actual selected language, just open it
      destFilePath = selectedFile;
    }
    else {
      if (defaultTargetFolder == null) {
        // Determine the correct final destination of selected file
        // By default all external files are destine for /PLAndroid/Books/ folder, if file name starts with special letters change its destination
        defaultTargetFolder = new File(FileIO.getMyAppDirectory(), ctx.getString(R.string.books_directoryname));
      }

      // These prefixes override any caller-supplied folder. A non-null defaultTargetFolder is kept
      // only for names without w_, ws_, wp_, g_ or km_.
      if (selectedFile.getName().startsWith("w_") || selectedFile.getName().startsWith("ws_") || selectedFile.getName().startsWith("wp_")) {
        // If the file is a Watchtower file, then it should be moved to Watchtower folder instead of Books folder
        defaultTargetFolder = new File(FileIO.getMyAppDirectory(), ctx.getString(R.string.w_directoryname));
      }
      else if (selectedFile.getName().startsWith("g_")) {
        // If the file is an Awake! file, then it should be moved to Awake! folder instead of Books folder
        defaultTargetFolder = new File(FileIO.getMyAppDirectory(), ctx.getString(R.string.g_directoryname));
      }
      else if (selectedFile.getName().startsWith("km_")) {
        // If the file is a km file, then it should be moved to km folder instead of Books folder
        defaultTargetFolder = new File(FileIO.getMyAppDirectory(), ctx.getString(R.string.km_directoryname));
      }
      
      destFilePath = new File(defaultTargetFolder, selectedFile.getName());
    }
    
    return destFilePath;
  }
  
}
