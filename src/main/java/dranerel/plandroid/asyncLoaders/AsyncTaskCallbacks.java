package dranerel.plandroid.asyncLoaders;

/**
 * Interface through which this plandroid fragment can report
 * the task's progress and results to its 'parent'.
 */

public interface AsyncTaskCallbacks {
    /**
     * fragmentTag names the sender so one host can serve several fragments.
     */
    void onPreExecute(String fragmentTag);
    /**
     * Varargs allow more than one value per update.
     */
    void onProgressUpdate(String fragmentTag, Integer... percent);
    void onCancelled(String fragmentTag);
    void onLoadPostExecute(String fragmentTag, String result);
}
