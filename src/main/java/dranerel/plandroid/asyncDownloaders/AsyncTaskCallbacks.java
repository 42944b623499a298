/*
 * Callbacks that a download task reports to, each call identified by the caller's tag string.
 */
package dranerel.plandroid.asyncDownloaders;

public interface AsyncTaskCallbacks {
    void onDownLoadPreExecute(String tag, String s);
    void onProgressUpdate(String tag, Integer... progress);
    void onCancelled(String tag);
    void onDownLoadPostExecute(String tag, DownloadResult res);
}
