/*
 * Checks what the app does when the system's DownloadManager reports a finished download, using
 * Robolectric's DownloadManager and notification shadows. The first test queues a PDF through the
 * feeds screen, writes the file itself, marks the request successful, broadcasts
 * ACTION_DOWNLOAD_COMPLETE and idles the main looper so the receiver runs. It then follows the
 * notification's tap intent into the home and expects a PDF view intent. The second test queues
 * requests directly, so the app has no record of them, and checks the failure notice and the
 * toast-only path. A server is started before each test and stopped after it.
 */
package dranerel.plandroid.asyncDownloaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;


import java.io.File;
import java.io.FileWriter;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.R;
import dranerel.plandroid.features.rssReader.activities.RssReaderActivity;
import dranerel.plandroid.online.DownloadStatusShadow;
import dranerel.plandroid.online.OnlineTestHelper;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.standin.StandInWebServer;

/**
 * Every test here runs with DownloadStatusShadow in place and with resources resolved for the
 * mcc999 qualifier.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999", shadows = DownloadStatusShadow.class)
public class DownloadCompletedTest {

    private StandInWebServer server;

    @Before
    public void startSites() throws Exception {
        // A new instance is started for each test and stopped in stopSites, so each test starts
        // against its own running server.
        server = StandInWebServer.startForTests();
    }

    @After
    public void stopSites() {
        server.stop();
    }

    /**
     * When the system reports a finished download, the completion receiver shows a
     * notification whose tap opens the file through the home.
     */
    @Test
    public void completedDownloadNotificationOpensTheFile() throws Exception {
        RssReaderActivity feeds = OnlineTestHelper.openFeeds();
        GridView issues = feeds.findViewById(R.id.magazinesGridView);
        View january = issues.getAdapter().getView(0, null, issues);
        // Building the first issue's row and clicking its PDF button queues the download request
        // that is checked below.
        january.findViewById(R.id.ButtonPdf).performClick();

        // The system's DownloadManager writes the file, then reports it.
        DownloadManager dm = (DownloadManager) feeds.getSystemService(Context.DOWNLOAD_SERVICE);
        // The test takes count - 1 as the id of the request the click just queued; after a single
        // request that id is 0.
        long id = shadowOf(dm).getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        File pdf = new File(request.getDestination().getPath());
        assertEquals(new File(FileIO.getMyAppDirectory(), feeds.getString(R.string.w_directoryname) + "/w_E_20240101.pdf"), pdf);
        // Nothing is transferred under the shadow, so the file is written here, giving the
        // destination a real file before completion is reported.
        pdf.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(pdf)) {
            out.write("%PDF-1.4 stand-in");
        }
        // The status is set before the broadcast because the receiver acts on the request's
        // outcome. Idling afterwards runs that receiver before the notification is looked up.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        feeds.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(feeds.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) feeds.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the download id, cast to int.
        Notification done = shadowOf(nm).getNotification((int) id);
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(PLAndroidActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("file://" + pdf.getPath(), tap.getDataString());

        // A PDF viewer is installed; the home hands it the downloaded file.
        ShadowPackageManager pm = shadowOf(feeds.getPackageManager());
        // Registers an activity whose filter matches ACTION_VIEW for application/pdf with
        // CATEGORY_DEFAULT, so the home's view intent has an activity to resolve to.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addDataType("application/pdf");
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(viewer, pdfs);
        PLAndroidActivity home = OnlineTestHelper.launch(PLAndroidActivity.class, tap);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getDataString(), view.getDataString().endsWith("/w_E_20240101.pdf"));
        // No notification remains once the home has handled the tap.
        assertEquals(0, shadowOf(nm).size());
    }

    /**
     * Queues a request straight on DownloadManager, bypassing the app, and gives it the wanted
     * status. It then broadcasts completion to this package and idles, so the receiver has run
     * before the id is returned for lookups.
     */
    private static long finishedDownload(Context context, int status) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://127.0.0.1:8917/files/tb_E.epub")));
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(status);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(context.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** A failed download gets a failure notice; a finished one the app did not start only a toast. */
    @Test
    public void failedAndUntracedDownloadsAreOnlyReported() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        long failed = finishedDownload(app, DownloadManager.STATUS_FAILED);
        Notification notice = shadowOf(nm).getNotification((int) failed);
        assertEquals(app.getString(R.string.download_failed), shadowOf(notice).getContentTitle().toString());
        // A failure notice carries no content intent, so tapping it opens nothing.
        assertEquals(null, notice.contentIntent);

        // This request was not started by the app, so even on success it gets only the
        // download_complete toast and no notification under its id.
        long untraced = finishedDownload(app, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(app.getString(R.string.download_complete), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(nm).getNotification((int) untraced));
    }
}
