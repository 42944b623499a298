package dranerel.plandroid.online;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's DownloadManager, whose query cursor also answers getLong for the status column, as
 * the device's does (Robolectric's own cursor gives 0 there, and the completion receiver reads
 * the status with getLong).
 */
@Implements(DownloadManager.class)
public class DownloadStatusShadow extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Cursor requests = super.query(query);
        MatrixCursor result = new MatrixCursor(new String[]{
                DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON});
        while (requests.moveToNext()) {
            result.addRow(new Object[]{
                    requests.getLong(requests.getColumnIndex(DownloadManager.COLUMN_ID)),
                    requests.getInt(requests.getColumnIndex(DownloadManager.COLUMN_STATUS)), 0});
        }
        requests.close();
        return result;
    }
}
