package dranerel.plandroid.asyncLoaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.booksIO.LoadHelper;

/**
 * Loader for loading the list of books.
 */
public class FileItemsSelectorAsyncLoader extends AsyncTaskLoader<FileItemsSelectorLoadResult> {

    private static final String TAG = FileItemsSelectorAsyncLoader.class.getSimpleName();
    /**
     * These static fields are shared by all instances. Each File-based construction rewrites them
     * from the current resources.
     */
    private static File myBiblesDir;
    private static File myWBooksDir;
    private static File myKmDir;
    private static File myGDir;
    private static File myBooksDir;
    private static File myBookletsDir;
    private static File myBrochuresDir;
    private static File myCurrentYDir;
    private static File myTractsDir;
    private static File myYbDir;
    private static File myMinHelpDir;
    private static File myPersoDir;
    private static File myWDir;
    private static File myEpubDownsDir;
    private static File myPdfDownsDir;
    private String[] allowedExtensions;
    private String displayMode = "linear";
    private String filesFilter;
    private File currentDirectory;
    private Document currentDocDirectory;
    // We hold a reference to the Loader's data here.
    private FileItemsSelectorLoadResult mData;

    /**
     * Only this constructor fills the static folders, and only the File branch of loadInBackground
     * reads them.
     */
    public FileItemsSelectorAsyncLoader(Context context, File currentDirectory, String[] allowedExtensions, String displayMode) {
        super(context);
        this.currentDirectory = currentDirectory;
        this.allowedExtensions = allowedExtensions;
        this.displayMode = displayMode;

        setCurrentLanguageFolders(context);
    }

    /**
     * Leaves the static folders unchanged. The Document branch does not read them.
     */
    public FileItemsSelectorAsyncLoader(Context context, Document currentDocDirectory, String[] allowedExtensions, String displayMode) {
        super(context);
        this.currentDocDirectory = currentDocDirectory;
        this.allowedExtensions = allowedExtensions;
        this.displayMode = displayMode;
    }

