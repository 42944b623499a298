/*
 * Loads an EPUB on a background thread: it checks the extension, unzips the file once into the
 * directory EpubIO gives for its name, reads its description and packs it with the caller's
 * bookmark type, reading mark and optional identifier and instance id into a LoadEpubResults. Each
 * exception path and each check that fails returns a LoadEpubResults marked as an error instead of
 * throwing. No result is cached, so every start of the loader runs a fresh load. setEpubFilePath
 * only changes the path read by the next load.
 */
package dranerel.plandroid.asyncLoaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.EpubFileDescription;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.epubIO.EpubFileUnzipper;
import dranerel.plandroid.plaIO.epubIO.LoadEpubResults;

public class EpubAsyncLoader extends AsyncTaskLoader<LoadEpubResults> {
    public static final String TAG = EpubAsyncLoader.class.getSimpleName();

    protected String bookmarkType;
    protected ReadingMark rMark;
    protected Context ctx;
    protected String epubFilePath;
    /**
     * Stays null with the four-argument constructor and is copied to the result only when set.
     */
    protected String epubIdentifier;
    /**
     * Defaults to 0 with the four-argument constructor; only values of 1 or more reach the result
     * as the dual instance id.
     */
    protected int instanceId;

    public EpubAsyncLoader(Context ctx, String epubFilePath, String bookmarkType, ReadingMark rMark) {
        super(ctx);
        this.epubFilePath = epubFilePath;
        this.bookmarkType = bookmarkType;
        this.rMark = rMark;
        this.ctx = ctx;
    }

    public EpubAsyncLoader(Context ctx, String epubFilePath, String bookmarkType, ReadingMark rMark, String epubIdentifier, int instanceId) {
        super(ctx);
        this.epubFilePath = epubFilePath;
        this.bookmarkType = bookmarkType;
        this.rMark = rMark;
        this.ctx = ctx;
        this.epubIdentifier= epubIdentifier;
        this.instanceId= instanceId;
    }

    @Override
    public LoadEpubResults loadInBackground() {
        // This method is called on a background thread and should generate a
        // new set of data to be delivered back to the client.
        try {

            // The suffix check is case-sensitive, so "book.EPUB" is rejected here; a null path
            // throws and ends in the generic catch below.
            if (!epubFilePath.endsWith(".epub")) {
                LoadEpubResults r = new LoadEpubResults(this.TAG, epubFilePath);
                r.setIsError(true);
                r.setErrorMessage("File doesn't have  the epub extension. Not  supported");
                return r;
            }

            File epubFile = new File(epubFilePath);
            if (epubFile.exists()) {
                EpubFileDescription epubDescr = null;
                // An existing directory is taken as already unzipped and reused, so extraction
                // happens only on the first load of a given file name.
                File mTargetDir = EpubIO.getEpubUnzipedDirectory(epubFile.getName());
                if (!mTargetDir.exists()) {
                    ZipFile zipFile = null;
                    try {
                        zipFile = new ZipFile(epubFile);
                        EpubFileUnzipper.unzip(zipFile, mTargetDir);
                        // The success path closes here; the catch below closes the archive when
                        // extraction throws an IOException and returns the exception text as the
                        // error message.
                        zipFile.close();
                    } catch (IOException ioEx) {
                        PlaLogger.appendLog(this.TAG, ioEx);
                        if (zipFile != null) {
                            try {
                                zipFile.close();
                            } catch (IOException closeEx) {
                                PlaLogger.appendLog(this.TAG, closeEx);
                            }
                        }
                        LoadEpubResults r = new LoadEpubResults(this.TAG, epubFilePath);
                        r.setIsError(true);
                        r.setErrorMessage(ioEx.toString());
                        return r;
                    }
                }

                // The description is read from the original file, not from the unzipped directory.
                epubDescr = EpubIO.readEpubFileDescription(epubFile);

                // Both checks must pass before a success result is built; a null description alone
                // is enough to report an error.
                if (mTargetDir.exists() && epubDescr != null) {
                    LoadEpubResults r = new LoadEpubResults(this.TAG, epubFilePath);
                    r.setLoadedEpubDescription(epubDescr);
                    r.setBookmarkType(this.bookmarkType);
                    r.setrMark(this.rMark);

                    if (this.epubIdentifier !=null){
                        r.setEpubIdentifier(this.epubIdentifier);
                    }

                    if (instanceId >=1){
                        r.setDualInstanceId(this.instanceId);
                    }

                    return r;
                } else {
                    PlaLogger.appendLog(TAG + " - doInBackground", "<p class='exceptionMsg'>", "EpubFileDescription was null");
                    LoadEpubResults r = new LoadEpubResults(this.TAG, epubFilePath);
                    r.setIsError(true);
                    r.setErrorMessage("EpubFileDescription was null");
                    return r;
                }
            } else {
                // The resource text and the path are joined with no separator added between them.
                LoadEpubResults r = new LoadEpubResults(this.TAG, epubFilePath);
                r.setIsError(true);
                r.setErrorMessage(PlandroidApp.getContext().getString(R.string.filenotfound_message) + epubFile.getPath());
                return r;
            }
        } catch (Exception ex) {
            // This path stores the exception itself via setEx instead of an error message.
            LoadEpubResults r = new LoadEpubResults(this.TAG, epubFilePath);
            r.setIsError(true);
            PlaLogger.appendLog(TAG + " - doInBackground", ex);
            r.setEx(ex);
            return r;
        }

    }

    @Override
    public void deliverResult(LoadEpubResults data) {
        // With no cached data there is nothing to release, so a result arriving after reset is
        // simply dropped.
        if (isReset()) {
            // The Loader has been reset; ignore the result.
            return;
        }

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }

    }

    @Override
    protected void onStartLoading() {
        // The load is forced on every start; if the unzip directory already exists, only the
        // description is read again.
        forceLoad();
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
    }

    @Override
    public void onCanceled(LoadEpubResults data) {
        // Attempt to cancel the current asynchronous load.
        super.onCanceled(data);
    }

    /**
     * Does not start a load; the new path is used when loadInBackground next runs.
     */
    public void setEpubFilePath(String filePath){
        this.epubFilePath = filePath;
    }

}
