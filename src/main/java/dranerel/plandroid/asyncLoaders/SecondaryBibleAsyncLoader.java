package dranerel.plandroid.asyncLoaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.plaIO.bibleIO.LoadBibleResults;

/**
 * This the Loader used to load the second Bible in the management of Scripture Text, in the search
 * engine context.<br>
 * This class become autonomous in relation to the UI thread so the UI thread no longer needs
 * to manage this class to continue to work on re-orientation.<br>
 * Persistent data is also handled even with obsolete AsyncTask.<br>
 * Load - or reload - happens by calling {@link #onStartLoading()},
 * and the result will be received in {@link #deliverResult(LoadBibleResults)}.<br>
 * This Loader can be used with the {@link LoaderManager#initLoader} API
 */
public class SecondaryBibleAsyncLoader extends BibleAsyncLoader {

    /*PROPERTIES*/

    public static final String TAG = SecondaryBibleAsyncLoader.class.getSimpleName();

    /*CONSTRUCTOR*/

    /**
     * Constructor
     * @param context The context
     * @param bibleFilePath The full path to the Bible database file
     */
    public SecondaryBibleAsyncLoader(final Context context, final String bibleFilePath) {
        super(context, bibleFilePath);
    }

    /*LIFE CYCLE METHODS*/

    @Override
    public LoadBibleResults loadInBackground() {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this.ctx);
        LoadBibleResults results;

        //1- If a Bible file path was given, load it directly
        if (this.bibleFilePath != null) {
            // The superclass is expected to load from this.bibleFilePath.
            results = super.loadInBackground();
            // The loader type is overwritten with this class's tag so receivers can tell which
            // loader produced the result.
            results.setLoaderType(TAG);

            if (results.getLoadedBible() != null) {
                //Pass the now loaded Bible object to the BibleIO class to store it
                BibleIO.setSecondaryBible(results.getLoadedBible());

                //Update the last second Bible loaded / used in the app preferences
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putString(
                        PlandroidApp.getContext().getString(R.string.pref_LastSecondaryBibleLoaded),
                        this.bibleFilePath
                );
                // commit() writes synchronously, which is acceptable because this runs on the
                // loader's background thread.
                prefEditor.commit();
            }
            return results;
        } else {
            // Returned as is, with no Bible, when the secondary Bible cannot be loaded directly.
            results = new LoadBibleResults(TAG, null);
            results.setLoaderType(TAG);
            //If the second Bible can be loaded directly, load the last one used
            if (BibleIO.canLoadSecondaryBibleDirectly(ctx)) {
                // Storing the path in the field means later loads of this same instance take the
                // first branch above.
                this.bibleFilePath = prefs
                        .getString(
                                this.ctx.getString(R.string.pref_LastSecondaryBibleLoaded),
                                ""
                        );
                results = super.loadInBackground();
                results.setLoaderType(TAG);

                if (results.getLoadedBible() != null) {
                    //Pass the now loaded Bible object to the BibleIO class to store it
                    BibleIO.setSecondaryBible(results.getLoadedBible());

                    //Update the last second Bible loaded / used in the app preferences
                    SharedPreferences.Editor prefEditor = prefs.edit();
                    prefEditor.putString(
                            PlandroidApp.getContext().getString(R.string.pref_LastSecondaryBibleLoaded),
                            this.bibleFilePath
                    );
                    prefEditor.commit();
                }
            }
        }

        return results;
    }
}
