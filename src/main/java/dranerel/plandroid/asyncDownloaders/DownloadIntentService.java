/*
 * Runs one download per handled intent. It reads a source URL, a temporary output Uri, an optional
 * final document Uri and a request code from the extras, hands the transfer to the system
 * DownloadManager, and polls that download's row until it succeeds or fails. On success the file
 * is copied to the final Uri when one is given. Listeners learn of progress and outcome only
 * through local broadcasts on DOWNLOAD_ACTION, each tagged with the request code and the
 * DownloadManager id. The targetUrl and requestCode fields are overwritten by each intent and read
 * back by publishProgress.
 */
package dranerel.plandroid.asyncDownloaders;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.IOUtils;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.DownloadTrace;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;

public class DownloadIntentService extends IntentService
{

    final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    private static final String TAG = DownloadIntentService.class.getSimpleName();
    /**
     * Set from the current intent so that publishProgress can attach the source URL to early
     * progress broadcasts.
     */
    private String targetUrl;
    private int requestCode;

    /**
     * The platform creates the service through this no-argument constructor, and the name labels
     * the worker thread.
     */
    public DownloadIntentService()
    {
        super("DownloadIntentService");
    }

    public DownloadIntentService(String name)
    {
        super(name);
    }

    private static void createDirectory(File dir)
    {
        if(!dir.exists() && !dir.mkdirs())
        {
            throw new RuntimeException("Can't create directory " + dir);
        }
    }

