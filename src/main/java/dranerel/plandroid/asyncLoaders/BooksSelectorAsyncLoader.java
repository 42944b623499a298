package dranerel.plandroid.asyncLoaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.ExpandableBookGroup;
import dranerel.plandroid.plaIO.booksIO.LoadHelper;

/**
 * Loads either a flat book list or grouped books from a directory, depending on displayMode.
 */
public class BooksSelectorAsyncLoader extends AsyncTaskLoader<BooksSelectorLoadResult> {

    private BooksSelectorLoadResult mData;
    private String displayMode = "linear";
    private String filesFilter;
    private static final String TAG = BooksSelectorAsyncLoader.class.getSimpleName();

    private File currentDirectory;

    /**
     * Only "linear" selects the flat list. Any other value, null included, selects groups, and
     * filesFilter is then ignored.
     */
    public BooksSelectorAsyncLoader(Context context, File toCurrentDir, String filesFilter, String displayMode) {
        super(context);
        this.currentDirectory = toCurrentDir;
        this.filesFilter = filesFilter;
        this.displayMode = displayMode;
    }

    @Override
    public BooksSelectorLoadResult loadInBackground() {
        BooksSelectorLoadResult result = new BooksSelectorLoadResult();

        try {

            // A null or missing directory returns empty lists with succeeded still false.
            if (currentDirectory != null && currentDirectory.exists()) {

                // This inner catch logs and leaves succeeded false, so callers must check
                // succeeded() instead of relying on empty lists.
                try {
                    if ("linear".equals(displayMode)) {

                        ArrayList<Book> books = LoadHelper.loadBooksListFromDirectory(getContext(), currentDirectory, filesFilter);
                        result.setBooksList(books);
                        // Succeeded is set only after the helper returns, so a helper exception
                        // never marks the result successful.
                        result.setSucceded(true);
                    } else {

                        ArrayList<ExpandableBookGroup> bookGroups = LoadHelper.loadBookGroupsFromDirectory(getContext(), currentDirectory);

                        result.setBookGroups(bookGroups);

                        result.setSucceded(true);

                    }

                } catch (Exception e) {
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString() + "Message: " + e.toString());
                }

            }

        } catch (Exception ex) {

            PlaLogger.appendLog(TAG, ex);
        }

        return result;
    }

    /**
     * The parameter shadows the field. this.mData is the cached copy kept for redelivery.
     */
    @Override
    public void deliverResult(BooksSelectorLoadResult mData) {


        if (isReset()) {
            // The Loader has been reset; ignore the result and invoke the cleanup.
            releaseResources(mData);
            return;
        }


        // Hold a reference to the old data, we must protect it until the new data has been delivered.
        BooksSelectorLoadResult oldData = this.mData;
        this.mData = mData;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the client.
            // The superclass method does this for us.
            super.deliverResult(mData);
        }


        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != mData) {
            releaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (this.mData != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mData);
        }

        // A cached result is delivered first, and a reload follows only if content changed.
        if (takeContentChanged() || this.mData == null) {
            // Load when the content changed or nothing has been loaded yet.
            forceLoad();
        }
    }


    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {

        // Ensure the loader is stopped.
        onStopLoading();

        // At this point we can release the resources associated with 'data' if needed.
        if (this.mData != null) {
            releaseResources(this.mData);
            this.mData = null;
        }
    }

    @Override
    public void onCanceled(BooksSelectorLoadResult data) {

        super.onCanceled(data);

        // At this point we can release the resources associated with 'data' if needed.
        releaseResources(data);

    }

    private void releaseResources(BooksSelectorLoadResult result) {
    }



}
