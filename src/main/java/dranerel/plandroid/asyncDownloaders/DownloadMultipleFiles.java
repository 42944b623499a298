/*
 * Downloads a list of URLs one at a time on a background thread, saving each into the app
 * directory under a target subdirectory and skipping files that already exist. While reading, it
 * publishes one combined progress value covering the whole list. It returns "download_ok",
 * "canceled", the last error message, or an empty string when the URL list is null. Subclasses
 * receive these results through the AsyncTask callbacks.
 */
package dranerel.plandroid.asyncDownloaders;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.plaIO.FileIO;

/**
 * Downloads each URL into the app directory under the target directory. Returns "download_ok" on
 * success, "canceled" on cancel, or the last error message.
 */
public abstract class DownloadMultipleFiles extends AsyncTask<DownloadMultipleFilesParam, Integer, String>
{
    private static final String TAG = DownloadMultipleFiles.class.getSimpleName();
    /**
     * A failed mkdirs throws a RuntimeException, which the generic catch in doInBackground turns
     * into an error message for that URL.
     */
    private static void createDirectory(File directory)
    {
        if (!directory.exists())
        {
            if (!directory.mkdirs())
            {
                throw new RuntimeException("Can't create directory " + directory);
            }
        }
    }

    @Override
    protected String doInBackground(DownloadMultipleFilesParam... params)
    {
        // Only the first parameter object is read.
        String targetDirectory = params[0].getTargetDirectory();
        String[] urlList = params[0].getUrlList();
        // Each failure overwrites this value and later successes never clear it, so the result
        // reports the last failure.
        String errorMsg = "";
        // Kept outside the loop so that cleanup after cancellation can delete the partially
        // written file.
        File destinationFile = null;
        if (urlList != null)
        {
            for (int i = 0; i < urlList.length; i++)
            {
                URL url;
                HttpURLConnection urlConnection = null;
                InputStream input = null;
                FileOutputStream output = null;
                String fileURI = urlList[i];
                try
                {
                    File dstFile = new File(new URI(fileURI).getPath());
                    File relativeFileInAppDir = new File(targetDirectory, dstFile.getName());
                    destinationFile = new File(FileIO.getMyAppDirectory(), relativeFileInAppDir.getPath());
                    // The value is cleared before skipping so that cleanup after cancellation
                    // never deletes a file that existed before this task ran.
                    if (destinationFile.exists())
                    {
                        destinationFile = null;
                        continue;
                    }
                    url = new URL(fileURI);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestProperty("Connection", "close");
                    urlConnection.connect();
                    // Returns -1 when the length is unknown, and progress for this file then stays
                    // at 0.
                    int fileLength = urlConnection.getContentLength();
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "File length to download: "+String.valueOf(fileLength));

                    // The body is read through urlConnection, which also supplies the content
                    // length.
                    input = new BufferedInputStream(urlConnection.getInputStream());
                    if (!destinationFile.getParentFile().exists())
                    {
                        createDirectory(destinationFile.getParentFile());
                    }
                    output = new FileOutputStream(destinationFile);

                    byte data[] = new byte[8192];
                    long total = 0;
                    int count;
                    // Checking isCancelled on each chunk stops the download within one 8 KB read
                    // after a cancel.
                    while ((count = input.read(data)) > 0 && (! isCancelled()))
                    {
                        total += count;
                        // For example, 4096 of 8192 bytes for the second URL (i = 1) publishes
                        // 150.
                        publishGlobalProgress(i, fileLength > 0 ? (int) (total * 100 / fileLength) : 0);
                        output.write(data, 0, count);
                    }
                    output.flush();
                    if (isCancelled())
                    {
                        // Stops the whole list, leaving destinationFile pointing at the partial
                        // file for deletion below.
                        break;
                    }
                }
                catch (SocketTimeoutException ex)
                {
                    PlaLogger.appendLog(TAG, ex);
                    errorMsg = "timeout";
                    // The file is deleted only once the output stream was opened, so failures
                    // before that point leave no file to remove.
                    if (output != null)
                        destinationFile.delete();
                }
                catch (Exception ex)
                {
                    PlaLogger.appendLog(TAG, ex);
                    errorMsg = "Exception: " + ex.toString();
                    if (output != null)
                        destinationFile.delete();
                }
                finally
                {
                    // Runs for every URL, including skipped ones, where all three references are
                    // still null.
                    try
                    {
                        if (urlConnection != null)
                            urlConnection.disconnect();
                        if (input != null)
                            input.close();
                        if (output != null)
                            output.close();
                    }
                    catch (IOException ignored)
                    {
                        PlaLogger.appendLog(TAG, ignored);
                    }
                }
            }
        }
        else
        {
            // A null URL list returns the empty string, not "download_ok".
            return errorMsg;
        }
        // Cancellation is checked after the loop, so a cancel that lands between files also
        // returns "canceled".
        if (isCancelled())
        {
            //delete file
            if (destinationFile != null && destinationFile.exists())
            {
                destinationFile.delete();
            }
            return "canceled";
        }
        else
        {
            // An empty error message means every URL was either saved or skipped.
            return ("".equals(errorMsg) ? "download_ok" : errorMsg);
        }
    }

    /**
     * Publish total progress as url.lenght*100, ex: 2 urls = 200
     * @param nextUrlIndex Url count being processed
     * @param currentProgress Current download progress [0..100]
     */
    private void publishGlobalProgress(int nextUrlIndex, int currentProgress)
    {
        // Each URL contributes a block of 100, e.g. index 2 at 30 percent gives 230, and the total
        // for the list is its length times 100.
        int progress = nextUrlIndex*100 + currentProgress;
        super.publishProgress(progress);
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);
    }
}
