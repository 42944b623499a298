package dranerel.plandroid.asyncDownloaders;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.asyncLoaders.AsyncTaskJsonCallbacks;
import dranerel.plandroid.jworg.webIO.JsonIO;
import dranerel.plandroid.jworg.webIO.JwOrgFileInfo;
import dranerel.plandroid.jworg.webIO.JwOrgNewPubItem;
import dranerel.plandroid.jworg.webIO.JwOrgPubItem;

// A headless Fragment which owns and runs LoadJsonContentAsyncTask instance
public class JsonLoaderFragment extends Fragment {

    private static final String TAG = JsonLoaderFragment.class.getSimpleName();
    /**
     * Set from the Activity on every attach, so the retained instance reports to the Activity
     * created after a configuration change. It is null while detached, and every callback checks
     * for that.
     */
    private AsyncTaskJsonCallbacks mCallbacks;
    /**
     * Chooses how onPostExecute parses the JSON: "lang" takes the language path, anything else is
     * treated as a media format name.
     */
    private String fileType;
    private LoadJsonContentAsyncTask mTask;

    /* Hold a reference to the parent Activity so we can report the
     * task's current progress and results. The Android framework
     * will pass us a reference to the newly created Activity after
     * each configuration change.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (AsyncTaskJsonCallbacks) activity;
    }

    /* This method will only be called once when JsonLoaderFragment
     * is first created.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this Fragment across configuration changes in the host Activity.
        setRetainInstance(true);

        // Obtain URL in order to start loading...
        String url = getArguments().getString("url");
        // Both arguments exist only when the fragment is built through newInstance; otherwise
        // getArguments() returns null.
        fileType = getArguments().getString("fileType");

        // Create and execute the background task.
        mTask = new LoadJsonContentAsyncTask();
        // Retained instance: onCreate, and so this download, runs once even across rotations.
        mTask.execute(url);
    }

    /**
     * onPostExecute handles "lang", "epub", "pdf", "rtf", "brl", "mobi", "mp3" and "aac". Any
     * other value ends with a null URL.
     */
    public static JsonLoaderFragment newInstance(String fileType, String url) {
        JsonLoaderFragment loaderFrag = new JsonLoaderFragment();
        // Create arguments
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("fileType", fileType);
        // Save into fragment
        loaderFrag.setArguments(args);
        // Return fragment to work with
        return loaderFrag;
    }

