package dranerel.plandroid.asyncDownloaders;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Calendar;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.DownloadTrace;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileIO;

public abstract class DownloadHelper {
    /**
     * 8 * 1024 = 8192 bytes.
     */
    public static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

    private static DownloadStateReceiver mDownloadStateReceiver;
    /**
     * Null means not registered. instantiateReceiversInstancesForDownloadManager sets these fields
     * and destroyReceiversInstancesForDownloadManager resets them to null, which keeps
     * registration to one instance each.
     */
    private static DownloadManagerNotifClickedReceiver receiverDownloadNotificationClicked;
    private static DownloadManagerCompletedReceiver receiverDownloadComplete;

    /**
     * Passing null as the file name makes the saved name the link's last path segment, stored
     * under the books directory in the app directory; the bi12 and nwt13 starters follow the same
     * pattern with the bibles directory.
     */
    public static void startDownloadSongsBookEpubFileWithDownloadManager(final FragmentActivity activity, int requestCode) {
        String songsBookEpubLink = activity.getString(R.string.snylp_epub_link);
        String targetDirectoryName = activity.getString(R.string.books_directoryname);
        startSilentDownloadingItemWithStatusIntent(activity, songsBookEpubLink, targetDirectoryName, null, requestCode, "targetDefaultAppDirectory");
    }

    public static void startDownloadBi12EpubBibleWithDownloadManager(final FragmentActivity activity, int requestCode) {
        String bi12EpubLink = activity.getString(R.string.bi12_epub_link);
        String targetDirectoryName = activity.getString(R.string.bibles_directoryname);
        startSilentDownloadingItemWithStatusIntent(activity, bi12EpubLink, targetDirectoryName, null, requestCode, "targetDefaultAppDirectory");
    }

    public static void startDownloadNwt13EpubBibleWithDownloadManager(final FragmentActivity activity, int requestCode) {
        String nwt13EpubLink = activity.getString(R.string.nwt13_epub_link);
        String targetDirectoryName = activity.getString(R.string.bibles_directoryname);
        startSilentDownloadingItemWithStatusIntent(activity, nwt13EpubLink, targetDirectoryName, null, requestCode, "targetDefaultAppDirectory");
    }

    public static void startDownloadDailyTextEpubFileWithDownloadManager(final FragmentActivity activity, int requestCode) {
        int currentDailyTextFileId = getCurrentDailyTextFileId();
        String dailyTextEpubLink = activity.getString(currentDailyTextFileId);
        String filename = activity.getString(R.string.dailytext_epub_filename);
        File f = new File(filename);
        // Only the parent directory of the configured file name is used; the saved name still
        // comes from the link's last path segment because null is passed.
        startSilentDownloadingItemWithStatusIntent(activity, dailyTextEpubLink, f.getParent(), null, requestCode, "targetDefaultAppDirectory");
    }

    /**
     * Up to 2014 this returns dt14_epub_link. For later years it adds the year difference to its
     * id. For example, in 2016 deltaYears = 2, so the result is dt14_epub_link + 2, dt16_epub_link.
     */
    public static int getCurrentDailyTextFileId() {
        int res = R.string.dt14_epub_link;
        int CURRENT_YEAR = Calendar.getInstance().get(Calendar.YEAR);
        int deltaYears = CURRENT_YEAR - 2014;
        if (deltaYears > 0) {
            res = R.string.dt14_epub_link + deltaYears;
        }

        return res;
    }

    public static void startDownloadInsightPlaiFileWithDownloadManager(final FragmentActivity activity, int requestCode) {
        String insightPlaiLink = activity.getString(R.string.it_plai_link);
        String targetDirectoryName = activity.getString(R.string.insight_directoryname);
        String targetFilename = activity.getString(R.string.insight_filename);
        // getName drops any directory part of the configured insight filename, so unlike the other
        // starters the saved file is named by this setting and not by the URL.
        File downloadFile = new File(targetFilename);
        startSilentDownloadingItemWithStatusIntent(activity, insightPlaiLink, targetDirectoryName, downloadFile.getName(), requestCode, "targetDefaultAppDirectory");
    }

