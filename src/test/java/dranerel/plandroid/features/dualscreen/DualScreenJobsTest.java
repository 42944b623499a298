/*
 * Exercises the dual screen end to end. An EPUB 2 book and a .plax book are written into the app's
 * en/Books folder and loaded into the two panes through each pane's pick button. They are then
 * navigated through their contents lists in the drawer, and both must show the same pages after
 * the screen is closed and opened again. The BibleJobs helpers start screens and wait for
 * background work. pane() finds a reader by the text its WebView last loaded, and every check
 * rests on it. writeEpub and writePlax build the smallest books these readers open, with two
 * entries each, so a tap on row 1 moves to the second one.
 */
package dranerel.plandroid.features.dualscreen;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.epub20.NavPointContentFragment;
import dranerel.plandroid.epubsupport.epub20.NavPointsListFragment;
import dranerel.plandroid.features.pubs.pubreaders.fragments.ChapterTextFragment;
import dranerel.plandroid.features.pubs.pubreaders.fragments.ChaptersListFragment;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.booksIO.LoadHelper;
import dranerel.plandroid.planavigation.leftslider.DualScreenLeftSliderFragment;

import static dranerel.plandroid.features.bible.BibleJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's "dual" item: an EPUB in the left pane and a .plax book in the right one, each
 * picked with its button, each with its table of contents in a drawer tab; both come back when the
 * dual screen is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class DualScreenJobsTest {

    @Test
    public void anEpubAndAPlaxBookSideBySideWithTheirContentsComeBackOnReopening() throws Exception {
        // prefs("plab") sets the preferences before the home screen starts.
        prefs("plab");
        File books = new File(FileIO.getMyAppDirectory(), "en/Books");
        File epub = writeEpub(new File(books, "tiny.epub"));
        File plax = writePlax(new File(books, "tiny.plax"));

        PLAndroidActivity home = home();
        tapFeature(home, "dual");
        // The controller is kept so this activity can later be driven through pause, stop and
        // destroy.
        ActivityController<DualScreenActivity> dualScreen = nextController(home, DualScreenActivity.class);
        DualScreenActivity dual = dualScreen.get();

        // myContentFAB1 picks for the pane that shows the EPUB, and myContentFAB2 for the one that
        // shows the .plax book.
        pick(dual, R.id.myContentFAB1, epub);
        waitFor("the EPUB's first page", () -> pane(dual, NavPointContentFragment.class, "First page text") != null);
        pick(dual, R.id.myContentFAB2, plax);
        waitFor("the book's first chapter", () -> pane(dual, ChapterTextFragment.class, "Opening chapter words") != null);

        // each pane's contents in its drawer tab; an entry loads in its own pane
        DualScreenLeftSliderFragment slider = fragments(dual, DualScreenLeftSliderFragment.class).get(0);
        assertTrue(slider.getSecondaryFragment1() instanceof NavPointsListFragment);
        assertTrue(slider.getSecondaryFragment2() instanceof ChaptersListFragment);
        // btnCenter shows the first pane's contents tab before one of its entries is tapped, and
        // btnRight does the same for the second pane.
        dual.findViewById(R.id.btnCenter).performClick();
        settle();
        // Row 1 of 2 is the NCX entry "Two", which points to c2.xhtml.
        tapEntry(slider.getSecondaryFragment1(), R.id.NavItemsListView, 1, 2);
        waitFor("the EPUB's second page", () -> pane(dual, NavPointContentFragment.class, "Second page text") != null);
        dual.findViewById(R.id.btnRight).performClick();
        settle();
        // Row 1 of 2 is "Chapter 2", the span from byte 22 to byte 44 in the .plax file.
        tapEntry(slider.getSecondaryFragment2(), R.id.BooksListView, 1, 2);
        waitFor("the book's second chapter", () -> pane(dual, ChapterTextFragment.class, "Closing chapter words") != null);

        // leave, come back from home: both panes where they were
        dualScreen.pause().stop().destroy();
        tapFeature(home, "dual");
        DualScreenActivity again = next(home, DualScreenActivity.class);
        waitFor("both panes back", () -> pane(again, NavPointContentFragment.class, "Second page text") != null
                && pane(again, ChapterTextFragment.class, "Closing chapter words") != null);
    }

    @Test
    public void theContentsTabAloneIsSelectedWhenTheFirstBookOpens() throws Exception {
        prefs("plab");
        File epub = writeEpub(new File(FileIO.getMyAppDirectory(), "en/Books/tiny.epub"));
        PLAndroidActivity home = home();
        tapFeature(home, "dual");
        DualScreenActivity dual = next(home, DualScreenActivity.class);

        pick(dual, R.id.myContentFAB1, epub);
        waitFor("the EPUB's first page", () -> pane(dual, NavPointContentFragment.class, "First page text") != null);
        // Opening the first book selects the contents tab and leaves btnLeft unselected.
        assertTrue(dual.findViewById(R.id.btnCenter).isSelected());
        assertFalse(dual.findViewById(R.id.btnLeft).isSelected());
    }

    /** The pane's button opens the app folder's picker, which hands back the file */
    private static void pick(DualScreenActivity dual, int fabId, File file) {
        // The button starts the picker activity, and settle() lets that start happen before it is
        // read back.
        dual.findViewById(fabId).performClick();
        settle();
        Intent picker = shadowOf(dual).getNextStartedActivity();
        // The picker's answer is simulated with RESULT_OK and a "selectedBook" extra built from
        // the file by LoadHelper, as the picker would return it.
        shadowOf(dual).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("selectedBook", LoadHelper.getSelectedBookFromFile(dual, file)));
        settle();
    }

    private static void tapEntry(Fragment toc, int listId, int position, int count) {
        ListView list = toc.getView().findViewById(listId);
        // The row count is checked first, so a tap on the wrong or still-empty list fails here
        // with the numbers.
        assertEquals(count, list.getAdapter().getCount());
        // A fresh row view from the adapter stands for the clicked view, and the position doubles
        // as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** The reader of that kind showing the text in one of the panes, or null */
    private static <T extends Fragment> T pane(DualScreenActivity dual, Class<T> type, String text) {
        // Every fragment of the type is searched, so the match does not depend on which pane holds
        // it. Readers without a view are skipped, and null lets waitFor keep polling.
        for (T reader : fragments(dual, type)) {
            if (reader.getView() != null) {
                WebView page = reader.getView().findViewById(R.id.WebViewChapterText);
                // Only text loaded through loadDataWithBaseURL is searched, as a substring. For
                // example, "First page text" matches the body "<p>First page text.</p>".
                if (page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null
                        && shadowOf(page).getLastLoadDataWithBaseURL().data.contains(text)) {
                    return reader;
                }
            }
        }
        return null;
    }

    /** An EPUB 2 book: container, OPF, NCX with two entries, two pages */
    private static File writeEpub(File file) throws IOException {
        // mkdirs creates en/Books when it is missing.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry comes first, the position the EPUB container format gives it.
            put(zip, "mimetype", "application/epub+zip");
            // container.xml points the reader to OEBPS/content.opf as the package file.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The OPF manifest lists the NCX and both pages. The spine orders c1 before c2 and
            // names the NCX as its table of contents.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<package version=\"2.0\" unique-identifier=\"uid\" xmlns=\"http://www.idpf.org/2007/opf\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Tiny Book</dc:title>"
                    + "<dc:language>en</dc:language><dc:identifier id=\"uid\">tiny-book</dc:identifier></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            // These two navPoints are the two rows that tapEntry expects in NavItemsListView.
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                    + "<navPoint id=\"c1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"c2\" playOrder=\"2\"><navLabel><text>Two</text></navLabel><content src=\"c2.xhtml\"/></navPoint>"
                    + "</navMap></ncx>");
            put(zip, "OEBPS/c1.xhtml", page("<p>First page text.</p>"));
            put(zip, "OEBPS/c2.xhtml", page("<p>Second page text.</p>"));
        }
        return file;
    }

    private static String page(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>\n"
                + "<title>Page</title></head><body>" + body + "</body></html>";
    }

    /**
     * Each entry is written as UTF-8 bytes and closed before the next one starts.
     */
    private static void put(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** A .plax book: two chapters' text, their index (byte offsets), the "###INDEXATION###=" line */
    private static File writePlax(File file) throws IOException {
        // The chapter texts are written back to back into a buffer, so out.size() gives each
        // chapter's byte offset.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder index = new StringBuilder("<ChaptersList>");
        String[] chapters = {"Opening chapter words.", "Closing chapter words."};
        for (int i = 0; i < chapters.length; i++) {
            int start = out.size();
            out.write(chapters[i].getBytes(StandardCharsets.UTF_8));
            // sPos is the first byte of the chapter and ePos the byte after its last. For example,
            // "Opening chapter words." spans 0 to 22, and the second chapter spans 22 to 44.
            index.append("<Chapter><title>Chapter ").append(i + 1).append("</title><sPos>").append(start)
                    .append("</sPos><ePos>").append(out.size()).append("</ePos></Chapter>");
        }
        // The index block starts right after the texts, at byte 44 here, and the trailing
        // "###INDEXATION###=" line ends with that offset.
        int indexPosition = out.size();
        out.write(("\n<PLAX bname=\"Tiny Plax\" type=\"bk\">\n" + index + "</ChaptersList>\n</PLAX>\n###INDEXATION###="
                + indexPosition).getBytes(StandardCharsets.UTF_8));
        file.getParentFile().mkdirs();
        // The buffer is written in one go once every offset is known.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
        return file;
    }
}
