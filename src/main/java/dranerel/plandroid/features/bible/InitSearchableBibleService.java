/*
 * Runs on the IntentService worker thread. It reads the caller's activity name, book and scripture
 * reference from the incoming intent, then asks DataIO to make the current EPUB Bible searchable
 * and reports the outcome as a local broadcast under BROADCAST_ACTION. On "OK" the three caller
 * extras are echoed back so a receiver can resume navigation. On "NA" nothing is sent, and any
 * other status is broadcast alone as the status text.
 */
package dranerel.plandroid.features.bible;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.planavigation.ScriptureReference;

public class InitSearchableBibleService extends IntentService {

    public InitSearchableBibleService() {
        super("InitSearchableBibleService");
    }

    /**
     * Action and extra key shared with receivers, which must filter on BROADCAST_ACTION and read
     * EXTENDED_DATA_STATUS.
     */
    public final class Constants {
        public static final String BROADCAST_ACTION = "dranerel.plandroid.INIT_BIBLE_SEARCH";
        public static final String EXTENDED_DATA_STATUS = "dranerel.plandroid.STATUS";
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String returningActivityName = workIntent.getStringExtra("activityName");

        BibleBook pBibleBook = workIntent.getParcelableExtra("bibleBook");
        ScriptureReference pScriptRef = workIntent.getParcelableExtra("scripRef");

        String status = DataIO.addCurrentEpubBibleForSearchableFeature();

        if (status.equals("OK")) {
            // Broadcast the successful initialization together with the caller's navigation data
            Intent localIntent = new Intent(Constants.BROADCAST_ACTION)
                    .putExtra(Constants.EXTENDED_DATA_STATUS, "OK");
            localIntent.putExtra("bibleBook", pBibleBook);
            localIntent.putExtra("scripRef", pScriptRef);
            localIntent.putExtra("activityName", returningActivityName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        } else if (!status.equals("NA")) {
            Intent localIntent = new Intent(Constants.BROADCAST_ACTION)
                    .putExtra(Constants.EXTENDED_DATA_STATUS, status);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }
}
