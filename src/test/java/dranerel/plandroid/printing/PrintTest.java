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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import dranerel.plandroid.R;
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
        ExpandableListView list = null;
        for (int i = 0; i < 200 && (list == null || list.getExpandableListAdapter() == null
                || list.getExpandableListAdapter().getGroupCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            list = books.findViewById(R.id.lvExpandable);
        }
        list.getExpandableListAdapter().getChildView(0, 0, true, null, list).performClick();
        EpubBooksReaderActivity reader = Robolectric.buildActivity(EpubBooksReaderActivity.class,
                shadowOf(books).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 200 && RecordingPrintManager.jobNames.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            shadowOf(reader).clickMenuItem(R.id.print_chapter);
        }

        assertEquals(1, RecordingPrintManager.jobNames.size());
        assertEquals(ctx.getString(R.string.app_name) + " Document", RecordingPrintManager.jobNames.get(0));
    }
}
