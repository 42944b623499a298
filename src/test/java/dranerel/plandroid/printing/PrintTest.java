/*
 * Writes a small EPUB into the books folder and opens it from the book selector the way a user
 * taps it. It then presses the reader's print item until the recording print manager has been
 * handed a job. The shadow declared on the class replaces the system print manager, so the job
 * name is read from its static list.
 */
package dranerel.plandroid.printing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import dranerel.plandroid.R;
import dranerel.plandroid.TestPlandroidApp;
import dranerel.plandroid.epubsupport.TinyEpubs;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.activities.BookSelectorActivity;
import dranerel.plandroid.plaIO.FileIO;

/**
 * Printing the page shown by the EPUB reader, from its menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingPrintManager.class)
public class PrintTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void readerPrintMenuHandsItsPageToThePrintManager() throws Exception {
        TinyEpubs.writeEpub2(new File(FileIO.getMyAppDirectory(), ctx.getString(R.string.books_directoryname) + "/print.epub"), "Print");
        BookSelectorActivity books = Robolectric.buildActivity(BookSelectorActivity.class,
                new Intent(ctx, BookSelectorActivity.class).putExtra("selectedPubCode", "books")).setup().get();
        ExpandableListView list = books.findViewById(R.id.lvExpandable);
        // The selector fills its list in the background, so the test waits until at least one
        // group is there.
        TestPlandroidApp.waitFor("the books", () -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() > 0);
        // Tapping the first book starts the reader intent that the next line reads back.
        list.getExpandableListAdapter().getChildView(0, 0, true, null, list).performClick();
        EpubBooksReaderActivity reader = Robolectric.buildActivity(EpubBooksReaderActivity.class,
                shadowOf(books).getNextStartedActivity()).setup().get();
        // the page prints once the reader has loaded it
        TestPlandroidApp.waitFor("the print job", () -> {
            // The item is pressed again on every poll, so the count below expects presses made
            // before the page loaded to record nothing.
            shadowOf(reader).clickMenuItem(R.id.print_chapter);
            return !RecordingPrintManager.jobNames.isEmpty();
        });

        assertEquals(1, RecordingPrintManager.jobNames.size());
        assertEquals(ctx.getString(R.string.app_name) + " Document", RecordingPrintManager.jobNames.get(0));
    }
}