    /**
     * Every folder sits under FileIO.getMyAppDirectory, with its name taken from string resources.
     */
    private static void setCurrentLanguageFolders(Context context) {

        String myLanguage = context.getResources().getConfiguration().locale.getLanguage();
        String lngPath = "/" + myLanguage + "/";

        myBooksDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.books_directoryname));
        myBiblesDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.bibles_directoryname));
        myWDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.w_directoryname));
        myGDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.g_directoryname));
        myKmDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.km_directoryname));
        myWBooksDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.workbooks_directoryname));
        myYbDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.yearbooks_directoryname));
        myBookletsDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.booklets_directoryname));
        myBrochuresDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.brochures_directoryname));
        myCurrentYDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.currentyear_directoryname));
        myPersoDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.psmaterials_directoryname));
        myMinHelpDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.ministryhelp_directoryname));
        myTractsDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.tracts_directoryname));
        myEpubDownsDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.epub_downloads_directoryname));
        myPdfDownsDir = new File(FileIO.getMyAppDirectory(), context.getString(R.string.pdf_downloads_directoryname));

    }

    /****************************************************/
    /** (1) A task that performs the asynchronous load **/
    /****************************************************/

    @Override
    public FileItemsSelectorLoadResult loadInBackground() {

        // This method is called on a background thread and should generate a
        // new set of data to be delivered back to the client.
        FileItemsSelectorLoadResult result = new FileItemsSelectorLoadResult();
        try {
            // Each constructor sets exactly one of currentDirectory and currentDocDirectory. The
            // File directory is checked first.
            if (currentDirectory != null) {
                // One entry for each static folder. The array size must match the number of
                // assignments below. Only the linear listing receives these folders.
                String[] libraryDirectories = new String[14];
                libraryDirectories[0] = myBooksDir.getPath();
                libraryDirectories[1] = myWDir.getPath();
                libraryDirectories[2] = myGDir.getPath();
                libraryDirectories[3] = myKmDir.getPath();
                libraryDirectories[4] = myWBooksDir.getPath();
                libraryDirectories[5] = myYbDir.getPath();
                libraryDirectories[6] = myBookletsDir.getPath();
                libraryDirectories[7] = myBrochuresDir.getPath();
                libraryDirectories[8] = myCurrentYDir.getPath();
                libraryDirectories[9] = myPersoDir.getPath();
                libraryDirectories[10] = myMinHelpDir.getPath();
                libraryDirectories[11] = myTractsDir.getPath();
                libraryDirectories[12] = myEpubDownsDir.getPath();
                libraryDirectories[13] = myPdfDownsDir.getPath();

                // A missing directory gives the empty, unsuccessful result and writes no log
                // entry.
                if (currentDirectory.exists()) {

                    try {
                        // A null or empty extension list falls back to five defaults, given
                        // without a leading dot. The field itself is replaced, so later loads by
                        // this instance reuse the defaults.
                        if (this.allowedExtensions == null || this.allowedExtensions.length == 0) {
                            this.allowedExtensions = new String[5];
                            this.allowedExtensions[0] = "epub";
                            this.allowedExtensions[1] = "pdf";
                            this.allowedExtensions[2] = "plax";
                            this.allowedExtensions[3] = "plar";
                            this.allowedExtensions[4] = "plab";
                        }

                        // Unlike the linear listing, the grouped load receives no library folders.
                        if ("linear".equals(this.displayMode)) {
                            result.setFileItemsList(LoadHelper.getlistOfFileItemsFromDirectory(getContext(), this.currentDirectory, this.allowedExtensions, libraryDirectories));
                            result.setSucceded(true);
                        } else {
                            result.setFileItemsGroups(LoadHelper.loadFileItemsGroupsFromDirectory(getContext(), this.currentDirectory, this.allowedExtensions));
                            result.setSucceded(true);
                        }
                    } catch (Exception ex1) {
                        PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", ex1.toString() + "Message: " +
                                ex1.toString());
                    }
                }
            } else if (currentDocDirectory != null) {
                // The flag is set before loading, so it is true even when the Document load fails.
                result.setUsingDocumentInterface(true);
                Context ctx = getContext();
                // These are folder names from resources, not File paths.
                String[] notesDirectories = new String[2];
                notesDirectories[0] = ctx.getString(R.string.notes_directoryname);
                notesDirectories[1] = ctx.getString(R.string.insight_directoryname);

                try {
                    // The same fallback as the File branch. Keep the two lists identical.
                    if (this.allowedExtensions == null || this.allowedExtensions.length == 0) {
                        this.allowedExtensions = new String[5];
                        this.allowedExtensions[0] = "epub";
                        this.allowedExtensions[1] = "pdf";
                        this.allowedExtensions[2] = "plax";
                        this.allowedExtensions[3] = "plar";
                        this.allowedExtensions[4] = "plab";
                    }

                    if ("linear".equals(this.displayMode)) {
                        // Fully qualified because the imported LoadHelper is the booksIO one.
                        result.setFileItemsList(dranerel.plandroid.plaIO.documentsIO.LoadHelper.loadFileItemsListFromDocDirectory(getContext(), this.currentDocDirectory, this.allowedExtensions, notesDirectories));
                        result.setSucceded(true);
                    } else {
                        result.setFileItemsGroups(dranerel.plandroid.plaIO.documentsIO.LoadHelper.loadFileItemsGroupsFromDocDirectory(getContext(), this.currentDocDirectory, this.allowedExtensions, notesDirectories));
                        result.setSucceded(true);
                    }
                } catch (Exception e) {
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString() + "Message: " +
                            e.toString());
                }
            }
        } catch (Exception ex) {
            PlaLogger.appendLog(TAG, ex);
        }

        // Done!
        return result;

    }

    /********************************************************/
    /** (2) Deliver the results to the registered listener **/
    /********************************************************/

    @Override
    public void deliverResult(FileItemsSelectorLoadResult data) {

        // A result that arrives after reset is released and not kept.
        if (isReset()) {
            // The Loader has been reset; ignore the result and invalidate the data.
            releaseResources(data);
            return;
        }

        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        FileItemsSelectorLoadResult oldData = mData;
        // Cache the result so that onStartLoading can deliver it again.
        mData = data;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != data) {
            // An identity check, so redelivering the cached object does not release it.
            releaseResources(oldData);
        }
    }

    /*********************************************************/
    /** (3) Implement the Loader’s state-dependent behavior **/
    /*********************************************************/

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mData);
        }

        // takeContentChanged clears the flag, so one change causes one reload.
        if (takeContentChanged() || mData == null) {
            // Load again if the content changed or nothing has been loaded yet.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // The Loader is in a stopped state, so we should attempt to cancel the
        // current load (if there is one).
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Ensure the loader has been stopped.
        onStopLoading();

        // At this point we can release the resources associated with 'mData'.
        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
    }

    @Override
    public void onCanceled(FileItemsSelectorLoadResult data) {
        // Attempt to cancel the current asynchronous load.
        super.onCanceled(data);
        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        releaseResources(data);
    }

    /**
     * Results hold only lists, so there is nothing to close.
     */
    private void releaseResources(FileItemsSelectorLoadResult data) {
        // For a simple List<> there is nothing to do. For something like a Cursor, we
        // would close it in this method. All resources associated with the Loader
        // should be released here.
    }
}
