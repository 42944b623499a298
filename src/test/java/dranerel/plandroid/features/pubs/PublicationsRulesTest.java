/*
 * Runs the book folder screen in its ungrouped list form under several filter and order
 * preferences and checks which titles it shows and in what order. It also opens a .plar that
 * another app hands to the home screen through a view intent, and checks that the categories
 * screen restarts itself after its settings return. Preferences are written with commit, which
 * finishes before the screen that reads them is created.
 */
package dranerel.plandroid.features.pubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.activities.BookSelectorActivity;
import dranerel.plandroid.features.pubs.pubselectors.activities.PublicationSelectorActivity;
import dranerel.plandroid.features.pubs.pubselectors.activities.ReleasesSelectorActivity;

import static dranerel.plandroid.features.pubs.PubsTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the publication jobs rest on: list filters and order, PDF names, outside .plar files, restarts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfRendererWithoutNative.class)
public class PublicationsRulesTest {

    /**
     * Turns off the grouped view, sets the filter and order, opens the books folder and returns
     * its titles, each followed by a semicolon, e.g. Sub;Z Book; for the plax filter. Each call
     * starts a new screen after rewriting all three preferences, so one call's settings do not
     * carry into the next.
     */
    private static String linearList(String filter, String order) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isFilteredViewEnabled", false).putString("filesFilterslist", filter)
                .putString("filesOrder", order).commit();
        BookSelectorActivity screen = launch(BookSelectorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookSelectorActivity.class).putExtra("selectedPubCode", "books"));
        ListView list = screen.findViewById(R.id.BooksListView);
        waitUntil(() -> list.getAdapter() != null);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.append(((Book) list.getAdapter().getItem(i)).getBookTitle()).append(';');
        }
        return shown.toString();
    }

    @Test
    public void ungroupedListFollowsTheFilterAndOrderPreferences() throws Exception {
        // Titles differ from file names on purpose (b.plax is Z Book, c.pdf is C Pdf), so the name
        // order can be seen to follow titles.
        File books = new File(langDir(), "Books");
        plax(new File(books, "b.plax"), "Z Book", "Booklet", "One", "Text.");
        pdf(new File(books, "a.pdf"), null);
        pdf(new File(books, "c.pdf"), "C Pdf");
        write(new File(books, "d.mp3"), "ID3");
        new File(books, "Sub").mkdirs();

        // folders first, then each type in turn; a PDF without a title keeps its file name
        assertEquals("Sub;Z Book;C Pdf;a.pdf;d.mp3;", linearList("all", "allByType"));
        // By name, C Pdf precedes Z Book, and both precede a.pdf and d.mp3, matching a
        // case-sensitive order of titles where upper-case letters come first.
        assertEquals("Sub;C Pdf;Z Book;a.pdf;d.mp3;", linearList("all", "allByName"));
        // The pdf filter keeps the folder and both PDFs; the plax filter keeps the folder and the
        // book.
        assertEquals("Sub;C Pdf;a.pdf;", linearList("pdf", "allByType"));
        assertEquals("Sub;Z Book;", linearList("plax", "allByName"));
    }

    @Test
    public void plarOpenedFromAnotherAppShowsItsReleases() throws Exception {
        File plar = plar(new File(langDir(), "W/YW/w23_en.plar"), "w", "2023", "January 1", "Art one", "Article one text.",
                "February 1", "Art two", "Article two text.");
        // another app hands the file to the app, which starts with it: it opens once the release years are listed
        firstStartDone();
        // The home screen is built with an ACTION_VIEW intent on the file. getNextStartedActivity
        // removes the intent it returns, so the array keeps the one the wait found.
        PLAndroidActivity home = Robolectric.buildActivity(PLAndroidActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(plar))).setup().get();
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        Intent releasesIntent = started[0];
        assertEquals(ReleasesSelectorActivity.class.getName(), releasesIntent.getComponent().getClassName());

        ReleasesSelectorActivity releases = launch(ReleasesSelectorActivity.class, releasesIntent);
        ListView releaseList = releases.findViewById(R.id.BooksListView);
        // The releases screen opened this way has its adapter as soon as it is created, holding
        // the year's two releases.
        assertNotNull(releaseList.getAdapter());
        assertEquals(2, releaseList.getAdapter().getCount());
    }

    @Test
    public void categoriesScreenComesBackAfterTheSettings() throws Exception {
        PLAndroidActivity home = startHome();
        PublicationSelectorActivity pubs = launch(PublicationSelectorActivity.class, tapFeature(home, "pubs"));
        // Returning RESULT_OK from the settings makes the categories screen start a fresh copy of
        // itself and finish; launching that intent checks that the copy comes up.
        shadowOf(pubs).clickMenuItem(R.id.show_settings);
        Intent settings = shadowOf(pubs).getNextStartedActivity();
        shadowOf(pubs).receiveResult(settings, Activity.RESULT_OK, new Intent());
        Intent again = shadowOf(pubs).getNextStartedActivity();
        assertEquals(PublicationSelectorActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(pubs.isFinishing());
        launch(PublicationSelectorActivity.class, again);
    }
}
