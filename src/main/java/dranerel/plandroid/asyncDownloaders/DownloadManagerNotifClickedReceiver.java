/*
 * Handles the app's custom download action by passing the clicked DownloadManager ids to DataIO,
 * and holds a helper that draws a progress notification.
 */
package dranerel.plandroid.asyncDownloaders;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;

public class DownloadManagerNotifClickedReceiver extends BroadcastReceiver
{
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction()!= null && intent.getAction().equals("dranerel.plandroid.DOWNLOAD_ACTION"))
        {
            // The ids come from DownloadManager's notification-click extra and may be null when
            // that extra is absent.
            long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);

            DataIO.getDownloadTracesForMultipleReferences(ids);
        }
    }

    /**
     * Show the download status progress
     * @param status The download status
     * @param notifId An unique id for the notification
     */
    private void showDownloadStatusNotification(int status, int notifId)
    {
        mBuilder.setProgress(100, status, false);
        // For example, status 45 gives the downloading text followed by "45/100".
        mBuilder.setContentTitle(PlandroidApp.getContext().getString(R.string.downloading_msg) + "" + status + "/100");
        Notification notif = mBuilder.build();
        // The icon level steps in tens, so status 45 gives level 4 and 100 gives level 10.
        notif.iconLevel = status / 10;
        mNotificationManager.notify(notifId, notif);
    }
}
