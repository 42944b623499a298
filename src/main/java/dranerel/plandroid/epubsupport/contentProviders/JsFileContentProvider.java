/*
 * Serves a fixed set of script assets to the webview through openFile. The URI's last path segment
 * is split into a name and an extension and checked against a list of script names. A matching
 * asset is copied by stream2file into a temporary file, which is opened read-only and then
 * deleted, and the descriptor is returned. Anything unmatched gives null, and every other provider
 * operation throws or answers nothing.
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
 * This class provides the content from the js files that lies in the assets folder to the android
 * webview
 */
public class JsFileContentProvider extends ContentProvider {

    private static final String TAG = JsFileContentProvider.class.getSimpleName();

    public JsFileContentProvider() {
    }

    /**
     * Deleting, inserting, querying and updating all throw, so content can be reached only through
     * openFile.
     */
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
        // For "rangy-core.js" the parts are "rangy-core" and "js"; a name with more dots, such as
        // "a.min.js", gives the extension "min" and is rejected below.
        String[] fileNameParts = uri.getLastPathSegment().split("\\.");
        String fName = fileNameParts[0];
        String fExt = fileNameParts[1];
        ParcelFileDescriptor pfd = null;

        if (fExt.equalsIgnoreCase("js")) {
            // The check ignores case, but the asset is then opened with the name exactly as
            // written in the URI.
            if (fName.equalsIgnoreCase("pla-epub-support")
                    || fName.equalsIgnoreCase("pla-epub-selection-support")
                    || fName.equalsIgnoreCase("pla-notes-support")
                    || fName.equalsIgnoreCase("pla-notes-edition-support")
                    || fName.equalsIgnoreCase("jquery")
                    || fName.equalsIgnoreCase("rangy-core")
                    || fName.equalsIgnoreCase("rangy-serializer")
                    || fName.equalsIgnoreCase("rangy-classapplier")
                    || fName.equalsIgnoreCase("rangy-textrange")
                    || fName.equalsIgnoreCase("rangy-highlighter")
                    || fName.equalsIgnoreCase("hammer-min")) {
                InputStream jsInputSteam = null;
                try {
                    jsInputSteam = getContext().getAssets().open(fName + ".js");
                } catch (IOException e) {
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>",
                            "Exception: " + e.toString());
                }
                // The asset is copied to a real file because ParcelFileDescriptor.open takes a
                // File, not an asset stream.
                File jsFile = stream2file(jsInputSteam, fName, fExt);
                try {
                    // The requested mode is ignored; the descriptor is always read-only.
                    pfd = ParcelFileDescriptor.open(jsFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    // the open descriptor keeps the content readable after the file is removed
                    jsFile.delete();
                } catch (FileNotFoundException e) {
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>",
                            "Uri was: " + uri.toString());
                }
            }
        }
        // Null for any extension other than js or any name outside the list.
        return (pfd);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /**
     * Copies the stream in 1024-byte chunks into a new temporary file named from fName and fExt,
     * then returns that file; I/O failures are logged, not thrown.
     */
    public File stream2file(InputStream in, String fName, String fExt) {
        FileOutputStream out = null;
        File tempFile = null;
        try {
            try {
                // The suffix is used as given, with no dot added, so "jquery" and "js" give a name
                // of jquery, then digits, then js; the prefix must be at least three characters.
                tempFile = File.createTempFile(fName, fExt);
                if (tempFile != null) {
                    // Marks the file for removal at process exit in case openFile never deletes
                    // it.
                    tempFile.deleteOnExit();
                }
            } catch (IOException e) {
                PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>",
                        "Exception: " + e.toString());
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
                    // Closing again after the close in the try block has no effect; it matters
                    // only when an exception skipped that close.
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
