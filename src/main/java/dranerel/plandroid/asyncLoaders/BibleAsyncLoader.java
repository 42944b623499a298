/*
 * Loads a Bible for a Loader on a background thread and returns it wrapped in LoadBibleResults,
 * reporting failures inside the result rather than throwing them. A content URI path is first
 * copied into a local temp file. The file extension then picks one of two routes: the plab route
 * reads the file info and parses the index text into book lists, and the epub route reads the epub
 * description and hands the file to BiblesLoadHelper. The loader keeps no cached result, so every
 * start triggers a fresh load. Subclasses can change bibleFilePath through setBibleFilePath before
 * calling loadInBackground.
 */
package dranerel.plandroid.asyncLoaders;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.EpubFileDescription;
import dranerel.plandroid.features.bible.Bible;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.plaIO.bibleIO.BiblesLoadHelper;
import dranerel.plandroid.plaIO.bibleIO.LoadBibleResults;
import dranerel.plandroid.planavigation.PLAParser;


public abstract class BibleAsyncLoader extends AsyncTaskLoader<LoadBibleResults> {

    private static final String TAG = BibleAsyncLoader.class.getSimpleName();

    /**
     * Path or content URI string of the Bible; it is replaced by the temp file path once a content
     * URI has been copied.
     */
    protected String bibleFilePath;

    protected Context ctx;


    public BibleAsyncLoader(Context ctx, String bibleFilePath) {
        super(ctx);
        this.bibleFilePath = bibleFilePath;
        this.ctx = ctx;

    }