    /* Set the callback to null so we don't accidentally leak the
     * Activity instance.
     */
    @Override public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Cancel async task
        if (mTask !=null)  {
            mTask.cancel(true);
            // Once cancelled, the task reports through onCancelled and the JSON is never parsed.
            mTask = null;
        }
    }

    private class LoadJsonContentAsyncTask extends DownLoadJsonAsyncTask {

        // We override relevant inner methods (onPreExecute, onProgressUpdate, ...) from parent class
        // to add some custom behavior delegating onto its corresponding mCallBacks methods:
        @Override protected void onPreExecute() {
            super.onPreExecute();
            if (mCallbacks != null) {
                mCallbacks.onPreExecute(JsonLoaderFragment.class.getSimpleName());
            }
        }

        /** From the parent class DownLoadJsonAsyncTask */
        @Override protected void onProgressUpdate(Integer... percent) {
            super.onProgressUpdate(percent);
            if (mCallbacks != null) {
                // Only the first progress value is forwarded, with TAG so the Activity knows the
                // source.
                mCallbacks.onProgressUpdate(TAG, percent[0]);
            }
        }

        @Override protected void onCancelled() {
            super.onCancelled();
            if (mCallbacks != null) {
                mCallbacks.onCancelled(TAG);
            }
        }

        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);
            // Respond if the calling activity exists...
            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "onPostExecute was called");
            // Without an attached Activity the parsed result is discarded, not queued. The log
            // line above still runs.
            if (mCallbacks != null) {
                // Load JSON to populate object:
                if(!"lang".equals(fileType)) {
                    // We load the JwOrgPubItem object from json:
                    JwOrgPubItem jwOrgPubItem = JsonIO.loadObjectFromJsonString(jsonString);
                    // The item, its files and the localized file must all be present before any
                    // format array is read. A missing level reports null, the same as an unknown
                    // format.
                    if ((jwOrgPubItem != null) && (jwOrgPubItem.getFiles() != null)
                            && (jwOrgPubItem.getFiles().getCurrentLocalizedFile() != null)) {
                        PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "JwOrgPubItem was loaded good");
                        // Every format branch follows one rule. Several files hand the choices to
                        // the Activity and then a null URL, meaning no single file was picked.
                        // No files also report a null URL. Otherwise the URL of entry 0 is
                        // returned directly.
                        if ("epub".equals(fileType)) {
                            JwOrgFileInfo[] jwOrgFileInfos = jwOrgPubItem.getFiles().getCurrentLocalizedFile().getEPUB();
                            if (jwOrgFileInfos == null || jwOrgFileInfos.length == 0) {
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else if (jwOrgFileInfos.length > 1) {
                                mCallbacks.onMultipleJsonDownloadOptionsLoaded(jwOrgFileInfos);
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else {
                                // This branch expects exactly one entry.
                                String downloadUrl = jwOrgFileInfos[0].getFile().getUrl();
                                mCallbacks.onLoadPostExecute(TAG, downloadUrl);
                            }
                        } else if ("pdf".equals(fileType)) {
                            JwOrgFileInfo[] jwOrgFileInfos = jwOrgPubItem.getFiles().getCurrentLocalizedFile().getPDF();
                            if (jwOrgFileInfos == null || jwOrgFileInfos.length == 0) {
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else if (jwOrgFileInfos.length > 1) {
                                mCallbacks.onMultipleJsonDownloadOptionsLoaded(jwOrgFileInfos);
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else {
                                String downloadUrl = jwOrgFileInfos[0].getFile().getUrl();
                                mCallbacks.onLoadPostExecute(TAG, downloadUrl);
                            }
                        } else if ("rtf".equals(fileType)) {
                            JwOrgFileInfo[] jwOrgFileInfos = jwOrgPubItem.getFiles().getCurrentLocalizedFile().getRTF();
                            if (jwOrgFileInfos == null || jwOrgFileInfos.length == 0) {
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else if (jwOrgFileInfos.length > 1) {
                                mCallbacks.onMultipleJsonDownloadOptionsLoaded(jwOrgFileInfos);
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else {
                                String downloadUrl = jwOrgFileInfos[0].getFile().getUrl();
                                mCallbacks.onLoadPostExecute(TAG, downloadUrl);
                            }
                        } else if ("brl".equals(fileType)) {
                            JwOrgFileInfo[] jwOrgFileInfos = jwOrgPubItem.getFiles().getCurrentLocalizedFile().getBRL();
                            if (jwOrgFileInfos == null || jwOrgFileInfos.length == 0) {
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else if (jwOrgFileInfos.length > 1) {
                                mCallbacks.onMultipleJsonDownloadOptionsLoaded(jwOrgFileInfos);
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else {
                                String downloadUrl = jwOrgFileInfos[0].getFile().getUrl();
                                mCallbacks.onLoadPostExecute(TAG, downloadUrl);
                            }
                        } else if ("mobi".equals(fileType)) {
                            JwOrgFileInfo[] jwOrgFileInfos = jwOrgPubItem.getFiles().getCurrentLocalizedFile().getMOBI();
                            if (jwOrgFileInfos == null || jwOrgFileInfos.length == 0) {
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else if (jwOrgFileInfos.length > 1) {
                                mCallbacks.onMultipleJsonDownloadOptionsLoaded(jwOrgFileInfos);
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else {
                                String downloadUrl = jwOrgFileInfos[0].getFile().getUrl();
                                mCallbacks.onLoadPostExecute(TAG, downloadUrl);
                            }
                        } else if ("mp3".equals(fileType)) {
                            JwOrgFileInfo[] jwOrgFileInfos = jwOrgPubItem.getFiles().getCurrentLocalizedFile().getMP3();
                            if (jwOrgFileInfos == null || jwOrgFileInfos.length == 0) {
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else if (jwOrgFileInfos.length > 1) {
                                mCallbacks.onMultipleJsonDownloadOptionsLoaded(jwOrgFileInfos);
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else {
                                String downloadUrl = jwOrgFileInfos[0].getFile().getUrl();
                                mCallbacks.onLoadPostExecute(TAG, downloadUrl);
                            }
                        } else if ("aac".equals(fileType)) {
                            JwOrgFileInfo[] jwOrgFileInfos = jwOrgPubItem.getFiles().getCurrentLocalizedFile().getAAC();
                            if (jwOrgFileInfos == null || jwOrgFileInfos.length == 0) {
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else if (jwOrgFileInfos.length > 1) {
                                mCallbacks.onMultipleJsonDownloadOptionsLoaded(jwOrgFileInfos);
                                mCallbacks.onLoadPostExecute(TAG, null);
                            } else {
                                String downloadUrl = jwOrgFileInfos[0].getFile().getUrl();
                                mCallbacks.onLoadPostExecute(TAG, downloadUrl);
                            }
                        } else {
                            // Return null in case of unknown file type
                            mCallbacks.onLoadPostExecute(TAG, null);
                        }
                    } else {
                        // Return null in case of invalid data
                        mCallbacks.onLoadPostExecute(TAG, null);
                    }
                } else {
                    // We load the JwOrgNewPubItem object from json:
                    JwOrgNewPubItem jwOrgNewPubItem = JsonIO.loadNewPubItemFromJsonString(jsonString);
                    // Language data is delivered through onJsonDataLoaded first. The "language_ok"
                    // marker then tells the Activity it succeeded; null means the JSON could not
                    // be loaded.
                    if (jwOrgNewPubItem != null) {
                        // Return JwOrgNewPubItem back to the calling activity
                        mCallbacks.onJsonDataLoaded(jwOrgNewPubItem);
                        // Report on the onPostExecute background action finished...
                        mCallbacks.onLoadPostExecute(TAG, "language_ok");
                    } else {
                        // Return null in case of invalid data
                        mCallbacks.onLoadPostExecute(TAG, null);
                    }
                }
            }
        }

    }

}
