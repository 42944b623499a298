package dranerel.plandroid.asyncDownloaders;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

/**
 * Subclasses build the notifications; the status extra decides which callback runs.
 */
public abstract class DownloadStateReceiver extends BroadcastReceiver
{
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction()!= null && intent.getAction().equals("dranerel.plandroid.DOWNLOAD_ACTION"))
        {
            int requestCode = intent.getIntExtra("dranerel.plandroid.DOWNLOAD_REQUEST_CODE", 0);
            long downloadID = intent.getLongExtra("dranerel.plandroid.DOWNLOAD_ID", 0);
            int downloadStatus = intent.getIntExtra("dranerel.plandroid.DOWNLOAD_STATUS", -1);
            // 0 to 100 is progress, 1000 is the pre-download notice, and anything else is a final
            // result. The -1 default lands in the final branch.
            if (downloadStatus >=0 && downloadStatus <= 100)
            {
                notifyDownloadStatus(downloadStatus, requestCode, downloadID);
            }
            else if (downloadStatus == DownloadIntentService.Constants.PRE_DOWNLOADING) //pre download notification
            {
                String fileInfo = intent.getStringExtra("dranerel.plandroid.DOWNLOADED_FILEURI");
                notifyPreDownload(fileInfo, requestCode, downloadID);
            }
            else
            {
                String localFileUri = intent.getStringExtra("dranerel.plandroid.DOWNLOADED_FILEURI");
                if (localFileUri != null)
                {
                    // Results with these prefixes are errors. Any other string is treated as the
                    // local file URI.
                    if (localFileUri.startsWith("Exception") ||
                            localFileUri.startsWith("failed") ||
                            localFileUri.startsWith("canceled"))
                    {
                        // Any error text containing "timeout" is replaced by the localized timeout
                        // message.
                        if (localFileUri.contains("timeout"))
                        {
                            //change timeout to proper error msg
                            localFileUri = PlandroidApp.getContext().getString(R.string.connection_timeout_message);
                        }
                        notifyDownloadFailed(localFileUri, requestCode, downloadID);
                    }
                    else
                    {
                        notifyDownloadCompleted(localFileUri, requestCode, downloadID);
                    }
                }
            }
        }
    }

    /**
     * Show the download status progress
     * @param status The download status
     * @param notifId An unique id for the notification
     */
    public abstract void notifyDownloadStatus(int status, int notifId, long downloadID);

    /**
     * Pre download notification,the list of the current downloads
     * for display within notification
     * @param filesList The files list being downloaded
     * @param notifId An unique id for the notification
     */
    public abstract void notifyPreDownload(String filesList, int notifId, long downloadID);

    /**
     * Show the downloaded file when completed
     * @param localUri Uri of the local file
     * @param notifId An unique id for the notification
     */
    public abstract void notifyDownloadCompleted(String localUri, int notifId, long downloadID);

    /**
     * Show a notification for a failed download
     * @param errorMsg The error message
     * @param notifId An unique id for the notification
     */
    public abstract void notifyDownloadFailed(String errorMsg, int notifId, long downloadID);
}
