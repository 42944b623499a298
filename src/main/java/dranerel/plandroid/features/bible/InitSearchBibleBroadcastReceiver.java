/*
 * Receives the outcome of enabling Bible search. On an 'OK' status it posts a notification;
 * otherwise it shows the status text itself as a long toast. The extras carry the name of the
 * requesting activity and, for the reader, the book and scripture reference, which are passed into
 * the notification bundle.
 */
package dranerel.plandroid.features.bible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.activities.ChaptersGridActivity;
import dranerel.plandroid.features.bible.activities.NewBibleReaderActivity;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.notifications.NotificationsHelper;
import dranerel.plandroid.planavigation.ScriptureReference;

public class InitSearchBibleBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String activityName = intent.getStringExtra("activityName");
        String status = intent.getStringExtra("dranerel.plandroid.STATUS");
        BibleBook bBook = intent.getParcelableExtra("bibleBook");
        ScriptureReference scripRef = intent.getParcelableExtra("scripRef");
        if (status.equals("OK")) {
            // The notification is built with the application context rather than the context of
            // this receiver.
            sendNotification(context.getString(R.string.bible_search_capabilities_enabled_message), activityName, bBook, scripRef, PlandroidApp.getContext());
        } else {
            Toast.makeText(context, status, Toast.LENGTH_LONG).show();
        }
    }

    private void sendNotification(String value, String activityName, BibleBook bBook, ScriptureReference scripRef, Context context) {
        Bundle bundle = new Bundle();
        // Only the three Bible activities that start searches get a notification; any other name
        // posts nothing.
        if (NewBibleReaderActivity.class.getSimpleName().equals(activityName) ||
                ScriptureSelectorActivity.class.getSimpleName().equals(activityName) ||
                ChaptersGridActivity.class.getSimpleName().equals(activityName)) {
            // The book and reference are added to the bundle only when the reader made the
            // request.
            if (NewBibleReaderActivity.class.getSimpleName().equals(activityName)) {
                bundle.putParcelable("bibleBook", bBook);
                bundle.putParcelable("scripRef", scripRef);
            }
            bundle.putString("ISBS_message", value);
            // Every notification targets ScriptureSelectorActivity, whichever activity made the
            // request, and carries the message in the bundle under 'ISBS_message'.
            NotificationsHelper.sendNotification(
                    context,
                    NotificationsHelper.BIBLE_SEARCH_INIT_END_NOTIFICATION_ID,
                    context.getString(R.string.bible_search_capabilities_title),
                    value,
                    value,
                    Color.GREEN,
                    bundle,
                    ScriptureSelectorActivity.class);
        }
    }
}
