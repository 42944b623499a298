/*
 * Downloads a publications listing page, parses it with jsoup into publication and page records,
 * and keeps them in a database cache so that repeat requests within two hours skip the network.
 * doInBackground chooses between the cache and a fresh download using a per-URL timestamp stored
 * in the default shared preferences. Before a re-parse it clears the cache, then hands the markup
 * to one of two parsers depending on which container the page carries. Both parsers fill the
 * listOfPubs and listOfPages fields, write each record into the cache keyed by the listing URL,
 * and store cover images as local files named after their URL path. Subclasses receive the result
 * through the AsyncTask callbacks.
 */
package dranerel.plandroid.asyncDownloaders;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.features.jworg.JwOrgPage;
import dranerel.plandroid.features.jworg.JwOrgPublication;
import dranerel.plandroid.plaIO.FileIO;

/**
 * The first execute parameter is the listing URL. The result is a JwOrgHtmlAsyncTaskResult, or
 * null when the page has neither known container or when an exception ends the run, so subclasses
 * must handle a null result.
 */
public abstract class LoadJwOrgHtmlAsyncTask extends AsyncTask<String, Integer, JwOrgHtmlAsyncTaskResult> {


    /**
     * Tag passed to every PlaLogger call in this class.
     */
    private static final String TAG = LoadJwOrgHtmlAsyncTask.class.getSimpleName();

    /**
     * Shared state between doInBackground and the two parsers. Each parser replaces the list and
     * fills it, or the list is read back from the cache. At the end of doInBackground it is copied
     * into the result, and it stays null unless some branch assigns it.
     */
    private ArrayList<JwOrgPublication> listOfPubs = null;
    /**
     * Created by a parser only when the page has an element of class links, so it can remain null
     * for a listing without pagination.
     */
    private ArrayList<JwOrgPage> listOfPages = null;


