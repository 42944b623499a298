package dranerel.plandroid.asyncDownloaders;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

// A headless Fragment which owns and runs LoadHtmlContentAsyncTask instance
public class HtmlLoaderFragment extends Fragment {

    /* The callback interface through which the fragment will report the
     * task's progress and results back to the parent fragment.
     */
    public interface TaskCallbacks {
        void onPreExecute(String TAG);
        void onProgressUpdate(Integer... percent);
        void onCancelled();
        void onPostExecute(JwOrgHtmlAsyncTaskResult pubsList);
    }

    /**
     * Only setParentFragment sets this. onDetach clears it and nothing restores it on reattach, so
     * events are dropped until the parent registers again.
     */
    private TaskCallbacks mCallbacks;
    private LoadHtmlContentAsyncTask mTask;

    /* This method will only be called once when HtmlLoaderFragment
     * is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this Fragment across configuration changes in the host Activity.
        setRetainInstance(true);

        // Obtain URL in order to start loading...
        String url = getArguments().getString("url");

        // Create and execute the background task.
        mTask = new LoadHtmlContentAsyncTask();
        // execute() runs onPreExecute right away on this thread, so the parent must already be
        // registered or that event is lost. Because the instance is retained, this runs once, not
        // on every rotation.
        mTask.execute(url);
    }

    public static HtmlLoaderFragment newInstance(String url) {
        HtmlLoaderFragment loaderFrag = new HtmlLoaderFragment();
        // Create arguments
        Bundle args = new Bundle();
        args.putString("url", url);
        // Save into fragment
        loaderFrag.setArguments(args);
        // Return fragment to work with
        return loaderFrag;
    }

    public void setParentFragment(Fragment fragment) {
        // Throws ClassCastException unless the given fragment implements TaskCallbacks.
        mCallbacks = (TaskCallbacks) fragment;
    }

    /* Set the callback to null so we don't accidentally leak the
     * parent instance.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancel async task
        if (mTask !=null)  {
            // cancel(true) may interrupt the worker. After this the task reports through
            // onCancelled, not onPostExecute.
            mTask.cancel(true);
            mTask = null;
        }
    }

    private class LoadHtmlContentAsyncTask extends LoadJwOrgHtmlAsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mCallbacks != null) {
                mCallbacks.onPreExecute(HtmlLoaderFragment.class.getSimpleName());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
            super.onProgressUpdate(percent);
            if (mCallbacks != null) {
                // Only the first progress value is forwarded, so the task must publish at least
                // one.
                mCallbacks.onProgressUpdate(percent[0]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mCallbacks != null) {
                mCallbacks.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(JwOrgHtmlAsyncTaskResult htmlPubsContent) {
            super.onPostExecute(htmlPubsContent);
            if (mCallbacks != null) {
                mCallbacks.onPostExecute(htmlPubsContent);
            }
        }

    }

}