    @Override
    public LoadBibleResults loadInBackground() {
        // A content URI can't be opened as a File, so the document is copied byte for byte into a
        // local temp file named after the document.
        if (bibleFilePath.startsWith("content")) {

            Uri docFileUri = Uri.parse(bibleFilePath);
            DocumentFile docFile = DocumentFile.fromSingleUri(getContext(), docFileUri);

            OutputStream out = null;
            InputStream input = null;

            try {
                input = getContext().getContentResolver().openInputStream(docFileUri);

                File tempFile = FileIO.createEmptyLocalTempFile(docFile.getName());
                out = new FileOutputStream(tempFile);

                IOUtils.copy(input, out);

                // Only reached when the copy completed; if the copy fails, the field keeps the URI
                // string and the extension check below decides the outcome. Because the field is
                // overwritten, a later load by the same instance reads the temp file directly.
                bibleFilePath = tempFile.getPath();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try, so a failure closing one still lets the
                // other close.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        try {

            String bibleFileType;
            // Only these two suffixes are accepted and the match is case sensitive, so a path
            // ending in ".PLAB" falls into the unsupported branch.
            if (bibleFilePath.endsWith(".plab")) {
                bibleFileType = "plab";
            } else if (bibleFilePath.endsWith(".epub")) {
                bibleFileType = "epub";
            } else {
                LoadBibleResults lbr = new LoadBibleResults(TAG, bibleFilePath);
                lbr.setIsError(true);
                lbr.setErrorMessage("File not supported");

                return lbr;
            }


            // Depending on the file type, execute one of the specific methods
            if (bibleFileType.endsWith("plab")) {
                String locLanguage = PlandroidApp.getContext().getResources().getConfiguration().locale.getLanguage();

                //Bible
                File bibFile = new File(bibleFilePath);

                if (bibFile.exists()) {

                    BibleFileInfo bible = BibleIO.getBibleFileInfoFromPlab(bibFile, locLanguage);
                    if (bible != null) {

                        Bible loadedBible = new Bible(bible);


                        //Reads the indexation
                        String strIndexation = FileIO.getContents(bibFile, loadedBible.getPlaxIndexPosition(), "utf-8");
                        //Then keeps only the text from the first < up to the indexation marker
                        strIndexation = strIndexation.substring(strIndexation.indexOf('<'), strIndexation.indexOf("###INDEXATION"));

                        // When the index text lacks a '<' or the ###INDEXATION marker, indexOf
                        // gives -1, the substring above throws, and the outer catch returns an
                        // error result.
                        ArrayList<BibleBook> bibleBookLists = PLAParser.parseBibleBooksListIndex(strIndexation, PlandroidApp.getContext());

                        // A null list means no book lists could be built, so the result is marked
                        // as an error without a message.
                        if (bibleBookLists != null) {
                            loadedBible.setBibleBooksLists(bibleBookLists);

                            LoadBibleResults lbr = new LoadBibleResults(TAG, bibleFilePath);
                            lbr.setLoadedBible(loadedBible);
                            return lbr;
                        } else {
                            //Was not possible to programatically define books lists.
                            // Loading was not possible
                            PlaLogger.appendLog(TAG + " - doInBackground", "<p class='exceptionMsg'>", "bibleBookLists was null");

                            LoadBibleResults lbr = new LoadBibleResults(TAG, bibleFilePath);
                            lbr.setIsError(true);
                            return lbr;
                        }
                    } else {
                        PlaLogger.appendLog(TAG + " - doInBackground", "<p class='exceptionMsg'>", "LoadBibleAsyncTask method returned BibleFileInfo null");
                        LoadBibleResults lbr = new LoadBibleResults(TAG, bibleFilePath);
                        lbr.setIsError(true);
                        return lbr;
                    }


                } else {
                    LoadBibleResults lbr = new LoadBibleResults(TAG, bibleFilePath);
                    lbr.setIsError(true);
                    // The message is the localised not-found text followed by the path, which is
                    // the temp path when the file came from a content URI.
                    lbr.setErrorMessage(PlandroidApp.getContext().getString(R.string.filenotfound_message) + bibFile.getPath());
                    return lbr;

                }


            } else {

                File bibFile = new File(bibleFilePath);

                if (bibFile.exists()) {

                    // Only the epub metadata is read here; the full load happens in
                    // BiblesLoadHelper.
                    EpubFileDescription bibleINfo = EpubIO.readEpubFileDescription(bibFile);

                    if (bibleINfo != null) {
                        // The BibleFileInfo passed on is built from the epub title, language and
                        // identifier plus the local path, and the helper's result is returned
                        // unchanged.
                        return BiblesLoadHelper.loadEpubBible(bibFile, new
                                BibleFileInfo(bibleINfo.getTitle(),
                                bibFile.getPath(),
                                bibleINfo.getLanguage(),
                                bibleINfo.getIdentifier()));
                    } else {
                        PlaLogger.appendLog(TAG + " - doInBackground", "<p class='exceptionMsg'>", "EpubFileDescription was null");
                        LoadBibleResults lbr = new LoadBibleResults(TAG, bibleFilePath);
                        lbr.setIsError(true);
                        return lbr;
                    }

                } else {
                    LoadBibleResults lbr = new LoadBibleResults(TAG, bibleFilePath);
                    lbr.setIsError(true);
                    lbr.setErrorMessage(PlandroidApp.getContext().getString(R.string.filenotfound_message) + bibFile.getPath());
                    return lbr;
                }

            }

        } catch (Exception e) {

            // Any runtime failure, such as a bad index, ends here with the exception attached.
            LoadBibleResults lbr = new LoadBibleResults(TAG, bibleFilePath);
            lbr.setIsError(true);

            PlaLogger.appendLog(TAG + " - doInBackground", e);

            lbr.setEx(e);

            return lbr;
        }
    }


    /**
     * Results are dropped after a reset and held back while stopped; since nothing is cached, a
     * withheld result is never redelivered and the next start loads again.
     */
    @Override
    public void deliverResult(LoadBibleResults data) {
        if (isReset()) {
            // The Loader has been reset; ignore the result.
            return;
        }

        if (isStarted()) {
            // If the Loader has been started and has not been stopped, deliver
            // the results to the client.
            super.deliverResult(data);
        }
    }


    /**
     * With no cached result to hand back, each start forces a new background load.
     */
    @Override
    protected void onStartLoading() {
        // The Loader has been put in a started state, so we force a load
        forceLoad();

    }


    @Override
    protected void onStopLoading() {
        // The Loader has been put in a stopped state, so we abort the load
        cancelLoad();
    }

    /**
     * Resetting only cancels any running load, because there is no held data to release.
     */
    @Override
    protected void onReset() {
        onStopLoading();

    }

    @Override
    public void onCanceled(LoadBibleResults data) {

        super.onCanceled(data);

    }


    /**
     * Subclasses call this to pick the file before delegating to loadInBackground; it must be set
     * before the load runs to take effect.
     */
    public void setBibleFilePath(String bibleFilePath) {
        this.bibleFilePath = bibleFilePath;
    }


}
