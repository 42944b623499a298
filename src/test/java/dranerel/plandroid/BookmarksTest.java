/*
 * Tests the home's bookmarks and recent-readings lists under Robolectric. Each test stores marks
 * through DataIO, or builds a version-4 database by hand, then launches the home and opens the
 * list through openList. It then checks the row order, the reader intent that a tap starts, and
 * what storage keeps after the checked rows are deleted. Every mark points at the same small plax
 * file, so the reader intent can be checked against that path.
 */
package dranerel.plandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Date;

import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.features.bookmarks.BookMarkItem;
import dranerel.plandroid.features.bookmarks.BookMarksListActivity;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.plaIO.FileIO;

/**
 * The bookmarks and recent lists of the home: what the readers stored, newest first, reopened or
 * deleted from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /**
     * The book file that every stored mark names. Its path is what the reader intent must carry
     * back in its selectedBook extra.
     */
    private final File plax = new File(FileIO.getMyAppDirectory(), RuntimeEnvironment.getApplication().getString(R.string.books_directoryname) + "/marked.plax");

    /**
     * Taps the feature on the home and uses the intent that HomeScreen.tap returns to build and
     * set up a BookMarksListActivity. It then waits until the adapter exists and has at least one
     * row, because the rows arrive after setup. The wait can only end if at least one mark or
     * trace is stored.
     */
    private static ListView openList(PLAndroidActivity home, String featureCode) throws InterruptedException {
        Intent listIntent = HomeScreen.tap(home, featureCode);
        BookMarksListActivity list = Robolectric.buildActivity(BookMarksListActivity.class, listIntent).setup().get();
        ListView marks = list.findViewById(R.id.BooksListView);
        TestPlandroidApp.waitFor("the list", () -> marks.getAdapter() != null && marks.getAdapter().getCount() > 0);
        return marks;
    }

    @Test
    public void bookmarksAreListedNewestFirstReopenTheirPageAndAreDeletedBySelection() throws Exception {
        TinyBooks.writePlax(plax, "Marked");
        DataIO.addBookmark(new ReadingMark("Marked, chapter 1", "books", plax.getPath(), "plax", 0, 0.3f, new Date()));
        // The pause gives the second mark a later creation date than the first, so newest-first
        // order puts chapter 2 at row 0.
        Thread.sleep(5);
        DataIO.addBookmark(new ReadingMark("Marked, chapter 2", "books", plax.getPath(), "plax", 1, 0.6f, new Date()));
        PLAndroidActivity home = HomeScreen.launch();

        ListView marks = openList(home, "bookmarks");
        assertEquals(2, marks.getAdapter().getCount());
        // Newest first: row 0 is the chapter 2 mark, stored last.
        assertEquals("Marked, chapter 2", ((BookMarkItem) marks.getAdapter().getItem(0)).getReadingMark().getTitle());

        // A tap on row 0 is expected to start the plax reader, recorded on the home's shadow. The
        // intent carries the mark (chapter index 1, the chapter 2 mark) and the book read from its
        // file path.
        marks.performItemClick(null, 0, 0);
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(PlaxFilesReaderActivity.class.getName(), reader.getComponent().getClassName());
        ReadingMark opened = reader.getParcelableExtra("readingMark");
        assertEquals(1, opened.getChapterIndex());
        assertEquals(plax.getPath(), ((Book) reader.getParcelableExtra("selectedBook")).getBookFilePath());

        // Only row 0, chapter 2, is checked. Idling the main looper before and after the delete
        // tap lets the posted list and delete work finish before storage is read, so only chapter
        // 1 must remain.
        marks.setItemChecked(0, true);
        ShadowLooper.idleMainLooper();
        marks.getRootView().findViewById(R.id.bookmark_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, DataIO.getAllBookMarks().size());
        assertEquals("Marked, chapter 1", DataIO.getAllBookMarks().get(0).getTitle());
    }

    @Test
    public void aBookmarkCheckedThenUncheckedIsNotDeleted() throws Exception {
        TinyBooks.writePlax(plax, "Marked");
        DataIO.addBookmark(new ReadingMark("Marked, chapter 1", "books", plax.getPath(), "plax", 0, 0.3f, new Date()));
        Thread.sleep(5);
        DataIO.addBookmark(new ReadingMark("Marked, chapter 2", "books", plax.getPath(), "plax", 1, 0.6f, new Date()));
        ListView marks = openList(HomeScreen.launch(), "bookmarks");

        // Row 1 is checked and then unchecked, so only row 0 (chapter 2) may go. If the unchecked
        // row were deleted too, the list would end empty instead of keeping chapter 1.
        marks.setItemChecked(0, true);
        marks.setItemChecked(1, true);
        marks.setItemChecked(1, false);
        ShadowLooper.idleMainLooper();
        marks.getRootView().findViewById(R.id.bookmark_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, DataIO.getAllBookMarks().size());
        assertEquals("Marked, chapter 1", DataIO.getAllBookMarks().get(0).getTitle());
    }

    @Test
    public void aBookmarkKeptByADatabaseOfVersion4IsListedAfterTheUpgrade() throws Exception {
        TinyBooks.writePlax(plax, "Marked");
        // Removes any database left by an earlier test, so openOrCreateDatabase builds the file
        // fresh with only the old tables below.
        RuntimeEnvironment.getApplication().deleteDatabase("pla_data.db");
        File databaseFile = RuntimeEnvironment.getApplication().getDatabasePath("pla_data.db");
        databaseFile.getParentFile().mkdirs();
        SQLiteDatabase v4 = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        // The same column list is used for both the mark table and the traces table.
        String markColumns = " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, activityCode TEXT NOT NULL, bookGroupType TEXT NULL, pubFileType TEXT NOT NULL, plarSubFileType TEXT NULL, plarYear TEXT NULL, releaseIndex INTEGER NULL, currentUrl TEXT NULL, nx INTEGER NULL, pubFilePath TEXT NOT NULL, chapterIndex INTEGER NULL, percentProgression REAL NOT NULL, creationDate INTEGER NOT NULL)";
        v4.execSQL("CREATE TABLE t_reading_mark" + markColumns);
        v4.execSQL("CREATE TABLE t_reading_traces" + markColumns);
        v4.execSQL("CREATE TABLE t_bible_reference (id INTEGER PRIMARY KEY AUTOINCREMENT, bibleBook INTEGER NOT NULL, refStartChapter INTEGER NOT NULL, refStartVersesList TEXT NULL, refEndChapter INTEGER NULL, refEndVersesList TEXT NULL, isFullChapterRef INTEGER NOT NULL, isMultiChaptersRef INTEGER NOT NULL, creationDate INTEGER NOT NULL)");
        v4.execSQL("CREATE TABLE t_epub_highlights (id INTEGER PRIMARY KEY AUTOINCREMENT, curr_html_filepath TEXT NOT NULL, serializedHighlights TEXT NOT NULL, creationDate INTEGER NOT NULL)");
        v4.execSQL("CREATE TABLE t_epub_notes (id INTEGER PRIMARY KEY AUTOINCREMENT, gobalhl_id INTEGER NOT NULL, hl_id INTEGER NOT NULL, notetext TEXT NULL)");
        // Fills only the not-null columns plus a chapter index of 0. The file path is bound as a
        // parameter.
        v4.execSQL("INSERT INTO t_reading_mark (title, activityCode, pubFileType, pubFilePath, chapterIndex, percentProgression, creationDate) VALUES ('Marked, chapter 1', 'books', 'plax', ?, 0, 0.3, 1)", new Object[]{plax.getPath()});
        // Stamps the file as version 4. The test then expects the mark to be listed once the app
        // opens this database itself.
        v4.setVersion(4);
        v4.close();

        ListView marks = openList(HomeScreen.launch(), "bookmarks");
        assertEquals("Marked, chapter 1", ((BookMarkItem) marks.getAdapter().getItem(0)).getReadingMark().getTitle());
    }

    @Test
    public void recentReadingsAreListedNewestFirstReopenAsATraceAndAreDeletedBySelection() throws Exception {
        TinyBooks.writePlax(plax, "Marked");
        // A copy of the book, so the two traces point at different file paths.
        File other = new File(plax.getParentFile(), "other.plax");
        FileUtils.copyFile(plax, other);
        DataIO.addReadingTrace(new ReadingMark("Marked", "books", plax.getPath(), "plax", 1, 0.3f, new Date()));
        Thread.sleep(5);
        DataIO.addReadingTrace(new ReadingMark("Other", "books", other.getPath(), "plax", 0, 0.6f, new Date()));
        PLAndroidActivity home = HomeScreen.launch();

        ListView traces = openList(home, "recent");
        assertEquals(2, traces.getAdapter().getCount());
        assertEquals("Other", ((BookMarkItem) traces.getAdapter().getItem(0)).getReadingMark().getTitle());

        // Row 1 is the older trace, "Marked" at chapter 1. The reader must receive it as the
        // currentReadingTrace extra.
        traces.performItemClick(null, 1, 1);
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(1, ((ReadingMark) reader.getParcelableExtra("currentReadingTrace")).getChapterIndex());

        // Deleting the checked newest row (Other) leaves the Marked trace as the only one.
        traces.setItemChecked(0, true);
        ShadowLooper.idleMainLooper();
        traces.getRootView().findViewById(R.id.bookmark_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, PlandroidApp.getAllReadingTraces(true).size());
        assertEquals("Marked", PlandroidApp.getAllReadingTraces(true).get(0).getTitle());
    }
}
