/*
 * Exercises the reference parser on plain text, HTML and notes, with a generated .plab Bible as
 * the current Bible because the book names are matched against its books. Plain and HTML parsing
 * give new HTML with links plus one clickable reference per run of one book, and span parsing
 * gives character offsets instead. Watchtower parsing also needs a year file in the static years
 * list and reads day and month in the locale's order. The Bible and the years list are both static
 * and are reset after each test.
 */
package dranerel.plandroid.planavigation;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.asyncLoaders.DefaultBibleAsyncLoader;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.TinyBibles;
import dranerel.plandroid.features.pubs.pubselectors.PlarYear;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules by which references are found in texts, with a tiny .plab Bible loaded as the
 * current Bible (its books are named by the app's BibleBook&lt;n&gt; and BibleBook&lt;n&gt;Ab strings).
 */
@RunWith(RobolectricTestRunner.class)
public class PLAParserTest {

    @Before
    public void loadBible() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File plab = TinyBibles.writePlab(new File(RuntimeEnvironment.getApplication().getCacheDir(), "tiny.plab"), "Tiny", "en-US");
        // The assertion makes every test stop here if the Bible did not load, instead of failing
        // later as a missing reference.
        assertTrue(new DefaultBibleAsyncLoader(ctx, plab.getPath()).loadInBackground().getLoadedBible() != null);
    }

    @After
    public void unloadBible() {
        BibleIO.setCurrentBible(null);
        PlandroidApp.WtYearsList = null;
    }

    @Test
    public void referencesAreFoundByBookNameOrAbbreviationWithTheirChaptersAndVerses() {
        // Four book runs: Ge with two chapters, John, 2 Corinthians after a comma, and Joh. with
        // an en dash range; a <br/> tag sits between the first two.
        ScriptureParsingResult result = PLAParser.getScriptureParsingResult(
                "See Ge 1:1, 3; 2:4<br/>and John 3:16-18, 2 Corinthians 4:5 or Joh. 3:16\u20134:2.");
        ArrayList<ScriptureClickableHtmlReference> refs = result.getListOfScriptureHtmlRefs();
        assertEquals(4, refs.size());

        // one link per book, one reference per chapter, the verses as written
        ArrayList<ScriptureReference> genesis = refs.get(0).getScriptureReferencesList();
        assertEquals(2, genesis.size());
        assertEquals(1, genesis.get(0).getBibleBookNumber());
        // The verses of chapter 1 stay as two separate strings, 1 and 3.
        assertEquals(Arrays.asList("1", "3"), genesis.get(0).getVerses("startChapter"));
        assertEquals(2, genesis.get(1).getStartChapter());
        assertEquals("Genesis", refs.get(0).getReferencedBibleBook().getBookTitle());

        // ", 2 Corinthians" starts another book, not a verse
        assertEquals(Arrays.asList("16-18"), refs.get(1).getScriptureReferencesList().get(0).getVerses("startChapter"));
        // 2 Corinthians is book 47.
        assertEquals(47, refs.get(2).getScriptureReferencesList().get(0).getBibleBookNumber());

        // a range into the next chapter
        ScriptureReference twoChapters = refs.get(3).getScriptureReferencesList().get(0);
        assertTrue(twoChapters.getIsMultipleChaptersReference());
        assertEquals(3, twoChapters.getStartChapter());
        assertEquals(4, twoChapters.getEndChapter());
        // The end chapter's verses are kept apart from the start chapter's: chapter 4 holds just
        // verse 2.
        assertEquals("2", twoChapters.getVerses("endChapter").get(0));

        // each link's href has the six '#' parts the web views split, its list index last
        String html = result.getNewHtmlContent();
        assertTrue(html, html.contains("<br/>and <a class=\"plaxScripRef\""));
        // The search starts 300 characters before the John text so that it reaches back past the
        // opening tag of the link around it; the test expects that href, whose last part is 1, the
        // John link's index in the list.
        int hrefStart = html.indexOf("href=\"", html.indexOf("John 3:16-18") - 300) + 6;
        String href = html.substring(hrefStart, html.indexOf('"', hrefStart));
        assertEquals(6, href.split("#").length);
        assertEquals("1", href.split("#")[5]);
    }

    @Test
    public void aRangeIntoTheNextChapterIsTitledWithBothChaptersAndVerses() {
        ScriptureReference twoChapters = PLAParser.getScriptureParsingResult("Joh. 3:16\u20134:2.")
                .getListOfScriptureHtmlRefs().get(0).getScriptureReferencesList().get(0);
        // The en dash of the input is written as a hyphen in the title.
        assertEquals("John. 3:16-4:2", twoChapters.getTitle());
    }

    @Test
    public void textsWithoutReferencesTagsAndLinksAreLeftAlone() {
        // The test expects none of these to become a link: Job 3 has no verse, 10:30 has no book,
        // Agenesis only contains a book name, and the last two sit in an attribute and in an
        // existing link.
        String text = "Job 3 said 12 things at 10:30 in Agenesis 1:1 <img alt=\"Joh 3:16\"/>"
                + "<a href=\"x\">Joh 3:16</a>";
        ScriptureParsingResult result = PLAParser.getScriptureParsingResult(text);
        assertEquals(text, result.getNewHtmlContent());
        assertTrue(result.getListOfScriptureHtmlRefs().isEmpty());

        // no Bible, no book names: nothing is found
        BibleIO.setCurrentBible(null);
        assertEquals("Joh 3:16", PLAParser.getScriptureParsingResult("Joh 3:16").getNewHtmlContent());
        assertTrue(PLAParser.getListOfScriptureClickableSpans("Joh 3:16").isEmpty());
    }

    @Test
    public void notesLinksAreNumberedAgainInDocumentOrder() {
        String notes = PLAParser.getNotesScriptureParsingResult("<p>Read Joh 3:16 and Ge 1:1.</p>");
        // Notes links are tagged with the notesScripRef platype, and the next assertion expects a
        // second pass over the result to return it unchanged.
        assertTrue(notes, notes.contains("platype=\"notesScripRef\""));
        // the links already there stay as they are when the notes are read again
        assertEquals(notes, PLAParser.getNotesScriptureParsingResult(notes));

        // a link whose text is no longer a reference opens nothing (-1)
        String edited = notes.replace(">Joh 3:16<", ">edited<");
        // Of the two notes links only the Genesis one still reads as a reference, so the list
        // holds one entry, book 1, whose href ends in #0, while the edited link's href ends in
        // #-1.
        ScriptureParsingResult result = PLAParser.getHtmlScriptureReferences("<div>" + edited + "</div>");
        assertEquals(1, result.getListOfScriptureHtmlRefs().size());
        assertEquals(1, result.getListOfScriptureHtmlRefs().get(0).getScriptureReferencesList().get(0).getBibleBookNumber());
        String html = result.getNewHtmlContent();
        assertTrue(html, html.contains("#-1\""));
        assertTrue(html, html.contains("#0\""));
    }

    @Test
    public void spansKeepTheOffsetsOfTheirReferences() {
        String text = "Note: Re 21:4; 22:1 and Joh 3:16.";
        ArrayList<ScriptureClickableSpan> spans = PLAParser.getListOfScriptureClickableSpans(text);
        assertEquals(2, spans.size());
        // The end offset is exclusive, as substring uses it, and the first span covers both
        // Revelation chapters; Revelation is book 66.
        assertEquals("Re 21:4; 22:1", text.substring(spans.get(0).getStartPos(), spans.get(0).getEndPos()));
        assertEquals(2, spans.get(0).getScriptureReferencesList().size());
        assertEquals(66, spans.get(0).getReferencedBibleBook().getBookNumber());
        assertEquals("Joh 3:16", text.substring(spans.get(1).getStartPos(), spans.get(1).getEndPos()));
    }

    @Test
    public void watchtowerReferencesNeedTheirYearFileAndFollowTheLocaleDateOrder() {
        // Only year 13 has a file in the list, so w12 2/1 gives no span.
        PlarYear year13 = new PlarYear("w", "13");
        year13.setFilePath("/w13_E.plar");
        PlandroidApp.WtYearsList = new ArrayList<>(Arrays.asList(year13));
        Context ctx = RuntimeEnvironment.getApplication();

        ArrayList<WatchtowerClickableSpan> spans = PLAParser.getListOfWatchtowerClickableSpans("See w13 1/15 and w12 2/1.", ctx, Locale.US);
        assertEquals(1, spans.size());
        WatchtowerClickableSpan span = spans.get(0);
        assertEquals("/w13_E.plar", span.getFilePath());
        assertEquals(13, span.getYear());
        assertEquals(1, span.getMonth());
        assertEquals(15, span.getDay());
        // "See " is four characters and "w13 1/15" is eight, so the span runs from 4 to 12.
        assertEquals(4, span.getStartPos());
        assertEquals(12, span.getEndPos());

        // With the French locale the day comes first, so 15/1 is day 15 of month 1.
        WatchtowerClickableSpan french = PLAParser.getListOfWatchtowerClickableSpans("w13 15/1", ctx, Locale.FRANCE).get(0);
        assertEquals(1, french.getMonth());
        assertEquals(15, french.getDay());
    }

    @Test
    public void thePlabIndexGivesTheBooksAndChaptersOrNothing() {
        ArrayList<BibleBook> books = BibleIO.getCurrentBible().getBibleBooksList("all");
        assertEquals(66, books.size());
        // Book 19 sits at index 18, and its chapter count must match what TinyBibles wrote for it.
        assertEquals(TinyBibles.chapters(19), books.get(18).getChaptersList().size());
        assertEquals("John", books.get(42).getBookTitle());

        // An index cut off inside a tag gives null, while a complete but empty index gives a
        // non-null result.
        assertNull(PLAParser.parseBibleBooksListIndex("<NWT><BibleBook abrev=\"Ge\"><Chapter", RuntimeEnvironment.getApplication()));
        assertFalse(PLAParser.parseBibleBooksListIndex("<NWT></NWT>", RuntimeEnvironment.getApplication()) == null);
    }
}
