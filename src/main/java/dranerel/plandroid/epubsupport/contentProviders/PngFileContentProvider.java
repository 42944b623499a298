/*
 * Serves a single image to the webview: a request whose last path segment is note.png, in any
 * case, gets the asset postit.png. The asset is copied into a temporary file, opened read-only and
 * then deleted while the descriptor stays open. Any other request gets null, and every other
 * provider operation throws or returns nothing.
 */
package dranerel.plandroid.epubsupport.contentProviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import dranerel.plandroid.PlaLogger;

/**
 * This class provides the content from the png files that lies in the assets folder to the android
 * webview
 */
public class PngFileContentProvider extends ContentProvider {

    private static final String TAG = PngFileContentProvider.class.getSimpleName();


    public PngFileContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        // at the given URI, we return ... nothing
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // For "note.png" the parts are "note" and "png".
        String[] fileNameParts = uri.getLastPathSegment().split("\\.");
        String fName = fileNameParts[0];
        String fExt = fileNameParts[1];
        ParcelFileDescriptor pfd = null;

        if (fExt.equalsIgnoreCase("png") && fName.equalsIgnoreCase("note")) {
            InputStream pngInputSteam = null;
            try {
                // The served asset is postit.png whatever the case of the requested name.
                pngInputSteam = getContext().getAssets().open("postit.png");
            } catch (IOException e) {
                PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>",
                        "Exception: " + e.toString());
            }
            // fName and fExt only name the temporary file, here with the prefix note and the
            // suffix png.
            File pngFile = stream2file(pngInputSteam,fName,fExt);
            try {
                pfd = ParcelFileDescriptor.open(pngFile, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>",
                        "Uri was: " + uri.toString());
            }
            // Deletion runs whether or not open succeeded; an open descriptor still reads the
            // content after the name is removed.
            pngFile.delete();
        }

        // Null unless the segment was note.png.
        return (pfd);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then returns the file; failures
     * are logged rather than thrown.
     */
    public File stream2file (InputStream in,String fName,String fExt) {
        FileOutputStream out = null;
        File tempFile = null;
        try {
            try {
                // The suffix png is appended without a dot.
                tempFile = File.createTempFile(fName, fExt);
            } catch (IOException e) {
                PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>",
                        "Exception: " + e.toString());
            }
            if (tempFile != null) {
                // Marks the file for removal at exit, behind the delete in openFile.
                tempFile.deleteOnExit();
            }
            out = new FileOutputStream(tempFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

        } catch (IOException e) {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>",
                    "Exception: " + e.toString());
        } finally {
            if (out != null) {
                try {
                    // A repeat close after the one in the try block has no effect; it closes the
                    // stream only when an exception came first.
                    out.close();
                } catch (IOException ex) {
                    PlaLogger.appendLog(TAG, ex);
                }
            }
        }

        return tempFile;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
}
