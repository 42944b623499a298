package dranerel.plandroid.plaIO;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import dranerel.plandroid.PlaLogger;

/**
 * Reads the whole file of params[0] as UTF-8 text, publishing the percent read. Subclasses take
 * the text in onPostExecute; a file that cannot be read gives null.
 */
public class ReadFileAsync extends AsyncTask<ReadFileAsyncTaskParams, Integer, String> {
    private static final String TAG = ReadFileAsync.class.getSimpleName();

    @Override
    protected String doInBackground(ReadFileAsyncTaskParams... params) {
        long length = params[0].getFile().length();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (InputStream is = new FileInputStream(params[0].getFile())) {
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
                if (length > 0) {
                    publishProgress((int) (out.size() * 100L / length));
                }
            }
            return out.toString("utf-8");
        } catch (IOException e) {
            PlaLogger.appendLog(TAG, e);
            return null;
        }
    }
}
