/*
 * Decides which Bible file to load and then reuses the base loader for the actual reading. When no
 * path is given, the preferred default Bible type for the device language is read from shared
 * preferences and mapped to a file name in the app directory. That file is swapped for the
 * matching document in the external bibles folder when external storage is enabled. Any Bible that
 * loads is marked as the current default and registered through BibleIO.setCurrentBible, and
 * failures come back as error results tagged with this loader.
 */
package dranerel.plandroid.asyncLoaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.plaIO.bibleIO.LoadBibleResults;

public class DefaultBibleAsyncLoader extends BibleAsyncLoader {

    public static final String TAG = DefaultBibleAsyncLoader.class.getSimpleName();

    /**
     * Set once a load had to resolve the default Bible; copied into results so callers can tell a
     * default load from a caller-chosen one.
     */
    private boolean wasDefaultBibleRequired;

    public DefaultBibleAsyncLoader(Context ctx, String bibleFilePath) {
        super(ctx, bibleFilePath);
    }


    @Override
    public LoadBibleResults loadInBackground() {


        try {


            // A null path means the caller asked for the default Bible. The resolved path is then
            // stored in the field, so a later load by the same instance takes the else branch and
            // no longer sets the default flag on its result.
            if (bibleFilePath == null) {

                wasDefaultBibleRequired = true;

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());

                String locLanguage = PlandroidApp.getContext().getResources().getConfiguration().locale.getLanguage();

                // The key is suffixed with the language, for example "default_bible_feature" plus
                // "en"; when it is unset, the app's default value for that language is used.
                String defaultBibleFileType = sharedPref.getString("default_bible_feature" + locLanguage, PlandroidApp.getDefaultValueForPreference("default_bible_feature", locLanguage));
                boolean useExternalStoragePrefs = sharedPref.getBoolean("useExternalStorageAsDefault", false);

                Uri externalDirUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();

                PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "defaultBibleFileType = " + defaultBibleFileType);
                // A value ending in "plab" takes this branch, and any other value is treated as
                // epub.
                if (defaultBibleFileType.endsWith("plab")) {

                    String defaultBibleFileName;
                    // Within plab, any value containing "13" picks the defaultnwt13_filename
                    // resource; all others pick defaultnwt_filename.
                    if (defaultBibleFileType.contains("13")) {
                        defaultBibleFileName = PlandroidApp.getContext().getString(R.string.defaultnwt13_filename);
                    } else {
                        defaultBibleFileName = PlandroidApp.getContext().getString(R.string.defaultnwt_filename);
                    }

                    File bibleFile = new File(FileIO.getMyAppDirectory(), defaultBibleFileName);
                    // This local shadows the field; only setBibleFilePath below updates the field.
                    String bibleFilePath = bibleFile.getPath();

                    // The external copy is used only when a tree URI exists and the preference is
                    // on; if the subdirectory or file is missing, the app-directory path stays.
                    if (externalDirUri != null && useExternalStoragePrefs) {

                        String bibleDirsName = getContext().getString(R.string.bibles_directoryname);
                        File bibleDirs = new File(bibleDirsName);
                        DocumentFile bibleDirDoc = DocumentFileIO.getExternalPlaSubDirectory(bibleDirs.getName());
                        if (bibleDirDoc != null) {
                            DocumentFile bibleDoc = bibleDirDoc.findFile(bibleFile.getName());
                            if (bibleDoc != null) {
                                Uri defaultBibleExtUri = bibleDoc.getUri();
                                // A document URI string, which the base class detects by its
                                // content prefix and copies to a temp file before reading.
                                bibleFilePath = defaultBibleExtUri.toString();
                            }
                        }

                    }

                    // Must be set before delegating, because the base load reads the field.
                    setBibleFilePath(bibleFilePath);

                    LoadBibleResults lbr = super.loadInBackground();
                    // The loader type is overwritten so the result names this subclass rather than
                    // the base.
                    lbr.setLoaderType(TAG);
                    lbr.setDefaultBibleRequired(wasDefaultBibleRequired);

                    // Only successful loads become the current Bible; an error result leaves the
                    // current Bible untouched.
                    if (lbr.getLoadedBible() != null) {
                        //Mark the loaded bible as the current default one
                        lbr.getLoadedBible().setCurrentDefaultBible(true);

                        BibleIO.setCurrentBible(lbr.getLoadedBible());
                    }

                    return lbr;

                } else {

                    // Any non-plab value containing "bi12" picks the defaultbi12_filename
                    // resource, and all others pick defaultnwt_epub_filename.
                    String defaultBibleFileName;
                    //It's bi12
                    if (defaultBibleFileType.contains("bi12")) {
                        defaultBibleFileName = PlandroidApp.getContext().getString(R.string.defaultbi12_filename);
                    } else {
                        defaultBibleFileName = PlandroidApp.getContext().getString(R.string.defaultnwt_epub_filename);
                    }

                    File bibleFile = new File(FileIO.getMyAppDirectory(), defaultBibleFileName);
                    String bibleFilePath = bibleFile.getPath();

                    // Same external lookup as in the plab branch, applied to the epub file name.
                    if (externalDirUri != null && useExternalStoragePrefs) {

                        String bibleDirsName = getContext().getString(R.string.bibles_directoryname);
                        File bibleDirs = new File(bibleDirsName);

                        DocumentFile bibleDirDoc = DocumentFileIO.getExternalPlaSubDirectory(bibleDirs.getName());

                        if (bibleDirDoc != null) {
                            DocumentFile bibleDoc = bibleDirDoc.findFile(bibleFile.getName());
                            if (bibleDoc != null) {
                                Uri defaultBibleExtUri = bibleDoc.getUri();
                                bibleFilePath = defaultBibleExtUri.toString();
                            }

                        }
                    }

                    setBibleFilePath(bibleFilePath);

                    LoadBibleResults lbr = super.loadInBackground();
                    lbr.setLoaderType(TAG);
                    lbr.setDefaultBibleRequired(wasDefaultBibleRequired);


                    if (lbr.getLoadedBible() != null) {
                        //Mark the loaded bible as the current default one
                        lbr.getLoadedBible().setCurrentDefaultBible(true);

                        BibleIO.setCurrentBible(lbr.getLoadedBible());
                    }
                    return lbr;
                }

            } else {

                // A caller-supplied path is loaded as is and marked as the default Bible when it
                // loads; the default-required flag is not set on this result.
                LoadBibleResults lbr = super.loadInBackground();
                lbr.setLoaderType(TAG);

                if (lbr.getLoadedBible() != null) {
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "The user loaded bible was: " + lbr.getLoadedBible().getBibleTitle());
                    lbr.getLoadedBible().setCurrentDefaultBible(true);

                    BibleIO.setCurrentBible(lbr.getLoadedBible());
                }

                return lbr;
            }

        } catch (Exception ex) {

            // Uses the field, which is still null if the failure came before setBibleFilePath.
            LoadBibleResults lbr = new LoadBibleResults(TAG, bibleFilePath);
            lbr.setIsError(true);
            lbr.setDefaultBibleRequired(wasDefaultBibleRequired);

            PlaLogger.appendLog(TAG + " - doInBackground", "<p class='exceptionMsg'>", ex.toString());

            lbr.setEx(ex);

            return lbr;
        }
    }
}
