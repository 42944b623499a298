/*
 * Serves read-only file descriptors for files in the cache folder and rejects every other
 * ContentProvider operation. openFile maps a content Uri to a file in that folder by the Uri's
 * last path segment and opens the file read-only. When the file cannot be found, it logs the Uri
 * and gives null.
 */
package dranerel.plandroid.jworg.cache;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.plaIO.FileIO;

/**
 * This class provides the cached publication cover images of the jwOrgCache folder to the
 * publication list webviews: content://dranerel.plandroid.jworg.cache.ImageFileContentProvider/<file name>
 */
public class ImageFileContentProvider extends ContentProvider {

    private static final String TAG = ImageFileContentProvider.class.getSimpleName();

    public ImageFileContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete, insert, query and update all throw UnsupportedOperationException, so reads
        // through openFile are the only access offered.
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any Uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up, and returning true reports the provider as loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        ParcelFileDescriptor pfd = null;
        // Only the last segment is used, so the file is always looked up inside the cache folder.
        File imageFile = new File(FileIO.getDefaultJwOrgCacheDirectory(), uri.getLastPathSegment());
        try {
            // Always read-only, whatever mode the caller passed, so a request with mode "rw" still
            // gets a read-only descriptor.
            pfd = ParcelFileDescriptor.open(imageFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>",
                    "Uri was: " + uri.toString());
        }
        // Null when the open failed, for example when the Uri names a file that is not in the
        // cache folder.
        return (pfd);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
}
