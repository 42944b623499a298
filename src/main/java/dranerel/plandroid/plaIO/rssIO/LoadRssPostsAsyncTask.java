/*
 * Reads one or more RSS channels for the device language and returns the parsed channels with the
 * magazine issues found in them, grouped by issue type. For each request, the channel comes from a
 * per-language cache file when that file was last modified today and no server update is asked
 * for, and is downloaded otherwise. A download timeout falls back to the cache. Each stream is
 * parsed by RssLoader into a single magazine list that is shared across all requests. Progress is
 * published once per request that produced a stream.
 */
package dranerel.plandroid.plaIO.rssIO;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.features.rssReader.JwMagazine;
import dranerel.plandroid.features.rssReader.RssChannel;

public class LoadRssPostsAsyncTask extends AsyncTask<LoadRssPostsAsyncParam, Integer, LoadRssAsyncTaskResult> {

    private static final String TAG = LoadRssPostsAsyncTask.class.getSimpleName();

    public LoadRssPostsAsyncTask(){
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected LoadRssAsyncTaskResult doInBackground(LoadRssPostsAsyncParam... params) {

        // Stays null when no request produced a stream, so the result carries a null map for an
        // empty params array.
        HashMap<String, ArrayList<JwMagazine>> mapOfMagazines = null;

        int paramIndex = 0;
        // Shared by every request so that the handler can merge the epub, pdf, aac and mp3
        // channels of the same issue into one JwMagazine.
        ArrayList<JwMagazine> listOfMagazines = new ArrayList<>();
        Configuration conf = PlandroidApp.getContext().getResources().getConfiguration();

        ArrayList<RssChannel> listOfRssChanels = new ArrayList<>();

        for ( LoadRssPostsAsyncParam param : params ){
            // Incremented before the work, so with 3 requests the published progress is 33, 66 and
            // 100.
            paramIndex++;
            InputStream rssInputStream = null;
            try {
                // A channel id "x" with language "en" gives the cache name "x_en". This must match
                // the name that downloadRssChannelFile writes.
                File cachedRssFile = PlandroidApp.getContext().getFileStreamPath(param.getChanelId() + "_" + conf.locale.getLanguage());

                try {
                    if ( !cachedRssFile.exists() || param.isToBeUpdatedFromServer() ) {
                        rssInputStream = downloadRssChannelFile(param, conf.locale.getLanguage());
                    }
                    else {
                        Calendar today = Calendar.getInstance();
                        Calendar cacheFileDate = Calendar.getInstance();
                        cacheFileDate.setTime(new Date(cachedRssFile.lastModified()));
                        // Year and day of year are compared. The cache is reused when its
                        // last-modified date equals today's; otherwise the channel is downloaded
                        // again.
                        if ( today.get(Calendar.YEAR) != cacheFileDate.get(Calendar.YEAR)
                                || today.get(Calendar.DAY_OF_YEAR) != cacheFileDate.get(Calendar.DAY_OF_YEAR) ){
                            rssInputStream = downloadRssChannelFile(param, conf.locale.getLanguage());
                        }else {
                            rssInputStream = new FileInputStream(cachedRssFile);
                        }
                    }
                }
                catch (SocketTimeoutException ste){
                    // Without a cache file the stream stays null, and the task ends below with an
                    // error result.
                    if ( cachedRssFile.exists() ){
                        rssInputStream = new FileInputStream(cachedRssFile);
                    }
                }

                if ( rssInputStream != null ) {
                    RssLoader rssLoader = new RssLoader(param.getChanelId(), param.getChanelType(), rssInputStream, listOfMagazines);
                    RssChannel rssChanelFromStream = rssLoader.parseRssChanel();

                    // A null result from parsing cached data causes one fresh download and a
                    // second parse. If that parse also fails, the channel is skipped without an
                    // error.
                    if (rssChanelFromStream != null) listOfRssChanels.add(rssChanelFromStream);
                    else {
                        rssInputStream = downloadRssChannelFile(param, conf.locale.getLanguage());
                        rssChanelFromStream = new RssLoader(param.getChanelId(), param.getChanelType(), rssInputStream, listOfMagazines).parseRssChanel();
                        if (rssChanelFromStream != null) listOfRssChanels.add(rssChanelFromStream);
                    }
                    // Rebuilt from the whole accumulated list after each request, so the last
                    // build covers all channels.
                    mapOfMagazines = createMagazinesHashMap(listOfMagazines);

                    publishProgress(paramIndex * 100 / params.length);
                }
                 else {
                    // Returns at once, so channels parsed for earlier requests are not part of
                    // this result.
                    return new LoadRssAsyncTaskResult("Error: InputStream was empty.");
                }
                

            } catch (IOException e) {
                PlaLogger.appendLog(TAG, e);
            }
            finally {
                try {
                    if ( rssInputStream != null )
                        rssInputStream.close();
                } catch (IOException e) {
                    PlaLogger.appendLog(TAG, e);
                }
            }
        }

        return new LoadRssAsyncTaskResult(listOfRssChanels, mapOfMagazines);
    }

    /**
     * Splits issues into lists keyed "w", "wp", "ws" and "g" by the prefix of the issue id. Ids
     * with any other prefix are dropped. An empty or null input gives an empty map.
     */
    private HashMap<String, ArrayList<JwMagazine>> createMagazinesHashMap(ArrayList<JwMagazine> listOfMagazines) {

        HashMap<String, ArrayList<JwMagazine>> magazinesMap = new HashMap<>();

        if ( listOfMagazines != null && listOfMagazines.size() > 0 ) {

            ArrayList<JwMagazine> tempWatchTowerList = new ArrayList<>();
            ArrayList<JwMagazine> tempWakeUpList = new ArrayList<>();
            ArrayList<JwMagazine> tempWatchTowerStudyList = new ArrayList<>();

            ArrayList<JwMagazine> tempElectronicMagazinesList = new ArrayList<>();
            for (JwMagazine magazine : listOfMagazines) {
                // The underscore keeps the prefixes apart. For example, "wp_..." does not start
                // with "w_", so it reaches the "wp" branch.
                if ( magazine.getId().startsWith("w_") )
                    tempWatchTowerList.add(magazine);
                else if ( magazine.getId().startsWith("wp_") )
                    tempWakeUpList.add(magazine);
                else if ( magazine.getId().startsWith("ws_") )
                    tempWatchTowerStudyList.add(magazine);
                else if (magazine.getId().startsWith("g_"))
                    tempElectronicMagazinesList.add(magazine);
            }
            // Only non-empty lists are stored, so a missing key means no issue of that type.
            if ( tempWatchTowerList.size() > 0 ) magazinesMap.put("w", tempWatchTowerList);
            if ( tempWakeUpList.size() > 0 ) magazinesMap.put("wp", tempWakeUpList);
            if ( tempWatchTowerStudyList.size() > 0 ) magazinesMap.put("ws", tempWatchTowerStudyList);
            if ( tempElectronicMagazinesList.size() > 0 ) magazinesMap.put("g", tempElectronicMagazinesList);
        }

        return magazinesMap;
    }

    /**
     * Reads the whole response into memory, then writes it to the cache file. The caller gets a
     * stream that no longer depends on the network, and the cache is refreshed at once.
     */
    private InputStream downloadRssChannelFile(LoadRssPostsAsyncParam param, String language) throws IOException {

        URL url = new URL(param.getRssUrl());
        // Open a connection to that URL.
        URLConnection ucon = url.openConnection();
        // 3000 ms. A SocketTimeoutException from connect or read lets the caller fall back to the cache.
        ucon.setConnectTimeout(3000);
        ucon.setReadTimeout(3000);
        ucon.connect();

        InputStream bis = new
                BufferedInputStream(ucon.getInputStream());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            // read returns -1 only at end of stream. A zero-byte read just writes nothing.
            while ((bytesRead = bis.read(buffer)) > -1) {
                bos.write(buffer, 0, bytesRead);
            }
        } finally {
            bis.close();
        }

        String cacheFileName = param.getChanelId() + "_" + language;
        FileOutputStream fos = PlandroidApp.getContext().openFileOutput(cacheFileName,
                Context.MODE_PRIVATE);
        boolean written = false;
        try {
            fos.write(bos.toByteArray());
            fos.flush();
            written = true;
        } finally {
            fos.close();
            // Removes a partly written cache file so that a later run cannot reuse truncated data.
            if ( !written ) PlandroidApp.getContext().deleteFile(cacheFileName);
        }

        // The returned stream reads the same bytes that were cached, so parsing does not depend on
        // the connection, which is already closed.
        ByteArrayInputStream bais = new
                ByteArrayInputStream(bos.toByteArray());
        bos.flush();
        bos.close();

        return bais;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(LoadRssAsyncTaskResult result) {
        super.onPostExecute(result);
    }
}
