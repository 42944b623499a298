/*
 * Exercises the reader of .plax books and .plar release years end to end, following the intent
 * each screen starts into the next screen. Content is read back from the last HTML handed to the
 * chapter WebView, because Robolectric records what a WebView is given rather than rendering it.
 * The tests cover chapter navigation, the font-size dialog, bookmarks, the trace that Recent
 * reopens, a chapter index past the book's end, dialog state across recreation, the year and
 * release lists, and deleting a year from selection mode. Background loading and posted work are
 * let run through waits or looper idles before each assertion that depends on them.
 */
package dranerel.plandroid.features.pubs;

import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.bookmarks.BookMarksListActivity;
import dranerel.plandroid.settings.FontSizeDialogFragment;

import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.ExpandableBookGroup;
import dranerel.plandroid.features.pubs.pubselectors.PlarYear;
import dranerel.plandroid.features.pubs.pubselectors.activities.BookSelectorActivity;
import dranerel.plandroid.features.pubs.pubselectors.activities.ReleasesSelectorActivity;
import dranerel.plandroid.features.pubs.pubselectors.adapters.ExpandablePlarYearsGroupAdapter;
import dranerel.plandroid.features.pubs.pubselectors.fragments.MainReleasesSelectorFragment;

import static dranerel.plandroid.features.pubs.PubsTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaxReaderTest {

    /**
     * Returns the HTML of the WebView's most recent loadDataWithBaseURL call, or null before any
     * load; the waits use the null to tell when a chapter has arrived.
     */
    private static String shownText(PlaxFilesReaderActivity reader) {
        WebView view = reader.findViewById(R.id.WebViewChapterText);
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    @Test
    public void plaxBookReadsItsChaptersWithMarkAndTrace() throws Exception {
        // Two chapters, so the chapter list has two rows and row 1 is Two.
        plax(new File(langDir(), "Books/tiny.plax"), "Tiny Book", "Booklet",
                "One", "Chapter one text.", "Two", "Chapter two text.");
        // Row 0 of group 0 is the only file in Books; tapping it only records the reader's intent,
        // which is then started by hand.
        BookSelectorActivity folder = openFolder("books");
        tapChild(folder.findViewById(R.id.lvExpandable), 0, 0);
        Intent open = shadowOf(folder).getNextStartedActivity();

        // A controller is kept instead of using launch so the reader can later be paused, stopped
        // and destroyed, which is when it stores its trace.
        ActivityController<PlaxFilesReaderActivity> controller = Robolectric.buildActivity(PlaxFilesReaderActivity.class, open).setup();
        PlaxFilesReaderActivity reader = controller.get();
        waitUntil(() -> shownText(reader) != null);
        // The shown text doubles as the failure message, so a mismatch prints what was actually
        // loaded.
        assertTrue(shownText(reader), shownText(reader).contains("Chapter one text."));

        ListView chapters = reader.findViewById(R.id.BooksListView);
        assertEquals(2, chapters.getAdapter().getCount());
        // Tapping row 1 loads the second chapter asynchronously, hence the wait on its text.
        tapRow(chapters, 1);
        waitUntil(() -> shownText(reader) != null && shownText(reader).contains("Chapter two text."));

        // font size: the dialog starts at the size shown; its slider moved one step up, then closed
        shadowOf(reader).clickMenuItem(R.id.font_size);
        // The dialog fragment is added through a transaction, so the looper must run before it can
        // be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        FontSizeDialogFragment dialog = (FontSizeDialogFragment) reader.getSupportFragmentManager().findFragmentByTag("fontsize_dialog");
        SeekBar slider = dialog.getDialog().findViewById(R.id.fontsize_SeekBar);
        WebView view = reader.findViewById(R.id.WebViewChapterText);
        // The slider must open at the WebView's current default font size; after one D-pad right
        // press and a dismissal run through the looper, the WebView must report 18.
        assertEquals(view.getSettings().getDefaultFontSize(), slider.getProgress());
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(18, view.getSettings().getDefaultFontSize());

        // bookmark of the chapter shown
        shadowOf(reader).clickMenuItem(R.id.mark_content);
        // Marking stores exactly one bookmark, titled after the chapter on screen, Two, rather
        // than after the book.
        ArrayList<ReadingMark> marks = DataIO.getAllBookMarks();
        assertEquals(1, marks.size());
        assertEquals("Two", marks.get(0).getTitle());

        // leaving stores the trace; Recent reopens the book at that chapter
        controller.pause().stop().destroy();
        // Recent is opened from a fresh home screen and must list one trace; tapping it yields a
        // reader intent that reopens at chapter Two.
        PLAndroidActivity home = startHome();
        BookMarksListActivity recent = launch(BookMarksListActivity.class, tapFeature(home, "recent"));
        ListView traces = recent.findViewById(R.id.BooksListView);
        waitUntil(() -> traces.getAdapter() != null && traces.getAdapter().getCount() == 1);
        tapRow(traces, 0);
        Intent reopen = shadowOf(recent).getNextStartedActivity();
        PlaxFilesReaderActivity again = launch(PlaxFilesReaderActivity.class, reopen);
        waitUntil(() -> shownText(again) != null);
        assertTrue(shownText(again).contains("Chapter two text."));
    }

    @Test
    public void aBookOpenedAtAChapterItNoLongerHasTakesNoMarkAndLeavesQuietly() throws Exception {
        plax(new File(langDir(), "Books/tiny.plax"), "Tiny Book", "Booklet", "One", "Chapter one text.");
        BookSelectorActivity folder = openFolder("books");
        tapChild(folder.findViewById(R.id.lvExpandable), 0, 0);
        // Index 3 lies past the book's single chapter, whose index is 0.
        Intent open = shadowOf(folder).getNextStartedActivity().putExtra("selectedChapterIndex", 3);
        ActivityController<PlaxFilesReaderActivity> controller = Robolectric.buildActivity(PlaxFilesReaderActivity.class, open).setup();
        // The looper runs so that whatever the reader does with the out-of-range index has
        // happened before marking.
        shadowOf(Looper.getMainLooper()).idle();

        // Marking, then a pause and resume, must store no bookmark and must not crash.
        shadowOf(controller.get()).clickMenuItem(R.id.mark_content);
        controller.pause().resume();
        assertTrue(DataIO.getAllBookMarks().isEmpty());
        // the chapter list still opens the chapters
        tapRow(controller.get().findViewById(R.id.BooksListView), 0);
        waitUntil(() -> shownText(controller.get()) != null && shownText(controller.get()).contains("Chapter one text."));
    }

    @Test
    public void aFontSizeDialogClosedWithBackDoesNotComeBackWhenTheScreenTurns() throws Exception {
        plax(new File(langDir(), "Books/tiny.plax"), "Tiny Book", "Booklet", "One", "Chapter one text.");
        BookSelectorActivity folder = openFolder("books");
        tapChild(folder.findViewById(R.id.lvExpandable), 0, 0);
        ActivityController<PlaxFilesReaderActivity> controller = Robolectric.buildActivity(PlaxFilesReaderActivity.class,
                shadowOf(folder).getNextStartedActivity()).setup();
        waitUntil(() -> shownText(controller.get()) != null);
        // The dialog is opened, then canceled as Back would do, and the looper runs so the
        // fragment's removal is committed.
        shadowOf(controller.get()).clickMenuItem(R.id.font_size);
        shadowOf(Looper.getMainLooper()).idle();
        ((FontSizeDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("fontsize_dialog")).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // Recreating the activity restores its saved fragments; the canceled dialog must not be
        // among them.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("fontsize_dialog"));
    }

    @Test
    public void releasesFolderListsYearsNewestFirstAndOpensAnArticle() throws Exception {
        // Two years under W/YW: 2022 with one release and 2023 with two.
        File yw = new File(langDir(), "W/YW");
        plar(new File(yw, "w22_en.plar"), "w", "2022", "January 1", "Old article", "Old text.");
        plar(new File(yw, "w23_en.plar"), "w", "2023", "January 1", "Art one", "Article one text.",
                "February 1", "Art two", "Article two text.");
        // the app's start lists the release years it finds
        startHome();
        // Starting home fills PlandroidApp.WtYearsList in the background; the folder is opened
        // only once both years are listed.
        waitUntil(() -> PlandroidApp.WtYearsList != null && PlandroidApp.WtYearsList.size() == 2);
        BookSelectorActivity folder = openFolder("watchtowers");
        ExpandableListView files = folder.findViewById(R.id.lvExpandable);
        // The YW folder appears as the first child of group 0, titled by its folder name; tapping
        // it starts the releases screen.
        ExpandableBookGroup others = (ExpandableBookGroup) files.getExpandableListAdapter().getGroup(0);
        assertEquals("YW", others.getChildren().get(0).getBookTitle());
        tapChild(files, 0, 0);
        Intent releasesIntent = shadowOf(folder).getNextStartedActivity();

        ReleasesSelectorActivity releases = launch(ReleasesSelectorActivity.class, releasesIntent);
        ExpandableListView years = releases.findViewById(R.id.lvExpandable);
        ExpandablePlarYearsGroupAdapter yearsAdapter = (ExpandablePlarYearsGroupAdapter) years.getExpandableListAdapter();
        // Years are listed newest first: 2023 at child 0, then 2022.
        assertEquals(2, yearsAdapter.getChildrenCount(0));
        assertEquals("2023", ((PlarYear) yearsAdapter.getChild(0, 0)).getReleaseYear());
        assertEquals("2022", ((PlarYear) yearsAdapter.getChild(0, 1)).getReleaseYear());
        // Choosing 2023 fills the release list with its two releases; row 1 is the February
        // release, whose article is opened.
        tapChild(years, 0, 0);

        ListView releaseList = releases.findViewById(R.id.BooksListView);
        assertEquals(2, releaseList.getAdapter().getCount());
        tapRow(releaseList, 1);
        Intent articleIntent = shadowOf(releases).getNextStartedActivity();
        PlaxFilesReaderActivity reader = launch(PlaxFilesReaderActivity.class, articleIntent);
        waitUntil(() -> shownText(reader) != null);
        assertTrue(shownText(reader), shownText(reader).contains("Article two text."));
    }

    @Test
    public void aYearCheckedOnTheReleasesScreenIsDeletedAfterOk() throws Exception {
        File yw = new File(langDir(), "W/YW");
        File old = plar(new File(yw, "w22_en.plar"), "w", "2022", "January 1", "Old article", "Old text.");
        File recent = plar(new File(yw, "w23_en.plar"), "w", "2023", "January 1", "Art one", "Article one text.");
        startHome();
        waitUntil(() -> PlandroidApp.WtYearsList != null && PlandroidApp.WtYearsList.size() == 2);
        BookSelectorActivity folder = openFolder("watchtowers");
        tapChild(folder.findViewById(R.id.lvExpandable), 0, 0);
        ReleasesSelectorActivity releases = launch(ReleasesSelectorActivity.class, shadowOf(folder).getNextStartedActivity());
        ExpandableListView years = releases.findViewById(R.id.lvExpandable);
        // a long press on 2022 starts the selection mode with that year checked
        years.getExpandableListAdapter().getChildView(0, 1, false, null, years).performLongClick();
        Fragment fragment = releases.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The action mode is read from the fragment's private mActionMode field by reflection to
        // reach its menu.
        Field field = MainReleasesSelectorFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(fragment)).getMenu().performIdentifierAction(R.id.file_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the checked year's file, 2022, is removed; 2023 stays.
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
