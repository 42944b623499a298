/*
 * Fetches JSON text on a background thread and keeps a private cached copy for each URL.
 * doInBackground maps an "/apps/" prefix to a configured base URL. It reuses the cached file when
 * the server reports a Last-Modified time that is not newer, and otherwise downloads the text and
 * rewrites the cache. A malformed URL or an I/O error is logged and yields null. The other
 * lifecycle hooks only call the superclass, so subclasses consume the result in onPostExecute.
 */
package dranerel.plandroid.asyncDownloaders;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.plaIO.FileIO;

public abstract class DownLoadJsonAsyncTask extends AsyncTask<String, Integer, String> {
    private static final String TAG = DownLoadJsonAsyncTask.class.getSimpleName();

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... sUrl) {
        String jworgAppUrl = PlandroidApp.getContext().getString(R.string.jworg_app_url);
        String jsonString;
        URL url;
        try {
            // Every occurrence of "/apps/" is replaced by the jworg_app_url string, but only when
            // the URL starts with it.
            if (sUrl[0].startsWith("/apps/")) {
                url = new URL(sUrl[0].replace("/apps/", jworgAppUrl));
            } else {
                url = new URL(sUrl[0]);
            }
            // The cache name comes from URL.hashCode, so the same URL maps to the same private
            // file on every call, e.g. "localJs_" followed by the hash digits.
            String nomExterne = "localJs_" + String.valueOf(url.hashCode());
            String nomExterneEncodee = Uri.encode(nomExterne);
            File f = PlandroidApp.getContext().getFileStreamPath(nomExterneEncodee);
            if (f.exists()){
                long lastmod = f.lastModified();
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                // Limits the freshness check to 3000 ms to connect and 5000 ms to read.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(5000);
                urlConnection.connect();
                long webLastmod = urlConnection.getLastModified();
                // getLastModified returns 0 when the server sends no Last-Modified header, which
                // forces a download. Example: cache written at 2000 ms and server reporting 1500
                // ms reads the cache, while a server time of 2500 ms downloads again.
                if (webLastmod != 0 && lastmod >= webLastmod) {
                    PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "jsonString was loaded from cache");
                    //charger à partir du cache
                    jsonString = FileIO.getContents(f, "utf-8");
                } else {
                    PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "jsonString was downloaded from internet");
                    //charger à partir du web et mettre dans le cache
                    InputStream input = urlConnection.getInputStream();
                    jsonString = FileIO.getContents(input, "utf-8");
                    input.close();
                    // MODE_PRIVATE replaces the previous cache content, so the next call compares
                    // against the time of this write.
                    FileOutputStream writeFile = PlandroidApp.getContext().openFileOutput(nomExterneEncodee, Context.MODE_PRIVATE);
                    writeFile.write(jsonString.getBytes());
                    writeFile.close();
                }
                } finally {
                    // Runs in finally so the connection is released on the cache path, the network
                    // path, or when an exception escapes.
                    urlConnection.disconnect();
                }
            } else {
                //charger à partir du web et mettre dans le cache
                InputStream input = url.openStream();
                // No cache file yet: downloads without any freshness check and creates the cache
                // file.
                jsonString = FileIO.getContents(input, "utf-8");
                FileOutputStream writeFile = PlandroidApp.getContext().openFileOutput(nomExterneEncodee, Context.MODE_PRIVATE);
                writeFile.write(jsonString.getBytes());
                writeFile.close();
            }
            if (jsonString != null) {
                PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "jsonString was sent cause not null");
                return jsonString;
            } else {
                return null;
            }
        } catch (MalformedURLException e) {
            // Errors are only logged, and the caller gets null just as it would for a null read.
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "Exception occurred: "+e.toString());
            return null;
        } catch (IOException e) {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "Exception occurred: "+e.toString());
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String content) {
        // Subclasses receive the JSON text here, or null after a logged failure.
        super.onPostExecute(content);
    }
}
