package dranerel.plandroid.asyncLoaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.features.bookmarks.BookMarkItem;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;

/**
 * This the Loader used to load the Reading Marks objects in the History and All Reading Marks Drawer screens.<br>
 * This class become autonomous in relation to the UI thread so the UI thread no longer needs
 * to manage this class to continue to work on re-orientation.<br>
 * Persistent data is also handled even with obsolete AsyncTask.<br>
 * Load - or reload - happens by calling {@link #onStartLoading()},
 * and the result will be received in {@link #deliverResult(ArrayList)}.<br>
 * This Loader can be used with the {@link LoaderManager#initLoader} API
 */
public class ReadingMarksAsyncLoader extends AsyncTaskLoader<ArrayList<BookMarkItem>> {

    /*PROPERTIES*/
    private ArrayList<BookMarkItem> mData;
    /**
     * Set to true in onForceLoad and read in loadInBackground. Nothing in this class resets it to
     * false.
     */
    private boolean isForceLoading;
    private final String mBookMarkViewType;

    /*CONSTRUCTOR*/

    /**
     * Constructor.
     * @param ctx The context.
     * @param bookMarkViewType The String sent by the Calling Activity to know what kind of Bookmark
     *                         to load, between the Recent Reading Marks and the All Bookmarks.
     */
    public ReadingMarksAsyncLoader(final Context ctx, final String bookMarkViewType) {
        super(ctx);
        this.mBookMarkViewType = bookMarkViewType;
    }

    /*LIFECYCLE METHODS*/

    /**
     * This is where the bulk of our work is done.  This function is called in a background thread and
     * should generate a new set of data to be published by the loader.
     */
    @Override
    public ArrayList<BookMarkItem> loadInBackground() {

        //Declare the output list, empty if no reading mark is found
        ArrayList<BookMarkItem> outputBookMarksList = new ArrayList<>();
        ArrayList<ReadingMark> marksFromDb;

        Bitmap currentBookCover;

        //If the view is on the Recent Reading Marks view
        if (this.mBookMarkViewType.equals("recent")) {
            // Only the exact value "recent" selects reading traces. Any other view type, null
            // excepted, loads all bookmarks.
            marksFromDb = PlandroidApp.getAllReadingTraces(isForceLoading);
        } else{
            marksFromDb = DataIO.getAllBookMarks();
        }

        if (marksFromDb != null && !marksFromDb.isEmpty()) {
            for (ReadingMark currentMark : marksFromDb) {

                //Get the cover of the bookmark depending on its type, and set the BookMarkItem object
                BookMarkItem currentBookMarkItem = new BookMarkItem(currentMark);
                // Reset for each mark so that a cover found for the previous mark is never
                // attached to this one.
                currentBookCover = null;

                if(currentMark.getActivityCode().equals("epub")) {

                    if (currentMark.getPubExternalUri() != null) {
                        Uri currentPubUri = Uri.parse(currentMark.getPubExternalUri());
                        if (currentPubUri != null) {
                            // EPUB covers are tried in order: document cover (Lollipop+), then the
                            // EPUB cover from the URI (KitKat+), then the local file path. Each
                            // later step runs only if the earlier ones gave no cover.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                currentBookCover = LoadHelper.loadDocumentCover(
                                        currentPubUri, getContext()
                                );
                            }
                            if (currentBookCover == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                currentBookCover = LoadHelper.loadEpubCover(
                                        currentPubUri, getContext()
                                );
                            }
                            if (currentBookCover == null && currentMark.getPubFilePath() != null) {
                                currentBookCover = LoadHelper.loadEpubCover(
                                        new File(currentMark.getPubFilePath()),
                                        getContext()
                                );
                            }
                        }
                        if (currentBookCover != null) {
                            currentBookMarkItem.setCover(currentBookCover);
                        }
                    } else {
                        // With no external URI, the file path must be non-null, because the File
                        // constructor throws on a null path.
                        currentBookCover = LoadHelper.loadEpubCover(new File(currentMark.getPubFilePath()), getContext());
                        if (currentBookCover != null) {
                            currentBookMarkItem.setCover(currentBookCover);
                        }
                    }
                } else if(currentMark.getActivityCode().equals("pdf")) {

                    if (currentMark.getPubExternalUri() != null) {
                        Uri currentPubUri = Uri.parse(currentMark.getPubExternalUri());
                        // On devices below Lollipop, a PDF with an external URI gets no cover at
                        // all. The file path is not tried either.
                        if (currentPubUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            currentBookCover = LoadHelper.loadDocumentCover(
                                    currentPubUri, getContext()
                            );
                            if (currentBookCover == null && currentMark.getPubFilePath() != null) {
                                currentBookCover = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfCover(
                                        new File(currentMark.getPubFilePath()),
                                        getContext()
                                );
                            }
                        }
                        if (currentBookCover != null) {
                            currentBookMarkItem.setCover(currentBookCover);
                        }
                    } else {
                        File pdfFile = new File(currentMark.getPubFilePath());
                        // Below Lollipop, no PDF cover is loaded from the file path. The item is
                        // still added, without a cover.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            currentBookCover = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfCover(
                                    pdfFile, getContext()
                            );
                        }
                        if(currentBookCover != null) {
                            currentBookMarkItem.setCover(currentBookCover);
                        }
                    }
                }

                // Every mark is listed, including ones with no cover and ones whose activity code
                // is neither "epub" nor "pdf".
                outputBookMarksList.add(currentBookMarkItem);
            }
        }
        // Returns an empty list, never null, when no marks are found.
        return outputBookMarksList;
    }

    /**
     * Called when there is new data to deliver to the client. The super class
     * will take care of delivering it; the implementation here just adds a
     * little more logic.
     */
    @Override
    public void deliverResult(final ArrayList<BookMarkItem> data) {
        // A result that arrives after reset is dropped, and mData is left unchanged.
        if (isReset()) {
            // An async query came in while the loader is stopped. We
            // don't need the result.
            releaseResources(data);
            return;
        }

        // Keep the previous list so it can be released only after the new one has been handed to
        // the client.
        ArrayList<BookMarkItem> oldData = this.mData;
        mData = data;

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver the results to the
            // client.
            super.deliverResult(data);
        }

        // Releasing the old data as it is no longer needed
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    /**
     * Starts an asynchronous load of the reading marks list data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     * <p/>
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        // Cached data is shown at once. A reload then follows only if the content changed or
        // nothing is cached yet.
        if (this.mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || this.mData == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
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
    public void onCanceled(final ArrayList<BookMarkItem> data) {
        super.onCanceled(data);

        // At this point we can release the resources associated with the data
        // if needed.
        releaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the data
        // if needed.
        if (this.mData != null) {
            // mData is cleared so that the next start triggers a fresh load rather than
            // re-delivering released data.
            releaseResources(this.mData);
            this.mData = null;
        }
    }

    @Override
    protected void onForceLoad() {
        // Set before the superclass starts the background task, so loadInBackground reads it as
        // true.
        this.isForceLoading = true;
        super.onForceLoad();
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void releaseResources(final ArrayList<BookMarkItem> data) {
        /*NOTE: This doesn't do anything now*/
    }
}
