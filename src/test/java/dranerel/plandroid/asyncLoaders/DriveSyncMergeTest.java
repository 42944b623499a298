/*
 * Tests SyncDriveUserDataIntentService.mergeLocalAndBackupDatabaseContents against two database
 * files on the device. Each test writes rows through the app's own data calls.
 * moveDatabaseToBackup then copies pla_data.db to bkup_pla_data.db and deletes the original, so
 * every row written so far lives only in the backup, and rows written after that form the local
 * side. merge() runs the service method, and the assertions read the local database back through
 * the data sources and DataIO. The first test covers an empty local side; the second covers
 * conflicts and a repeated merge.
 */
package dranerel.plandroid.asyncLoaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dranerel.plandroid.HighlightedBooks;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.epubsupport.TinyEpubs;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.db.datasources.BibleReferencesDataSource;
import dranerel.plandroid.db.datasources.ReadingMarksDataSource;
import dranerel.plandroid.db.datasources.ShortcutsDataSource;
import dranerel.plandroid.features.Shortcut;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.planavigation.ScriptureReference;
import dranerel.plandroid.planavigation.ScriptureReferenceMark;
import dranerel.plandroid.plaIO.FileIO;

/**
 * The Drive sync's merge of a downloaded copy of the user database into the local one. Drive
 * itself is not reached: the copy is made here, as the download leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncMergeTest {

    /**
     * Robolectric's application context; the data sources below are opened with it too.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both tests write their EPUBs into the app directory's books folder, so highlights and marks
     * point at real files.
     */
    private final File books = new File(FileIO.getMyAppDirectory(), context.getString(R.string.books_directoryname));
    private final File book = new File(books, "mbook.epub");

    /** What the download leaves: the database as it stands, under the backup name; the local one starts empty. */
    private void moveDatabaseToBackup() throws IOException {
        // The copy comes first and the delete second, because deleting the database also removes
        // its file; in the other order there would be nothing left to copy.
        FileUtils.copyFile(context.getDatabasePath("pla_data.db"), context.getDatabasePath("bkup_pla_data.db"));
        context.deleteDatabase("pla_data.db");
    }

    private boolean merge() {
        // create() runs the service's onCreate; the merge method is then called directly rather
        // than through an intent.
        SyncDriveUserDataIntentService service = Robolectric.buildService(SyncDriveUserDataIntentService.class).create().get();
        return service.mergeLocalAndBackupDatabaseContents(8);
    }

    /**
     * Only the title, file and chapter vary, and the page path points at c1.xhtml of the given
     * book. Whether the result becomes a bookmark or a reading trace depends on the DataIO call it
     * is passed to.
     */
    private static ReadingMark mark(File file, String title, int chapter) {
        return new ReadingMark(title, "epub", file.getPath(), "epub",
                HighlightedBooks.pagePath(file, "c1.xhtml"), 0, chapter, 0.5f, new Date());
    }

    /**
     * true reads reading traces and false reads bookmarks. Each call opens and closes its own data
     * source, so no connection outlives the read.
     */
    private List<String> markTitles(boolean traces) {
        ReadingMarksDataSource marks = new ReadingMarksDataSource(context);
        marks.open();
        List<String> titles = new ArrayList<>();
        for (ReadingMark mark : traces ? marks.getAllReadingTraces() : marks.getAllReadingMarks()) {
            titles.add(mark.getTitle());
        }
        marks.close();
        return titles;
    }

    @Test
    public void mergeAddsTheReferencesHighlightsNotesMarksAndShortcutsMissingLocally() throws Exception {
        TinyEpubs.writeEpub2(book, "mbook");
        PlandroidApp.addScriptureReferenceMark(new ScriptureReference(43, 3, new ArrayList<>(List.of("16"))));
        // The serialized highlight string is stored and later compared verbatim, and the note is
        // attached to this highlight.
        HighlightedBooks.highlight(book, "id-mbook", "c1.xhtml", "type:textContent|1$5$1$hl$", "remote note");
        DataIO.addBookmark(mark(book, "remote mark", 1));
        DataIO.addReadingTrace(mark(book, "remote trace", 2));
        Shortcut shortcut = new Shortcut();
        shortcut.setTitle("remote shortcut");
        shortcut.setActivityCode("epub");
        shortcut.setPubFileType("epub");
        shortcut.setPubFilePath(book.getPath());
        DataIO.addShortcut(shortcut);
        // This is done last, so all six kinds of rows (reference, highlight, note, mark, trace,
        // shortcut) sit in the backup and the local database is empty when merge runs.
        moveDatabaseToBackup();

        assertTrue(merge());

        BibleReferencesDataSource references = new BibleReferencesDataSource(context);
        references.open();
        // The reference made moments ago is listed for oneWeek after the merge.
        assertEquals(1, references.getAllBibleReferenceMarks("oneWeek").size());
        references.close();
        EpubHighlight highlight = DataIO.getEpubHighlight(HighlightedBooks.pagePath(book, "c1.xhtml"));
        assertEquals("type:textContent|1$5$1$hl$", highlight.getSerializedHighlights());
        assertEquals("id-mbook", highlight.getEpubFileId());
        // Notes are looked up by the local highlight's id, so this shows the note was linked to
        // the row the merge created.
        ArrayList<EpubNote> notes = DataIO.getAllEpubNotesRelatedToHighlight(highlight.getId());
        assertEquals("remote note", notes.get(0).getNoteText());
        assertEquals(List.of("remote mark"), markTitles(false));
        assertEquals(List.of("remote trace"), markTitles(true));
        ShortcutsDataSource shortcuts = new ShortcutsDataSource(context);
        shortcuts.open();
        assertEquals("remote shortcut", shortcuts.getShortcutByFilePath(book.getPath()).getTitle());
        shortcuts.close();
    }

    private static List<String> noteTexts(EpubHighlight highlight) {
        List<String> texts = new ArrayList<>();
        for (EpubNote note : DataIO.getAllEpubNotesRelatedToHighlight(highlight.getId())) {
            texts.add(note.getNoteText());
        }
        return texts;
    }

    private int referencesCount() {
        BibleReferencesDataSource references = new BibleReferencesDataSource(context);
        references.open();
        int count = references.getAllBibleReferenceMarkTimes("oneYear").size();
        references.close();
        return count;
    }

    @Test
    public void mergeKeepsTheLongerHighlightsSkipsOtherBooksOldReferencesAndKnownPathsAndAddsNothingTwice() throws Exception {
        // sameName is used only for the highlight stored under another id; other carries marks and
        // a local highlight.
        File other = new File(books, "other.epub");
        File sameName = new File(books, "samename.epub");
        TinyEpubs.writeEpub2(book, "mbook");
        TinyEpubs.writeEpub2(other, "other");
        TinyEpubs.writeEpub2(sameName, "samename");
        // The copy on Drive
        HighlightedBooks.highlight(book, "id-mbook", "c1.xhtml", "remote, the longer", "remote note 1");
        // Page c2 exists only remotely and is added together with its note.
        HighlightedBooks.highlight(book, "id-mbook", "c2.xhtml", "remote only", "remote note 2");
        // On page c3 it is the reverse: "short" has 5 characters against 17 for "local, the
        // longer", so the local highlight stays.
        HighlightedBooks.highlight(book, "id-mbook", "c3.xhtml", "short", "remote note 3");
        // This is stored under id-another-edition while the file at this path was written as
        // samename; the merge is expected to leave this highlight out.
        HighlightedBooks.highlight(sameName, "id-another-edition", "c1.xhtml", "another edition", "remote note 4");
        PlandroidApp.addScriptureReferenceMark(new ScriptureReference(43, 3, new ArrayList<>(List.of("16"))));
        ScriptureReferenceMark old = new ScriptureReferenceMark(1);
        old.setStartChapter(1);
        old.setIsFullChapterReference(true);
        // Eight days back: 8 × 24 × 3600 × 1000 = 691,200,000 ms before now. This older reference
        // is expected not to come across.
        old.setCreationDate(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        BibleReferencesDataSource references = new BibleReferencesDataSource(context);
        references.open();
        references.insertScriptureReferenceMark(old);
        references.close();
        DataIO.addBookmark(mark(book, "remote mark", 1));
        // The local side will already hold a bookmark for other, so this remote one is expected to
        // be skipped, while remote mark on the main book is added.
        DataIO.addBookmark(mark(other, "remote mark, other book", 1));
        moveDatabaseToBackup();
        // The local database
        HighlightedBooks.highlight(other, "id-other", "c1.xhtml", "local, other book", "local note 0");
        HighlightedBooks.highlight(book, "id-mbook", "c1.xhtml", "local", "local note 1");
        HighlightedBooks.highlight(book, "id-mbook", "c3.xhtml", "local, the longer", "local note 3");
        DataIO.addBookmark(mark(other, "local mark, other book", 1));

        assertTrue(merge());
        // A second merge with the same backup must add nothing. The exact counts below (one
        // reference, two marks, one note per page) would fail on duplicates.
        assertTrue(merge());

        EpubHighlight page1 = DataIO.getEpubHighlight(HighlightedBooks.pagePath(book, "c1.xhtml"));
        assertEquals("remote, the longer", page1.getSerializedHighlights());
        // Only the remote note remains on page c1; local note 1 went with the shorter local
        // highlight.
        assertEquals(List.of("remote note 1"), noteTexts(page1));
        EpubHighlight page2 = DataIO.getEpubHighlight(HighlightedBooks.pagePath(book, "c2.xhtml"));
        assertEquals(List.of("remote note 2"), noteTexts(page2));
        EpubHighlight page3 = DataIO.getEpubHighlight(HighlightedBooks.pagePath(book, "c3.xhtml"));
        assertEquals("local, the longer", page3.getSerializedHighlights());
        assertEquals(List.of("local note 3"), noteTexts(page3));
        assertNull(DataIO.getEpubHighlight(HighlightedBooks.pagePath(sameName, "c1.xhtml")));
        // One reference for oneYear: the recent one, copied once, without the eight-day-old mark.
        assertEquals(1, referencesCount());
        List<String> marks = markTitles(false);
        assertEquals(2, marks.size());
        assertTrue(marks.containsAll(List.of("remote mark", "local mark, other book")));
    }
}
