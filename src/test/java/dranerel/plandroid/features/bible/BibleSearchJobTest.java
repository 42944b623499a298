/*
 * Robolectric test of full-text search in an EPUB Bible. `TinyBibles` writes a default EPUB Bible
 * whose chapters each carry a distinct word such as "bk43ch3", and the books screen opens over it.
 * The toolbar menu item starts the indexing service, which is then run by hand before any search
 * is tried. The `search` helper submits a query through the toolbar's search field and returns the
 * results screen it starts. A global hit is opened in the reader, then the same kind of search
 * runs from the Psalms chapters grid, where results must stay inside that book.
 */
package dranerel.plandroid.features.bible;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.EpubBibleContent;
import dranerel.plandroid.features.SearchResultsActivity;
import dranerel.plandroid.features.bible.activities.ChaptersGridActivity;
import dranerel.plandroid.features.bible.activities.NewBibleReaderActivity;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.features.bible.fragments.BibleBooksListFragment;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

import static dranerel.plandroid.features.bible.BibleJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search in an EPUB Bible: the menu item builds the full-text index (SQLite FTS3), then a word is
 * found in the whole Bible from the books screen and within one book from its chapters grid; a
 * result opens its chapter with the word marked.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleSearchJobTest {

    /**
     * Runs after each test because the loaded Bible is held statically and would otherwise carry
     * over into the next test.
     */
    @After
    public void unloadBible() {
        BibleIO.setCurrentBible(null);
    }

    @Test
    public void theIndexedBibleFindsAWordGloballyAndInOneBookAndAResultOpensItsChapter() throws Exception {
        // The chapter data lives in the EPUB written under the default file name resource, so the
        // index starts out absent, as the following assertion checks.
        prefs("bi12_E.epub");
        TinyBibles.writeEpubBible(new File(FileIO.getMyAppDirectory(), context().getString(R.string.defaultbi12_filename)), "Tiny Bible (bi12-E)");
        ScriptureSelectorActivity selector = openBibleBooks();
        assertFalse(DataIO.isEpubDefaultBibleAlreadySearchable());

        // the menu item starts the indexing service, which tells when it is done
        menuItem(selector, R.id.search_in_def_bible);
        ((Toolbar) selector.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.search_in_def_bible, 0);
        // Earlier actions can start other services, so the queue is drained until the indexing
        // service's intent appears. If it never appears, `getNextStartedService` ends up returning
        // null and the loop fails on `getComponent`.
        Intent indexing = shadowOf((Application) context()).getNextStartedService();
        while (!InitSearchableBibleService.class.getName().equals(indexing.getComponent().getClassName())) {
            indexing = shadowOf((Application) context()).getNextStartedService();
        }
        // Runs the IntentService's work on the test thread, so the index exists as soon as this
        // returns.
        Robolectric.buildIntentService(InitSearchableBibleService.class, indexing).handleIntent();
        settle();
        assertTrue(DataIO.isEpubDefaultBibleAlreadySearchable());
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only checks that a notification under id 21 was posted once indexing finished.
        assertNotNull(shadowOf(notifications).getNotification(21));

        // the whole Bible
        SearchResultsActivity global = search(selector, "bk43ch3");
        // John has 21 chapters, so "bk43ch3" matches one row: no other John chapter's token begins
        // with those characters.
        ListView rows = global.findViewById(R.id.BooksListView);
        assertEquals(1, rows.getAdapter().getCount());
        EpubBibleContent john3 = (EpubBibleContent) rows.getAdapter().getItem(0);
        assertEquals(43, john3.getBookNumber());
        assertEquals("3", john3.getChapterNumber());
        // Clicks using the row's own view from the adapter, which drives the list's click listener
        // like a tap.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        NewBibleReaderActivity reader = next(global, NewBibleReaderActivity.class);
        waitFor("John 3", () -> chapterHtml(reader, TinyBibles.token(43, 3)) != null);
        // The reader page must carry the element with id `plaSearchQuery` that marks the searched
        // word.
        assertTrue(chapterHtml(reader, TinyBibles.token(43, 3)).contains("id=\"plaSearchQuery\""));

        // one book: Psalms' chapters grid finds the word's chapters in Psalms only
        BibleBooksListFragment hebrew = fragments(selector, BibleBooksListFragment.class).get(0);
        // Position 18 in the first books list is Psalms (book 19), because the list is zero-based.
        hebrew.onListItemClick(hebrew.getListView(), null, 18, 18);
        ChaptersGridActivity psalms = next(selector, ChaptersGridActivity.class);
        ListView inPsalms = search(psalms, "bk19ch11").findViewById(R.id.BooksListView);
        // The 11 rows match the Psalms chapters whose token begins with "bk19ch11": chapter 11 and
        // chapters 110 to 119.
        assertEquals(11, inPsalms.getAdapter().getCount());
        for (int i = 0; i < 11; i++) {
            assertEquals(19, ((EpubBibleContent) inPsalms.getAdapter().getItem(i)).getBookNumber());
        }
        // John's word gives no rows here, so this search is limited to the book of the grid it was
        // started from.
        assertEquals(0, ((ListView) search(psalms, "bk43ch3").findViewById(R.id.BooksListView)).getAdapter().getCount());
    }

    /** The item of the screen's action bar menu, once the menu is built */
    private static MenuItem menuItem(AppCompatActivity screen, int id) {
        // Settles first because the toolbar menu is only populated after pending main-thread work
        // runs.
        settle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Types the query in the screen's search field and submits it */
    private static SearchResultsActivity search(AppCompatActivity screen, String query) {
        // Rebuilds the menu so the search field is fresh, even when this screen already ran a
        // search.
        screen.invalidateOptionsMenu();
        ((SearchView) menuItem(screen, R.id.search_in_def_bible).getActionView()).setQuery(query, true);
        // Submitting the query starts the results screen, which `next` then picks up from the
        // activities this screen started.
        settle();
        return next(screen, SearchResultsActivity.class);
    }
}
