/*
 * Receives the system broadcast sent when a DownloadManager download finishes, looks up that
 * download's final status and reason, and tells the user the outcome. On success it shows a toast
 * and, if a stored DownloadTrace exists for the id, posts a notification that opens the local file
 * in PLAndroidActivity and then deletes the trace. On failure or pause it maps the reason code to
 * a message and posts a failure notification. Whatever the result, it then asks DownloadManager
 * for unfinished downloads and destroys the shared receivers through DownloadHelper once none
 * remain.
 */
package dranerel.plandroid.asyncDownloaders;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.DownloadTrace;
import dranerel.plandroid.notifications.NotificationsHelper;

/**
 * Each onReceive call works on one receiver instance, so the lazily built notification fields
 * below live only as long as that instance.
 */
public class DownloadManagerCompletedReceiver extends BroadcastReceiver
{
    /**
     * Exclusive upper bound of the 4xx range treated as a real HTTP status, so reasons 400 to 487
     * count as HTTP errors and 488 and above do not.
     */
    private static final int MIN_ARTIFICIAL_ERROR_STATUS = 488;
    /**
     * Created on first use by either notification method and then reused, so each method must
     * reset every builder setting it depends on.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any exception is logged and swallowed, so a bad cursor or a null URI never escapes the
        // broadcast callback.
        try
        {
            if (intent.getAction()!= null && intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            {
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // Falls back to -1 when the extra is absent; no row matches that id, so the status
                // stays 0 and only the receiver release check runs.
                long downloadRef = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // Index 0 holds the status and index 1 holds the reason, which is non-zero only
                // for failed or paused downloads.
                int[] downloadResultStatus = getDownloadResultStatus(downloadManager, downloadRef);
                int finalRequestStatus = downloadResultStatus[0];
                if (DownloadManager.STATUS_SUCCESSFUL == finalRequestStatus)
                {
                    // The trace is deleted after its notification is posted, so a repeated
                    // broadcast for the same id takes the plain toast branch.
                    DownloadTrace downloadTrace = DataIO.getDownloadTrace(downloadRef);
                    if (downloadTrace != null)
                    {
                        Toast.makeText(context, (PlandroidApp.getContext().getString(R.string.download_complete) +"\n"+ downloadTrace.getLocalUri()), Toast.LENGTH_SHORT).show();
                        // The long download id is narrowed to int and used both as the
                        // notification id and as the PendingIntent request code.
                        showDownloadCompleted(downloadTrace.getLocalUri(), (int)downloadTrace.getDonwloadReference());
                        DataIO.deleteDownloadTrace(downloadTrace);
                    }
                    else
                    {
                        Toast.makeText(context, PlandroidApp.getContext().getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                    }
                }
                else if (DownloadManager.STATUS_FAILED == finalRequestStatus || DownloadManager.STATUS_PAUSED == finalRequestStatus)
                {
                    String reasonMessage = "";
                    int reason = downloadResultStatus[1];
                    // HTTP status codes match none of the DownloadManager constants, so they fall
                    // into the default branch and rely on the range check below.
                    switch (reason)
                    {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            reasonMessage = "Cannot resume error";
                            break;

                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            reasonMessage = "Device not found error";
                            break;

                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            reasonMessage = "File already exists error";
                            break;

                        case DownloadManager.ERROR_FILE_ERROR:
                            reasonMessage = "Error while saving local file";
                            break;

                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            reasonMessage = "Http data error";
                            break;

                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            reasonMessage = "Insuficient space on local storage";
                            break;

                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            reasonMessage = "Http too many redirects error";
                            break;

                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            reasonMessage = "Error unhandled http code";
                            break;

                        case DownloadManager.ERROR_UNKNOWN:
                            reasonMessage = "Unknown error";
                            break;

                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            reasonMessage = "Paused queued for wifi";
                            break;

                        case DownloadManager.PAUSED_UNKNOWN:
                            reasonMessage = "Paused unknown reason";
                            break;

                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            reasonMessage = "Paused, waiting for network";
                            break;

                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            reasonMessage = "Paused, waiting to retry";
                            break;

                        default:
                            reasonMessage = "unknown error";
                            break;
                    }
                    // For example, reason 404 lies in 400..487, so the message becomes "unknown
                    // error" followed directly by "HTTP status code: 404"; reason 1001 fails both
                    // ranges and is left unchanged.
                    boolean httpErro = (400 <= reason && reason < MIN_ARTIFICIAL_ERROR_STATUS) ||
                                       (500 <= reason && reason < 600);
                    if (httpErro)
                    {
                        reasonMessage += "HTTP status code: " + reason;
                    }
                    showDownloadFailed(reasonMessage, (int)downloadRef);
                }
                // Runs after every status, including success and an unmatched id, so the receivers
                // are released as soon as nothing is left pending.
                releaseReceiversIfNecessary(downloadManager);
            }
        }
        catch (Exception e)
        {
            PlaLogger.appendLog(DownloadManagerCompletedReceiver.class.getSimpleName(), e);
        }
    }

    /**
     * Return an array containing the result of the current download reference query.
     * The first entry is the status and the second is the reason if failed or paused
     * @param downloadManager The download manager
     * @param downloadRef The current download reference
     * @return The array of int containing status and reason.
     */
    private int[] getDownloadResultStatus(DownloadManager downloadManager, long downloadRef)
    {
        // 0 matches no DownloadManager status constant, so an id with no row selects neither
        // branch in onReceive.
        int finalRequestStatus = 0;
        int reason = 0;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadRef);
        Cursor c = downloadManager.query(query);
        if (c != null)
        {
            if (c.getCount() > 0)
            {
                // The query filters by a single id, so only the first row is read.
                c.moveToFirst();
                finalRequestStatus = (int)c.getLong(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (DownloadManager.STATUS_FAILED == finalRequestStatus)
                {
                    reason = (int)c.getLong(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                }
                else if (DownloadManager.STATUS_PAUSED == finalRequestStatus)
                {
                    reason = (int)c.getLong(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                }
            }
            // Closed on both paths, whether or not a row was found.
            c.close();
        }
        return new int[]{finalRequestStatus, reason};
    }

    /**
     * Query the DownloadManager for downloads still pending, running or paused and destroy the
     * corresponding receivers if there are none.
     * @param downloadManager The download manager instance
     */
    private void releaseReceiversIfNecessary(DownloadManager downloadManager)
    {
        DownloadManager.Query query = new DownloadManager.Query();
        // DownloadManager status values are bit flags, so OR-ing them makes one query return rows
        // in any of the three states.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        Cursor c = downloadManager.query(query);
        if (c != null)
        {
            // Receivers are destroyed only when no download is still pending, running or paused.
            // Any remaining unfinished row keeps them alive.
            if (c.getCount() <= 0) //no unfinished downloads, destroy receivers
            {
                // Reached only when the cursor has no rows; a null cursor leaves the receivers
                // registered.
                DownloadHelper.destroyReceiversInstancesForDownloadManager();
            }
            c.close();
        }
    }

    /**
     * Show the downloaded file when completed , download manager mode
     * @param localUri Uri of the local file
     * @param notifId An unique id for the notification
     */
    private void showDownloadCompleted(String localUri, int notifId)
    {
        if (! localUri.startsWith("file:"))//plain local path, add the file scheme
        {
            localUri = "file://" + localUri;
        }

        if (mBuilder == null)
            mBuilder = new NotificationCompat.Builder(PlandroidApp.getContext(), NotificationsHelper.getChannelId(PlandroidApp.getContext()));

        if (mNotificationManager == null)
            mNotificationManager = (NotificationManager) PlandroidApp.getContext().
                    getSystemService(Context.NOTIFICATION_SERVICE);

        //on click action for the notification
        Intent notifIntentAction = new Intent(PlandroidApp.getContext(),PLAndroidActivity.class);
        notifIntentAction.setAction(Intent.ACTION_VIEW);
        notifIntentAction.setData(Uri.parse(localUri));
        // The extras let PLAndroidActivity tell an internally downloaded file apart and know which
        // notification it came from.
        notifIntentAction.putExtra("internally_downloaded", true);
        notifIntentAction.putExtra("notifId",notifId);

        // A request code per download keeps the PendingIntents apart, and FLAG_UPDATE_CURRENT
        // swaps in the new extras when a matching one already exists.
        PendingIntent pendingNotifIntent = PendingIntent.getActivity(PlandroidApp.getContext(),notifId,
                                                                    notifIntentAction,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setSmallIcon(R.drawable.ic_notifs_plandroid);
        mBuilder.setContentIntent(pendingNotifIntent);
        //set text , title etc
        mBuilder.setContentTitle(PlandroidApp.getContext().getString(R.string.download_complete)).
                setContentText(localUri).
                setProgress(0, 0, false);

        // Posting with the same id replaces any earlier notification for this download.
        mNotificationManager.notify(notifId, mBuilder.build());
    }

    /**
     * Show a notification for a failed download , download manager mode
     * @param errorMsg The error message
     * @param notifId An unique id for the notification
     */
    private void showDownloadFailed(String errorMsg, int notifId)
    {
        if (mBuilder == null)
            mBuilder = new NotificationCompat.Builder(PlandroidApp.getContext(), NotificationsHelper.getChannelId(PlandroidApp.getContext()));

        if (mNotificationManager == null)
            mNotificationManager = (NotificationManager) PlandroidApp.getContext().
                    getSystemService(Context.NOTIFICATION_SERVICE);

        mBuilder.setSmallIcon(R.drawable.ic_notifs_plandroid);
        // The builder is shared with showDownloadCompleted, so the content intent is cleared here
        // to stop a failure notification from opening an earlier file.
        mBuilder.setContentIntent(null);
        //set text , title etc
        mBuilder.setContentTitle(PlandroidApp.getContext().getString(R.string.download_failed)).
                setContentText(errorMsg).
                setProgress(0, 0, false);

        // Uses the download id, so this replaces any earlier notification posted for the same
        // download.
        mNotificationManager.notify(notifId, mBuilder.build());
    }
}