    /**
     * Runs on the IntentService worker thread. It needs the targetUrl and outputFileUri extras and
     * returns silently, with no broadcast, when either is missing. requestCode defaults to -1 when
     * absent.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        targetUrl = intent.getStringExtra("targetUrl");
        Uri destUri = intent.getParcelableExtra("outputDocUri");
        Uri tempUri = intent.getParcelableExtra("outputFileUri");
        if (targetUrl == null || tempUri == null) {
            return;
        }
        requestCode = intent.getIntExtra("requestCode", -1);
        boolean downloading = true;

        // Removes whatever already exists at the temporary Uri before the download is queued. A
        // file-scheme Uri is deleted through its path, and any other Uri through DocumentFile,
        // which can resolve to null.
        if (tempUri.getScheme().startsWith("file")) {
            File tempFile = new File(tempUri.getPath());
            tempFile.delete();
        } else {
            DocumentFile tempFile = DocumentFile.fromSingleUri(PlandroidApp.getContext(), tempUri);
            if (tempFile != null) {
                tempFile.delete();
            }
        }

        Uri location = Uri.parse(targetUrl);
        // Only schemes starting with "http" go on, so both http and https URLs pass. Any other URL
        // returns without a broadcast, after the temporary file has already been deleted.
        if (location.getScheme() == null || !location.getScheme().startsWith("http")) {
            return;
        }

        // For an .epub source, the unzipped cache directory keyed by the URL's last path segment
        // is dropped, so a URL ending in /books/a.epub clears the cached copy for a.epub.
        if (location.getPath().endsWith(".epub")) {
            File file = new File(location.getPath());
            if (EpubIO.isEpubFileUnzipedOnCache(file.getName())) {
                FileIO.deleteDirectory(EpubIO.getEpubUnzipedDirectory(file.getName()));
            }
        }

        DownloadManager dm = (DownloadManager) PlandroidApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Request request = new Request(location);
        request.setDestinationUri(tempUri);
        request.setTitle(PlandroidApp.getContext().getString(R.string.downloading_msg));
        request.setDescription(location.toString());
        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE);
        // The returned id filters every later status query and tags every broadcast and the stored
        // trace.
        long id = dm.enqueue(request);
        Cursor cursor = null;
        // PRE_DOWNLOADING is sent under DOWNLOAD_STATUS before any progress, with the source URL
        // in the file-Uri extra.
        publishPreDownload(targetUrl, requestCode, id);

        String tempUriString = tempUri.toString();
        String targetUrlString = location.toString();
        // Stores the id together with the temporary Uri and the source URL before polling begins.
        DataIO.addDownloadTrace(new DownloadTrace(id, tempUriString, targetUrlString));

        // Polls the download's row until it reports success or failure. Any exception also ends
        // the loop; it is logged and a failure broadcast is sent.
        while (downloading) {

            try {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(id);

                // The query is filtered by this id, so the cursor's first row is this download.
                cursor = dm.query(q);
                cursor.moveToFirst();
                long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {

                    downloading = false;
                    // copy from temp location to final output location.
                    if (destUri != null) {
                        // The temporary file is read through the content resolver but deleted
                        // through its path after the copy finishes.
                        File inputFile = new File(tempUri.getPath());
                        try (InputStream fileInputStream = PlandroidApp.getContext().getContentResolver().openInputStream(tempUri);
                             OutputStream fileOutputStream = PlandroidApp.getContext().getContentResolver().openOutputStream(destUri)) {
                            IOUtils.copy(fileInputStream, fileOutputStream);
                        }
                        inputFile.delete();
                        // Listeners receive the final Uri when a destination was given, otherwise
                        // the temporary Uri.
                        publishResult(destUri.toString(), requestCode, id);
                    } else {
                        publishResult(tempUri.toString(), requestCode, id);
                    }
                } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                    downloading = false;
                    publishFailed(requestCode, id);
                    //Failed.
                }

                cursor.close();
                // Progress is sent on every pass once the total size is known, including the one
                // that saw success or failure.
                // The multiply is done in long so large sizes don't overflow int: 512 of 2048
                // bytes gives 25.
                if (bytes_total > 0) {
                    publishProgress((int) ((bytes_downloaded * 100L) / bytes_total), requestCode, id);
                }


            } catch (Exception e) {
                PlaLogger.appendLog(TAG,e);
                downloading = false;
                publishFailed(requestCode, id);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private void publishPreDownload(String fileUrlToDownload, int requestCode, long id) {
        Intent intent = new Intent(Constants.DOWNLOAD_ACTION);
        intent.putExtra(Constants.DOWNLOAD_STATUS, Constants.PRE_DOWNLOADING);
        intent.putExtra(Constants.DOWNLOADED_FILEURI, fileUrlToDownload);
        intent.putExtra(Constants.DOWNLOAD_REQUEST_CODE, requestCode);
        intent.putExtra(Constants.DOWNLOAD_ID, id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Percentages share the DOWNLOAD_STATUS key with PRE_DOWNLOADING. Only messages at 5 percent
     * or less also carry the source URL, so 3 does and 6 does not.
     */
    private void publishProgress(int percentCompleted, int requestCode, long id) {
        Intent intent = new Intent(Constants.DOWNLOAD_ACTION);
        intent.putExtra(Constants.DOWNLOAD_STATUS, percentCompleted);
        intent.putExtra(Constants.DOWNLOAD_REQUEST_CODE, requestCode);
        intent.putExtra(Constants.DOWNLOAD_ID, id);
        if (percentCompleted <= 5) {
            intent.putExtra("targetUrl", targetUrl);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Delivers the final Uri and then asks the service to stop.
     */
    private void publishResult(String fileUrl, int requestCode, long id) {
        Intent intent = new Intent(Constants.DOWNLOAD_ACTION);
        intent.putExtra(Constants.DOWNLOADED_FILEURI, fileUrl);
        intent.putExtra(Constants.DOWNLOAD_REQUEST_CODE, requestCode);
        intent.putExtra(Constants.DOWNLOAD_ID, id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        this.stopSelf();
    }

    /**
     * Failure puts the literal "failed" in the file-Uri extra, which receivers can tell apart from
     * a real Uri, and then stops the service.
     */
    private void publishFailed(int requestCode, long id) {
        Intent intent = new Intent(Constants.DOWNLOAD_ACTION);
        intent.putExtra(Constants.DOWNLOADED_FILEURI, "failed");
        intent.putExtra(Constants.DOWNLOAD_REQUEST_CODE, requestCode);
        intent.putExtra(Constants.DOWNLOAD_ID, id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        this.stopSelf();
    }



    /**
     * Holds the action and extra keys shared by the broadcasts above. PRE_DOWNLOADING is 1000,
     * outside the 0 to 100 range of the progress percentages sent under the same status key, so
     * receivers can tell the two apart.
     */
    public final class Constants
    {
        public static final String DOWNLOADED_FILEURI = "dranerel.plandroid.DOWNLOADED_FILEURI";
        public static final String DOWNLOAD_ACTION    = "dranerel.plandroid.DOWNLOAD_ACTION";
        public static final String DOWNLOAD_STATUS    = "dranerel.plandroid.DOWNLOAD_STATUS";
        public static final String DOWNLOAD_REQUEST_CODE = "dranerel.plandroid.DOWNLOAD_REQUEST_CODE";
        public static final String DOWNLOAD_ID = "dranerel.plandroid.DOWNLOAD_ID";
        public static final int    PRE_DOWNLOADING    = 1000;
    }

}
