/*
 * Writes a one-chapter .plab Bible and loads it as the current Bible, then renders John 1 to HTML
 * and checks where the verse marks and the highlight land. Each test starts from a freshly written
 * file and clears the current Bible afterwards.
 */
package dranerel.plandroid.plaIO.bibleIO;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import dranerel.plandroid.asyncLoaders.DefaultBibleAsyncLoader;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.TinyBibles;

import static org.junit.Assert.assertTrue;

/**
 * How a .plab chapter becomes the reader's page: verse marks (verse 1, verses after a space and
 * at a line start, with or without the paragraph spacing) and the highlight of the chosen verses.
 */
@RunWith(RobolectricTestRunner.class)
public class PlabChapterHtmlTest {

    private File plab;
    private BibleBook john;

    @Before
    public void loadBible() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Map<String, String> texts = new HashMap<>();
        // Key 43:1 is book 43, chapter 1; verse 2 follows a space, and verses 3 and 4 start a line
        // after a \r\n.
        texts.put("43:1", "1 In the beginning. 2 He was.\r\n3 All things.\r\n4 Life.");
        plab = TinyBibles.writePlab(new File(ctx.getCacheDir(), "tiny.plab"), "Tiny", "en-US", texts);
        // The loader runs on the test thread, and the getCurrentBible call on the next line relies
        // on it having set the current Bible.
        new DefaultBibleAsyncLoader(ctx, plab.getPath()).loadInBackground();
        // Index 42 of the full list is the 43rd book.
        john = BibleIO.getCurrentBible().getBibleBooksList("all").get(42);
    }

    @After
    public void unloadBible() {
        // The current Bible is static, so it is cleared before the next test.
        BibleIO.setCurrentBible(null);
    }

    @Test
    public void versesFromTheFirstAreHighlightedUpToTheNextOne() {
        String page = BibleIO.loadCurrentScriptureAsHtml(RuntimeEnvironment.getApplication(), plab.getPath(), john, 1, "1-2")
                .getNewBodyText();
        int highlight = page.indexOf("highlightVerse");
        // With "1-2" chosen, the first highlight must open before verse 1's text and the last must
        // sit before verse 3's mark.
        assertTrue(page, highlight > 0 && highlight < page.indexOf("In the beginning")
                && page.lastIndexOf("highlightVerse") < page.indexOf("chapter1_verse3"));
    }

    @Test
    public void aVerseAtALineStartIsMarkedWithOrWithoutParagraphSpacing() {
        Context ctx = RuntimeEnvironment.getApplication();
        String page = BibleIO.loadCurrentScriptureAsHtml(ctx, plab.getPath(), john, 1, "3").getNewBodyText();
        assertTrue(page, page.contains("<span id=\"chapter1_verse3\" class=\"verseAppearance\">3 </span>All things"));
        assertTrue(page, page.indexOf("highlightVerse") < page.indexOf("All things"));

        // With this preference on, a verse at a line start is expected to get a spacing div just
        // before its mark.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("increasePharagraphEspacing", true).commit();
        page = BibleIO.loadCurrentScriptureAsHtml(ctx, plab.getPath(), john, 1, "0").getNewBodyText();
        assertTrue(page, page.contains("<div class=\"plaEspacing\"></div><span id=\"chapter1_verse4\" class=\"verseAppearance\">4 </span>Life"));
    }
}