    @Override
    protected JwOrgHtmlAsyncTaskResult doInBackground(String... params) {

        // Built up front so that the fresh-cache path can return it early.
        JwOrgHtmlAsyncTaskResult result = new JwOrgHtmlAsyncTaskResult();
        try {

                // Set to true only when the timestamp is still fresh but the cache is empty.
                // Covers are then fetched again even when files with matching names already exist.
                boolean forceCoverDownload = false;            // if cover images needs to be updated (was downloaded)
                // Only the first parameter is read. A malformed string throws
                // MalformedURLException, which the IOException handler below catches, and the task
                // returns null.
                URL pageUrl = new URL(params[0]);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
                // One key per URL: the URL text followed by _LastMod. A URL never stored before
                // reads back as 0, which makes the age check true, so its first run downloads.
                String prefsTag = pageUrl.toExternalForm()+"_LastMod";
                long lastModDate = prefs.getLong(prefsTag, 0);

                // The window is 1000*60*60*2 = 7,200,000 ms. A timestamp 7,200,001 ms old takes
                // the download branch, while one exactly 7,200,000 ms old still reads the cache.
                String pageHtml;

                //force cache refresh every 2 hrs
                if (System.currentTimeMillis()-lastModDate > (1000*60*60*2)) {
                    //download main jw.org html page
                    pageHtml = downloadPageHtmlFile(pageUrl);


                }
                else {
                    // do cached stuff
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Retreiving cached pubs from database");
                    // Reads publications stored by an earlier parse under this exact URL string. A
                    // null result means nothing is cached, so the code falls through to a
                    // download.
                    listOfPubs =  DataIO.getPublicationslistFromCache(pageUrl.toString());
                    if(listOfPubs != null) {

                        //check if images exists in cache
                        for (JwOrgPublication pub : listOfPubs) {
                            if(pub.getLocalImgUrl() != null) {
                                // A cover file deleted from the cache directory clears only the
                                // local path, so callers do not point at a missing image. The
                                // online image URL is left as it was.
                                if(!new File(FileIO.getDefaultJwOrgCacheDirectory(), pub.getLocalImgUrl()).exists()) {
                                   pub.setLocalImgUrl(null);
                                }
                            }
                        }


                        PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Retreiving cache listOfPubs was ok, size: " + listOfPubs.size());
                        // Pages are read without a null check and can be null when the cached
                        // listing had no pagination.
                        listOfPages = DataIO.getPageslistFromCache(pageUrl.toString());

                        result.setListOfPubs(listOfPubs);
                        result.setListOfPages(listOfPages);
                        // Returning early skips the timestamp write, so the cache age keeps
                        // counting from the last real download.
                        return result;
                    }
                    else {
                        PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Cache listOfPubs was null, \npageUrl=" + pageUrl.toString());
                        // The timestamp is fresh but the cache is empty, so covers are
                        // redownloaded over any same-named files.
                        forceCoverDownload = true;
                        pageHtml = downloadPageHtmlFile(pageUrl);
                    }
                    // end of cached stuff
                }




            // Both caches are cleared only after a download returned a body. If the download fails,
            // the cached lists are returned; if the body is not markup, the caches stay empty and
            // the result carries null lists. No timestamp is written in that case, so the next
            // call downloads again.
                if (pageHtml != null) {
            DataIO.removePublicationsListFromCache(pageUrl.toString());
            DataIO.removePubsInnerPagesListFromCache(pageUrl.toString());
                    // Only the first character is tested. A body starting with <!DOCTYPE passes,
                    // while one starting with a space does not.
                    if (pageHtml.startsWith("<")) {

                        // The timestamp is removed before parsing. If parsing then returns null or
                        // throws, no fresh timestamp remains and the next run downloads instead of
                        // reading the emptied cache.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove(prefsTag);
                        editor.commit();

                        Document doc = Jsoup.parse(pageHtml);
                        // Two layouts are handled: an element with id pubsViewResults, or elements
                        // of class synopsisGroup. When both exist, the id element is used.
                        Element pubsViewResultsElement = doc.getElementById("pubsViewResults");
                        Elements synopsisGroupElements;
                        // compatibility:
                        synopsisGroupElements = doc.getElementsByClass("synopsisGroup");
                        if (pubsViewResultsElement == null) {
                            synopsisGroupElements = doc.getElementsByClass("synopsisGroup");
                        }

                        // Returns null rather than an empty result. The timestamp is already removed
                        // and the caches are cleared, so the next call downloads again.
                        if(pubsViewResultsElement == null && synopsisGroupElements.size() == 0) {
                            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "Error: Required HTML pubsViewResultsElement was equal null\r\n and synopsisGroup also was empty. Parsing this document was cancelled.");
                            return null;
                        }

                        if (pubsViewResultsElement != null) {
                            // Both parsers replace listOfPubs and may replace listOfPages, writing
                            // each record to the cache as they build it.
                            loadPubsViewResultsElems(pubsViewResultsElement, pageUrl, forceCoverDownload);
                        }else {
                            // The list is known to be non-empty here, because the check above
                            // returns when both containers are missing.
                            loadSynopsisGroupElems(synopsisGroupElements, pageUrl, forceCoverDownload);
                        }
                        // Written only after a parser finishes without throwing, which starts a
                        // new two-hour window.
                        prefs.edit().putLong(prefsTag, System.currentTimeMillis()).commit();

                    }

                } else {
                    // The download failed, either after the window expired or with an empty cache.
                    // The clearing step above was skipped, so whatever the cache still holds is
                    // returned, and those lists may be null.
                    listOfPubs = DataIO.getPublicationslistFromCache(pageUrl.toString());
                    listOfPages = DataIO.getPageslistFromCache(pageUrl.toString());
                }

        } catch (IOException e) {
            // The caller receives null and keeps no partial result. Cache records already written
            // are not rolled back.
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "Exception occurred: "+e.toString());
            return null;

        }catch (Exception e) {
            // Any other failure also yields null, including a runtime exception thrown inside a
            // parser. Records cached before the failure stay in the cache.
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "Exception occurred: "+e.toString());
            return null;
        }

        // Reached after a parse, after a non-markup body, or after a failed download. Each time
        // the result carries whatever the fields hold now.
        result.setListOfPubs(listOfPubs);
        result.setListOfPages(listOfPages);

        return result;
    }



    /**
     * Reads the pubsViewResults layout: first the pagination links, then each synopsis block as a
     * JwOrgPublication. Every page and publication is cached under pageUrl as soon as it is built,
     * and forceCoverDownload only reaches downloadCoverImage.
     */
    private void loadPubsViewResultsElems(Element pubsViewResultsElement, URL pageUrl, boolean forceCoverDownload) {

        //bazná adresa pre jw.org
        String mainUrl = PlandroidApp.getContext().getString(R.string.jworg_main_url);

        Elements linksElem = pubsViewResultsElement.getElementsByClass("links");
        if (!linksElem.isEmpty()) {
            // getAllElements includes the links container itself at index 0, which is why the loop
            // starts at 1. Nested children, such as a span inside a link, are visited too.
            Elements linksElemInner = linksElem.get(0).getAllElements();
            if (!linksElemInner.isEmpty()) {
                listOfPages = new ArrayList<>();
                for (int i = 1; i < linksElemInner.size(); i++) {
                    Element e1 = linksElemInner.get(i);
                    String pageNumber;
                    // The current page entry carries no usable href, so it takes the listing URL
                    // that was downloaded.
                    if (e1.hasClass("current")) {
                        pageNumber = e1.text();
                        JwOrgPage page = new JwOrgPage();
                        page.setNumber(pageNumber);
                        page.setUrl(pageUrl.toString());
                        listOfPages.add(page);
                        DataIO.addJwOrgPubsInnerPageCache(page, pageUrl.toString());
                    } else {
                        // Next and previous arrows are skipped so that each page number appears
                        // once. Entries with empty text or an empty href are dropped as well.
                        if (!e1.hasClass("iconNext") && !e1.hasClass("iconPrev")) {
                            if (!"".equals(e1.text())) {
                                String linkHrefText = e1.attr("href");
                                if (!"".equals(linkHrefText)) {
                                    //bazova url link
                                    if (!linkHrefText.startsWith(mainUrl)) {
                                        linkHrefText = mainUrl + linkHrefText;
                                    }
                                    pageNumber = e1.text();
                                    JwOrgPage page = new JwOrgPage();
                                    page.setNumber(pageNumber);
                                    page.setUrl(linkHrefText);
                                    listOfPages.add(page);
                                    // Cached under the listing URL rather than the page's own URL,
                                    // so getPageslistFromCache with the listing URL returns every
                                    // page of this listing.
                                    DataIO.addJwOrgPubsInnerPageCache(page, pageUrl.toString());
                                }
                            }
                        }
                    }
                }
            }
        }

        // A new list on each call, so publications from an earlier parse never mix into this one.
        listOfPubs = new ArrayList<>();
        Elements synopsisElements = pubsViewResultsElement.getElementsByClass("synopsis");
        for (int i = 0; i < synopsisElements.size(); i++) {
            Element pubElem = synopsisElements.get(i);

            // Blocks marked textOnly are neither listed nor cached.
            if (!pubElem.hasClass("textOnly")) {
                JwOrgPublication pub = new JwOrgPublication();
                // hasClass matches whole class names, so pubSym-w does not match an element whose
                // class is pubSym-wp. The four known codes are tested first, and any other code
                // falls to the loop below.
                if (pubElem.hasClass("pubSym-g")) {
                    pub.setCode("g");
                } else if (pubElem.hasClass("pubSym-wp")) {
                    pub.setCode("wp");
                } else if (pubElem.hasClass("pubSym-w")) {
                    pub.setCode("w");
                } else if (pubElem.hasClass("pubSym-ws")) {
                    pub.setCode("ws");
                } else {
                    // Takes the first pubSym- class in iteration order and strips the prefix, so
                    // pubSym-bh gives bh. Without such a class the code stays unset.
                    Iterator<String> it = pubElem.classNames().iterator();
                    while (it.hasNext()) {
                        String className = it.next();
                        if (className.startsWith("pubSym-")) {
                            className = className.replace("pubSym-", "");
                            pub.setCode(className);
                            break;
                        }
                    }
                }



                Elements pubCoverElements = pubElem.getElementsByClass("cvr");
                // cover
                if (!pubCoverElements.isEmpty()) {
                    Elements coverImgElements = pubCoverElements.get(0).getElementsByTag("img");
                    // Only the first img inside the first cvr block is read.
                    String coverImgUrlLink = coverImgElements.get(0).attr("src");
                    // A src starting with assets gains the base URL in front. Any other src is
                    // stored exactly as given.
                    if(coverImgUrlLink.startsWith("assets")) {
                        coverImgUrlLink = mainUrl+coverImgUrlLink;
                    }
                    pub.setImgUrl(coverImgUrlLink);
                }else {
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "divSynopsisInnerElms was empty");
                }

                Elements divSynopsisInner1Elms = pubElem.getElementsByClass("publicationDesc");
                if (!divSynopsisInner1Elms.isEmpty()) {

                    Element divSynopsisInner1Elm = divSynopsisInner1Elms.get(0);
                    // The title is all the text inside publicationDesc, including the link text.
                    String title = divSynopsisInner1Elm.text();
                    Elements urlPubLinkElms = divSynopsisInner1Elm.getElementsByTag("a");
                    if (!urlPubLinkElms.isEmpty()) {
                        // Only the first link is used, and its href is stored without adding the
                        // base URL.
                        String urlLinkEnglishFile = urlPubLinkElms.get(0).attr("href");
                        pub.setOnlineVersionExists(true);
                        pub.setOnlineFileUrl(urlLinkEnglishFile);
                    }
                    pub.setTitle(title);
                } else {
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "divSynopsisInner2Elms was empty");
                }

                // digital files
                Elements digitalPubFormatElements = pubElem.getElementsByClass("digitalPubFormat");
                if (!digitalPubFormatElements.isEmpty()) {
                    Element divsDigitalPubFormatElm = digitalPubFormatElements.get(0);
                    Elements fileTypeIconElm = divsDigitalPubFormatElm.getElementsByClass("fileTypeIcon");
                    if (!fileTypeIconElm.isEmpty()) {
                        // Only the first icon is read. A disabled icon leaves the JSON URL and
                        // every digital format flag unset.
                        Element fileTypeIcon = divsDigitalPubFormatElm.getElementsByClass("fileTypeIcon").get(0);

                        if (!fileTypeIcon.hasClass("disabled")) {
                            String jsonUrlText = fileTypeIcon.attr("data-jsonurl");
                            // Format flags come from the jsDownload links inside the first
                            // fileLinks block.
                            Elements fileLinks = divsDigitalPubFormatElm.getElementsByClass("fileLinks").get(0).getElementsByClass("jsDownload");
                            pub.setJsonUrl(jsonUrlText);
                            for (int j = 0; j < fileLinks.size(); j++) {
                                Element e = fileLinks.get(j);
                                String fileType = e.text();
                                // Lowercasing with the English locale keeps the match independent
                                // of the device language, so a label PDF becomes pdf and sets the
                                // PDF flag. The first four formats need an exact match, while
                                // braille only needs the text to contain (brl).
                                if (fileType.toLowerCase(Locale.ENGLISH).equals("epub")) {
                                    pub.setEpubExists(true);
                                } else if (fileType.toLowerCase(Locale.ENGLISH).equals("pdf")) {
                                    pub.setPdfExists(true);
                                } else if (fileType.toLowerCase(Locale.ENGLISH).equals("mobi")) {
                                    pub.setMobiExists(true);
                                } else if (fileType.toLowerCase(Locale.ENGLISH).equals("rtf")) {
                                    pub.setRtfExists(true);
                                } else if (fileType.toLowerCase(Locale.ENGLISH).contains("(brl)")) {
                                    pub.setBrlExists(true);
                                }
                            }
                        }
                    }
                } else {
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "divsDigitalPubFormat was empty");
                }

                //audio files
                Elements audioPubFormatElements = pubElem.getElementsByClass("audioFormat");
                if (!audioPubFormatElements.isEmpty()) {
                    Element divsAudioPubFormatElm = audioPubFormatElements.get(0);

                    Elements audioFileFormatElements = divsAudioPubFormatElm.getElementsByClass("fileTypeIcon");
                    if (!audioFileFormatElements.isEmpty()) {
                        Element fileTypeIcon = audioFileFormatElements.get(0);

                        // Same pattern as the digital block, but the tests use contains. A label
                        // such as MP3 (128 kbps) lowercases to text containing mp3 and sets the
                        // MP3 flag.
                        if (!fileTypeIcon.hasClass("disabled")) {
                            String jsonUrlText = fileTypeIcon.attr("data-jsonurl");
                            Elements fileLinks = divsAudioPubFormatElm.getElementsByClass("fileLinks").get(0).getElementsByClass("jsDownload");
                            pub.setAudioJsonUrl(jsonUrlText);
                            for (int j = 0; j < fileLinks.size(); j++) {
                                Element e = fileLinks.get(j);
                                String fileType = e.text();
                                if (fileType.toLowerCase(Locale.ENGLISH).contains("mp3")) {
                                    pub.setMp3Exists(true);
                                } else if (fileType.toLowerCase(Locale.ENGLISH).contains("aac")) {
                                    pub.setAacExists(true);
                                }
                            }
                        }
                    } else {
                        PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "audioFileFormatElements was empty");
                    }
                } else {
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "divsAudioFormat was empty");
                }

                // Only publications with a cover URL try a download. A null return leaves the
                // local path unset, and the publication is still listed.
                if(pub.getImgUrl() != null) {
                    //download the cover, or reuse the cached file unless an update is requested
                    String imageLocalUrl = downloadCoverImage(pub.getImgUrl(), forceCoverDownload);
                    if (imageLocalUrl != null) {
                        pub.setLocalImgUrl(imageLocalUrl);
                    }
                }
                listOfPubs.add(pub);
                // Each kept publication is written to the cache at once, so an exception later in
                // the loop leaves a partial cache.
                DataIO.addJwOrgPublicationCache(pub, pageUrl.toString());
            }
        }
    }

    /**
     * Reads the synopsisGroup layout with the same rules as loadPubsViewResultsElems, scoped to
     * the first group element only. A change to one parser usually needs the same change in the
     * other.
     */
    private void loadSynopsisGroupElems(Elements synopsisGroupElements, URL pageUrl, boolean forceCoverDownload) {

        //bazná adresa pre jw.org
        String mainUrl = PlandroidApp.getContext().getString(R.string.jworg_main_url);

        //paging

        Element synopsisGroup = synopsisGroupElements.first();

        Elements linksElem = synopsisGroup.getElementsByClass("links");
        if (!linksElem.isEmpty()) {
            // Index 0 of getAllElements is the links container itself, hence the loop from 1.
            Elements linksElemInner = linksElem.get(0).getAllElements();
            if (!linksElemInner.isEmpty()) {
                listOfPages = new ArrayList<>();
                for (int i = 1; i < linksElemInner.size(); i++) {
                    Element e1 = linksElemInner.get(i);
                    String pageNumber;
                    // The current page entry takes the listing URL, since it carries no link of
                    // its own.
                    if (e1.hasClass("current")) {
                        pageNumber = e1.text();
                        JwOrgPage page = new JwOrgPage();
                        page.setNumber(pageNumber);
                        page.setUrl(pageUrl.toString());
                        listOfPages.add(page);
                        DataIO.addJwOrgPubsInnerPageCache(page, pageUrl.toString());
                    } else {
                        if (!e1.hasClass("iconNext") && !e1.hasClass("iconPrev")) {
                            if (!"".equals(e1.text())) {
                                String linkHrefText = e1.attr("href");
                                if (!"".equals(linkHrefText)) {
                                    //bazova url link
                                    if (!linkHrefText.startsWith(mainUrl)) {
                                        linkHrefText = mainUrl + linkHrefText;
                                    }
                                    pageNumber = e1.text();
                                    JwOrgPage page = new JwOrgPage();
                                    page.setNumber(pageNumber);
                                    page.setUrl(linkHrefText);
                                    listOfPages.add(page);
                                    // Keyed by the listing URL, matching the lookup made in
                                    // doInBackground.
                                    DataIO.addJwOrgPubsInnerPageCache(page, pageUrl.toString());
                                }
                            }
                        }
                    }
                }
            }
        }

        // Replaces any earlier list, so only this group's publications are returned.
        listOfPubs = new ArrayList<>();
        Elements synopsisElements = synopsisGroup.getElementsByClass("synopsis");
        for (int i = 0; i < synopsisElements.size(); i++) {
            Element pubElem = synopsisElements.get(i);

            if (!pubElem.hasClass("textOnly")) {
                JwOrgPublication pub = new JwOrgPublication();
                // Known codes first, then the first pubSym- class with its prefix removed.
                if (pubElem.hasClass("pubSym-g")) {
                    pub.setCode("g");
                } else if (pubElem.hasClass("pubSym-wp")) {
                    pub.setCode("wp");
                } else if (pubElem.hasClass("pubSym-w")) {
                    pub.setCode("w");
                } else if (pubElem.hasClass("pubSym-ws")) {
                    pub.setCode("ws");
                } else {
                    Iterator<String> it = pubElem.classNames().iterator();
                    while (it.hasNext()) {
                        String className = it.next();
                        if (className.startsWith("pubSym-")) {
                            className = className.replace("pubSym-", "");
                            pub.setCode(className);
                            break;
                        }
                    }
                }



                Elements pubCoverElements = pubElem.getElementsByClass("cvr");
                // cover
                if (!pubCoverElements.isEmpty()) {
                    Elements coverImgElements = pubCoverElements.get(0).getElementsByTag("img");
                    // The first img of the first cover block supplies the image URL.
                    String coverImgUrlLink = coverImgElements.get(0).attr("src");
                    if(coverImgUrlLink.startsWith("assets")) {
                        coverImgUrlLink = mainUrl+coverImgUrlLink;
                    }
                    pub.setImgUrl(coverImgUrlLink);
                }else {
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "divSynopsisInnerElms was empty");
                }

                Elements divSynopsisInner1Elms = pubElem.getElementsByClass("publicationDesc");
                if (!divSynopsisInner1Elms.isEmpty()) {

                    Element divSynopsisInner1Elm = divSynopsisInner1Elms.get(0);
                    String title = divSynopsisInner1Elm.text();
                    Elements urlPubLinkElms = divSynopsisInner1Elm.getElementsByTag("a");
                    if (!urlPubLinkElms.isEmpty()) {
                        String urlLinkEnglishFile = urlPubLinkElms.get(0).attr("href");
                        pub.setOnlineVersionExists(true);
                        pub.setOnlineFileUrl(urlLinkEnglishFile);
                    }
                    pub.setTitle(title);
                } else {
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "divSynopsisInner2Elms was empty");
                }

                // digital files
                Elements digitalPubFormatElements = pubElem.getElementsByClass("digitalPubFormat");
                if (!digitalPubFormatElements.isEmpty()) {
                    Element divsDigitalPubFormatElm = digitalPubFormatElements.get(0);
                    Elements fileTypeIconElm = divsDigitalPubFormatElm.getElementsByClass("fileTypeIcon");
                    if (!fileTypeIconElm.isEmpty()) {
                        Element fileTypeIcon = divsDigitalPubFormatElm.getElementsByClass("fileTypeIcon").get(0);

                        if (!fileTypeIcon.hasClass("disabled")) {
                            String jsonUrlText = fileTypeIcon.attr("data-jsonurl");
                            Elements fileLinks = divsDigitalPubFormatElm.getElementsByClass("fileLinks").get(0).getElementsByClass("jsDownload");
                            pub.setJsonUrl(jsonUrlText);
                            for (int j = 0; j < fileLinks.size(); j++) {
                                Element e = fileLinks.get(j);
                                String fileType = e.text();
                                // Case-insensitive exact match against the label text, except
                                // braille, which only needs to contain (brl).
                                if (fileType.toLowerCase(Locale.ENGLISH).equals("epub")) {
                                    pub.setEpubExists(true);
                                } else if (fileType.toLowerCase(Locale.ENGLISH).equals("pdf")) {
                                    pub.setPdfExists(true);
                                } else if (fileType.toLowerCase(Locale.ENGLISH).equals("mobi")) {
                                    pub.setMobiExists(true);
                                } else if (fileType.toLowerCase(Locale.ENGLISH).equals("rtf")) {
                                    pub.setRtfExists(true);
                                } else if (fileType.toLowerCase(Locale.ENGLISH).contains("(brl)")) {
                                    pub.setBrlExists(true);
                                }
                            }
                        }
                    }
                } else {
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "divsDigitalPubFormat was empty");
                }

                //audio files
                Elements audioPubFormatElements = pubElem.getElementsByClass("audioFormat");
                if (!audioPubFormatElements.isEmpty()) {
                    Element divsAudioPubFormatElm = audioPubFormatElements.get(0);

                    Elements audioFileFormatElements = divsAudioPubFormatElm.getElementsByClass("fileTypeIcon");
                    if (!audioFileFormatElements.isEmpty()) {
                        Element fileTypeIcon = audioFileFormatElements.get(0);

                        // A disabled audio icon skips both the audio JSON URL and the MP3 and AAC
                        // flags.
                        if (!fileTypeIcon.hasClass("disabled")) {
                            String jsonUrlText = fileTypeIcon.attr("data-jsonurl");
                            Elements fileLinks = divsAudioPubFormatElm.getElementsByClass("fileLinks").get(0).getElementsByClass("jsDownload");
                            pub.setAudioJsonUrl(jsonUrlText);
                            for (int j = 0; j < fileLinks.size(); j++) {
                                Element e = fileLinks.get(j);
                                String fileType = e.text();
                                if (fileType.toLowerCase(Locale.ENGLISH).contains("mp3")) {
                                    pub.setMp3Exists(true);
                                } else if (fileType.toLowerCase(Locale.ENGLISH).contains("aac")) {
                                    pub.setAacExists(true);
                                }
                            }
                        }
                    } else {
                        PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "audioFileFormatElements was empty");
                    }
                } else {
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "divsAudioFormat was empty");
                }

                // The cover is fetched, or an existing file is reused unless forceCoverDownload is
                // set.
                if(pub.getImgUrl() != null) {
                    //download the cover, or reuse the cached file unless an update is requested
                    String imageLocalUrl = downloadCoverImage(pub.getImgUrl(), forceCoverDownload);
                    if (imageLocalUrl != null) {
                        pub.setLocalImgUrl(imageLocalUrl);
                    }
                }
                listOfPubs.add(pub);
                // Cached under the listing URL right away, as in the other parser.
                DataIO.addJwOrgPublicationCache(pub, pageUrl.toString());
            }
        }
    }

    /**
     * Only calls super. Subclasses override it to consume the result on the UI thread, and that
     * result may be null.
     */
    @Override
    protected void onPostExecute(JwOrgHtmlAsyncTaskResult result) {
        super.onPostExecute(result);

    }

    /**
     * Keeps the default behaviour; nothing is prepared before the background work.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Never triggered by this class, since doInBackground does not call publishProgress.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

    }


        /**
         * Downloads text file and returns it in string representation
         */
        private String downloadPageHtmlFile(URL url) {
            // Returns the whole body decoded as UTF-8, or null after logging. HttpURLConnection's
            // getInputStream throws for error status codes, so those responses also end in null.
            String contents;
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                // 3000 ms bounds only the connect phase; no read timeout is set.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setRequestProperty("connection", "close");
                // Zero is the value under which HttpURLConnection sends no If-Modified-Since
                // header. The server then returns the full body rather than a not-modified reply.
                urlConnection.setIfModifiedSince(0);
                urlConnection.connect();

                InputStream inStream = urlConnection.getInputStream();
                // The stream is closed even when reading throws.
                try {
                    contents = FileIO.getContents(inStream, "utf-8");
                } finally {
                    inStream.close();
                }

                urlConnection.disconnect();
                return contents;

            } catch (MalformedURLException e) {
                PlaLogger.appendLog(TAG, e);
            } catch (IOException e) {
                PlaLogger.appendLog(TAG, e);
            } finally {
                // Runs on every exit, including after the disconnect in the try block.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        /**
         * Returns the file name relative to the jw.org cache directory, matching how
         * doInBackground checks existence. Returns null after an error or a zero-byte copy.
         */
        private String downloadCoverImage(String imageUrl, boolean isUpdate) {

            HttpURLConnection urlConnection = null;
            FileOutputStream fstream = null;
            InputStream is = null;
            try {

                URL url = new URL(imageUrl);
                // Flattens the URL path into one file name, so /a/b/c.jpg becomes _a_b_c.jpg. The
                // query string is not part of the name, so URLs that differ only in their query
                // share one file.
                String fileName = url.getPath().replace("/", "_");
                File file = new File(FileIO.getDefaultJwOrgCacheDirectory(), fileName);
                // An existing file is reused without network access unless isUpdate is true. In
                // that case the file is overwritten.
                if (file.exists() && !isUpdate)
                    return fileName;
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(3000);
                urlConnection.setRequestProperty("connection", "close");
                urlConnection.connect();

                is = url.openStream();
                fstream = new FileOutputStream(file);
                // IOUtils.copy returns the byte count as an int, or -1 above Integer.MAX_VALUE
                // bytes, so only a positive count counts as success.
                int copy = IOUtils.copy(is, fstream);
                fstream.close();
                is.close();
                urlConnection.disconnect();
                // Cleared so that the finally block does not disconnect a second time.
                urlConnection = null;

                if (copy > 0) {
                    return fileName;
                }
            } catch (MalformedURLException e) {
                PlaLogger.appendLog(TAG, e);
            } catch (IOException e) {
                PlaLogger.appendLog(TAG, e);
            }finally {
                // Closes anything still open when an exception skipped the closes in the try
                // block.
                if (fstream != null) {
                    try {
                        fstream.close();
                    } catch (IOException e) {
                        PlaLogger.appendLog(TAG, e);
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        PlaLogger.appendLog(TAG, e);
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Reached after an exception or a copy that transferred no bytes.
            return null;
        }





}
