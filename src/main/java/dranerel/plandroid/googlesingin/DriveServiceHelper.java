package dranerel.plandroid.googlesingin;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;

import dranerel.plandroid.googlesingin.drive.InputStreamContent;

/**
 * Wraps the Drive v3 REST client for the app's own calls. Each call is run at once, and the Task it
 * returns is already complete: the callers test isSuccessful() straight after the call.
 */
public class DriveServiceHelper {

    /**
     * The metadata fields every lookup asks for.
     */
    private static final String FILE_FIELDS = "id,name,mimeType,modifiedTime,createdTime,size,properties";

    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * Runs the call and gives its result, or its exception, as a completed Task.
     */
    private static <T> Task<T> runNow(Callable<T> call) {
        try {
            return Tasks.forResult(call.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Finds the files, not trashed, that bear this name.
     */
    public Task<FileList> queryFilesByName(String name) {
        return runNow(() -> mDriveService.files().list()
                .setSpaces("drive")
                .setQ("name='" + name.replace("'", "\\'") + "' and trashed=false")
                .setFields("files(" + FILE_FIELDS + ")")
                .execute());
    }

    /**
     * Creates an empty database file "pla_data.db" and gives its id.
     */
    public Task<String> createAppDbFile() {
        return runNow(() -> {
            File metadata = new File()
                    .setParents(Collections.singletonList("root"))
                    .setMimeType("application/octet-stream")
                    .setName("pla_data.db");
            File dbFile = mDriveService.files().create(metadata).execute();
            if (dbFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }
            return dbFile.getId();
        });
    }

    public Task<File> getFileById(String fileId) {
        return runNow(() -> mDriveService.files().get(fileId).setFields(FILE_FIELDS).execute());
    }

    /**
     * Replaces the content of the file with this id by the stream's, names it and tags it with the
     * database version. Gives the file as Drive holds it after the update.
     */
    public Task<File> saveDbFileFromIStream(String fileId, String name, InputStreamContent content, String dbVersion) {
        return runNow(() -> {
            File metadata = new File()
                    .setName(name)
                    .setProperties(Collections.singletonMap("dbVersion", dbVersion));
            return mDriveService.files().update(fileId, metadata, content).setFields(FILE_FIELDS).execute();
        });
    }

    /**
     * Gives the file's name and a stream over its content.
     */
    public Task<Pair<String, InputStream>> readFileContentStream(String fileId) {
        return runNow(() -> {
            File metadata = mDriveService.files().get(fileId).execute();
            InputStream is = mDriveService.files().get(fileId).executeMediaAsInputStream();
            return Pair.create(metadata.getName(), is);
        });
    }

    /**
     * Creates an empty text file "Untitled file" and gives its id.
     */
    public Task<String> createFile() {
        return runNow(() -> {
            File metadata = new File()
                    .setParents(Collections.singletonList("root"))
                    .setMimeType("text/plain")
                    .setName("Untitled file");
            File googleFile = mDriveService.files().create(metadata).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }
            return googleFile.getId();
        });
    }

    /**
     * Gives the file's name and its content as text.
     */
    public Task<Pair<String, String>> readFile(String fileId) {
        return runNow(() -> {
            File metadata = mDriveService.files().get(fileId).execute();
            try (InputStream is = mDriveService.files().get(fileId).executeMediaAsInputStream()) {
                return Pair.create(metadata.getName(), IOUtils.toString(is, "UTF-8"));
            }
        });
    }

    /**
     * Replaces the content of the file with this id by the local file's.
     */
    public Task<Void> saveFile(String path, String fileId, String mimeType) {
        return runNow(() -> {
            java.io.File localFile = new java.io.File(path);
            File metadata = new File().setName(localFile.getName());
            mDriveService.files().update(fileId, metadata, new FileContent(mimeType, localFile)).execute();
            return null;
        });
    }

    /**
     * An intent that lets the user pick a text file through the Storage Access Framework.
     */
    public Intent createFilePickerIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        return intent;
    }

    /**
     * Gives the display name and the text content of the document the picker returned.
     */
    public Task<Pair<String, String>> openFileUsingStorageAccessFramework(ContentResolver contentResolver, Uri uri) {
        return runNow(() -> {
            String name;
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                } else {
                    throw new IOException("Empty cursor returned for file.");
                }
            }
            try (InputStream is = contentResolver.openInputStream(uri)) {
                return Pair.create(name, IOUtils.toString(is, "UTF-8"));
            }
        });
    }
}
