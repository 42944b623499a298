/*
 * Fetches a web page that lists publications in a background AsyncTask, parses its entries with
 * Jsoup into Isa5417Publication objects, and keeps them in a database cache keyed by the page URL.
 * doInBackground chooses between the cache and the network using a per-URL timestamp in the
 * default SharedPreferences. When it goes to the network, downloadPageHtmlFile fetches the markup
 * and downloadCoverImage saves each cover under the FileIO cache directory. The saved image
 * filename is what the cache path later checks on disk. Failures are logged through PlaLogger and
 * usually end in a null result.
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
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.features.jworg.Isa5417Publication;
import dranerel.plandroid.features.jworg.fragments.Isa5417SubPublicationLink;
import dranerel.plandroid.plaIO.FileIO;

/**
 * Parameterised with the page URL string as input, Integer progress that is never published, and a
 * result object holding the parsed list.
 */
public abstract class LoadIsa5417HtmlAsyncTask extends AsyncTask<String, Integer, Isa5417HtmlAsyncTaskResult> {

    private static final String TAG = LoadIsa5417HtmlAsyncTask.class.getSimpleName();

    /**
     * Expects the page URL in params[0]; with no parameters the array access throws, which is
     * caught below and turns into a null result.
     */
    @Override
    protected Isa5417HtmlAsyncTaskResult doInBackground(String... params) {
        Isa5417HtmlAsyncTaskResult result = new Isa5417HtmlAsyncTaskResult();

        PlandroidApp.getContext().getString(R.string.jworg_main_url);

        try {
            URL url = new URL(params[0]);

            String filename = "";

            // If lastModified > 2 hours, download. Else, retreive from db cache.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
            // The timestamp key is the full URL plus a suffix, so each page has its own refresh
            // clock.
            String urlKey = url.toExternalForm() + "_lastMod";
            long lastModified = sharedPref.getLong(urlKey, 0);
            // 1000 * 60 * 60 * 2 = 7,200,000 ms; on the first run the stored value defaults to 0,
            // so the difference is the whole current epoch time and a download always happens.
            long timeInMillis = 1000 * 60 * 60 * 2;

            String html;
            boolean forceDownload = false;

            ArrayList<Isa5417Publication> listOfPubs = null;

            if (System.currentTimeMillis() - lastModified > timeInMillis) {
            // Download HTML
                html = downloadPageHtmlFile(url);
            } else {
                PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Retreiving cached pubs from database");
                // Cached entries are served while the page was fetched under two hours ago, for
                // example 30 minutes ago gives 1,800,000 ms, which is below the limit.
                listOfPubs = DataIO.getIsa5417PublicationslistFromCache(url.toString());

                if (listOfPubs != null) {
                    for (Isa5417Publication pub : listOfPubs) {
                        String path = pub.getLocalImgUrl();
                        // A cached cover whose file has since been deleted from the cache
                        // directory gets its local path cleared, so callers never receive a path
                        // to a missing file.
                        if (path != null) {
                            File file = new File(FileIO.getDefaultJwOrgCacheDirectory(), path);
                            if (!file.exists())
                                pub.setLocalImgUrl(null);
                        }
                    }

                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Retreiving cache listOfPubs was ok, size: "  + listOfPubs.size() );
                    result.setListOfPubs(listOfPubs);
                    return result;
                }

                PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Cache listOfPubs was null, " + "\n" +  "pageUrl=" + url.toString());
                html = downloadPageHtmlFile(url);

                // Cache was missing, so cover images are downloaded again
                forceDownload = true;
            }

            // The cached list for this URL is cleared before the new markup is checked, so a
            // failed download leaves no cache and the result carries a null list.
            DataIO.removeIsa5417PublicationsListFromCache(url.toString());

            // If html file was downloaded, proceed by parsing html and looking for publications
            if (html != null && html.startsWith("<")) {
                // The refresh time is recorded as soon as markup arrives, before parsing, so it is
                // updated even if parsing later fails or finds nothing.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong(urlKey, System.currentTimeMillis());
                editor.commit();


                Document doc = Jsoup.parse(html);
                // Only the first element with role="main" is searched; publications outside it are
                // ignored.
                Elements results = doc.getElementsByAttributeValue("role", "main");

                if (results != null && !results.isEmpty()) {
                    Element mainElement = results.get(0);

                    listOfPubs = new ArrayList<>();

                    Elements synopsisElements = mainElement.getElementsByClass("synopsis");

                    for (int i = 0; i < synopsisElements.size(); i++) {
                        Element synopsisElement = synopsisElements.get(i);

                        Elements mediaLeftElements = synopsisElement.getElementsByClass("media-left");
                        Elements mediaBodyElements = synopsisElement.getElementsByClass("media-body");

                        // Entries without exactly one media-left and one media-body block are
                        // skipped instead of producing a partial publication.
                        if (mediaLeftElements.size() == 1 && mediaBodyElements.size() == 1) {

                            Isa5417Publication pub = new Isa5417Publication();

                            Element leftElement = mediaLeftElements.get(0);

                            Elements imgElements = leftElement.getElementsByTag("img");
                            if (imgElements != null && !imgElements.isEmpty()) {
                                Element imgElement = imgElements.first();
                                String imgSrc = imgElement.attr("src");
                                pub.setImgUrl(imgSrc);
                            }

                            Element mediaBodyElement = mediaBodyElements.get(0);

                            Elements mediaHeadingElements = mediaBodyElement.getElementsByClass("media-heading");
                            // If a media-body has no media-heading or no downloadTypes block,
                            // get(0) throws, and the generic catch turns the whole task into a
                            // null result.
                            Element mediaHeadingElement = mediaHeadingElements.get(0);

                            pub.setTitle(mediaHeadingElement.text());

                            Elements downloadTypesElements = mediaBodyElement.getElementsByClass("downloadTypes");
                            Element downloadTypesElement = downloadTypesElements.get(0);

                            // getAllElements returns the block itself plus every descendant in
                            // document order, so the branches below also see elements nested
                            // inside dropdowns and scripts.
                            Elements downloadTypesElementChildren = downloadTypesElement.getAllElements();
                            for (Element child : downloadTypesElementChildren) {
                                if ("a".equals(child.tagName())) {
                                    // Only anchors marked both "download" and "direct" are treated
                                    // as single-file links.
                                    if (child.hasClass("download") && child.hasClass("direct")) {
                                        String href = child.attr("href");

                                        Isa5417SubPublicationLink subPub = new Isa5417SubPublicationLink();
                                        subPub.setUrl(href);

                                        try {
                                            URI uri = new URI(href);
                                            File f = new File(uri.getPath());
                                            // The code comes from the file name prefix of the link
                                            // path, e.g. ".../w_x.pdf" gives "w"; the four
                                            // prefixes cannot overlap, and a later matching link
                                            // overwrites an earlier code.
                                            if (f.getName().startsWith("g_")) {
                                                pub.setCode("g");
                                            } else if (f.getName().startsWith("wp_")) {
                                                pub.setCode("wp");
                                            } else if (f.getName().startsWith("w_")) {
                                                pub.setCode("w");
                                            } else if (f.getName().startsWith("ws_")) {
                                                pub.setCode("ws");
                                            }
                                        } catch (Exception e) {
                                            PlaLogger.appendLog(TAG, e);
                                        }

                                        // store link to corresponding file
                                        if (child.hasClass("EPUB")) {
                                            // Each direct link replaces the array with a single
                                            // entry, so if two direct links share a format, the
                                            // later one wins.
                                            pub.setEpubExists(true);
                                            pub.setEpubFileUrls(new Isa5417SubPublicationLink[]{subPub});
                                        } else if (child.hasClass("PDF")) {
                                            pub.setPdfExists(true);
                                            pub.setPdfFileUrls(new Isa5417SubPublicationLink[]{subPub});
                                        } else if (child.hasClass("RTF")) {
                                            pub.setRtfExists(true);
                                            pub.setRtfFileUrls(new Isa5417SubPublicationLink[]{subPub});
                                        } else if (child.hasClass("BRL")) {
                                            pub.setBrlExists(true);
                                            pub.setBrlFileUrls(new Isa5417SubPublicationLink[]{subPub});
                                        }

                                    }
                                } else if ("div".equals(child.tagName()) && child.hasClass("dropdown")) {
                                    // Inside a dropdown, the last download button's class chooses
                                    // the format, and every anchor from every dropdown-menu list
                                    // in that div is gathered under it with its text as subtitle.
                                    Elements dropdownElements = child.getAllElements();

                                    String whichFile = null;

                                    ArrayList<Isa5417SubPublicationLink> links = new ArrayList<>();

                                    for (Element subChild : dropdownElements) {
                                        if ("button".equals(subChild.tagName()) && subChild.hasClass("download")) {
                                            if (subChild.hasClass("EPUB")) {
                                                pub.setEpubExists(true);
                                                whichFile = "EPUB";
                                            } else if (subChild.hasClass("PDF")) {
                                                pub.setPdfExists(true);
                                                whichFile = "PDF";
                                            } else if (subChild.hasClass("RTF")) {
                                                pub.setRtfExists(true);
                                                whichFile = "RTF";
                                            } else if (subChild.hasClass("BRL")) {
                                                pub.setBrlExists(true);
                                                whichFile = "BRL";
                                            }

                                        } else if ("ul".equals(subChild.tagName()) && subChild.hasClass("dropdown-menu")) {
                                            Elements dropdownLinks = subChild.getElementsByTag("a");

                                            for (Element linksChild : dropdownLinks) {
                                                Isa5417SubPublicationLink subPub = new Isa5417SubPublicationLink();
                                                subPub.setUrl(linksChild.attr("href"));
                                                subPub.setSubtitle(linksChild.text());
                                                links.add(subPub);
                                            }
                                        }
                                    }

                                    // store all links to corresponding file
                                    if ("EPUB".equals(whichFile))
                                        pub.setEpubFileUrls(links.toArray(new Isa5417SubPublicationLink[0]));
                                    else if ("PDF".equals(whichFile))
                                        pub.setPdfFileUrls(links.toArray(new Isa5417SubPublicationLink[0]));
                                    else if ("RTF".equals(whichFile))
                                        pub.setRtfFileUrls(links.toArray(new Isa5417SubPublicationLink[0]));
                                    else if ("BRL".equals(whichFile))
                                        pub.setBrlFileUrls(links.toArray(new Isa5417SubPublicationLink[0]));


                                } else if ("button".equals(child.tagName()) && child.hasClass("download") && child.hasClass("streamingModal")) {
                                    // MP3 is flagged only from a streamingModal button; no file
                                    // links are stored for it.
                                    if (child.hasClass("MP3"))
                                        pub.setMp3Exists(true);
                                } else if (pub.isMp3Exists() && "script".equals(child.tagName()) && "application/json".equals(child.attr("type"))) {
                                    if (!"".equals(child.data()))
                                        pub.setMp3JsonString(child.data());
                                    else
                                        pub.setMp3Exists(false);
                                }
                            }

                            // Covers are downloaded only for entries that have an img src; a null
                            // filename leaves the local path unset.
                            if (pub.getImgUrl() != null) {
                                // forceDownload is true only when the cache was empty inside the
                                // two-hour window, so existing cover files are fetched again
                                // rather than reused.
                                filename = downloadCoverImage(pub.getImgUrl(), forceDownload);
                                if (filename != null)
                                    pub.setLocalImgUrl(filename);
                            }

                            listOfPubs.add(pub);
                        }
                    }

                    // Publications are cached only after the whole page has been parsed, so an
                    // exception during parsing leaves the cache for this URL empty.
                    for (Isa5417Publication cachedPub : listOfPubs)
                        DataIO.addIsa5417PublicationCache(cachedPub, url.toString());
                } else {
                    // No main element means no list: the cache is already cleared and the
                    // timestamp already updated at this point.
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "Error: Required HTML element of class container-fluid was equal null" + "\r\n" + "Parsing this document was cancelled.");
                    return null;
                }
            }

            // Reached with a null list when the download returned null or text not starting with
            // "<".
            result.setListOfPubs(listOfPubs);

            return result;
        } catch (IOException e) {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "Exception occurred: " + e.toString());
        } catch (Exception e) {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "Exception occurred: " + e.toString());
        }

        return null;
    }

    /**
     * Pass-through to AsyncTask; the result may be null, or non-null with a null list, depending
     * on how doInBackground ended.
     */
    @Override
    protected void onPostExecute(Isa5417HtmlAsyncTaskResult result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Returns the whole response body decoded as UTF-8, or null after logging any URL or I/O
     * failure.
     */
    private String downloadPageHtmlFile(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Only a 3000 ms connect timeout is set; reading the body has no timeout here.
            connection.setConnectTimeout(3000);
            // Force connection close after done
            connection.setRequestProperty( "connection", "close" );
            connection.setIfModifiedSince(0L);

            connection.connect();

            // An HTTP error status makes getInputStream throw IOException, so such responses also
            // end in null.
            InputStream is = connection.getInputStream();

            try {
                return FileIO.getContents(is, "utf-8");
            } finally {
                // The stream is closed and the connection released even when reading throws.
                is.close();
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            PlaLogger.appendLog(TAG, e);
        } catch (IOException e) {
            PlaLogger.appendLog(TAG, e);
        }
        return null;
    }

    /**
     * Saves an image into the cache directory and returns its filename relative to that directory,
     * the same value that doInBackground later resolves against FileIO's cache directory.
     */
    private String downloadCoverImage(String imgUrl, boolean forceDownload) {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            URL url = new URL(imgUrl);
            String path = url.getPath();
            // The URL path becomes a flat filename, e.g. "/img/a/b.jpg" becomes "_img_a_b.jpg", so
            // images from different folders do not collide.
            path = path.replace("/", "_");
            // Try to get file
            File outputFile = new File(FileIO.getDefaultJwOrgCacheDirectory(), path);
            // An existing file is reused without any network access unless forceDownload is set.
            if (!outputFile.exists() || forceDownload) {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(3000);
                // Force connection close after done
                connection.setRequestProperty( "connection", "close" );
                connection.connect();

                is = connection.getInputStream();

                fos = new FileOutputStream(outputFile);
                // IOUtils.copy returns the byte count as an int (-1 above 2 GB); a zero or
                // negative count returns null even though the file was created.
                int count = IOUtils.copy(is, fos);

                fos.close();

                is.close();

                if (count > 0)
                    return path;
            } else {
                return path;
            }
        } catch (MalformedURLException e) {
            PlaLogger.appendLog(TAG, e);
        } catch(IOException e){
            PlaLogger.appendLog(TAG, e);
        } finally {
            // The streams are closed again here to cover failures between opening and the explicit
            // close calls; closing twice is harmless.
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                PlaLogger.appendLog(TAG, e);
            }
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                PlaLogger.appendLog(TAG, e);
            }
        }

        // Reached after any logged failure, or when the copy wrote no bytes.
        return null;
    }

}
