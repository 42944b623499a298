package dranerel.plandroid.asyncLoaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.loader.content.AsyncTaskLoader;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.releasesIO.ReleasesLoadHelper;

/**
 * Fills the static release-file maps and release-year lists on PlandroidApp. The String result
 * only signals completion.
 */
public class ReleasesMapsAsyncLoader extends AsyncTaskLoader<String> {

    /*PROPERTIES*/

    protected Context ctx;
    protected String bibleFilePath;

    public static final String TAG = ReleasesMapsAsyncLoader.class.getSimpleName();

    /*CONSTRUCTOR*/

    /**
     * Constructor
     * @param context The current context
     */
    public ReleasesMapsAsyncLoader(final Context context){
        super(context);
        this.ctx = context;
    }


    /*LIFE CYCLE METHODS*/

    @Override
    public String loadInBackground() {

        Configuration config = PlandroidApp.getContext().getResources().getConfiguration();
        SharedPreferences defaultPrefs = PreferenceManager
                .getDefaultSharedPreferences(PlandroidApp.getContext());

        // The default is true, so nothing is loaded until the preference has been stored as false.
        boolean needToShowFirstTimeTuto = defaultPrefs.getBoolean("needToShowFirstTimeTuto", true);

        //To not load the needed files if we are currently trying to show the first time tutorial
        if (!needToShowFirstTimeTuto) {
            //1- Fill the years files existence hash map to have it ready for all the search processes
            if (!DocumentFileIO.isUsingExternalStorageAsDefault(PlandroidApp.getContext())) {
                PlandroidApp.myWtFilesExistanceMap = FileIO.checkLocalReleasesYearFilesCollectionExistance(
                        "watchtowers",
                        config.locale,
                        PlandroidApp.getContext()
                );
                PlandroidApp.myAwFilesExistanceMap = FileIO.checkLocalReleasesYearFilesCollectionExistance(
                        "awakes",
                        config.locale,
                        PlandroidApp.getContext()
                );
                PlandroidApp.myKmFilesExistanceMap = FileIO.checkLocalReleasesYearFilesCollectionExistance(
                        "kms",
                        config.locale,
                        PlandroidApp.getContext()
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PlandroidApp.myWtFilesExistanceMap = DocumentFileIO
                        .checkLocalReleasesYearFilesCollectionExistance(
                                "watchtowers",
                                config.locale,
                                PlandroidApp.getContext()
                        );
                PlandroidApp.myAwFilesExistanceMap = DocumentFileIO
                        .checkLocalReleasesYearFilesCollectionExistance(
                                "awakes",
                                config.locale,
                                PlandroidApp.getContext()
                        );
                PlandroidApp.myKmFilesExistanceMap = DocumentFileIO
                        .checkLocalReleasesYearFilesCollectionExistance(
                                "kms",
                                config.locale,
                                PlandroidApp.getContext()
                        );
            }

            //2- Build the available release years list to have it ready for all the search processes
            PlandroidApp.WtYearsList = ReleasesLoadHelper.loadGlobalPlarYearsList(
                    "watchtowers",
                    "w",
                    true
            );
            PlandroidApp.WtSYearsList = ReleasesLoadHelper.loadGlobalPlarYearsList(
                    "watchtowers",
                    "ws",
                    true
            );
            PlandroidApp.WtPYearsList = ReleasesLoadHelper.loadGlobalPlarYearsList(
                    "watchtowers",
                    "wp",
                    true
            );

            PlandroidApp.AwYearsList = ReleasesLoadHelper.loadGlobalPlarYearsList(
                    "awakes",
                    null,
                    true
            );

            PlandroidApp.KmYearsList = ReleasesLoadHelper.loadGlobalPlarYearsList(
                    "kms",
                    null,
                    true
            );
        }

        // Always "OK", even when the tutorial check skipped all loading. Callers read the
        // PlandroidApp fields, not this value.
        return "OK";
    }

    /**
     * Called when there is new data to deliver to the client. The super class
     * will take care of delivering it; the implementation here just adds a
     * little more logic.
     */
    @Override
    public void deliverResult(final String message) {
        // Nothing is cached here, so a result arriving after reset needs no release.
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            return;
        }

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver the results to the
            // client.
            super.deliverResult(message);
        }
    }

    /**
     * Starts an asynchronous load of the release maps and years lists. When the result is ready
     * the callbacks will be called on the UI thread.
     *
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        // The Loader has been put in a started state, always start a new load.
        super.forceLoad();
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(final String message) {
        super.onCanceled(message);
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();
    }
}
