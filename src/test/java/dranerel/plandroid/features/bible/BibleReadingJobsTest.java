/*
 * Robolectric tests that read the default Bible end to end, as a .plab file and as an EPUB, and
 * across a recreated reader. Each test writes a tiny Bible and the matching default-feature
 * preference before opening the books screen. It then finds chapter pages by the tokens TinyBibles
 * puts into each chapter. The chapter pager index is chapter minus one, so the tests page to it
 * and wait for the neighbouring chapter's HTML to load. The statically held current Bible is
 * cleared after each test.
 */
package dranerel.plandroid.features.bible;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.activities.ChaptersGridActivity;
import dranerel.plandroid.features.bible.activities.NewBibleReaderActivity;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.features.bible.fragments.BibleBooksListFragment;
import dranerel.plandroid.features.bible.fragments.MainBibleFragment;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

import static dranerel.plandroid.features.bible.BibleJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Reading the default Bible from the home screen's "bible" item: the two book lists, a book's
 * chapter grid, the reader on the chosen chapter, the next chapter by swiping.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleReadingJobsTest {

    /**
     * BibleIO holds the current Bible statically, so it is cleared to keep tests independent.
     */
    @After
    public void unloadBible() {
        BibleIO.setCurrentBible(null);
    }

    @Test
    public void plabBibleBooksChapterGridReaderAndNextChapter() throws Exception {
        // The preference and the file are both set up before the books screen is opened, since it
        // reads them on start.
        prefs("plab");
        TinyBibles.writePlab(new File(FileIO.getMyAppDirectory(), context().getString(R.string.defaultnwt_filename)), "Tiny", "en-US");
        ScriptureSelectorActivity selector = openBibleBooks();
        ArrayList<BibleBooksListFragment> lists = fragments(selector, BibleBooksListFragment.class);
        // 39 plus 27 gives 66 books, split into the Old and New Testament lists.
        assertEquals(39, lists.get(0).getListAdapter().getCount());
        assertEquals(27, lists.get(1).getListAdapter().getCount());
        // Item 0 of the second list is book 40.
        assertEquals("Matthew", ((BibleBook) lists.get(1).getListAdapter().getItem(0)).getBookTitle());

        // John, 4th of the second list: its 21 chapters, then chapter 3
        lists.get(1).onListItemClick(lists.get(1).getListView(), null, 3, 3);
        // The book click starts the chapter grid from the selector.
        ChaptersGridActivity chaptersGrid = next(selector, ChaptersGridActivity.class);
        waitFor("the chapters grid", () -> chaptersGrid.findViewById(R.id.chaptersGridView) != null
                && ((GridView) chaptersGrid.findViewById(R.id.chaptersGridView)).getAdapter() != null);
        GridView grid = chaptersGrid.findViewById(R.id.chaptersGridView);
        // The grid shows one cell per chapter, so John's 21 chapters give 21 cells.
        assertEquals(21, grid.getAdapter().getCount());
        // Grid positions are zero-based, so position 2 opens chapter 3.
        grid.performItemClick(null, 2, 2);
        NewBibleReaderActivity reader = next(chaptersGrid, NewBibleReaderActivity.class);
        waitFor("chapter 3", () -> chapterHtml(reader, TinyBibles.token(43, 3)) != null);
        String html = chapterHtml(reader, TinyBibles.token(43, 3));
        // verse marks, the one at a line start too
        assertTrue(html, html.contains("<span id=\"chapter3_verse2\" class=\"verseAppearance\">2 </span>"));
        // Verse 3 also gets its numbered span, even though its text begins a line.
        assertTrue(html, html.contains("<span id=\"chapter3_verse3\" class=\"verseAppearance\">3 </span>"));

        // swiping to the next chapter brings the one after it too
        assertNull(chapterHtml(reader, TinyBibles.token(43, 5)));
        // Index 3 is chapter 4. Chapter 5, absent before, must load as its neighbour.
        fragments(reader, MainBibleFragment.class).get(0).getChapterReadersPager().setCurrentItem(3);
        waitFor("chapter 5", () -> chapterHtml(reader, TinyBibles.token(43, 5)) != null);
    }

    @Test
    public void epubBibleBooksChapterGridReaderAndNextChapter() throws Exception {
        // "bi12_E.epub" makes the default Bible the file named by defaultbi12_filename.
        prefs("bi12_E.epub");
        TinyBibles.writeEpubBible(new File(FileIO.getMyAppDirectory(), context().getString(R.string.defaultbi12_filename)), "Tiny Bible (bi12-E)");
        ScriptureSelectorActivity selector = openBibleBooks();
        ArrayList<BibleBooksListFragment> lists = fragments(selector, BibleBooksListFragment.class);
        assertEquals(39, lists.get(0).getListAdapter().getCount());
        // Position 18 of the first list is book 19, Psalms.
        assertEquals("Psalms", ((BibleBook) lists.get(0).getListAdapter().getItem(18)).getBookTitle());

        // Psalm 23 is its page of the EPUB, with the reading scripts
        NewBibleReaderActivity reader = openChapter(selector, 0, 18, 23);
        // Token (19, 23) marks Psalm 23's page of the EPUB.
        waitFor("chapter 23", () -> chapterHtml(reader, TinyBibles.token(19, 23)) != null);
        String html = chapterHtml(reader, TinyBibles.token(19, 23));
        // EPUB chapters get empty verse anchor spans, unlike the numbered spans of the .plab
        // pages.
        assertTrue(html, html.contains("<span id=\"chapter23_verse3\"></span>"));
        // The page HTML refers to the EPUB support script.
        assertTrue(html, html.contains("pla-epub-support.js"));

        // While the reader is on Psalm 23, Psalm 25 has not loaded.
        assertNull(chapterHtml(reader, TinyBibles.token(19, 25)));
        // Index 23 is Psalm 24, so its neighbour, Psalm 25, must load.
        fragments(reader, MainBibleFragment.class).get(0).getChapterReadersPager().setCurrentItem(23);
        waitFor("chapter 25", () -> chapterHtml(reader, TinyBibles.token(19, 25)) != null);
    }

    @Test
    public void theReaderKeepsTheChapterPagedToWhenTheScreenTurns() throws Exception {
        // The same .plab setup as the first test, opened on John 3 through the shared helper.
        prefs("plab");
        TinyBibles.writePlab(new File(FileIO.getMyAppDirectory(), context().getString(R.string.defaultnwt_filename)), "Tiny", "en-US");
        NewBibleReaderActivity reader = openChapter(openBibleBooks(), 1, 3, 3);
        waitFor("chapter 3", () -> chapterHtml(reader, TinyBibles.token(43, 3)) != null);
        // the intent as the system keeps it, to start the turned screen with
        Parcel parcel = Parcel.obtain();
        // The intent is written to a Parcel and read back, so that it holds only its marshalled
        // extras, as a restored screen would.
        reader.getIntent().writeToParcel(parcel, 0);
        // The data position is reset to 0 so the intent is read from the start of the parcel.
        parcel.setDataPosition(0);
        Intent started = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The pager moves to index 3, chapter 4, after the activity was started for chapter 3.
        fragments(reader, MainBibleFragment.class).get(0).getChapterReadersPager().setCurrentItem(3);
        waitFor("chapter 5", () -> chapterHtml(reader, TinyBibles.token(43, 5)) != null);
        Bundle state = new Bundle();
        // onSaveInstanceState is protected, so it is called by reflection to fill the bundle.
        ReflectionHelpers.callInstanceMethod(reader, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, state));
        // setup(state) passes the bundle as the saved instance state of the new activity.
        NewBibleReaderActivity turned = Robolectric.buildActivity(NewBibleReaderActivity.class, started).setup(state).get();
        settle();
        // The recreated reader must show chapter 4 from the saved state, not chapter 3 from its
        // intent.
        waitFor("chapter 4", () -> chapterHtml(turned, TinyBibles.token(43, 4)) != null);
        // The restored pager index 3 matches chapter 4.
        assertEquals(3, fragments(turned, MainBibleFragment.class).get(0).getChapterReadersPager().getCurrentItem());
    }
}
