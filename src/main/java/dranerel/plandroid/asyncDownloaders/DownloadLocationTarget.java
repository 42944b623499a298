/*
 * Defines string keys for the default app, cache and internal directory download targets, with
 * each key's value equal to its field name.
 */
package dranerel.plandroid.asyncDownloaders;

public abstract class DownloadLocationTarget
{

    public static final String targetDefaultAppDirectory = "targetDefaultAppDirectory";
    public static final String targetDefaultAppCacheDirectory = "targetDefaultAppCacheDirectory";
    public static String targetDefaultAppInternalDirectory = "targetDefaultAppInternalDirectory";

    public DownloadLocationTarget()
    {
    }

}
