package dranerel.plandroid.asyncLoaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.plaIO.documentsIO.LoadHelper;

/**
 * Loader for loading the list of docs.
 */
public class DocumentsSelectorAsyncLoader extends AsyncTaskLoader<DocumentsSelectorLoadResult> {

    private static final String TAG = DocumentsSelectorAsyncLoader.class.getSimpleName();
    /**
     * The constructor overwrites this default. A null displayMode therefore takes the grouped
     * branch in loadInBackground, not the linear one.
     */
    private String displayMode = "linear";
    private Document currentDirectory;
    private String filesFilter;
    // We hold a reference to the Loader's data here.
    private DocumentsSelectorLoadResult mData;

    public DocumentsSelectorAsyncLoader(Context context, Document currentDirectory, String filesFilter, String  displayMode) {
        super(context);
        this.currentDirectory = currentDirectory;
        this.filesFilter = filesFilter;
        this.displayMode = displayMode;
    }

    /****************************************************/
    /** (1) A task that performs the asynchronous load **/
    /****************************************************/

    @Override
    public DocumentsSelectorLoadResult loadInBackground() {

        // This method is called on a background thread and should generate a
        // new set of data to be delivered back to the client.
        DocumentsSelectorLoadResult result = new DocumentsSelectorLoadResult();
        // The result starts with empty lists and succeded false. Any failure leaves it that way,
        // so the client always receives a result object and never null.
        try
        {
            // A null directory loads nothing and delivers the empty, unsuccessful result.
            if (currentDirectory != null) {

                try {
                        // Putting the literal first keeps a null displayMode from throwing. Any
                        // value other than "linear" selects the grouped load, which does not use
                        // filesFilter.
                        if ("linear".equals(this.displayMode)){
                            result.setDocsList(LoadHelper.loadDocumentsListFromDocDirectory(getContext(), this.currentDirectory, filesFilter));
                            result.setSucceded(true);
                        }else {
                            result.setDocsGroups(LoadHelper.loadDocumentGroupsFromDocDirectory(getContext(), this.currentDirectory));
                            result.setSucceded(true);
                        }
                }
                catch (Exception e) {
                    // The failure is logged as an HTML fragment and succeded stays false.
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString() + "Message: " +
                    e.toString());
                }
            }
        }
        catch (Exception ex) {
            PlaLogger.appendLog(TAG, ex);
        }

        // Done!
        return result;

    }

    /********************************************************/
    /** (2) Deliver the results to the registered listener **/
    /********************************************************/

    @Override
    public void deliverResult(DocumentsSelectorLoadResult data) {

        if (isReset()) {
            // The Loader has been reset; ignore the result and invalidate the data.
            releaseResources(data);
            return;
        }

        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        DocumentsSelectorLoadResult oldData = mData;
        // Set mData before delivering it, so that onStartLoading can deliver it again after a
        // stop/start cycle.
        mData = data;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != data) {
            // This is an identity check. When onStartLoading delivers the cached mData again,
            // oldData and data are the same object, and that object must not be released.
            releaseResources(oldData);
        }
    }

    /*********************************************************/
    /** (3) Implement the Loader's state-dependent behavior **/
    /*********************************************************/

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mData);
        }

        // takeContentChanged also clears the flag, so one pending change triggers one reload.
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
    public void onCanceled(DocumentsSelectorLoadResult data) {
        // Attempt to cancel the current asynchronous load.
        super.onCanceled(data);
        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        releaseResources(data);
    }

    /**
     * This is called for every result the loader discards. Results here hold only lists, so there
     * is nothing to close.
     */
    private void releaseResources(DocumentsSelectorLoadResult data) {
        // For a simple List<> there is nothing to do. For something like a Cursor, we
        // would close it in this method. All resources associated with the Loader
        // should be released here.
    }
}
