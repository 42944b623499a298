/*
 * Tests the navigation drawer on the home. Group 0 mirrors PlandroidApp's features list and group
 * 1 holds the user shortcuts, ending with the empty slot and the delete entry. Adding a shortcut
 * goes through the picker's result, and opening it starts the plax reader. Deleting it from the
 * dialog empties the stored shortcuts list, which all three steps share.
 */
package dranerel.plandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import dranerel.plandroid.dialogs.BookOrDocumentPickerActivity;
import dranerel.plandroid.features.FeatureItem;
import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.booksIO.LoadHelper;

/**
 * The navigation drawer of a TemplateActivity screen and the user shortcuts it manages.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Rebuilds the features list before each test, since PlandroidApp keeps it between tests.
     */
    @Before
    public void freshProcess() {
        PlandroidApp.loadFeaturesList(true);
    }

    @Test
    public void drawerListsTheFeaturesAndAddsOpensAndDeletesAShortcut() throws Exception {
        PLAndroidActivity home = StartTest.homeAfterFirstSteps();
        ExpandableListView drawerList = home.findViewById(R.id.frame_to_replace).findViewById(R.id.lvExpandable);
        ExpandableListAdapter drawer = drawerList.getExpandableListAdapter();
        assertEquals(2, drawer.getGroupCount());
        for (int i = 0; i < PlandroidApp.getFeaturesList().size(); i++) {
            assertEquals(PlandroidApp.getFeaturesList().get(i), drawer.getChild(0, i));
        }
        // With no shortcut stored, group 1 has just two rows: the empty slot, then the delete
        // entry.
        assertEquals("emptyShortcut", child(drawer, 1, 0).getFeatureCodeName());
        assertEquals("deleteShortcuts", child(drawer, 1, 1).getFeatureCodeName());

        // add: the picker's result is the book it reads from the chosen file
        File plax = TinyBooks.writePlax(new File(FileIO.getMyAppDirectory(), home.getString(R.string.books_directoryname) + "/tiny.plax"), "Tiny");
        // Tapping the empty slot starts the book picker for a result. The picker is never run:
        // receiveResult hands back a book that LoadHelper reads from the tiny file.
        tap(drawerList, 1, 0);
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(BookOrDocumentPickerActivity.class.getName(), picker.getComponent().getClassName());
        Book book = LoadHelper.getSelectedBookFromFile(home, plax);
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selectedBook", book));
        assertEquals(home.getString(R.string.shortcut_added), ShadowToast.getTextOfLatestToast());
        // After one add, group 1 reads Tiny, then the empty slot, then the delete entry at index
        // 2, which the delete step taps later.
        assertEquals(3, drawer.getChildrenCount(1));
        assertEquals("Tiny", child(drawer, 1, 0).getFeatureTitle());
        GridView grid = home.findViewById(R.id.mainFeaturesGrid);
        // The home grid also grows: it shows the features plus three more entries.
        assertEquals(PlandroidApp.getFeaturesList().size() + 3, grid.getAdapter().getCount());

        // open
        tap(drawerList, 1, 0);
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(PlaxFilesReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(plax.getPath(), ((Book) reader.getParcelableExtra("selectedBook")).getBookFilePath());

        // delete
        tap(drawerList, 1, 2);
        // The delete entry opens an AlertDialog that lists the shortcuts. Row 0 is the Tiny
        // shortcut, and its delete button removes it from the drawer and from storage.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView shortcuts = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        View row = shortcuts.getAdapter().getView(0, null, shortcuts);
        row.findViewById(R.id.featureDeleteButton).performClick();
        assertEquals(2, drawer.getChildrenCount(1));
        assertEquals("emptyShortcut", child(drawer, 1, 0).getFeatureCodeName());
        assertEquals(0, PlandroidApp.getUserShortcutsList().size());
    }

    private static FeatureItem child(ExpandableListAdapter adapter, int group, int child) {
        return (FeatureItem) adapter.getChild(group, child);
    }

    /** A tap on a drawer row, through the row's own click listener. */
    private static void tap(ExpandableListView list, int group, int child) {
        // The row view is built by the adapter and clicked directly, so its own listener runs. The
        // looper is idled so work it posts finishes before the asserts.
        list.getExpandableListAdapter().getChildView(group, child, false, null, list).performClick();
        ShadowLooper.idleMainLooper();
    }
}
