/*
 * Downloads a three-level set of HTML pages: an index page of letters, one word-list page per
 * letter, and one article page per word. Each page is saved in a cache directory and reused when
 * it is already there. The letter and word lists come from parsing the cached pages with Jsoup,
 * and each letter and word object records the local path of its page. The internal steps report
 * through strings: "OK", "OK=" followed by a cache path, or an error text, and the first error
 * stops the whole run. iLetters is filled only when every page succeeded, and doInBackground turns
 * either it or the error text into the task result.
 */
package dranerel.plandroid.asyncDownloaders;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.insight.JworgInsightLetter;
import dranerel.plandroid.features.insight.JworgInsightWord;
import dranerel.plandroid.plaIO.FileIO;

public abstract class DownloadJwOrgInsightAsyncTask extends AsyncTask<String,DownloadJworgInsightProgress,JwOrgInsightAsyncTaskResult>
{
    /**
     * Filled only at the end of a fully successful run, and read by doInBackground after the
     * download call returns.
     */
    private ArrayList<JworgInsightLetter> iLetters;

    private static final String TAG = DownloadJwOrgInsightAsyncTask.class.getSimpleName();

    /**
     * Only strings[0] is used, as the index page URL. The result carries the letter list when the
     * run returned exactly "OK", and the error text otherwise.
     */
    @Override
    protected JwOrgInsightAsyncTaskResult doInBackground(String... strings)
    {

        String result;

        String insightPageHref = strings[0];

        result = downloadJworgInsightContents(insightPageHref);

        JwOrgInsightAsyncTaskResult asyncTaskResult = new JwOrgInsightAsyncTaskResult();

        if ("OK".equals(result) && iLetters != null)
        {
            asyncTaskResult.setListOfLetters(iLetters);
            return asyncTaskResult;
        }

        asyncTaskResult.setErrorMessage(result);

        return asyncTaskResult;

    }

