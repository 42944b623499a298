/*
 * Builds and posts the app's system notifications and helps services follow the Android O rules
 * for foreground services. Each notification builder gets its channel from getChannelId, which on
 * O and later creates the single "dailytext" channel before returning its id, so all notifications
 * here share that channel. sendDailyTextNotification packs its extras into a Bundle and passes
 * them to sendNotification, while sendCustomNotification fills a RemoteViews layout instead.
 * startForeground and getServicePendingIntent pair up: a service started through that
 * PendingIntent on O or later must call startForeground soon after it starts.
 */
package dranerel.plandroid.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import dranerel.plandroid.R;
import dranerel.plandroid.features.dailytext.activities.DailyTextActivity;

/**
 * This class handle all PLA global system notifications (Daily Text, Download Update, etc)
 */
public abstract class NotificationsHelper {
    /**
     * Static and shared; each send method fetches the system manager again before using it.
     */
    private static NotificationManager mNotificationManager;
    
    //Notifications IDs
    public static final int DEFAULT_DOWNLOAD_NOTIFICATION_ID = 71;
    /**
     * Posting with an id already in use replaces the earlier notification with that id.
     */
    public static final int GCM_UPDATE_NOTIFICATION_ID = 11;
    public static final int DT_NOTIFICATION_ID = 20;
    public static final int GCM_MESSAGE_NOTIFICATION_ID = 10;
    public static final int BIBLE_SEARCH_INIT_END_NOTIFICATION_ID = 21;
    public static final int SERVICE_NOTIFICATION_ID = 22;
    // From Android O on, a notification is shown only on a channel.
    public static final String CHANNEL_ID = "dailytext";

    /**
     * Runs on every send; creating a channel whose id already exists does not reset the user's
     * settings for that channel.
     */
    public static String getChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.feature_dailytext_title), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }

    /**
     * From Android O on, a service started by startForegroundService (or by a PendingIntent from
     * getServicePendingIntent) must go to the foreground at once; its notification goes when it stops.
     */
    public static void startForeground(Service service) {
        // Below Android O nothing happens and the service stays a background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(SERVICE_NOTIFICATION_ID, new NotificationCompat.Builder(service, getChannelId(service))
                    .setSmallIcon(R.drawable.ic_notifs_plandroid)
                    .setContentTitle("PLA " + service.getString(R.string.feature_dailytext_title)).build());
        }
    }

    /**
     * A PendingIntent that starts the service from an alarm: from Android O on, an app in the
     * background may start only a foreground service.
     */
    public static PendingIntent getServicePendingIntent(Context context, int requestCode, Intent intent, int flags) {
        // A foreground-service PendingIntent obliges the started service to call startForeground
        // promptly on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode, intent, flags);
        }
        return PendingIntent.getService(context, requestCode, intent, flags);
    }
    
    public static void sendNotification(Context context, int notificationId, String textTitle, String textContentShort,
                                 String textContentLong, int colorNotif, Bundle arguments, Class<?> classType) {
        // Request code 0 with FLAG_UPDATE_CURRENT means notifications opening the same activity
        // share one PendingIntent whose extras are replaced by the latest, since PendingIntent
        // matching ignores extras; tapping an older notification delivers the newest extras.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, classType);
        notificationIntent.putExtras(arguments);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, getChannelId(context))
                        .setSmallIcon(R.drawable.ic_notifs_plandroid)
                        .setContentTitle(textTitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(textContentLong))
                        .setContentText(textContentShort);

        builder.setContentIntent(contentIntent);
        // The LED blinks in colorNotif, 500 ms on and 500 ms off, where the device supports it.
        builder.setLights(colorNotif, 500, 500);
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        // default sound, don't vary this
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Supports wearable display
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender()
                        .addAction(new NotificationCompat.Action(
                                R.drawable.common_full_open_on_phone, context.getString(R.string.common_open_on_phone),
                                contentIntent));
        // The wearable action reuses contentIntent, so opening on the phone starts the same
        // activity with the same extras.
        builder.extend(wearableExtender);
        mNotificationManager.notify(notificationId, builder.build());
    }

    public static void sendCustomNotification(Context context, Spanned htmlContent, int layoutId, String notifType,
                                              int notificationId, Class<?> classType) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews rv = new RemoteViews(
                context.getApplicationContext().getPackageName(), layoutId);
        // The layout given by layoutId must contain a widget_dailytext text view to show the
        // content.
        rv.setTextViewText(R.id.widget_dailytext, htmlContent);
        
        Intent notificationIntent = new Intent(context, classType);
        // The extra carries only the plain text of the Spanned; its formatting is lost.
        notificationIntent.putExtra("internal_message", htmlContent.toString());
        notificationIntent.putExtra("notifType", notifType);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, getChannelId(context))
                        .setSmallIcon(R.drawable.ic_notifs_plandroid).setContent(rv);

        builder.setContentIntent(pendingIntent);


        // Send the notification.
        mNotificationManager.notify(notificationId, builder.build());
    }

    public static void sendDailyTextNotification(Context context, String textContentShort, String textContentLong) {
        Bundle arguments = new Bundle();
        arguments.putString("internal_message", textContentShort);
        arguments.putString("notifType", "dailytext");

        String title = "PLA " + context.getString(R.string.feature_dailytext_title);
        // Uses DT_NOTIFICATION_ID, so each new daily text replaces the previous one, with the
        // short text as both the visible summary and the internal_message extra.
        sendNotification(context, DT_NOTIFICATION_ID, title, textContentShort, textContentLong, Color.BLUE, arguments, DailyTextActivity.class);
    }
}
