package dranerel.plandroid.asyncDownloaders;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Exposes the functionality of the {@link DownloadMultipleFiles} as a (headless)
 * Fragment.
 */
public class MultipleFilesDownloaderFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null while no Activity is attached. Every
     * task callback checks it and drops the report in that window.
     */
    private AsyncTaskCallbacks mCallbacks;

    private DownloadMultipleFilesAsyncTask mTask;

    /**
     * Hold a reference to the parent Activity so we can report the task's
     * current progress and results. The Android framework will pass us a
     * reference to the newly created Activity after each configuration change.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host Activity must implement AsyncTaskCallbacks, or this cast throws
        // ClassCastException on attach.
        mCallbacks = (AsyncTaskCallbacks) activity;
    }

    /**
     * This method will only be called once when the retained Fragment is first
     * created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Because the instance is retained, this runs only once, so the download is started only
        // once and survives rotation.
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // Read fragment arguments.
        String[] urlList = getArguments().getStringArray("urlList");
        // getArguments() is null unless the fragment was built with newInstance, which would throw
        // here.
        String targetDirectoryName = getArguments().getString("targetDirectoryName");

        // Create and execute the background task.
        mTask = new DownloadMultipleFilesAsyncTask();

        DownloadMultipleFilesParam dmfParam = new DownloadMultipleFilesParam();
        dmfParam.setTargetDirectory(targetDirectoryName);
        dmfParam.setUrlList(urlList);

        // The task runs on its own and keeps a reference to this fragment, which onDestroy clears.
        mTask.execute(dmfParam);

    }

    /**
     * Set the callback to null so we don't accidentally leak the Activity
     * instance.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Download task whose lifecycle methods forward progress information
     * to the parent Activity through the callbacks.
     */
    private class DownloadMultipleFilesAsyncTask extends DownloadMultipleFiles {
        /**
         * The same fragment simple name goes to every callback so the host can tell which sender
         * is reporting.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mCallbacks != null) {
                mCallbacks.onDownLoadPreExecute(MultipleFilesDownloaderFragment.class.getSimpleName(), "");
            }
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
            super.onProgressUpdate(percent);
            if (mCallbacks != null) {
                // Only the first value is forwarded, so a progress call must pass at least one
                // percentage.
                mCallbacks.onProgressUpdate(MultipleFilesDownloaderFragment.class.getSimpleName(), percent[0]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mCallbacks != null) {
                mCallbacks.onCancelled(MultipleFilesDownloaderFragment.class.getSimpleName());
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // If no Activity is attached when the task ends, the result is lost and is not
            // delivered after a later attach.
            if (mCallbacks != null) {
                DownloadResult downloadResult = new DownloadResult();
                downloadResult.setOutputFilePath(result);
                // Both fields carry the returned path; the host gets no separate status text.
                downloadResult.setMessage(result);
                mCallbacks.onDownLoadPostExecute(MultipleFilesDownloaderFragment.class.getSimpleName(), downloadResult);
            }
        }
    }

    /**
     * Cancel the background task.
     */
    public void cancelCurrentTask() {
        // cancel(true) may interrupt the worker thread. The isCancelled check keeps repeated calls
        // from cancelling twice.
        if (mTask != null && !mTask.isCancelled()) {
            mTask.cancel(true);
        }
    }

    /**
     * The Android system calls this when it's destroying the Fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancel the task when the fragment is destroyed.
        if (mTask != null) {
            // Cancelling and dropping the task keeps it from reporting to a fragment that is gone.
            mTask.cancel(true);
            mTask = null;
        }
    }

    /**
     * Method to create a new instance of the Fragment with its download
     * parameters stored in the arguments Bundle.
     */
    public static MultipleFilesDownloaderFragment newInstance(String[] urlList, String targetDirectoryName) {
        // Create parameters Bundle.
        Bundle args = new Bundle();
        args.putStringArray("urlList", urlList);
        args.putString("targetDirectoryName", targetDirectoryName);

        // Create new Fragment and set its parameters Bundle.
        MultipleFilesDownloaderFragment newFragment = new MultipleFilesDownloaderFragment();
        newFragment.setArguments(args);
        return newFragment;
    }

}