    @Override
    protected void onProgressUpdate(DownloadJworgInsightProgress... values)
    {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(JwOrgInsightAsyncTaskResult jwOrgInsightAsyncTaskResult)
    {
        super.onPostExecute(jwOrgInsightAsyncTaskResult);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    private String downloadJworgInsightContents(String insightPageHref)
    {

        // this is the result string that will be returned.
        // it will be either OK or KO + errorMsg
        String initialResult = downloadHtmlPage(insightPageHref);
        int count;
        // On success downloadHtmlPage returns "OK=" plus the cached file path, so splitting on "="
        // leaves the path at index 1. For example, "OK=/cache/_a.html" gives "/cache/_a.html". Any
        // other text is an error.
        if (initialResult.startsWith("OK" + "="))
        {
            String[] opResults = initialResult.split("=");

            ArrayList<JworgInsightLetter> letters;

            try
            {
                letters = parseInsightLettersListPage(insightPageHref, opResults[1]);
            } catch (MalformedURLException e)
            {
                String msg = "KO, insightPageHref: " + insightPageHref + ", Error: " + e.toString();
                PlaLogger.appendLog(TAG, msg, "<p class='exceptionMsg'>");
                return msg;
            }

            // The parser returns null when the cached file is absent or when the page lacks the
            // expected directory or presentation elements.
            if (letters == null || letters.isEmpty())
            {
                String msg = "KO, letters was null or empty, insightPageHref: " + insightPageHref;
                PlaLogger.appendLog(TAG, msg, "<p class='exceptionMsg'>");
                return msg;
            } else
            {

                JworgInsightLetter iLetter;
                for (count = 0; count < letters.size(); count++)
                {

                    // Cancellation is checked before each letter and ends the run with an error
                    // result.
                    if (isCancelled())
                    {
                        return "KO, Cancelled";
                    }

                    iLetter = letters.get(count);

                    DownloadJworgInsightProgress downloadJworgInsightProgress = new DownloadJworgInsightProgress();
                    // Progress counts letters from one against the total, so the third of 26
                    // letters reports 3 of 26.
                    downloadJworgInsightProgress.setMaximum(letters.size());
                    downloadJworgInsightProgress.setPercent(count + 1);
                    // Fills the two placeholders in the resource text, the second one with the
                    // current letter.
                    String msg = PlandroidApp.getContext().getString(R.string.downloading_from_jw_message).replace("{cloud}", "jw.org").replace("file: {0}", iLetter.getLetter());
                    downloadJworgInsightProgress.setMessage(msg);
                    publishProgress(downloadJworgInsightProgress);

                    // The first letter that fails ends the run with its message. Letters handled
                    // before it keep their data, but iLetters stays unset.
                    String partialResult = parseInsightWordsListPage(iLetter);
                    if (!"OK".equals(partialResult))
                    {
                        PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", partialResult);
                        return partialResult;
                    }
                }

                iLetters = letters;
                return "OK";
            }

        } else
        {
            String msg = "KO, downloading insightPageHref returned null, insightPageHref: " + insightPageHref + ", Error: " + initialResult;
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", msg);
            return msg;
        }

    }


    /**
     * Parses the cached index page with the page URL as its base, so "abs:href" resolves relative
     * links to full URLs. Only the first element of class "directory" is searched, and each
     * descendant with role="presentation" yields one letter. getAllElements includes the element
     * itself at index 0, so index 1 is its first descendant, which is taken as the link. The
     * link's own first descendant gives the letter text. Returns null on any early exit, and a
     * non-empty list otherwise.
     */
    private ArrayList<JworgInsightLetter> parseInsightLettersListPage(String insightPageHref, String localTempFilePath) throws MalformedURLException
    {

        ArrayList<JworgInsightLetter> oLetters = null;

        // validates the page address, throwing MalformedURLException if it is invalid
        URL initialUrl = new URL(insightPageHref);

        if (localTempFilePath == null || "".equals(localTempFilePath))
        {
            return oLetters;

        }

        File localTempFile = new File(localTempFilePath);

        if (!localTempFile.exists())
        {
            return oLetters;

        }

        String html = FileIO.getContents(localTempFile, "utf-8");
        Document doc = Jsoup.parse(html, insightPageHref);

        Elements directoryElements = doc.getElementsByClass("directory");

        if (directoryElements.isEmpty())
        {
            return oLetters;

        }

        Element directoryElement = directoryElements.get(0);
        Elements allAElements = directoryElement.getElementsByAttributeValue("role", "presentation");

        if (allAElements.isEmpty())
        {
            return oLetters;
        }

        oLetters = new ArrayList<>();
        String letter;

        for (int i = 0; i < allAElements.size(); i++)
        {
            Element aElement = allAElements.get(i);
            Elements links = aElement.getAllElements();
            Element aTag = links.get(1);

            // get the value from href attribute
            String hRef = aTag.attr("abs:href");
            Elements innerElements = aTag.getAllElements();
            Element innerElement = innerElements.get(1);

            letter = innerElement.text();

            JworgInsightLetter iLetter = new JworgInsightLetter();
            iLetter.setLetter(letter);
            iLetter.sethRef(hRef);
            // add URL to the list
            oLetters.add(iLetter);
        }

        return oLetters;


    }


    /**
     * Downloads the letter's page, stores its cache path on the letter, builds the word list, then
     * fetches each word's article. Returns "OK", a "KO" message, or the exception text passed up
     * from downloadHtmlPage.
     */
    private String parseInsightWordsListPage(JworgInsightLetter iLetter)
    {

        if (iLetter == null)
        {
            return "KO, iLetter was unexpectedly Null, iLetter was null";
        } else if (iLetter.gethRef() == null)
        {
            return "KO, iLetter.gethRef() was unexpectedly Null, iLetter: " + iLetter.getLetter();
        }

        String initialResult = downloadHtmlPage(iLetter.gethRef());
        ArrayList<JworgInsightWord> wordsList;

        int count;

        String[] opResults;
        JworgInsightWord insightWord;

        if (initialResult.startsWith("OK" + "="))
        {
            opResults = initialResult.split("=");
            iLetter.setLocalTempFilePath(opResults[1]);
            wordsList = parseListOfWords(iLetter);
            if (wordsList == null || wordsList.isEmpty())
            {
                return "KO, wordsList was null or empty, iLetter: " + iLetter.getLetter() + ", iLetter.gethRef(): " + iLetter.gethRef();
            }

        } else
        {
            return "KO, iLetter.gethRef(): " + iLetter.gethRef() + ", Error: " + initialResult;
        }

        // The word list is attached before the article downloads, so a letter keeps it even when a
        // later article fails.
        iLetter.setWordsList(wordsList);

        // parse content pages for every word
        for (count = 0; count < wordsList.size(); count++)
        {
            insightWord = wordsList.get(count);

            if (isCancelled())
            {
                return "KO, Cancelled";
            }

            // Word progress carries only a message, with no maximum or position.
            DownloadJworgInsightProgress downloadJworgInsightProgress = new DownloadJworgInsightProgress();
            String msg = PlandroidApp.getContext().getString(R.string.downloading_from_jw_message).replace("{cloud}", "jw.org").replace("file: {0}", insightWord.getTitleText());
            downloadJworgInsightProgress.setMessage(msg);
            publishProgress(downloadJworgInsightProgress);

            String partialResult = downloadInsightWordArticlePage(insightWord);

            // Stops at the first article that fails and passes its error text up unchanged.
            if (!partialResult.startsWith("OK="))
            {
                return partialResult;
            }

        }

        return "OK";


    }


    /**
     * Follows the same layout as the letter parser, resolved against the letter's URL. Each link's
     * first descendant gives the title, and a second one, when present, gives the description. A
     * link with a single inner element therefore gets an empty description.
     */
    private ArrayList<JworgInsightWord> parseListOfWords(JworgInsightLetter iLetter)
    {
        String localTempFilePath;
        ArrayList<JworgInsightWord> oiWordsList = null;

        localTempFilePath = iLetter.getLocalTempFilePath();

        if (localTempFilePath == null || "".equals(localTempFilePath))
        {
            return oiWordsList;
        }

        File localTempFile = new File(localTempFilePath);
        if (!localTempFile.exists())
        {
            return oiWordsList;
        }

        String html = FileIO.getContents(localTempFile, "utf-8");

        Document doc = Jsoup.parse(html, iLetter.gethRef());

        Elements directoryElements = doc.getElementsByClass("directory");

        if (directoryElements.isEmpty())
        {
            return oiWordsList;
        }

        Element directoryElement = directoryElements.get(0);
        Elements allAElements = directoryElement.getElementsByAttributeValue("role", "presentation");

        if (allAElements.isEmpty())
        {
            return oiWordsList;
        }

        Element aElement;
        oiWordsList = new ArrayList<>();
        JworgInsightWord iWord;

        String hRef;
        String titleText;
        String pageDescription;

        for (int i = 0; i < allAElements.size(); i++)
        {

            aElement = allAElements.get(i);
            Elements links = aElement.getAllElements();
            Element aTag = links.get(1);

            // get the value from href attribute
            hRef = aTag.attr("abs:href");
            Elements innerElements = aTag.getAllElements();
            titleText = innerElements.get(1).text();
            pageDescription = innerElements.size() > 2 ? innerElements.get(2).text() : "";
            iWord = new JworgInsightWord();
            iWord.setTitleText(titleText);
            iWord.sethRef(hRef);
            iWord.setPageDescription(pageDescription);
            oiWordsList.add(iWord);

        }

        return oiWordsList;


    }


    /**
     * Records the cache path on the word only on success, and returns the raw download result
     * either way.
     */
    private String downloadInsightWordArticlePage(JworgInsightWord iWord)
    {

        String result = downloadHtmlPage(iWord.gethRef());

        if (result.startsWith("OK" + "="))
        {
            String[] opResults = result.split("=");
            iWord.setLocalTempFilePath(opResults[1]);
        }

        return result;


    }

    /**
     * Maps the URL to a file in the cache directory and downloads only when that file is missing,
     * so cached pages need no network access. The file name is the raw URL path with "/" turned
     * into "_", then the query with "?" and "=" turned into "_", then ".html" unless the name
     * already ends with it. For example, path /en/a with query x=1 gives "_en_ax_1.html". Returns
     * "OK=" plus the file path. Any exception is logged and its toString() is returned, which
     * callers treat as an error because it lacks the "OK=" prefix.
     */
    private String downloadHtmlPage(String hRef)
    {
        FileOutputStream outputStream = null;
        InputStream contentStream = null;
        try
        {
            boolean downloadRequired = true;
            URL requestUrl = new URL(hRef);
            URL resultUrl;

            String path = Uri.encode(requestUrl.getPath(), "/");
            // Only the query of this rebuilt URL feeds the cache name; the connection itself is
            // opened on requestUrl.
            resultUrl = new URI(requestUrl.getProtocol(), requestUrl.getUserInfo(), requestUrl.getHost(), requestUrl.getPort(), path, requestUrl.getQuery(), requestUrl.getRef()).toURL();

            String cachePathPart = requestUrl.getPath().replace("/", "_");
            if (cachePathPart.endsWith("/")) {
                cachePathPart = cachePathPart.substring(0, cachePathPart.length() - 1);
            }
            StringBuilder cacheFileName = new StringBuilder(cachePathPart);

            String query = resultUrl.getQuery();
            if (query != null) {
                cacheFileName.append(query.replace("?", "_").replace("=", "_"));
            }

            if (!cacheFileName.toString().endsWith(".html")) {
                cacheFileName.append(".html");
            }

            File file = new File(FileIO.getDefaultJwOrgCacheDirectory(), cacheFileName.toString());
            if (file.exists()) {
                downloadRequired = false;
            }

            String result;

            String htmlContent;

            if (downloadRequired) {
                // Cancellation is checked only when a fetch is needed, so a cached page is still
                // reported as OK.
                if (isCancelled())
                {
                    return "KO, Cancelled";
                }
                URLConnection urlcon = requestUrl.openConnection();
                // Connection attempts give up after 3000 ms.
                urlcon.setConnectTimeout(3000);
                urlcon.connect();
                contentStream = urlcon.getInputStream();
                htmlContent = FileIO.getContents(contentStream, "utf-8");
                outputStream = new FileOutputStream(file);
                try
                {
                    IOUtils.write(htmlContent, outputStream);
                    outputStream.close();
                } catch (IOException e)
                {
                    // If writing fails, the partial file is deleted before the exception is
                    // rethrown, so it is not picked up later as a cached page.
                    file.delete();
                    throw e;
                }
                contentStream.close();
            }

            result = "OK" + "=" + file.getPath();

            return result;

        } catch (Exception e)
        {

            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "Exception occurred, hRef: " + hRef + "\nError: " + e.toString());
            return e.toString();

        } finally
        {
            // Both streams are closed here on every path, and close errors are only logged.
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                } catch (IOException e)
                {
                    PlaLogger.appendLog(TAG, e);
                }
            }
            if (contentStream != null)
            {
                try
                {
                    contentStream.close();
                } catch (IOException e)
                {
                    PlaLogger.appendLog(TAG, e);
                }
            }
        }


    }

}
