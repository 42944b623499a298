/*
 * Robolectric tests of the "Other Bibles" screen, which lists the Bibles folder next to the
 * default .plab. Both tests write a default .plab and an EPUB into the Bibles folder, open the
 * screen from home and wait for two rows. Because the list order is not fixed, each test finds the
 * EPUB's row by its path. The first test opens the EPUB as the main Bible, reads Psalm 23 and
 * stores a highlight, then deletes the EPUB through the list's multi-choice action mode and a
 * confirm dialog. The second test checks that a row unchecked before the delete is left on disk.
 */
package dranerel.plandroid.features.bible;

import android.view.ActionMode;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.epubsupport.WebViewJavaInterface;
import dranerel.plandroid.features.bible.activities.BiblesSelectorActivity;
import dranerel.plandroid.features.bible.activities.NewBibleReaderActivity;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.features.bible.fragments.Epub_ChapterReaderFragment;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

import static dranerel.plandroid.features.bible.BibleJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Other Bibles": the Bibles folder's .plab and EPUB Bibles are listed; one opens as the main
 * Bible; deleting it removes the file, its unzipped copy and its highlights.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherBiblesJobTest {

    /**
     * Clears the statically held current Bible so the next test starts with none loaded.
     */
    @After
    public void unloadBible() {
        BibleIO.setCurrentBible(null);
    }

    @Test
    public void otherBiblesAreListedOpenedAsMainBibleAndDeletedWithTheirCopyAndHighlights() throws Exception {
        prefs("plab");
        TinyBibles.writePlab(new File(FileIO.getMyAppDirectory(), context().getString(R.string.defaultnwt_filename)), "Tiny", "en-US");
        File biblesFolder = new File(FileIO.getMyAppDirectory(), context().getString(R.string.bibles_directoryname));
        File other = TinyBibles.writeEpubBible(new File(biblesFolder, "other_E.epub"), "Other Bible (bi12-E)");
        PLAndroidActivity home = home();
        tapFeature(home, "othbible");
        BiblesSelectorActivity bibles = next(home, BiblesSelectorActivity.class);
        ListView list = bibles.findViewById(R.id.BooksListView);
        waitFor("the Bibles list", () -> list.getAdapter().getCount() == 2);
        // Either row may come first, so the EPUB's position is found by comparing the first row's
        // path. If that row is not the EPUB, the EPUB is at 1.
        int otherPosition = ((BibleFileInfo) list.getAdapter().getItem(0)).getBibleFilePath().equals(other.getPath()) ? 0 : 1;

        // the EPUB opens as the main Bible, with its books
        list.performItemClick(list.getAdapter().getView(otherPosition, null, list), otherPosition, otherPosition);
        // Loading runs in the background, so the test waits until the current Bible's path is the
        // EPUB's.
        waitFor("the other Bible", () -> BibleIO.getCurrentBible() != null && other.getPath().equals(BibleIO.getCurrentBible().getBibleFilePath()));
        ScriptureSelectorActivity selector = next(bibles, ScriptureSelectorActivity.class);
        // Opens book position 18, Psalms (book 19), at chapter 23, which the wait on `token(19,
        // 23)` checks.
        NewBibleReaderActivity reader = openChapter(selector, 0, 18, 23);
        waitFor("Psalm 23", () -> chapterHtml(reader, TinyBibles.token(19, 23)) != null);

        // a highlight made on its page, as the page's script reports it
        Epub_ChapterReaderFragment page = fragments(reader, Epub_ChapterReaderFragment.class).get(0);
        // The highlight is sent through the `PLAndroidApp` JavaScript interface registered on this
        // WebView, the same way the page's script would report it.
        android.webkit.WebView webView = page.getView().findViewById(R.id.WebViewChapterText);
        ((WebViewJavaInterface) shadowOf(webView).getJavascriptInterface("PLAndroidApp"))
                .updateCurrentSerializedHighlights(null, "type:textContent|10$20$1$highlightYellow$", null, "highlightYellow", null);
        settle();
        // Highlights are looked up by the file's name, not its full path, and so is the unzipped
        // copy below.
        assertTrue(DataIO.hasEpubHighlightsForBookFilePath(other.getName()));
        // Opening the EPUB left an unzipped copy on disk, which the delete must also remove.
        assertTrue(EpubIO.getEpubUnzipedDirectory(other.getName()).exists());

        // long press, delete, confirm
        list.setItemChecked(otherPosition, true);
        // Checking a row starts the list's multi-choice action mode, which has no public getter,
        // so it is read from the private `mChoiceActionMode` field.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.file_delete, 0);
        // Lets the delete action show its confirm dialog before the positive button is clicked.
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion finishes in the background, so the test waits for the list to drop to one row
        // before checking what was removed.
        waitFor("the list without it", () -> list.getAdapter().getCount() == 1);
        // The file, its unzipped copy and its stored highlights must all be gone.
        assertFalse(other.exists());
        assertFalse(EpubIO.getEpubUnzipedDirectory(other.getName()).exists());
        assertFalse(DataIO.hasEpubHighlightsForBookFilePath(other.getName()));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aBibleUncheckedBeforeTheDeleteIsKept() throws Exception {
        prefs("plab");
        TinyBibles.writePlab(new File(FileIO.getMyAppDirectory(), context().getString(R.string.defaultnwt_filename)), "Tiny", "en-US");
        File biblesFolder = new File(FileIO.getMyAppDirectory(), context().getString(R.string.bibles_directoryname));
        File other = TinyBibles.writeEpubBible(new File(biblesFolder, "other_E.epub"), "Other Bible (bi12-E)");
        PLAndroidActivity home = home();
        tapFeature(home, "othbible");
        BiblesSelectorActivity bibles = next(home, BiblesSelectorActivity.class);
        ListView list = bibles.findViewById(R.id.BooksListView);
        waitFor("the Bibles list", () -> list.getAdapter().getCount() == 2);
        int otherPosition = ((BibleFileInfo) list.getAdapter().getItem(0)).getBibleFilePath().equals(other.getPath()) ? 0 : 1;
        // The row that is not the EPUB is the default .plab, whose path is kept to check that it
        // survives.
        File kept = new File(((BibleFileInfo) list.getAdapter().getItem(1 - otherPosition)).getBibleFilePath());

        // both checked, one unchecked again, then delete and confirm
        list.setItemChecked(1 - otherPosition, true);
        // Both rows are checked before one is unchecked, so only a selection that follows
        // unchecking would delete just the EPUB.
        list.setItemChecked(otherPosition, true);
        // Unchecks the .plab row while the action mode stays open for the EPUB.
        list.setItemChecked(1 - otherPosition, false);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.file_delete, 0);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(other.exists());
        // The unchecked .plab must still be on disk after the confirmed delete.
        assertTrue(kept.exists());
    }
}
