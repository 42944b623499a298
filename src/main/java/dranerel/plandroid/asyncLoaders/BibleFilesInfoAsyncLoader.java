package dranerel.plandroid.asyncLoaders;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileFilters.FileFilterEpub;
import dranerel.plandroid.plaIO.FileFilters.FileFilterPlab;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.plaIO.bibleIO.LoadBibleFilesInfoListAsyncParam;
import dranerel.plandroid.plaIO.documentsIO.LoadHelper;

/**
 * Lists bible file infos from either the external document tree or a local directory, always
 * returned sorted.
 */
public class BibleFilesInfoAsyncLoader extends AsyncTaskLoader<ArrayList<BibleFileInfo>> {

    // We hold a reference to the Loader’s data here.
        private ArrayList<BibleFileInfo> mData;
        private final LoadBibleFilesInfoListAsyncParam mParam;



    public BibleFilesInfoAsyncLoader(Context ctx, LoadBibleFilesInfoListAsyncParam param) {
        super(ctx);

        mParam = param;
    }

    @Override
    public ArrayList<BibleFileInfo> loadInBackground() {
        // This method is called on a background thread and should
        // generate a new set of data to be delivered back to the client.

        ArrayList<BibleFileInfo> bibleFiles = new ArrayList<>();


        // DocumentsContract.buildDocumentUriUsingTree needs API 21. Older devices use the local
        // directory even when an external URI is set.
        if (mParam.getBiblesExternalDirUri()!= null && Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
            String bibleDirName = getContext().getString(R.string.bibles_directoryname);
            // Only the last path segment of this resource string is used, as the root document's
            // name.
            File bibleDir = new File(bibleDirName);

            String externalDirDocId =  DocumentsContract.getDocumentId(mParam.getBiblesExternalDirUri());
            Uri treeUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();

            // The chosen directory's document ID is resolved under the app's tree URI, so that
            // directory is expected to lie inside the granted tree.
            Uri urisToLoad = DocumentsContract.buildDocumentUriUsingTree(treeUri,externalDirDocId);

            // Root directory, which contains all bibles
            Document directoryRoot = new Document(externalDirDocId,
                    bibleDir.getName(),
                    urisToLoad,
                    null);

            bibleFiles = LoadHelper.loadBibleFileInfosFromDocDir(getContext(), directoryRoot);

        } else {

            // A missing directory yields an empty list, not an error.
            if (mParam.getBibleDirectory().exists()) {

                File[] files = mParam.getBibleDirectory().listFiles(new FileFilterPlab());

                for (File file : files != null ? files : new File[0]) {

                    // Plab info is read for the configured language. Files that give no info are
                    // skipped, not reported.
                    BibleFileInfo bib = BibleIO.getBibleFileInfoFromPlab(file, mParam.getBibleLanguage());

                    //Skip files for which no info could be obtained.
                    if (bib != null) {
                        bibleFiles.add(bib);
                    }
                }

                // Epub entries are appended after plab ones, but the final sort decides the order.
                files = mParam.getBibleDirectory().listFiles(new FileFilterEpub());


                for (File file : files != null ? files : new File[0]) {

                    BibleFileInfo bib = BibleIO.getBibleFileInfoFromEpub(file);

                    //Skip files for which no info could be obtained.
                    if (bib != null) {
                        bibleFiles.add(bib);
                    }
                }
            }
        }

        // Uses BibleFileInfo's natural ordering, so both sources come out in the same order.
        Collections.sort(bibleFiles);

        return bibleFiles;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override public void deliverResult(ArrayList<BibleFileInfo> data) {
        if (isReset()) {
            // The Loader has been reset; ignore the result and invoke the cleanup.
            releaseResources(data);
            return;
        }

        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        ArrayList<BibleFileInfo> oldData = mData;
        // The result is stored even when the loader is stopped, so onStartLoading can redeliver it
        // without reloading.
        mData = data;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        if (mData != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mData);
        }

        // takeContentChanged also clears the flag, so one change triggers one reload.
        if (takeContentChanged() || mData == null) {
            // Load when the content changed or nothing has been loaded yet.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(ArrayList<BibleFileInfo> data) {
        super.onCanceled(data);

        // At this point we can release the resources associated with 'data' if needed.
        releaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        // Ensure the loader is stopped.
        onStopLoading();

        // At this point we can release the resources associated with 'data' if needed.
        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    private void releaseResources(ArrayList<BibleFileInfo> data) {
        // For a simple List, there is nothing to do. For something like a Cursor, we
        // would close it in this method. All resources associated with the Loader
        // should be released here.
    }

}
