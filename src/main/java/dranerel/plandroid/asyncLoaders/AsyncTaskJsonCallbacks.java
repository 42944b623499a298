package dranerel.plandroid.asyncLoaders;

import dranerel.plandroid.jworg.webIO.JwOrgFileInfo;
import dranerel.plandroid.jworg.webIO.JwOrgNewPubItem;

/**
 * Interface through which the fragment can report the task's
 * progress and results back to the main activity.
 */

public interface AsyncTaskJsonCallbacks extends AsyncTaskCallbacks{
    /**
     * Implementers must also provide every AsyncTaskCallbacks method, because this interface
     * extends it.
     */
    void onJsonDataLoaded( JwOrgNewPubItem result);
    void onMultipleJsonDownloadOptionsLoaded( JwOrgFileInfo[] jsonDownloadOptions );
}
