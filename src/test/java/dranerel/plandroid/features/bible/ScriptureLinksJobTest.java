/*
 * Robolectric test of scripture links in a .plab Bible. The Bible is written with its own texts
 * for Genesis 1, which contains the reference "Joh 3:16", and for John 3, whose verses 15 to 18
 * are numbered. The rendered Genesis page must turn that reference into a link, and the link's
 * href is passed to the WebView's JavaScript interface as the page's script would pass it. The
 * test then checks that John 3 opens with verse 16 highlighted. Picking verse 17 on the verse
 * buttons must store one recent reference, "16-17", which reopens from the books screen's recent
 * references dialog with both verses highlighted.
 */
package dranerel.plandroid.features.bible;

import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.WebViewJavaInterface;
import dranerel.plandroid.features.bible.activities.NewBibleReaderActivity;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.features.bible.fragments.Plab_ChapterReaderFragment;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

import static dranerel.plandroid.features.bible.BibleJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A reference written in a chapter ("Joh 3:16") is a link; following it opens the reader at that
 * verse, highlighted; the verses then chosen are kept in the recent references, which reopen them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptureLinksJobTest {

    /**
     * Clears the statically held current Bible so later tests start with none loaded.
     */
    @After
    public void unloadBibles() {
        BibleIO.setCurrentBible(null);
    }

    @Test
    public void aReferenceInTheTextOpensItsVerseWhichTheRecentReferencesReopen() throws Exception {
        prefs("plab");
        // Keys are "book:chapter"; every other chapter gets the default three verses from
        // `TinyBibles`.
        Map<String, String> texts = new HashMap<>();
        texts.put("1:1", "1 In the beginning. 2 See Joh 3:16 about love.");
        texts.put("43:3", "3 First verse of John three. 15 Fifteen. 16 For God loved. 17 Seventeen. 18 Eighteen.");
        TinyBibles.writePlab(new File(FileIO.getMyAppDirectory(), context().getString(R.string.defaultnwt_filename)), "Tiny", "en-US", texts);
        ScriptureSelectorActivity selector = openBibleBooks();
        // Book position 0 and chapter 1 open Genesis 1, where the reference text was placed.
        NewBibleReaderActivity genesis = openChapter(selector, 0, 0, 1);
        waitFor("Genesis 1", () -> chapterHtml(genesis, "In the beginning") != null);

        // the link, followed as the page's script does: through the page's PLAndroidApp interface
        Plab_ChapterReaderFragment page = fragments(genesis, Plab_ChapterReaderFragment.class).get(0);
        String html = loadedHtml(page, R.id.WebViewChapterText);
        // Locates the anchor that the chapter rendering built for the reference.
        int link = html.indexOf("<a class=\"plaxScripRef\"");
        // Passes the whole page as the failure message. The anchor must exist and its text must be
        // exactly "Joh 3:16".
        assertTrue(html, link > 0 && html.indexOf(">Joh 3:16</a>", link) > 0);
        // Adding 6 skips the six characters of `href="`, so the value starts right after the
        // opening quote.
        int hrefStart = html.indexOf("href=\"", link) + 6;
        String href = html.substring(hrefStart, html.indexOf('"', hrefStart));
        android.webkit.WebView webView = page.getView().findViewById(R.id.WebViewChapterText);
        WebViewJavaInterface js = (WebViewJavaInterface) shadowOf(webView).getJavascriptInterface("PLAndroidApp");
        // Calls the Java side the page's script would call, with the link's href and the
        // "scripRef" kind.
        js.openScriptureReference(href, "scripRef");
        settle();

        NewBibleReaderActivity john = next(genesis, NewBibleReaderActivity.class);
        waitFor("John 3", () -> chapterHtml(john, "For God loved") != null);
        String johnHtml = chapterHtml(john, "For God loved");
        // Only verse 16 is highlighted, so the highlight must end before verse 17's mark.
        assertHighlighted(johnHtml, "For God loved", "chapter3_verse17");

        // choosing verse 17 too on the verse buttons makes "3:16-17" a recent reference
        ToggleButton verse17 = john.findViewById(R.id.versesButtonsView).findViewWithTag(17);
        // The verse buttons are found by their tag, which is the verse number.
        verse17.performClick();
        settle();
        // Exactly one recent reference exists, and adding verse 17 widened it to "16-17" rather
        // than storing a second one.
        assertEquals(1, PlandroidApp.getAllScriptureReferenceMarks().size());
        assertEquals("16-17", PlandroidApp.getAllScriptureReferenceMarks().get(0).getCurrentSelectedVerse());

        // which reopens from the recent references of the Bible's books screen
        shadowOf(selector).clickMenuItem(R.id.show_recent_scriptures);
        AlertDialog recent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView recentList = recent.getListView();
        // Row 0 is the only recent reference, the "16-17" stored above.
        recentList.performItemClick(recentList.getAdapter().getView(0, null, recentList), 0, 0);
        NewBibleReaderActivity reopened = next(selector, NewBibleReaderActivity.class);
        waitFor("John 3 again", () -> chapterHtml(reopened, "Seventeen") != null);
        String reopenedHtml = chapterHtml(reopened, "Seventeen");
        // The reopened reference spans 16 to 17, so the highlight now has to run through
        // "Seventeen" and end before verse 18's mark.
        assertHighlighted(reopenedHtml, "Seventeen", "chapter3_verse18");
    }

    /** The highlight starts after verse 15, covers the text and ends before the given verse mark */
    private static void assertHighlighted(String html, String text, String endVerseMark) {
        // The first `highlightVerse` must come after "Fifteen" and before the text, so verse 15 is
        // not highlighted. The last one must come before the end mark. For John 3 with text "For
        // God loved" and end mark `chapter3_verse17`, only verse 16 passes.
        int start = html.indexOf("highlightVerse");
        assertTrue(html, html.indexOf("Fifteen") < start && start < html.indexOf(text)
                && html.lastIndexOf("highlightVerse") < html.indexOf(endVerseMark));
    }
}
