package dranerel.plandroid.asyncDownloaders;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A headless Fragment which owns and runs the insight download task and
 * reports its progress and results to the host Activity.
 */
public class JworgInsightDownloaderFragment extends Fragment {

    /**
     * Set from the Activity on every attach so the retained instance follows configuration
     * changes; null while detached.
     */
    private InsightAsyncTaskCallbacks mCallbacks;
    /**
     * Kept so onPostExecute can pass it back and the Activity knows which file the result belongs
     * to.
     */
    private String outputFileName;
    private DownloadWolInsightContentsAsyncTask mTask;

    /* Hold a reference to the parent Activity so we can report the
     * task's current progress and results. The Android framework
     * will pass us a reference to the newly created Activity after
     * each configuration change.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (InsightAsyncTaskCallbacks) activity;
    }

    /* This method will only be called once when JworgInsightDownloaderFragment
     * is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this Fragment across configuration changes in the host Activity.
        setRetainInstance(true);

        // Obtain URL in order to start loading...
        String wolInsightUrl = getArguments().getString("insightWolUrl");
        outputFileName = getArguments().getString("outputFileName");

        // Create and execute the background task.
        mTask = new DownloadWolInsightContentsAsyncTask();
        // Order matters here: URL, output file name, then the fixed directory token.
        mTask.execute(wolInsightUrl, outputFileName, "targetDefaultAppDirectory");
    }

    public static JworgInsightDownloaderFragment newInstance(String insightTopicUrl, String outputFileName) {

        JworgInsightDownloaderFragment retrieveInsightBibFrag  = new JworgInsightDownloaderFragment();
        // Create arguments
        Bundle args = new Bundle();
        args.putString("insightWolUrl", insightTopicUrl);
        args.putString("outputFileName", outputFileName);
        // Save into fragment
        retrieveInsightBibFrag.setArguments(args);
        // Return fragment to work with
        return retrieveInsightBibFrag;
    }

    /* Set the callback to null so we don't accidentally leak the
     * Activity instance.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    public void cancelCurrentTask() {

        // Unlike onDestroy this keeps mTask, so repeated calls do nothing more. The isCancelled
        // check skips a second cancel.
        if (mTask != null && !mTask.isCancelled()) {
            mTask.cancel(true);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancel async task
        if (mTask !=null)  {
            mTask.cancel(true);
            mTask = null;
        }
    }

    private class DownloadWolInsightContentsAsyncTask extends DownloadJwOrgInsightAsyncTask {

        // We override relevant inner methods (onPreExecute, onProgressUpdate, ...) from parent class
        // to add some custom behavior delegating onto its corresponding mCallBacks methods:
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mCallbacks != null) {
                mCallbacks.onInsightDownLoadPreExecute();
            }
        }

        @Override
        protected void onProgressUpdate(DownloadJworgInsightProgress... progress) {
            super.onProgressUpdate(progress);
            if (mCallbacks != null) {
                // The whole progress array is forwarded, not just its first element.
                mCallbacks.onInsightDownLoadProgressUpdate(progress);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mCallbacks != null) {
                mCallbacks.onInsightDownLoadCancelled();
            }
        }

        @Override
        protected void onPostExecute(JwOrgInsightAsyncTaskResult insightPubsContent) {
            super.onPostExecute(insightPubsContent);
            if (mCallbacks != null) {
                // A null result still produces a post-execute call with null letters and a fixed
                // error text. The attached Activity therefore gets a final event either way.
                if (insightPubsContent != null) {
                    mCallbacks.onInsightDownLoadPostExecute(insightPubsContent.getListOfLetters(),
                                                        outputFileName, insightPubsContent.getErrorMessage());
                } else {
                    mCallbacks.onInsightDownLoadPostExecute(null, outputFileName, "KO. Unknow error.");
                }
            }
        }

    }
}
