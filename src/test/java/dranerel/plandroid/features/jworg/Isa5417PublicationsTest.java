package dranerel.plandroid.features.jworg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import dranerel.plandroid.R;
import dranerel.plandroid.features.jworg.activities.Isa5417ContentListerActivity;
import dranerel.plandroid.features.jworg.activities.Isa5417PublicationsListerActivity;
import dranerel.plandroid.online.OnlineTestHelper;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.standin.StandInWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999-ru")
public class Isa5417PublicationsTest {

    /**
     * One server per test, so every list and file url in the assertions resolves to it.
     */
    private StandInWebServer server;

    @Before
    public void startSites() throws Exception {
        server = StandInWebServer.startForTests();
    }

    @After
    public void stopSites() {
        // JUnit runs this after each test, including a failed one, so the port is free again for
        // the next test.
        server.stop();
    }

    /** With a Russian UI the alternate site's list is parsed into rows and a link downloads. */
    @Test
    public void russianUiListsAlternateSiteBooksAndDownloadsAudio() {
        Intent menuIntent = OnlineTestHelper.tapHomeFeature(OnlineTestHelper.startHome(), "isa5417");
        Isa5417ContentListerActivity menu = OnlineTestHelper.launch(Isa5417ContentListerActivity.class, menuIntent);
        Intent books = OnlineTestHelper.tapRow(menu, menu.findViewById(R.id.BooksListView), 3);
        Isa5417PublicationsListerActivity activity = OnlineTestHelper.launch(Isa5417PublicationsListerActivity.class, books);
        // The list is fetched in the background, so this polls until it exists, has an adapter and
        // holds exactly two rows.
        OnlineTestHelper.waitFor(() -> {
            ListView list = activity.findViewById(R.id.pubIssuesListView);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
        });
        ListView list = activity.findViewById(R.id.pubIssuesListView);
        // The first row's title as the server's list gives it.
        assertEquals("Книга 1", ((Isa5417Publication) list.getAdapter().getItem(0)).get_title());
        View first = list.getAdapter().getView(0, null, list);
        // The first book offers EPUB and PDF, and the second one offers RTF.
        assertTrue(first.findViewById(R.id.ButtonEpub).isEnabled());
        assertTrue(first.findViewById(R.id.ButtonPdf).isEnabled());
        View second = list.getAdapter().getView(1, null, list);
        assertTrue(second.findViewById(R.id.ButtonRtf).isEnabled());

        // The MP3 button queues its request directly, with no dialog to answer.
        first.findViewById(R.id.ButtonMp3).performClick();
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The last queued request is the one this click made.
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(dm.getRequestCount() - 1));
        assertEquals("http://127.0.0.1:8917/files/alt_b1_01.mp3", request.getUri().toString());
        // The destination is compared as a file URI under the music downloads folder of the app
        // directory.
        File target = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.music_downloads_directoryname) + "/alt_b1_01.mp3");
        assertEquals(Uri.fromFile(target).toString(), request.getDestination().toString());
    }

    /** A book's pdf with several links: the folder is chosen once, then the chosen link downloads into it. */
    @Test
    public void bookPdfWithSeveralLinksAsksTheFolderOnce() {
        Intent menuIntent = OnlineTestHelper.tapHomeFeature(OnlineTestHelper.startHome(), "isa5417");
        Isa5417ContentListerActivity menu = OnlineTestHelper.launch(Isa5417ContentListerActivity.class, menuIntent);
        Intent books = OnlineTestHelper.tapRow(menu, menu.findViewById(R.id.BooksListView), 3);
        Isa5417PublicationsListerActivity activity = OnlineTestHelper.launch(Isa5417PublicationsListerActivity.class, books);
        OnlineTestHelper.waitFor(() -> {
            ListView list = activity.findViewById(R.id.pubIssuesListView);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
        });
        ListView list = activity.findViewById(R.id.pubIssuesListView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ButtonPdf).performClick();
        // The PDF button opens a list dialog. Row 0 of the first dialog sets the folder, and row 1
        // of the next dialog picks the second link.
        OnlineTestHelper.tapRow(activity, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
        OnlineTestHelper.tapRow(activity, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);

        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request shows that the folder was asked once and only the chosen link was
        // queued.
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        assertEquals("http://127.0.0.1:8917/files/alt_b1_a5.pdf", request.getUri().toString());
        // The chosen PDF goes to the books folder.
        File target = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.books_directoryname) + "/alt_b1_a5.pdf");
        assertEquals(Uri.fromFile(target).toString(), request.getDestination().toString());
    }
}
