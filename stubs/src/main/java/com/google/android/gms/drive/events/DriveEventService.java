// Stand-in for DriveEventService of the old Google Drive Android API (com.google.android.gms.drive.events),
// which no registry serves: a plain Service whose onChange the Drive client would call. Drive's servers
// are not rebuilt here, so nothing sends it events.
package com.google.android.gms.drive.events;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DriveEventService extends Service {

    public void onChange(ChangeEvent event) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