    public static void startDownloadInsightJworgContent(AppCompatActivity activity, String dataDirectory) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // The tag lookup stops a second fragment from being added while one exists, and
        // cancelDownloadingInsightJworgContent finds it by the same tag.
        JworgInsightDownloaderFragment jworg_fragment = (JworgInsightDownloaderFragment) fm.findFragmentByTag("JworgInsightDownloaderFragmentTag");
        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (jworg_fragment == null) {
            String baseUrl = activity.getString(R.string.jworg_wol_insight_url);
            jworg_fragment = JworgInsightDownloaderFragment.newInstance(baseUrl, dataDirectory);
            FragmentTransaction fragTransaction = fm.beginTransaction();
            // Added with a tag and no container id, so it is attached without any view in the
            // layout.
            fragTransaction.add(jworg_fragment, "JworgInsightDownloaderFragmentTag");
            fragTransaction.commit();
        }
    }

    public static void cancelDownloadingInsightJworgContent(AppCompatActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        JworgInsightDownloaderFragment jworg_fragment = (JworgInsightDownloaderFragment) fm.findFragmentByTag("JworgInsightDownloaderFragmentTag");
        // If the Fragment is non-null, then cancel this fragment
        if (jworg_fragment != null) {
            // The running task is cancelled before removal, and commitAllowingStateLoss lets the
            // removal go through even after the activity has saved its state.
            jworg_fragment.cancelCurrentTask();
            FragmentTransaction fragTransaction = fm.beginTransaction();
            fragTransaction.remove(jworg_fragment).commitAllowingStateLoss();
        }
    }

    public static void startDownloadingVideoWithManager(final Context ctx, String downloadUrl, String target_filename) {
        Uri fileUri = Uri.parse(downloadUrl);
        // The video goes to the public Movies directory under target_filename. The trace records
        // that same path with the enqueue id. If the directory cannot be resolved the trace is
        // skipped, but the download is still enqueued.
        long dm_id = DownloadHelper.startDownloadingManagerForVideoItem(ctx, fileUri, target_filename);
        // The trace names the public Movies folder that the request writes to.
        File appExternalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (appExternalDir != null) {
            File targetFile = new File(appExternalDir, target_filename);
            DownloadTrace newDownloadTrace = new DownloadTrace(dm_id, targetFile.getPath(), fileUri.toString());
            DataIO.addDownloadTrace(newDownloadTrace);
        }
    }

    public static void startDownloadingItemWithManager(final FragmentActivity activity, String downloadUrl, String directoryName, String locationType) {
        final Uri fileUri = Uri.parse(downloadUrl);
        // The saved name is the URL's last path segment, e.g. a path ending in /files/book.epub
        // gives book.epub.
        File downloadFile = new File(fileUri.getPath());
        String targetFileName = downloadFile.getName();
        final CalculateLocalTargetUriResult result = calculateLocalTargetUri(directoryName, targetFileName, locationType);

        if (!result.isDocumentExist()) {
            if(result.getTargetDocUri() == null) {
                long manager_id = startDownloadingManagerForItem(activity, result.getDefaultFileUri(), fileUri);
                DownloadTrace newDownloadTrace = new DownloadTrace(manager_id, result.getDefaultFileUri().toString(), fileUri.toString());
                DataIO.addDownloadTrace(newDownloadTrace);
            } else {
                startSilentDownloadItemService(activity, downloadUrl, result.getDefaultFileUri(), result.getTargetDocUri(), result.getDefaultFileUri().hashCode());
            }
        } else {
            // Use the Builder class for convenient dialog construction
            int dialogTheme = PlandroidApp.getThemedResId(activity.getTheme(), R.attr.DefaultDialogTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialogTheme);
            builder.setTitle(activity.getString(R.string.fileexist_Title));
            builder.setMessage(activity.getString(R.string.fileexist_message).replace("{0}", targetFileName));
            builder.setIcon(R.drawable.ic_launcher_plandroid);
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(result.getTargetDocUri() == null) {
                        // Same choice as above, made only after the user confirms the overwrite.
                        long manager_id = startDownloadingManagerForItem(activity, result.getDefaultFileUri(), fileUri);
                        DownloadTrace newDownloadTrace = new DownloadTrace(manager_id, result.getDefaultFileUri().toString(), fileUri.toString());
                        DataIO.addDownloadTrace(newDownloadTrace);
                    } else {
                        startSilentDownloadItemService(activity, downloadUrl, result.getDefaultFileUri(), result.getTargetDocUri(), result.getDefaultFileUri().hashCode());
                    }
                }
            });
            builder.setNegativeButton(activity.getString(R.string.update_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    dialog.cancel();
                }
            });

            // Create the AlertDialog object and show it
            builder.create().show();
        }
    }

    public static CalculateLocalTargetUriResult calculateLocalTargetUri(String directoryName, String targetFileName, String locationType) {
        CalculateLocalTargetUriResult res = new CalculateLocalTargetUriResult();
        File localFile = new File(directoryName, targetFileName);
        File localDirectory;
        File targetFile;
        if(locationType.equals("targetDefaultAppDirectory")){
            localDirectory = FileIO.getMyAppDirectory();
            targetFile = new File(localDirectory, localFile.getPath());
            res.setDefaultFileUri(Uri.parse("file://" + targetFile.getPath()));
        } else {
            localDirectory = FileIO.getDefaultCacheDirectory();
            targetFile = new File(localDirectory, localFile.getPath());
            res.setDefaultFileUri(Uri.parse("file://" + targetFile.getPath()));
        }

        res.setDocumentExist(targetFile.exists());

        // Only the last name component is matched, e.g. "media/books" looks up "books".
        String parentFolderName = new File(directoryName).getName();
        DocumentFile folder = DocumentFileIO.getExternalPlaSubDirectory(parentFolderName);
        if(folder != null) {
            DocumentFile targetDocument = folder.findFile(targetFileName);
            if (targetDocument == null) {
                //prepare to use DocumentFile.
                String targetTypeMime = "application/octet-stream";
                // A MIME type is picked only for names with exactly one dot. "a.epub" gives
                // application/epub+zip, while "a.b.epub" or an unlisted extension stays
                // application/octet-stream.
                String[] parts = targetFileName.split("[.]"); // escape .
                if (parts.length==2 ){
                    String extension = parts[1];
                    switch (extension) {
                        case "mp3" :  targetTypeMime = "audio/mpeg";
                            break;
                        case "pdf" :  targetTypeMime = "application/pdf";
                            break;
                        case "epub" :  targetTypeMime = "application/epub+zip";
                            break;
                        case "plai" :  targetTypeMime = "text/plai";
                            break;
                        case "plar" :  targetTypeMime = "text/plar";
                            break;
                        case "plad" :  targetTypeMime = "text/plad";
                            break;
                        case "plab" :  targetTypeMime = "text/plab";
                            break;
                        case "plax" :  targetTypeMime = "text/plax";
                            break;
                    }
                }
                // The document is created before any download starts, so a later call for the same
                // name finds it and reports it as existing.
                DocumentFile file = folder.createFile(targetTypeMime, targetFileName);
                // If createFile returns null, targetDocUri stays null and documentExist keeps the
                // plain file result.
                if(file != null){
                    res.setTargetDocUri(file.getUri());
                    res.setDocumentExist(false);
                }
            } else {
                res.setDocumentExist(true);
                res.setTargetDocUri(targetDocument.getUri());
            }
        }

        return res;
    }

    public static long startDownloadingManagerForItem(FragmentActivity activity, Uri destinationFileUri, Uri fileUri) {
        // Registers the receivers before enqueueing; repeated calls reuse the ones already
        // registered.
        instantiateReceiversInstancesForDownloadManager();

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(fileUri);

        request.setDestinationUri(destinationFileUri);
        request.setTitle(PlandroidApp.getContext().getString(R.string.downloading_msg));
        request.setDescription(fileUri.toString());
        // VISIBILITY_VISIBLE shows the notification only while the download is running.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        // The returned id identifies this download in the DownloadManager and in the stored trace.
        return dm.enqueue(request);
    }

    public static long startDownloadingManagerForVideoItem(Context ctx, Uri fileUri, String target_filename) {
        instantiateReceiversInstancesForDownloadManager();

        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(fileUri);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, target_filename);
        request.setTitle(PlandroidApp.getContext().getString(R.string.downloading_msg));
        // The description is the URL's last path segment, e.g. clip.mp4.
        request.setDescription(fileUri.getLastPathSegment().toString());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        return dm.enqueue(request);
    }

    public static void cancelDownloadManagerForItem(FragmentActivity activity, long refid) {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // remove stops the download if it is running and deletes any partial or complete file;
        // refid is an id returned by enqueue.
        dm.remove(refid);
    }

    /**
     * Uses the same existence check as startDownloadingItemWithManager, but always downloads
     * through the service and forwards the caller's requestCode. A null targetFileName falls back
     * to the URL's last path segment. Any exception, including one from a null locationType, is
     * only logged under the activity's class name.
     */
    public static void startSilentDownloadingItemWithStatusIntent(final FragmentActivity activity, String downloadUrl , String directoryName, String targetFileName, final int requestCode, final String locationType) {
        /// Get destinationUri
        try {
            final Uri fileUri = Uri.parse(downloadUrl);
            File downloadFile = new File(fileUri.getPath());
            if(targetFileName==null) {
                targetFileName = downloadFile.getName();
            }

            final CalculateLocalTargetUriResult result = calculateLocalTargetUri(directoryName, targetFileName, locationType);

            if (!result.isDocumentExist()) {
                startSilentDownloadItemService(activity, downloadUrl, result.getDefaultFileUri(), result.getTargetDocUri(), requestCode);
            } else {
                // Use the Builder class for convenient dialog construction
                int dialogTheme = PlandroidApp.getThemedResId(activity.getTheme(), R.attr.DefaultDialogTheme);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialogTheme);
                builder.setTitle(activity.getString(R.string.fileexist_Title));
                builder.setMessage(activity.getString(R.string.fileexist_message).replace("{0}", targetFileName));
                builder.setIcon(R.drawable.ic_launcher_plandroid);
                builder.setCancelable(false);
                builder.setPositiveButton(activity.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startSilentDownloadItemService(activity, downloadUrl, result.getDefaultFileUri(), result.getTargetDocUri(), requestCode);
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.update_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.cancel();
                    }
                });

                // Create the AlertDialog object and show it
                builder.create().show();
            }
        } catch (Exception e) {
            PlaLogger.appendLog(activity.getLocalClassName(), "<p class='exceptionMsg'>", e.toString());
        }
    }

    private static void startSilentDownloadItemService(FragmentActivity activity, String downloadUrl, Uri outputFileUri, Uri outputDocUri, int requestCode) {
        // The Uri values travel as Parcelable extras. outputDocUri is null when no document folder
        // was found or the document could not be created.
        Intent i = new Intent(activity, DownloadIntentService.class);
        i.putExtra("targetUrl", downloadUrl);
        i.putExtra("outputFileUri", outputFileUri);
        i.putExtra("outputDocUri", outputDocUri);
        i.putExtra("requestCode", requestCode);
        activity.startService(i);
    }

    public static void startDownloadingAllItems(AppCompatActivity activity, String[] filesToDownload, String destinationPath) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Uses the same single-instance tag check as the insight fragment.
        MultipleFilesDownloaderFragment multiploe_frag = (MultipleFilesDownloaderFragment) fm.findFragmentByTag("MultipleFilesDownloaderFragmentTag");
        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (multiploe_frag == null) {
            multiploe_frag = MultipleFilesDownloaderFragment.newInstance(filesToDownload, destinationPath);
            FragmentTransaction fragTransaction = fm.beginTransaction();
            fragTransaction.add(multiploe_frag, "MultipleFilesDownloaderFragmentTag");
            fragTransaction.commit();
        }
    }

    public static void removeAllFilesDownloaderFragment(AppCompatActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        MultipleFilesDownloaderFragment multiple_frag = (MultipleFilesDownloaderFragment) fm.findFragmentByTag("MultipleFilesDownloaderFragmentTag");
        // If the Fragment is non-null, then remove this fragment
        if (multiple_frag != null) {
            FragmentTransaction fragTransaction = fm.beginTransaction();
            // commitAllowingStateLoss lets the removal go through after the activity state has
            // been saved.
            fragTransaction.remove(multiple_frag).commitAllowingStateLoss();
        }
    }

    public static void cancelDownloadingAll(AppCompatActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        MultipleFilesDownloaderFragment multiple_frag = (MultipleFilesDownloaderFragment) fm.findFragmentByTag("MultipleFilesDownloaderFragmentTag");
        // If the Fragment is non-null, then cancel this fragment
        if (multiple_frag != null) {
            multiple_frag.cancelCurrentTask();
        }

        // Delete Fragment
        removeAllFilesDownloaderFragment(activity);
    }

    /**
     * Each receiver is created and registered with LocalBroadcastManager only while its field is
     * null, so repeated calls leave one registration each.
     */
    public static void instantiateReceiversInstancesForDownloadManager() {
        // Setup Manager notification clicked Receiver
        IntentFilter intentFilterNotifClicked = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // The filters are built on every call but used only when a receiver is created.
        intentFilterNotifClicked.addCategory(Intent.CATEGORY_DEFAULT);
        if (receiverDownloadNotificationClicked == null) {
            receiverDownloadNotificationClicked = new DownloadManagerNotifClickedReceiver();
            LocalBroadcastManager.getInstance(PlandroidApp.getContext()).registerReceiver(receiverDownloadNotificationClicked, intentFilterNotifClicked);
        }

        // Setup Download completed Receiver
        IntentFilter intentFilterDownloadCompleted = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilterDownloadCompleted.addCategory(Intent.CATEGORY_DEFAULT);
        if (receiverDownloadComplete == null) {
            receiverDownloadComplete = new DownloadManagerCompletedReceiver();
            LocalBroadcastManager.getInstance(PlandroidApp.getContext()).registerReceiver(receiverDownloadComplete, intentFilterDownloadCompleted);
        }
    }

    /**
     * Unregisters each receiver and clears its field so the next instantiate call registers new
     * ones; a receiver that is already null only logs a warning.
     */
    public static void destroyReceiversInstancesForDownloadManager() {
        if (receiverDownloadComplete != null) {
            LocalBroadcastManager.getInstance(PlandroidApp.getContext()).unregisterReceiver(receiverDownloadComplete);
            receiverDownloadComplete = null;
        } else {
            PlaLogger.appendLog(DownloadHelper.class.getSimpleName(), "<p class='warningMsg'>", "receiverDownloadComplete was null");
        }

        if (receiverDownloadNotificationClicked != null) {
            LocalBroadcastManager.getInstance(PlandroidApp.getContext()).unregisterReceiver(receiverDownloadNotificationClicked);
            receiverDownloadNotificationClicked = null;
        } else {
            PlaLogger.appendLog(DownloadHelper.class.getSimpleName(), "<p class='warningMsg'>", "receiverDownloadNotificationClicked was null");
        }
    }

}
