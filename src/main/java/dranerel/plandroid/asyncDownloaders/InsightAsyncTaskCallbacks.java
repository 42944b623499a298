/*
 * Defines the callbacks that JworgInsightDownloaderFragment uses to forward each stage of the
 * insight download to its host Activity.
 */
package dranerel.plandroid.asyncDownloaders;

import java.util.ArrayList;

import dranerel.plandroid.features.insight.JworgInsightLetter;

public interface InsightAsyncTaskCallbacks {

    void onInsightDownLoadPreExecute();
    void onInsightDownLoadProgressUpdate(DownloadJworgInsightProgress... progress);
    void onInsightDownLoadCancelled();
    /**
     * Receives a null letter list and a fixed error text when the task returns no result.
     */
    void onInsightDownLoadPostExecute(ArrayList<JworgInsightLetter> finalInsightDataArray,
                                      String fileName, String errorMessage);
}
