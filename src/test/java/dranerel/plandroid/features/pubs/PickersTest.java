/*
 * Drives the app's two file pickers the way a user would and checks what each hands back. The
 * shortcut picker is reached from the home screen's empty shortcut cell. It is walked from the
 * Books group into the plax group, and its result is fed back to the home screen, which must then
 * hold a shortcut for the chosen file. The save-as dialog is run twice over the same Notes folder.
 * The first run saves a new name inside a subfolder. The second picks an existing file, which must
 * ask before the dialog finishes.
 */
package dranerel.plandroid.features.pubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.dialogs.BookOrDocumentPickerActivity;
import dranerel.plandroid.dialogs.ExpandableFileItemsGroup;
import dranerel.plandroid.dialogs.FileDialogActivity;
import dranerel.plandroid.dialogs.FileItem;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.plaIO.FileIO;

import static dranerel.plandroid.features.pubs.PubsTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfRendererWithoutNative.class)
public class PickersTest {

    /**
     * Searches every group's children in order and taps the first whose file name equals the name,
     * so if two groups hold the same name the earlier group wins. Throwing when nothing matches
     * makes a missing file fail the test at once instead of later.
     */
    private static void tapNamed(ExpandableListView list, String name) {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            ExpandableFileItemsGroup group = (ExpandableFileItemsGroup) list.getExpandableListAdapter().getGroup(g);
            for (int c = 0; c < group.getChildren().size(); c++) {
                if (name.equals(((FileItem) group.getChildren().get(c)).getFileName())) {
                    tapChild(list, g, c);
                    return;
                }
            }
        }
        throw new AssertionError("no item " + name);
    }

    @Test
    public void shortcutPickerReturnsTheChosenBook() throws Exception {
        // The book goes under Books in the language folder, which the picker is expected to show
        // as an item named Books.
        File plax = plax(new File(langDir(), "Books/tiny.plax"), "Tiny Book", "Booklet", "One", "Chapter one text.");
        PLAndroidActivity home = startHome();
        // The intent is kept so the picker's result can later be delivered back to the home screen
        // under the same request.
        Intent pick = tapFeature(home, "emptyShortcut");
        assertEquals(BookOrDocumentPickerActivity.class.getName(), pick.getComponent().getClassName());

        BookOrDocumentPickerActivity picker = launch(BookOrDocumentPickerActivity.class, pick);
        ExpandableListView list = picker.findViewById(R.id.lvExpandable);
        // The picker fills its list in the background, so at least one group must exist before it
        // is searched by name.
        waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        tapNamed(list, "Books");
        // Tapping Books replaces the list's content; the first group becoming the plax type shows
        // the folder's files have loaded and tiny.plax can be found.
        waitUntil(() -> {
            ExpandableFileItemsGroup first = (ExpandableFileItemsGroup) list.getExpandableListAdapter().getGroup(0);
            return "plax".equals(first.getGroupType());
        });
        tapNamed(list, "tiny.plax");
        // Choosing a file must finish the picker with RESULT_OK and a Book under selectedBook
        // whose path is the file written above.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Book chosen = shadowOf(picker).getResultIntent().getParcelableExtra("selectedBook");
        assertEquals(plax.getPath(), chosen.getBookFilePath());

        // Delivering that result to the home screen should make it store a shortcut that can be
        // looked up by the book's path.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertNotNull(DataIO.getShortcutByFilePath(plax.getPath()));
    }

    @Test
    public void saveAsDialogReturnsTheChosenPathAskingBeforeOverwriting() throws Exception {
        // Notes holds one subfolder, Work, with one existing .plahl file, so the dialog's first
        // row is that folder.
        File notes = new File(langDir(), "Notes");
        new File(notes, "Work").mkdirs();
        write(new File(notes, "Work/kept.plahl"), "{}");
        // the intent the highlights export builds for its save-as dialog
        Intent saveAs = new Intent(RuntimeEnvironment.getApplication(), FileDialogActivity.class)
                .putExtra("setSaveMode", true)
                .putExtra("fileName", new File(notes, "book_hl.plahl").getPath())
                .putExtra("filesFilter", "plahl");

        FileDialogActivity dialog = launch(FileDialogActivity.class, saveAs);
        ListView files = dialog.findViewById(R.id.FilesListView);
        assertEquals("Work", ((FileItem) files.getAdapter().getItem(0)).getFileName());
        // Entering Work and typing a bare name: accepting returns the path inside Work with the
        // filter's extension added, so mine becomes Work/mine.plahl.
        tapRow(files, 0);
        ((EditText) dialog.findViewById(R.id.FooterFilePathTextView)).setText("mine");
        shadowOf(dialog).clickMenuItem(R.id.acceptItem);
        assertTrue(dialog.isFinishing());
        assertEquals(new File(notes, "Work/mine.plahl").getPath(), shadowOf(dialog).getResultIntent().getStringExtra("fileName"));

        // A second dialog starts again in Notes with the same intent.
        FileDialogActivity again = launch(FileDialogActivity.class, saveAs);
        ListView files2 = again.findViewById(R.id.FilesListView);
        // The first tap enters Work; the list is looked up again before the second tap, which
        // picks kept.plahl and fills the name field with it.
        tapRow(files2, 0);
        tapRow((ListView) again.findViewById(R.id.FilesListView), 0);
        assertEquals("kept.plahl", ((EditText) again.findViewById(R.id.FooterFilePathTextView)).getText().toString());
        // Accepting an existing name does not finish the dialog but opens a confirmation; only its
        // positive button, after the main looper runs, finishes with RESULT_OK.
        shadowOf(again).clickMenuItem(R.id.acceptItem);
        assertFalse(again.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }
}
