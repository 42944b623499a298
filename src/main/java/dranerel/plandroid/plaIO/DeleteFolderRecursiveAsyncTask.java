package dranerel.plandroid.plaIO;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes each given folder with all its content, off the UI thread.
 */
public class DeleteFolderRecursiveAsyncTask extends AsyncTask<File, Void, Void> {

    @Override
    protected Void doInBackground(File... folders) {
        for (File folder : folders) {
            FileIO.deleteDirectory(folder);
        }
        return null;
    }
}
