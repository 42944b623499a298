/*
 * Tests the publications lister against a local web server started for each test. It covers
 * fetching a list page into rows, caching covers behind a content provider, paging, format
 * downloads queued as DownloadManager requests with a download trace, a chooser for formats with
 * several files, the other-languages list, reuse of a list page from the database for two hours
 * and when the site is down, and magazine files routed to their own folders. Every list is opened
 * through the home's "jworg" menu. Background loads are awaited with waitForRows, which waits for
 * an expected first title, and waitForDialogList, which waits for a dialog other than the one
 * before.
 */
package dranerel.plandroid.features.jworg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.apache.commons.io.IOUtils;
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
import java.io.InputStream;
import java.nio.file.Files;

import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.DownloadTrace;
import dranerel.plandroid.jworg.webIO.JwOrgFileInfo;
import dranerel.plandroid.jworg.webIO.JwOrgLanguage;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.features.jworg.activities.JwOrgContentListerActivity;
import dranerel.plandroid.features.jworg.activities.JwOrgPublicationsListerActivity;
import dranerel.plandroid.online.OnlineTestHelper;
import dranerel.plandroid.standin.StandInWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class JwOrgPublicationsTest {

    /**
     * Besides serving the pages, the server records each requested path in server.requests, which
     * the caching tests count.
     */
    private StandInWebServer server;

    @Before
    public void startSites() throws Exception {
        server = StandInWebServer.startForTests();
    }

    @After
    public void stopSites() {
        server.stop();
    }

    /** Opens the books list from the home's jw.org menu (row 3 is "books"). */
    private JwOrgPublicationsListerActivity openBooks() {
        return openType(3);
    }

    /** Opens a publications type from the home's jw.org menu (2 magazines, 3 books). */
    private JwOrgPublicationsListerActivity openType(int menuRow) {
        // A new home and menu are started on every call, so each opening reads the list page
        // afresh from the database or the site.
        Intent menuIntent = OnlineTestHelper.tapHomeFeature(OnlineTestHelper.startHome(), "jworg");
        JwOrgContentListerActivity menu = OnlineTestHelper.launch(JwOrgContentListerActivity.class, menuIntent);
        Intent type = OnlineTestHelper.tapRow(menu, menu.findViewById(R.id.BooksListView), menuRow);
        return OnlineTestHelper.launch(JwOrgPublicationsListerActivity.class, type);
    }

    /**
     * The request with the highest index is the one queued last, so at least one request must
     * exist.
     */
    private static ShadowDownloadManager.ShadowRequest lastRequest(Context context) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        return shadowOf(dm.getRequest(dm.getRequestCount() - 1));
    }

    /**
     * Gives the same file-URI form as a request's destination, so the two compare as strings.
     */
    private static String inAppDirectory(String path) {
        return Uri.fromFile(new File(FileIO.getMyAppDirectory(), path)).toString();
    }

    private static ListView waitForRows(JwOrgPublicationsListerActivity activity, String firstTitle) {
        OnlineTestHelper.waitFor(() -> {
            ListView list = activity.findViewById(R.id.pubIssuesListView);
            // The first title must match as well as the count, because after a page change the old
            // rows would pass a count check alone.
            return list.getAdapter() != null && list.getAdapter().getCount() > 0
                    && firstTitle.equals(((JwOrgPublication) list.getAdapter().getItem(0)).get_title());
        });
        return activity.findViewById(R.id.pubIssuesListView);
    }

    /** The list page is fetched into rows with cover and format buttons; page 2 loads. */
    @Test
    public void booksListShowsRowsAndLoadsPageTwo() throws Exception {
        JwOrgPublicationsListerActivity activity = openBooks();
        ListView list = waitForRows(activity, "Test Book");
        assertEquals(2, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        assertTrue(row.findViewById(R.id.ButtonEpub).isEnabled());
        assertTrue(row.findViewById(R.id.ButtonPdf).isEnabled());
        assertTrue(row.findViewById(R.id.ButtonMp3).isEnabled());
        assertFalse(row.findViewById(R.id.ButtonRtf).isEnabled());
        View braille = list.getAdapter().getView(1, null, list);
        assertTrue(braille.findViewById(R.id.ButtonBrl).isEnabled());
        assertFalse(braille.findViewById(R.id.ButtonMp3).isEnabled());

        // The cover was cached and the row shows it through the cover provider.
        String page = shadowOf((WebView) row.findViewById(R.id.jwPubImage)).getLastLoadDataWithBaseURL().data;
        String cover = "content://dranerel.plandroid.jworg.cache.ImageFileContentProvider/_img_tb.png";
        assertTrue(page, page.contains(cover));
        // Reading through the ContentResolver shows that the provider serves the cached bytes,
        // which must equal the server's img/tb.png.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(cover))) {
            assertArrayEquals(Files.readAllBytes(new File(StandInWebServer.SITE, "img/tb.png").toPath()), IOUtils.toByteArray(in));
        }

        Spinner pages = activity.findViewById(R.id.jwOrgPagesList);
        assertEquals(2, pages.getAdapter().getCount());
        // Selecting page 2 and idling the main looper starts the load of the second list page.
        pages.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        list = waitForRows(activity, "Second Page Book");
        assertEquals(1, list.getAdapter().getCount());
    }

    /** The list of the dialog shown last, once a background load has opened it. */
    private static ListView waitForDialogList(AlertDialog previous) {
        // Comparing with the previous dialog keeps a dialog that is still open from passing for
        // the new one. null stands for no earlier dialog.
        OnlineTestHelper.waitFor(() -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Answers Yes to the target folder question, once a background load has opened it. */
    private static void keepProposedFolder(AlertDialog previous) {
        waitForDialogList(previous);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A format's JSON is fetched; its single file, once the proposed book folder is kept,
     * becomes a DownloadManager request into that folder with a download trace; a format with
     * several files opens a chooser; "other languages" lists the JSON's languages.
     */
    @Test
    public void formatButtonsDownloadChooseAndListLanguages() {
        JwOrgPublicationsListerActivity activity = openBooks();
        ListView list = waitForRows(activity, "Test Book");
        View row = list.getAdapter().getView(0, null, list);

        row.findViewById(R.id.ButtonEpub).performClick();
        // A single-file format asks about the folder first and queues its request once that is
        // kept.
        keepProposedFolder(null);
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        // With one request queued, this is 0, the id used for both the shadow request and the
        // download trace.
        long id = dm.getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(id));
        assertEquals("http://127.0.0.1:8917/files/tb_E.epub", request.getUri().toString());
        // The proposed folder for a book is en/Books in the app directory.
        String destination = Uri.fromFile(new File(FileIO.getMyAppDirectory(), "en/Books/tb_E.epub")).toString();
        assertEquals(destination, request.getDestination().toString());
        DownloadTrace trace = DataIO.getDownloadTrace(id);
        // The trace records the same local URI as the request, tying the download to its file.
        assertEquals(destination, trace.getLocalUri());

        // Kept so the PDF chooser can be told apart from this folder dialog.
        AlertDialog folderDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        row.findViewById(R.id.ButtonPdf).performClick();
        ListAdapter files = waitForDialogList(folderDialog).getAdapter();
        // The PDF offers two files, and the second one is the large-print edition.
        assertEquals(2, files.getCount());
        assertEquals("Test Book (large print)", ((JwOrgFileInfo) files.getItem(1)).getTitle());

        AlertDialog filesDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        row.findViewById(R.id.btnOthLanguages).performClick();
        ListAdapter languages = waitForDialogList(filesDialog).getAdapter();
        assertEquals(3, languages.getCount());
        java.util.Set<String> names = new java.util.HashSet<>();
        for (int i = 0; i < languages.getCount(); i++) {
            names.add(((JwOrgLanguage) languages.getItem(i)).getName());
        }
        // The languages are compared as a set, so their order in the list does not matter.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("English", "Français", "Español")), names);
    }

    /** A list page is read again from the site only when its last reading is two hours old. */
    @Test
    public void listPageComesFromTheDatabaseForTwoHours() {
        waitForRows(openBooks(), "Test Book");
        String page = "/en/library/books/";
        // The first opening fetches the list page from the site once.
        assertEquals(1, java.util.Collections.frequency(server.requests, page));

        ListView again = waitForRows(openBooks(), "Test Book");
        assertEquals(2, again.getAdapter().getCount());
        // A second opening within two hours shows both rows again without another request.
        assertEquals(1, java.util.Collections.frequency(server.requests, page));

        // The key is the page's full url plus "_LastMod". Setting it three hours back puts it past
        // the two-hour limit.
        android.preference.PreferenceManager.getDefaultSharedPreferences(again.getContext()).edit()
                .putLong("http://127.0.0.1:8917" + page + "_LastMod", System.currentTimeMillis() - 3 * 60 * 60 * 1000L)
                .commit();
        waitForRows(openBooks(), "Test Book");
        // Past the limit, the page is requested again, and its count rises to 2.
        assertEquals(2, java.util.Collections.frequency(server.requests, page));
    }

    /** Past the two hours with the site out of reach, the list read before still shows. */
    @Test
    public void listPageComesFromTheDatabaseWhenTheSiteIsDown() {
        waitForRows(openBooks(), "Test Book");
        // The server is stopped before the last-read time is set back, so the refetch that would
        // follow cannot reach it.
        server.stop();
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putLong("http://127.0.0.1:8917/en/library/books/_LastMod", System.currentTimeMillis() - 3 * 60 * 60 * 1000L)
                .commit();
        ListView again = waitForRows(openBooks(), "Test Book");
        // The rows read earlier still come back from the database.
        assertEquals(2, again.getAdapter().getCount());
    }

    /** Magazine files go straight to their magazine's folder: w to the W folder, g to the G folder. */
    @Test
    public void magazineFilesGoToTheirMagazineFolders() {
        // Menu row 2 opens magazines.
        JwOrgPublicationsListerActivity activity = openType(2);
        ListView list = waitForRows(activity, "The Watchtower January 2024");
        list.getAdapter().getView(0, null, list).findViewById(R.id.ButtonEpub).performClick();
        // No dialog is answered here, so the request appears without any folder question.
        OnlineTestHelper.waitFor(() -> shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() == 1);
        // A w file goes to en/W.
        assertEquals(inAppDirectory("en/W/w_E_202401.epub"), lastRequest(activity).getDestination().toString());

        list.getAdapter().getView(1, null, list).findViewById(R.id.ButtonPdf).performClick();
        OnlineTestHelper.waitFor(() -> shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() == 2);
        // A g file goes to en/G.
        assertEquals(inAppDirectory("en/G/g_E_202401.pdf"), lastRequest(activity).getDestination().toString());
    }

    /** A language picked from "other languages" shows that language's formats, which download. */
    @Test
    public void otherLanguageShowsItsFormatsAndDownloads() {
        JwOrgPublicationsListerActivity activity = openBooks();
        ListView list = waitForRows(activity, "Test Book");
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnOthLanguages).performClick();
        ListView languages = waitForDialogList(null);
        int french = -1;
        // The French row is found by name, since the order of the languages is not fixed.
        for (int i = 0; i < languages.getAdapter().getCount(); i++) {
            if ("Français".equals(((JwOrgLanguage) languages.getAdapter().getItem(i)).getName())) {
                french = i;
            }
        }
        OnlineTestHelper.tapRow(activity, languages, french);

        // The chosen language's formats show in the fragment in content_frame: EPUB is available
        // there, PDF is not.
        View localized = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertTrue(localized.findViewById(R.id.ButtonEpub).isEnabled());
        assertFalse(localized.findViewById(R.id.ButtonPdf).isEnabled());
        // The language dialog is kept so the folder question that follows can be told apart from
        // it.
        AlertDialog languageDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        localized.findViewById(R.id.ButtonEpub).performClick();
        keepProposedFolder(languageDialog);
        assertEquals("http://127.0.0.1:8917/files/tb_F.epub", lastRequest(activity).getUri().toString());
        // The French EPUB is also proposed the en/Books folder.
        assertEquals(inAppDirectory("en/Books/tb_F.epub"), lastRequest(activity).getDestination().toString());
    }
}
