package dranerel.plandroid.asyncLoaders;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.PLAWebView;
import dranerel.plandroid.features.insight.PlaiWord;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.planavigation.PLAParser;
import dranerel.plandroid.planavigation.ScriptureParsingResult;

/**
 * Builds an HTML page for one word by reading the span from its start to its end position in the
 * file at itFilePath.
 */
public class InsightWordAsyncLoader extends AsyncTaskLoader<LoadInsightWordResult> {

    private static final String TAG = InsightWordAsyncLoader.class.getSimpleName();
    LoadInsightWordResult mData;
    PlaiWord itWord;
    protected String itFilePath;

    public InsightWordAsyncLoader(Context context, String itFilePath, PlaiWord itWord) {
        super(context);
        this.itFilePath = itFilePath;
        this.itWord = itWord;
    }

    /****************************************************/
    /** (1) A task that performs the asynchronous load **/
    /****************************************************/

    @Override
    public LoadInsightWordResult loadInBackground() {

        // This method is called on a background thread and should generate a
        // new set of data to be delivered back to the client.
        LoadInsightWordResult result = new LoadInsightWordResult(TAG);
        // Starts with empty HTML, so the early returns yield "" rather than null content.
        ScriptureParsingResult parsingResult = new ScriptureParsingResult();
        parsingResult.setNewHtmlContent("");
        result.setParsingResult(parsingResult);
        // A null path or a null word returns the empty page.
        if (this.itFilePath == null){
            return result;
        }

        if (this.itWord == null){
            return result;
        }

        // The key must stay spelled exactly like this to read the stored setting.
        boolean increasedParagraphSpacing = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("increasePharagraphEspacing", false);

        Resources.Theme theme = getContext().getTheme();
        int themeBgResId = PlandroidApp.getThemedResId(theme, R.attr.theme_bg_color);

        File itFile = new File(this.itFilePath);
        StringBuilder wordContent;
        // Size is end minus start. For example, start 1000 and end 1800 read 800 from offset 1000.
        int contentSize = this.itWord.getEndPos() - this.itWord.getStartPos();
        // Normalize CRLF first so that each line break becomes exactly one doubled break. For
        // example, "a\r\nb" becomes "a<br/>\n<br/>\nb".
        wordContent = new StringBuilder(FileIO.getContents(itFile, this.itWord.getStartPos(), contentSize, "utf-8").replaceAll("\\r\\n", "\n").replaceAll("\\n", "<br/>\n<br/>\n"));
        if (increasedParagraphSpacing) {
            // Matches the doubled break produced above and opens a plaEspacing div after each one.
            wordContent = new StringBuilder(wordContent.toString().replaceAll("<br/>\\n<br/>\\n", "<br/>\n<br/>\n<div class=\"plaEspacing\">"));
        }
        wordContent.append("_____________________" + System.getProperty("line.separator"));
        String htmlStart = getContext().getString(R.string.htmlContentStart);
        String htmlEnd = getContext().getString(R.string.htmlContentEnd);

        // First check if there is some scripture reference to replace.
        if (BibleIO.getCurrentBible() != null) {
            ScriptureParsingResult res;
            res = PLAParser.getScriptureParsingResult(wordContent.toString());
            // If parsing gives null or no content, the result with the empty page set at the start
            // is returned.
            if (res != null) {
                String newContent = res.getNewHtmlContent();
                if (newContent !=null) {
                    StringBuilder resultBuff = new StringBuilder();
                    // Start the contents.
                    resultBuff.append(htmlStart.substring(0, htmlStart.indexOf("<head>") + 6));
                    resultBuff.append("\r\n");
                    // Compares the resolved theme background with the platform's dark background
                    // drawable id to choose the dark script.
                    if (android.R.drawable.screen_background_dark == themeBgResId) {
                        resultBuff.append(PLAWebView.javaScriptInsertTextDark);
                    } else {
                        resultBuff.append(PLAWebView.javaScriptInsertTextLight);
                    }
                    // Adding one more drops the single character that follows "<head>". The line
                    // break appended above stands in its place.
                    resultBuff.append(htmlStart.substring(htmlStart.indexOf("<head>") + 6 + 1));
                    resultBuff.append("\r\n");
                    resultBuff.append(newContent);
                    resultBuff.append("\r\n");
                    // Close the tags.
                    resultBuff.append(htmlEnd);

                    res.setNewHtmlContent(resultBuff.toString());
                    // A fresh result carries the parser's own result object, which replaces the
                    // empty placeholder.
                    result = new LoadInsightWordResult(TAG);
                    result.setParsingResult(res);
                    return result;
                }
            }
        } else {
            StringBuilder resultBuff = new StringBuilder();
            // Start the contents.
            resultBuff.append(htmlStart.substring(0, htmlStart.indexOf("<head>") + 6));
            resultBuff.append("\r\n");
            if (android.R.drawable.screen_background_dark == themeBgResId) {
                resultBuff.append(PLAWebView.javaScriptInsertTextDark);
            } else {
                resultBuff.append(PLAWebView.javaScriptInsertTextLight);
            }
            resultBuff.append(htmlStart.substring(htmlStart.indexOf("<head>") + 6 + 1));
            resultBuff.append("\r\n");
            resultBuff.append(wordContent);
            resultBuff.append("\r\n");
            // Close the tags.
            resultBuff.append(htmlEnd);

            // This updates the parsing result that is already attached to result.
            parsingResult.setNewHtmlContent(resultBuff.toString());
        }

        // Done!
        return result;

    }

    /********************************************************/
    /** (2) Deliver the results to the registered listener **/
    /********************************************************/

    @Override
    public void deliverResult(LoadInsightWordResult data) {

        if (isReset()) {
            // The Loader has been reset; ignore the result.
            return;
        }

        // Cache the result so that onStartLoading can deliver it again instead of reloading.
        mData = data;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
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

        // Drop the reference to the loaded data.
        if (mData != null) {
            // Nothing needs closing, so only the reference is dropped.
            mData = null;
        }
    }

    @Override
    public void onCanceled(LoadInsightWordResult data) {
        // Attempt to cancel the current asynchronous load.
        super.onCanceled(data);
    }
}
