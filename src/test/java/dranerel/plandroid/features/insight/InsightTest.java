/*
 * Checks the insight word book. A small Bible and a .plai file with four words under two letters
 * are written. The selector lists the letters and the words, and both a letter row and a typed
 * prefix narrow the words. Opening a word shows its article, with the scripture reference in it
 * turned into a link. Since the Bible is set through a static BibleIO setter, unloadBible clears
 * it after each test.
 */
package dranerel.plandroid.features.insight;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.TinyBibles;
import dranerel.plandroid.features.insight.activities.InsightWordReaderActivity;
import dranerel.plandroid.features.insight.activities.InsightWordSelectorActivity;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

import static dranerel.plandroid.features.bible.BibleJobs.context;
import static dranerel.plandroid.features.bible.BibleJobs.prefs;
import static dranerel.plandroid.features.pubs.PubsTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InsightTest {

    @After
    public void unloadBible() {
        BibleIO.setCurrentBible(null);
    }

    /**
     * Both lists are read through this helper. PlaiWord items give their title text, and any other
     * item is cast to PlaiLetter for its letter. trim drops the last space.
     */
    private static String titles(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            sb.append(item instanceof PlaiWord ? ((PlaiWord) item).getTitleText() : ((PlaiLetter) item).getLetter()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void lettersWordsFilterAndAnArticleWithScriptureLinks() throws Exception {
        prefs("plab");
        // The Bible is written under the default name that the app looks for, so the article can
        // link its references.
        TinyBibles.writePlab(new File(FileIO.getMyAppDirectory(), context().getString(R.string.defaultnwt_filename)), "Tiny", "en-US");
        // Arguments come in threes (letter, word, article text), giving letters A and B with three
        // words and one word.
        plai(new File(FileIO.getMyAppDirectory(), context().getString(R.string.insight_filename)),
                "A", "Aaron", "Aaron: brother of Moses (Ex 4:14).",
                "A", "Abel", "Abel: son of Adam.",
                "A", "Acts", "Acts: a book.",
                "B", "Boaz", "Boaz: husband of Ruth.");
        PLAndroidActivity home = startHome();
        InsightWordSelectorActivity selector = launch(InsightWordSelectorActivity.class, tapFeature(home, "insight"));

        ListView letters = selector.findViewById(R.id.itLettersListView);
        ListView words = selector.findViewById(R.id.itWordsListView);
        assertEquals("A B", titles(letters));
        assertEquals("Aaron Abel Acts", titles(words));
        // Row 1 is the letter B, which leaves Boaz alone.
        tapRow(letters, 1);
        assertEquals("Boaz", titles(words));

        EditText entry = selector.findViewById(R.id.userItWordEntry);
        // Typing "A" lists the three A words again even after B was chosen, so the typed text
        // decides which words are shown.
        entry.setText("A");
        assertEquals("Aaron Abel Acts", titles(words));
        entry.setText("Ab");
        assertEquals("Abel", titles(words));

        // With "Aa" only Aaron remains, so row 0 is Aaron.
        entry.setText("Aa");
        tapRow(words, 0);
        Intent open = shadowOf(selector).getNextStartedActivity();
        InsightWordReaderActivity reader = launch(InsightWordReaderActivity.class, open);
        WebView article = reader.findViewById(R.id.webViewITWordText);
        // The article loads in the background, so this waits until the WebView has received its
        // HTML.
        waitUntil(() -> shadowOf(article).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(article).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("brother of Moses"));
        // (?s) lets .* cross line breaks. The anchor with class plaxScripRef around "Ex 4:14"
        // shows that the reference in the article text became a link.
        assertTrue(html, html.matches("(?s).*<a class=\"plaxScripRef\"[^>]*>Ex 4:14</a>.*"));
    }
}
