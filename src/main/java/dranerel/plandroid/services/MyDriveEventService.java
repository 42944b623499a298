/*
 * Reacts to Drive change events by starting SyncDriveUserDataIntentService. Every event is logged,
 * but a sync starts only when the event reports changed metadata or content. Extras mark that
 * start as triggered by a Drive event.
 */
package dranerel.plandroid.services;

import android.content.Intent;

import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.DriveEventService;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.asyncLoaders.SyncDriveUserDataIntentService;

/**
 * Listener for changes to files in Google Drive.
 */
public class MyDriveEventService extends DriveEventService {

    /**
     * Sent as the "requestCode" extra of the sync intent.
     */
    public static final int RC_SIGN_IN = 9001;

    @Override
    public void onChange(ChangeEvent event)
    {
        PlaLogger.appendLog(DriveEventService.class.getSimpleName(), "<p class='warningMsg'>", "A change on Drive file event was received");

        // Events that change neither metadata nor content are only logged.
        if (event.hasMetadataChanged() || event.hasContentChanged()) {
            Intent syncIntent = new Intent(this, SyncDriveUserDataIntentService.class);
            syncIntent.putExtra("requestCode", RC_SIGN_IN);
            // Lets the sync service tell a Drive-triggered start from other starts.
            syncIntent.putExtra("wasCalledByDriveEvent",true);

            startService(syncIntent);
            PlaLogger.appendLog(DriveEventService.class.getSimpleName(), "<p class='warningMsg'>", "SyncDriveUserDataIntentService was started by Drive event");
        }

    }


}
